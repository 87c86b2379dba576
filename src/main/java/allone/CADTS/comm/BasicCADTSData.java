package allone.CADTS.comm;

import java.io.Serializable;

/**
 * CADTS Message
 * 
 * generate a message ID for the trade data
 * 
 */
public class BasicCADTSData implements Serializable {
	static final long serialVersionUID = 1191053909281L;

	protected static int _counter = 0;
	protected static Object _counterLock = new Object();
	
	/**
	 * message ID 
	 */
	protected String dataSerialID;
	
	public BasicCADTSData(){
		// The lock makes each counter value unique, so two objects created in the same millisecond
		// still get different IDs.
		synchronized(_counterLock){
			dataSerialID = String.valueOf(System.currentTimeMillis()) + "_" + (_counter++) + "_" + Math.random();
		}
	}
	public String getDataSerialID() {
		return dataSerialID;
	}
	
}
