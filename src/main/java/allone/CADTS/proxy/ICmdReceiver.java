/*
 * Receiver passed to Captain.initCMD; returns an Object and may throw any Exception.
 */
package allone.CADTS.proxy;

public interface ICmdReceiver {
	Object receiveCMD( String fromServName , String funcName , String dataName , 
			Object data ) throws Exception;
}
