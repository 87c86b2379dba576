/*
 * Reply data built within this package, e.g. by CADTSTradeIPData.createOPData. Its package-private
 * setters fill the inherited fields, and ipDataSerialID holds the serial ID of the request being
 * answered.
 */
package allone.CADTS.comm;

import java.io.Serializable;

public class CADTSTradeOPData extends CADTSTradeData implements Serializable {
	static final long serialVersionUID = 1190881737140L;	
	
	private String ipDataSerialID;
	
	/**
	 * Package-private, so code outside this package cannot create replies directly.
	 */
	CADTSTradeOPData(){
		
	}
	public String _getIpDataSerialID() {
		return ipDataSerialID;
	}
	void _setFromServ(String fromServ) {
		this.fromServ = fromServ;
	}
	void _setToServ(String toServ) {
		this.toServ = toServ;
	}
	void _setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	void _setDataName(String dataName) {
		this.dataName = dataName;
	}
	void _setIpDataSerialID(String ipDataSerialID) {
		this.ipDataSerialID = ipDataSerialID;
	}
	void _setNeedGZip(boolean needGZip) {
		this.needGZip = needGZip;
	}
	
}
