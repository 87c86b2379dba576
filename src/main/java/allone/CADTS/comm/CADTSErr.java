/*
 * Error reply for a request. CADTSTradeIPData.createErrData fills in the request's serial ID, its
 * sending server and its gzip flag, and the caller adds an error code from ErrCodeTable.
 */
package allone.CADTS.comm;

import java.io.Serializable;

public class CADTSErr implements Serializable{
	static final long serialVersionUID = 1190882286578L;
	
	/**
	 * Package-private, so code outside this package cannot create error replies directly.
	 */
	CADTSErr(){
		
	}
	
	private String ipDataSerialID;
	/**
	 * error code.
	 * please see {@link ErrCodeTable ErrCodeTable}
	 * 
	 */
	private String errCode;
	/**
	 * Holds the request's fromServ, the server that sent the failed request.
	 */
	private String ipFromServ;
	private boolean needGZip = false;
	
	public String _getIPDataSerialID(){
		return this.ipDataSerialID;
	}
	public void _setIPDataSerialID(String ipid){
		ipDataSerialID = ipid;
	}
	public void _setIPFromServ(String ipfServ){
		ipFromServ = ipfServ;
	}
	public void _setNeedGZip(boolean ng){
		needGZip = ng;
	}
	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	public String getIPFromServ() {
		return ipFromServ;
	}
	public boolean isNeedGZip() {
		return needGZip;
	}
	
}
