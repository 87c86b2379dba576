package allone.CADTS.proxy;

import allone.CADTS.proxy.exception.CADTSException;
import allone.CADTS.proxy.ping.PingCaptain;

/**
 * Subclasses implement both receivers. init registers this object as the handler for both the CMD
 * channel and the DATA channel.
 */
public abstract class SimpleCADTSProxy implements ICmdReceiver , IDataReceiver {

	private Captain captain = null;
	private CADTSMonitorable monitorable=null;
	
	public SimpleCADTSProxy(){
		
	}
	
	/**
	 * init the proxy
	 * 
	 * @param trsIP transfer Layer IP
	 * @param trsCMDPort transfer Layer CMD port
	 * @param trsDATAPort transfer Layer DATA port
	 * @param cadtsappid application ID
	 * @param identifier CADTS Identifier
	 */
	public void init( String trsIP , 
			int trsCMDPort , 
			int trsDATAPort , 
			String cadtsappid , 
			String identifier){
		captain = new Captain(cadtsappid , identifier);
		// A monitor set before init is applied here, before either channel is inited.
		captain.setCADTSMonitor(monitorable);
		captain.initCMD(trsIP, trsCMDPort, this);
		captain.initData(trsIP, trsDATAPort, this);
	}
	
	public void setCADTSMonitor(CADTSMonitorable cm){
		monitorable=cm;
		if(captain!=null)
			captain.setCADTSMonitor(cm);
	}
	
	
	public void destroy(){
		if(captain!=null)
			captain.destroy();
	}
	
	/**
	 * check CADTS reply speed
	 * 
	 * @param pingtimeout ping timeout
	 * @return speed (ms), -1 if the proxy is not inited yet
	 */
	public long checkCADTSSpeed(long pingtimeout){
		if(captain!=null){
			return captain.checkCADTSSpeed(pingtimeout);
		}
		return -1L;
	}
	
	abstract public void receiveData(String fromServ,String funcName,String dataName,Object data);
	
	abstract public Object receiveCMD(String fromServ,String funcName,String dataName,Object data) throws Exception;
	
	/**
	 * Does nothing and throws nothing when init has not run.
	 */
	public void sendData(String[] servs,String funcName,String dataName,Object data) throws CADTSException{
		if(captain!=null){
			captain.sendBroadcast(servs, funcName, dataName, data);
		}
	}
	
	public Object trade(String servs,String funcName,String dataName,Object data) throws CADTSException{
		if(captain!=null){
			return captain.trade(servs, funcName, dataName, data);
		}
		// Null both when init has not run and when the remote side returns null.
		return null;
	}
	
	public Captain getCaptain() {
		return captain;
	}

	public PingCaptain getPingCaptain() {
		// Throws NullPointerException if init has not run.
		return captain.getPingCaptain();
	}
	
}
