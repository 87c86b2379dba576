/*
 * Empty serializable message type, with no fields or methods.
 */
package allone.CADTS.comm;

import java.io.Serializable;

public class Echo implements Serializable{
	static final long serialVersionUID = 1190877789609L;
}
