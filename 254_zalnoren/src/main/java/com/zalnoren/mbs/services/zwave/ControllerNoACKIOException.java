package com.zalnoren.mbs.services.zwave;

import java.io.IOException;

/**
 * Exception which indicates that no ack was received from controller when sending command.
 */
public class ControllerNoACKIOException extends IOException {

	/**
	 * SerialVersionUID is fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -2469851247667408007L;
  /**
   * NAK and CAN are controller reply bytes, while NO_RESPONSE and NO_13_TIMEOUT are small local
   * codes. All four share the code field, so they must keep distinct values.
   */
  public final static int NAK = 0x15;
  public final static int CAN = 0x18;
  /** The response from the controller has not come */
  public final static int NO_RESPONSE = 1;
  /** The response to serial API Soft Reset has timed out */
  public final static int NO_13_TIMEOUT = 2;

	
	/**
	 * Holds one of the constants above, or whatever code the thrower passes. The constructor does
	 * not check it.
	 */
	final public int        code;
	public ControllerNoACKIOException(String what, int cmdCode) {
		super(what);
		code = cmdCode;
	}
}
