package com.zalnoren.mbs.services.upnp;

/**
 * Exception thrown by the UPnP subsystem, carrying an error code and an error description.
 * 
 */
public class UPnPException extends org.osgi.service.upnp.UPnPException {
    /**
     * code and intcode are only kept in step by the two-argument constructor; setErrorCode changes
     * code alone.
     */
    private String code;
	private int intcode;
    private String error;
    /**
     * Creates an instance of {@link UPnPException} with specified string representation and UPnP error code 501.
     * @param msg the string representation of the error. 
     */
    public UPnPException(String msg) {
        // Only the superclass gets 501; getErrorCode and getErrorDescription return null and
        // getCode returns 0.
        super(501, msg);
    }
    /**
     * @return the code of the error.
     */
    public String getErrorCode() {
       return code;
    }
    /**
     * @return the code of the error.
     */
    public int getCode() {
       return intcode;
    }
    /**
     * Sets the error code.
     * @param errorCode the error code.
     */
    public void setErrorCode(String errorCode) {
        code = errorCode;
    }
    /**
     * Sets the error UPnP description.
     * @param errorDesc the UPnP description of the error.
     */
    public void setErrorDesc(String errorDesc) {
        error = errorDesc;
    }
    /**
     * @return the UPNP description of the error.
     */
    public String getErrorDescription() {
        return error;
    }
    /**
     * Creates an instance of {@link UPnPException} with specified string representation and UPnP error code.
     * @param msg the string representation of the error.
     * @param intcode the UPnP error code.
     */
    public UPnPException(String msg, int intcode) {
        // Keeps the code as superclass value, int and decimal string, e.g. 402 gives "402"; the
        // message doubles as the description.
        super(intcode, msg);
        error = msg;
		this.intcode = intcode;
        code = Integer.toString(intcode);
    }
}
