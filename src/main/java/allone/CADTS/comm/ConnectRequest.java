package allone.CADTS.comm;

import java.io.Serializable;

/**
 * Sent by a proxy after {@link IDataCollection#CONN_CHECK_BUFFER CONN_CHECK_BUFFER} to join the
 * CADTS server: which server it wants, the service it joins as, and the part (CMD or DATA).
 */
public class ConnectRequest implements Serializable {
	static final long serialVersionUID = 1190877789610L;

	/**
	 * CADTS server name (application ID)
	 */
	private String CADTSServName;

	/**
	 * the client proxy service ID
	 */
	private String serviceName;

	/**
	 * part name, {@link IDataCollection#PARTNAME_CMD CMD} or {@link IDataCollection#PARTNAME_DATA DATA}
	 */
	private String partName;

	public ConnectRequest() {
	}

	public String getCADTSServName() {
		return CADTSServName;
	}
	public void setCADTSServName(String servName) {
		this.CADTSServName = servName;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getPartName() {
		return partName;
	}
	public void setPartName(String partName) {
		this.partName = partName;
	}

}
