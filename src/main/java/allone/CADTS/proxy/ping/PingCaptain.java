package allone.CADTS.proxy.ping;

import allone.CADTS.proxy.Captain;

/**
 * <p>Title: PingCaptain</p>
 * <p>Description: 检测ping的功能端口
 * </p>
 * 
 */
public class PingCaptain {

	/**
	 * Probes through this captain; every PingJob built here gets it.
	 */
	private Captain captain = null;

	private PingJob pingJob = null;

	/**
	 * 构造函数
	 * 
	 * @param captain
	 *            Captain
	 */
	public PingCaptain(Captain captain) {
		this.captain = captain;
	}

	/**
	 * 初始化
	 * 
	 * @param interval
	 *            两次检测（ping）之间的时间（ms）
	 * @param recordTimes
	 *            检测结果取平均值的次数
	 * @param timeout
	 *            每次检测（ping）的超时时间（ms）
	 */
	public void initCmd(long interval, int recordTimes, long timeout) {
		// Stop any running job first, so only one thread probes and a second call replaces the
		// settings.
		if (pingJob != null) {
			pingJob.destroy();
			pingJob = null;
		}
		pingJob = new PingJob(interval, recordTimes, timeout, captain);
		pingJob.start();
	}

	/**
	 * 销毁ping检测Job，不再进行ping检测
	 */
	public void destroy() {
		if (pingJob != null) {
			pingJob.destroy();
			pingJob = null;
		}
	}

	/**
	 * 返回ping结果
	 * @return 复合结果，如果尚未初始化，返回null；
	 * 否则返回最近几次ping的平均延时，全部超时才判为超时
	 */
	public PingResult getPingResult() {
		// Null before initCmd and after destroy.
		if (pingJob != null)
			return pingJob.getPingResult();
		else
			return null;
	}
}
