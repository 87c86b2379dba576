package allone.CADTS.proxy;

/**
 * Callback for network state changes; online gives the new state for appID.
 */
public interface CADTSMonitorable {
	
	/**
	 * fire when the network state changes
	 */
	public void onNetStateChanged(String appID , boolean online);
	
}
