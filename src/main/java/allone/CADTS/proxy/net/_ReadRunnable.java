/*
 * Adapts the proxy's read routine to Runnable so it runs on a separate thread.
 */
package allone.CADTS.proxy.net;

/**
 * 读取线程的Runnable
 * 
 * 
 * 
 */
class _ReadRunnable implements Runnable {

	private NetProxy proxy;

	/**
	 * @param proxy
	 *            {@link allone.CADTS.proxy.net.NetProxy}
	 */
	public _ReadRunnable(NetProxy proxy) {
		super();
		this.proxy = proxy;
	}

	public void run() {
		proxy._runRead();
	}

}
