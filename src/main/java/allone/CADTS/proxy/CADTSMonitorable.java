package allone.CADTS.proxy;

/**
 * Callback for network state changes; online gives the new state of channel proxyType, CMD or DATA.
 */
public interface CADTSMonitorable {
	
	/**
	 * fire when the network state changes
	 */
	public void onNetStateChanged(String proxyType , boolean online);
	
}
