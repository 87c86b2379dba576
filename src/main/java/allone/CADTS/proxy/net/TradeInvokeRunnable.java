/*
 * Binds a manager and one trade IP record so a thread can later hand that record to the manager's
 * trade routine.
 */
package allone.CADTS.proxy.net;

import allone.CADTS.comm.CADTSTradeIPData;

/**
 * Trade service Runnable
 * 
 * 
 */
class TradeInvokeRunnable implements Runnable {

	private CMDManager manager;

	private CADTSTradeIPData ip;

	TradeInvokeRunnable(CMDManager manager, CADTSTradeIPData ip) {
		this.manager = manager;
		this.ip = ip;
	}

	public void run() {
		manager._runTrade(ip);
	}

}
