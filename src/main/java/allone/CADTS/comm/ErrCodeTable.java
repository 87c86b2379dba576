package allone.CADTS.comm;

/**
 * all the error code will be here.
 */
public interface ErrCodeTable {
	/**
	 * other exception
	 */
	public static final String ERR_OTHER 		= "ERR_OTHER";
	
	/**
	 * time out exception
	 */
	public static final String ERR_TIMEOUT		= "ERR_TIMEOUT";
	
	/**
	 * server cannot be find
	 */
	public static final String ERR_SERVNOTFIND  = "ERR_SERVNOTFIND";
	
	/**
	 * net error
	 */
	public static final String ERR_NETERR 		= "ERR_NETERR";
	
	/**
	 * data format error
	 */
	public static final String ERR_FORMATERR 	= "ERR_FORMATERR";
	
	/**
	 * remote receiver error before sending back to origin server
	 */
	public static final String ERR_REMOTEERR 	= "ERR_REMOTEERR";

	/**
	 * the data sending back will be denied by origin server
	 * because of error
	 */
	public static final String ERR_BACKDATA_REMOTEERR = "ERR_BACKDATA_REMOTEERR";

}
