/*
 * Constants for talking to the CADTS server: part names for the CMD and DATA channels, a fixed
 * 20-byte buffer named for connection checks, and result codes 0 to 3.
 */
package allone.CADTS.comm;

/**
 * communicates with CADTS server
 */
public interface IDataCollection {
	public static final String PARTNAME_CMD 		= "CMD";
	public static final String PARTNAME_DATA 		= "DATA";
	public final byte[] CONN_CHECK_BUFFER 			= {
		(byte)0xb1,(byte)0xbe,(byte)0xc8,(byte)0xed,
		(byte)0xbc,(byte)0xfe,(byte)0xd3,(byte)0xc9,
		(byte)0xb9,(byte)0xf9,(byte)0xca,(byte)0xa2,
		(byte)0xc9,(byte)0xe8,(byte)0xbc,(byte)0xc6,
		(byte)0xd6,(byte)0xc6,(byte)0xd7,(byte)0xf7
	};
	public final int CONN_RESULT_SUCCEED 	= 0;
	public final int CONN_RESULT_CHECKERR 	= 1;
	public final int CONN_RESULT_DONTMATCH 	= 2;
	public final int CONN_RESULT_NETERR 	= 3;
}
