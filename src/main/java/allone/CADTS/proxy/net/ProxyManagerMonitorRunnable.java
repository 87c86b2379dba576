package allone.CADTS.proxy.net;

/**
 * Runs a ProxyManager's monitor loop on its own thread through _runMonitor.
 */
class ProxyManagerMonitorRunnable implements Runnable {

	ProxyManager proxy;

	ProxyManagerMonitorRunnable(ProxyManager proxy) {
		super();
		this.proxy = proxy;
	}

	public void run() {
		proxy._runMonitor();
	}

}
