package allone.CADTS.proxy;

import allone.CADTS.comm.ErrCodeTable;
import allone.CADTS.proxy.exception.CADTSException;
import allone.CADTS.proxy.net.CMDManager;
import allone.CADTS.proxy.net.DATAManager;
import allone.CADTS.proxy.ping.PingCaptain;

/**
 * Pairs one CMD manager, used for request and reply trades, with one DATA manager, used for
 * broadcasts. Both are created for the same application ID and identifier.
 */
public class Captain {
	
	private boolean defaultNeedGZip_CMD = true;
	private boolean defaultNeedGZip_DATA = true;
	/**
	 * Timeout passed by the trade overload that takes no explicit timeout.
	 */
	private long defaultTradeTimeOut = 60000;
	
	private CMDManager cmdManager = null;
	private DATAManager dataManager = null;
	private PingCaptain pingCaptain = null;
	
	/**
	 * constructor
	 * 
	 * @param cadtsappid application ID
	 * @param identifier CADTS Identifier
	 */
	public Captain(String cadtsappid , String identifier){
		cmdManager = new CMDManager(cadtsappid , identifier);
		dataManager = new DATAManager(cadtsappid , identifier);
		// The ping captain receives this Captain before initCMD or initData has run.
		pingCaptain=new PingCaptain(this);
	}

	/**
	 * Can be called before or after init; the monitor goes to both managers.
	 */
	public void setCADTSMonitor(CADTSMonitorable monitor){
		if(cmdManager!=null)
			cmdManager.setMonitorable(monitor);
		if(dataManager!=null)
			dataManager.setMonitorable(monitor);
	}
	
	/**
	 * init
	 * 
	 * @param trsIP transfer IP
	 * @param trsPort transfer Port
	 * @param cmdRec receiver of receiving command
	 */
	public void initCMD( String trsIP , int trsPort , ICmdReceiver cmdRec ){
		cmdManager.init(trsIP, trsPort, cmdRec);
	}
	
	public void initData( String trsIP , int trsPort , IDataReceiver dataRec ){
		dataManager.init(trsIP, trsPort, dataRec);
	}
	
	public void destroy(){
		if(dataManager!=null)
			dataManager.destroy();
		if(cmdManager!=null)
			cmdManager.destroy();
	}
	
	public void sendBroadcast( String[] toService , String funcName , 
			String dataName , Object data , boolean gZip ) throws CADTSException{
		// A null list fails here, before the init check, so it throws NullPointerException even
		// when nothing is inited.
		if( toService == null ){
			throw new NullPointerException("Receive Server Vector is null");
		}
		
		// Broadcasts travel only on the DATA channel, so only DATA init is checked here.
		if(!dataManager.isProxyInited()){
			CADTSException ex = new CADTSException();
			ex.setErrCode(ErrCodeTable.ERR_OTHER);
			ex.setMessage("DATAManager not inited yet!");
			throw ex;
		}
		
		dataManager.sendBroadcast(toService, funcName, dataName, data, gZip);
	}
	
	/**
	 * sending broadcast data. need the sending server name
	 * 
	 * @param toService receiving server's name list
	 * @param funcName function name
	 * @param dataName data name
	 * @param data data to send
	 * @throws CADTSException CADTS Exception
	 */
	public void sendBroadcast( String[] toService , String funcName , 
			String dataName , Object data ) throws CADTSException{
		
		// Uses the GZip default as it is at call time, so changing it affects later sends.
		sendBroadcast(toService,funcName,dataName,data,defaultNeedGZip_DATA);
	}
	
	public Object trade( String toServer , String funcName , String dataName , 
			Object data , boolean needGzip , long timeout ) throws CADTSException {
		
		// An uninitialised CMD manager gives ERR_OTHER, not a network error code.
		if(!cmdManager.isProxyInited()){
			CADTSException ex = new CADTSException();
			ex.setErrCode(ErrCodeTable.ERR_OTHER);
			ex.setMessage("CMDManager not inited yet!");
			throw ex;
		}
		
		return cmdManager.trade(toServer, funcName, dataName, data, needGzip, timeout);
	}

	public Object trade( String toServer , String funcName , String dataName , 
			Object data ) throws CADTSException {
		
		// Reads the defaults at call time, so setters affect only later calls.
		return trade(toServer,funcName,dataName,data,defaultNeedGZip_CMD,defaultTradeTimeOut);
	}
	
	/**
	 * check CADTS reply speed
	 * 
	 * @return speed (ms), -1 if the CMD manager is not inited yet
	 */
	public long checkCADTSSpeed(long pingtimeout){
		return checkCADTSCMDSpeed(pingtimeout);
	}
	
	/**
	 * check CADTS reply speed
	 * 
	 * @return speed (ms), -1 if the CMD manager is not inited yet
	 */
	public long checkCADTSCMDSpeed(long pingtimeout){
		// Returns -1 instead of throwing, unlike trade.
		if(!cmdManager.isProxyInited()) return -1L;
		
		return cmdManager.checkCADTSSpeed(pingtimeout);
	}
	
	/**
	 * pre-setting
	 */
	public void preSetTimeout_CMD(int timeout){
		// Affects only the CMD channel; the DATA channel has its own pre-setting methods.
		cmdManager.setTimeout(timeout);
	}
	/**
	 * pre-setting
	 */
	public void preSetEchoGap_CMD(int echogap){
		cmdManager.setEchoGap(echogap);
	}
	/**
	 * pre-setting
	 */
	public void preSetBufferSize_CMD(int bufferSize){
		cmdManager.setBufferSize(bufferSize);
	}

	/**
	 * pre-setting
	 */
	public void preSetTimeout_DATA(int timeout){
		dataManager.setTimeout(timeout);
	}
	/**
	 * pre-setting
	 */
	public void preSetEchoGap_DATA(int echogap){
		dataManager.setEchoGap(echogap);
	}
	/**
	 * pre-setting
	 */
	public void preSetBufferSize_DATA(int bufferSize){
		dataManager.setBufferSize(bufferSize);
	}
	
	public boolean isDefaultNeedGZip_CMD() {
		return defaultNeedGZip_CMD;
	}

	public void setDefaultNeedGZip_CMD(boolean defaultNeedGZip_CMD) {
		this.defaultNeedGZip_CMD = defaultNeedGZip_CMD;
	}

	public boolean isDefaultNeedGZip_DATA() {
		return defaultNeedGZip_DATA;
	}

	public void setDefaultNeedGZip_DATA(boolean defaultNeedGZip_DATA) {
		this.defaultNeedGZip_DATA = defaultNeedGZip_DATA;
	}

	public long getDefaultTradeTimeOut() {
		return defaultTradeTimeOut;
	}

	public void setDefaultTradeTimeOut(long defaultTradeTimeOut) {
		this.defaultTradeTimeOut = defaultTradeTimeOut;
	}

	public PingCaptain getPingCaptain() {
		return pingCaptain;
	}
	
}
