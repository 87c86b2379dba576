package allone.CADTS.comm;

import allone.util.io.MultiByteArray;

import java.io.Serializable;

/**
 * Base for trade messages. It has public getters but no public setters for the routing fields.
 * CADTSTradeIPData sets them publicly, and CADTSTradeOPData only within the package.
 */
public class CADTSTradeData extends BasicCADTSData implements Serializable {
	static final long serialVersionUID = 1191053836109L;	
	
	protected String fromServ;
	protected String toServ;
	/**
	 * the function Name
	 */
	protected String functionName;
	
	/**
	 * DATA Name
	 */
	protected String dataName;
	
	/**
	 * the data which want to be sent.
	 */
	protected MultiByteArray data;
	
	/**
	 * whether need to compress the data
	 * before sending
	 * 
	 * DEFAULT: false
	 */
	protected boolean needGZip = false;
	
	public CADTSTradeData(){
	}
	public String getFromServ() {
		return fromServ;
	}
	public String getToServ() {
		return toServ;
	}
	public String getFunctionName() {
		return functionName;
	}
	public String getDataName() {
		return dataName;
	}
	public MultiByteArray getData() {
		return data;
	}
	public void setData(MultiByteArray data) {
		this.data = data;
	}
	public boolean isNeedGZip() {
		return needGZip;
	}
}
