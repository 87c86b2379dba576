/*
 * Ping message whose ID is a random UUID, made anew for each instance.
 */
package allone.CADTS.comm;

import java.io.Serializable;
import java.util.UUID;

public class CADTSPing implements Serializable {
	private static final long serialVersionUID = -2579248314852757068L;
	
	private String ID= UUID.randomUUID().toString();
	private final static byte[] bufferdata=new byte[1024];//1024byte的数据
	
	public String getID() {
		return ID;
	}

}
