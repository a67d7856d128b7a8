package com.zalnoren.mbs.services.cameras;

/**
 * Cameras status.
 */
public class CameraStatus implements CameraConstants {

	/** Constant value - means no error. */
	private static final Integer NO_ERR = new Integer(-1);
	
	/** Undefined status. */
	public static final CameraStatus STATUS_UNDEFINED = new CameraStatus(CAMERA_STATUS_UNDEFINED.intValue()); 

	/** "No Driver" predefined status. */
	public static final CameraStatus STATUS_NO_DRIVER = new CameraStatus(CAMERA_STATUS_NO_DRIVER.intValue(), 7, null);  //TODO: define proper error code for not supported camera.
	
	/**
	 * Construct status without error.
	 * @param status can be one of status key values.
	 */
	public CameraStatus(int status) {
		this.status = new Integer(status);
		// NO_ERR (-1) marks a status built without an error.
		this.errCode = NO_ERR;
		this.cause = null;
	}
	
	/**
	 * @param status can be one of status key values.
	 * @param errCode can be implementation specific error code.
	 * @param cause can be of various formats. 
	 */
	public CameraStatus(int status, int errCode, String cause) {
		this.status = new Integer(status);
		this.errCode = new Integer(errCode);
		this.cause = cause;
	}	
	
	private final Integer status;
	public Integer getStatus() {
		return this.status;
	}
	
	private final Integer errCode;
	public Integer getErrCode() {
		return errCode;
	}
	
	private final String cause;
	public String getCause() {
		return cause;
	}

	
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		
		if(!(obj instanceof CameraStatus)) {
			return false;
		}
		
		CameraStatus status = (CameraStatus)obj;		
		if(this.status.equals(status.status)) {
			// Error code and cause are compared only when either status has a cause, so
			// STATUS_NO_DRIVER, with a null cause, equals any status with value 3 and no cause.
			if(cause != null || status.cause != null) {
				return errCode.equals(status.errCode) && cause != null && cause.equals(status.cause);
			}
			return true;
		}

		return false;
	}	
}
