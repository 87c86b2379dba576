package allone.CADTS.proxy.exception;

/**
 * Thrown when a trade or broadcast fails; the error code is one of
 * {@link allone.CADTS.comm.ErrCodeTable ErrCodeTable}.
 */
public class CADTSException extends Exception {
	static final long serialVersionUID = 1191053909282L;

	/**
	 * error code.
	 * please see {@link allone.CADTS.comm.ErrCodeTable ErrCodeTable}
	 */
	private String errCode;

	private String message;

	public CADTSException() {
	}

	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

}
