/*
 * Request data whose routing fields are set through public setters. createOPData and createErrData
 * build the reply or error for it, and each copies this request's serial ID so the answer can be
 * matched to it.
 */
package allone.CADTS.comm;

import java.io.Serializable;

public class CADTSTradeIPData extends CADTSTradeData implements
		Serializable {
	static final long serialVersionUID = 1190881728968L;	
	
	public CADTSTradeIPData(){
	}
	
	public void setFromServ(String fromServ) {
		this.fromServ = fromServ;
	}
	public void setToServ(String toServ) {
		this.toServ = toServ;
	}
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	public void setDataName(String dataName) {
		this.dataName = dataName;
	}
	public void setNeedGZip(boolean nng) {
		this.needGZip = nng;
	}
	
	/**
	 * builds the reply data, with sender and receiver swapped
	 */
	public CADTSTradeOPData createOPData(){
		CADTSTradeOPData oo = new CADTSTradeOPData();
		oo._setDataName(this.getDataName());
		// The reply runs from the request's receiver back to its sender, e.g. a request A→B gives
		// a reply B→A.
		oo._setFromServ(this.getToServ());
		oo._setFunctionName(this.getFunctionName());
		// Links the reply to this request through its serial ID.
		oo._setIpDataSerialID(this.getDataSerialID());
		oo._setToServ(this.getFromServ());
		oo._setNeedGZip(this.isNeedGZip());
		return oo;
	}
	public CADTSErr createErrData(){
		CADTSErr err = new CADTSErr();
		err._setIPDataSerialID(this.getDataSerialID());
		err._setIPFromServ(this.getFromServ());
		err._setNeedGZip(needGZip);
		return err;
	}
	
}
