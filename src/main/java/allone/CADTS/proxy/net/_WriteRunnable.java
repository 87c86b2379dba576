/*
 * Adapts the proxy's write routine to Runnable so it runs on its own thread.
 */
package allone.CADTS.proxy.net;

/**
 * 写入线程的Runnable
 * 
 * 
 * 
 */
class _WriteRunnable implements Runnable {

	private NetProxy proxy;

	public _WriteRunnable(NetProxy proxy) {
		super();
		this.proxy = proxy;
	}

	public void run() {
		proxy._runWrite();
	}

}
