/*
 * Holds one ping figure (delay in ms) and a timeout flag; a new instance reads as timed out with
 * delay -1 until set.
 */
package allone.CADTS.proxy.ping;

/**
 * <p>Title: PingResult</p>
 * <p>Description: ping结果数据封装类</p>
 * 
 */
public class PingResult {

	private boolean isTimeout=true;
	
	private long ping=-1l;

	public boolean isTimeout() {
		return isTimeout;
	}

	public void setTimeout(boolean isTimeout) {
		this.isTimeout = isTimeout;
	}

	public long getPing() {
		return ping;
	}

	public void setPing(long ping) {
		this.ping = ping;
	}
}
