/*
 * Adapts the data manager's received-data handling routine to Runnable for execution on another
 * thread.
 */
package allone.CADTS.proxy.net;

/**
 * 接收数据处理线程的Runnable
 * 
 * 
 * 
 */
class _RecInvokeRunnable implements Runnable {

	private DATAManager manager;

	public _RecInvokeRunnable(DATAManager manager) {
		super();
		this.manager = manager;
	}

	public void run() {
		manager._runInvokeRec();
	}

}
