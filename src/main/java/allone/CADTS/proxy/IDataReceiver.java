/*
 * Receiver passed to Captain.initData; returns nothing and declares no checked exception.
 */
package allone.CADTS.proxy;

public interface IDataReceiver {
	void receiveData( String fromServ , String funcName , 
			String dataName , Object data );
}
