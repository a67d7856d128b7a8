package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.DefaultDriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DefaultDriverInfo;
import com.zalnoren.mbs.services.peripheral.DriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DriverError;
import com.zalnoren.mbs.services.peripheral.DriverException;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>DriverInfo</code> implementation. This is an internal implementation 
 * for the Peripheral Admin and contains a delegate for the low-level operations
 */
public class DriverInfoImpl extends DefaultDriverInfo {
	/**
	 * STATUS_UPDATE_PENDING constant for pending update operation
	 */
	public final static int STATUS_UPDATE_PENDING = 0x103;
	
	//driver info delegate for low-level operations
	private final DriverInfoDelegate diDelegate;

	//explicit error, takes precedence over the regular error in getError()
	private DriverError explicitError;
	
	/**
	 * Constructor accepting <code>DriverInfo</code>
	 * @param osgiDriverInfo the <code>DriverInfo</code> instance describing the driver bundle
	 * @param diDelegate the <code>DriverInfoDelegate</code> object, which contains 
	 * installer-specific code for installation
	 * @throws IllegalArgumentException in case invalid elements' info if provided
	 */	
	public DriverInfoImpl(DefaultDriverInfo osgiDriverInfo, DriverInfoDelegate diDelegate) 
		throws IllegalArgumentException {
		// The delegate may be null only if the driver has no elements and none of the
		// delegate-backed operations are called; otherwise those calls throw a
		// NullPointerException.
		this.diDelegate = diDelegate;
		
		//initialize driver element info
		DriverElementInfo[] elInfo = osgiDriverInfo.getDriverElementsInfo();
		if (elInfo != null) {
			DriverElementInfo[] elInfoNew = new DriverElementInfo[elInfo.length];
			for (int i = 0; i < elInfo.length; i++) {
				// Elements have to be DefaultDriverElementInfo so that their fields can be copied
				// into a DriverElementInfoImpl wrapper that is bound to the same delegate.
				if (!(elInfo[i] instanceof DefaultDriverElementInfo)) {
					throw new IllegalArgumentException("Driver element not instance of DefaultDriverElementInfo:"
							 + elInfo[i].getUID());
				}
				elInfoNew[i] = 	new DriverElementInfoImpl((DefaultDriverElementInfo)elInfo[i], diDelegate);
			}
			setDriverElementsInfo(elInfoNew);
		}
		setPID(osgiDriverInfo.getPID());
		setFPID(osgiDriverInfo.getFPID());
		this.error = osgiDriverInfo.getError();
		this.status = osgiDriverInfo.getStatus();
		//back up configuration properties
		Map configProps = osgiDriverInfo.getConfigurationProperties();
		if (configProps != null) {
			Map configPropsClone = new HashMap();
			configPropsClone.putAll(configProps);
			setConfigurationProperties(configPropsClone);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.peripheral.DefaultDriverInfo#getStatus()
	 */
	public int getStatus() {
		//pending operation statuses are returned as they are
		
		switch(status) {
		// Statuses 8, 16, 32, 64 and 128 are returned as they are stored, without asking the
		// delegate.
		case STATUS_INSTALLING:
		case STATUS_UPDATING :
		case STATUS_UNINSTALLING :
		case STATUS_STARTING :
		case STATUS_STOPPING :
			return status;
			
		}
		DriverElementInfo[] diInfo = getDriverElementsInfo();
		//check for zero instances
		if (diInfo == null || diInfo.length == 0) {
			status = STATUS_STARTED;
		} else {
			// The stored status is overwritten with the value from the delegate, so every
			// getStatus() call refreshes it.
			status = diDelegate.getStatus(this);
		}
		return status;
	}
	
	/**
	 * install this driver
	 * 
	 * @throws  DriverException if exception occur
	 */
	public void install() throws DriverException {
		try {
			//reset previous error
			setError(null);
			diDelegate.install(this);
		} catch(DriverException e) {
			// The failure is kept as the explicit error, which getError() returns in preference to
			// the regular error until setError(null) clears it.
			explicitError = new DriverErrorImpl(e.getCode(), e.getMessage(), e.getElementUID());
			throw e;
		}
	}

	/**
	 * start this driver
	 * 
	 * @throws  DriverException if exception occur
	 */
	public void start() throws DriverException {
		try {
		
			//THE STATUS IS UPDATED ON GETSTATUS() CALL
			if (getStatus() == STATUS_STARTED) {
				return;
			}
			//reset previous error
			setError(null);
			diDelegate.start(this);
		} catch(DriverException e) {
			explicitError = new DriverErrorImpl(e.getCode(), e.getMessage(), e.getElementUID());
			throw e;
		}
	}

	/**
	 * stop this driver
	 * 
	 * @throws  DriverException if exception occur
	 */
	public void stop() throws DriverException {
		try {
			// A driver whose status is already 1 is not stopped again.
			if (getStatus() == STATUS_INSTALLED) {
				return;
			}
			//reset previous error
			setError(null);
			diDelegate.stop(this);
		} catch(DriverException e) {
			explicitError = new DriverErrorImpl(e.getCode(), e.getMessage(), e.getElementUID());
			throw e;
		}
	}

	/**
	 * uninstall this driver
	 * 
	 * @throws  DriverException if exception occurs
	 */
	public void uninstall() throws DriverException {
		// The uninstall happens only when bit 0 of the status is set. For example, status 3
		// (binary 11) is uninstalled, and status 4 (binary 100) returns without doing anything.
		if ((getStatus() & 1) != 1) {
			return;
		}
		try {
			//reset previous error
			setError(null);
			diDelegate.uninstall(this);
		} catch(DriverException e) {
			explicitError = new DriverErrorImpl(e.getCode(), e.getMessage(), e.getElementUID());
			throw e;
		}
	}

	/**
	 * update this driver
	 * 
	 * @throws  DriverException if no update is available or the update fails
	 */
	public void update() throws DriverException {
		//check update availability
		try {
			if (!diDelegate.isDriverUpdateAvailable(this)) {
				// An unavailable update is reported with code 1012; the catch below records it as
				// the explicit error.
				throw new DriverException(1012, "Driver update not available!");		
			}
			//reset previous error
			setError(null);
			diDelegate.update(this);
		} catch(DriverException e) {
			explicitError = new DriverErrorImpl(e.getCode(), e.getMessage(), e.getElementUID());
			throw e;
		}
	}
	
	/**
	 * Operation 0 is "INSTALL", 1 is "UNINSTALL", 2 is "UPDATE" and 3 is "START"; every other
	 * value is reported as "STOP".
	 */
	static String opToString(int operation) {
		return 	(operation == OPERATION_INSTALL ? "INSTALL" : 
			(operation == OPERATION_UNINSTALL ? "UNINSTALL" : 
				(operation == OPERATION_UPDATE ? "UPDATE" : 
					(operation == OPERATION_START ? "START" : "STOP"))));
	}
	
	public void setError(DriverError e) {
		// Clearing the regular error also clears the explicit error, so getError() then returns
		// null.
		if (e == null) {
			explicitError = null;
		}
		this.error = e;
	}

	/**
	 * An existing error is updated in place, which assumes it is a DriverErrorImpl; any other type
	 * causes a ClassCastException. The explicit error is left unchanged.
	 */
	public void setError(int code, String message, String elUID) {
		if (error == null) {
			error = new DriverErrorImpl(code, message, elUID);
		} else {
			((DriverErrorImpl)error).setCode(code);
			((DriverErrorImpl)error).setMessage(message);
			((DriverErrorImpl)error).setElementUID(elUID);
		}
	}

	/**
	 * sets the internal/explicit error
	 * @param e the explicit error
	 */
	public void setExplicitError(DriverError e) {
		this.explicitError = e;
	}

	/**
	 * returns the internal/explicit error
	 * @return the explicit error
	 */
	public DriverError getExplicitError() {
		return explicitError;
	}
	
	public DriverError getError() {
		if (explicitError != null) {
			//the explicit error has precedence
			return explicitError;
		} else return error;
	}

	public void setStatus(int status) {
		this.status = status;		
	}
}
