/*
 * Lets a thread run the proxy's echo routine, delegating all work to the proxy.
 */
package allone.CADTS.proxy.net;

/**
 * 发送Echo的线程Runnable
 * 
 * 
 * 
 */
class _EchoRunnable implements Runnable {

	private NetProxy proxy;

	public _EchoRunnable(NetProxy proxy) {
		super();
		this.proxy = proxy;
	}

	public void run() {
		proxy._runEcho();
	}

}
