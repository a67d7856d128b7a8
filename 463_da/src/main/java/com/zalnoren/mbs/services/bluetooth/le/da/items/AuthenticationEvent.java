package com.zalnoren.mbs.services.bluetooth.le.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

/**
 * Event value posted through Authentication.PROPERTY_EVENT. Which fields are meaningful depends on
 * the type; unused fields stay 0 or null.
 */
public class AuthenticationEvent {

	/**
	 * Notification types carry a value to display, request types expect a reply through the
	 * matching Authentication operation.
	 */
	public enum Type {
		PASSKEY_NOTIFICATION, 
		REQUEST_PASSKEY, 
		PIN_CODE_NOTIFICATION, 
		REQUEST_PIN_CODE, 
		REQUEST_CONFIRMATION
	}

	private Type type;
	private int passkey;
	private String pinCode;

	/**
	 * Constructor used by FIM. Sets all fields as given, without checking the
	 * type against the other values.
	 */
	@Constructor({"type", "passkey", "pinCode"})
	public AuthenticationEvent(Type type, int passkey, String pinCode) {
		this.type = type;
		this.passkey = passkey;
		this.pinCode = pinCode;
	}

	/**
	 * @param type - should be of type Type.PASSKEY_NOTIFICATION or Type.REQUEST_CONFIRMATION
	 * @param passkey - The passkey to form the event with.
	 * @throws IllegalArgumentException if type is not Type.PASSKEY_NOTIFICATION or Type.REQUEST_CONFIRMATION
	 */
	public AuthenticationEvent(Type type, int passkey) {
		// Only types that carry a numeric passkey are accepted here; pinCode stays null.
		if (type != Type.PASSKEY_NOTIFICATION && type != Type.REQUEST_CONFIRMATION)
			throw new IllegalArgumentException("Invalid Type! This constructor expects Type.DISPLAY_PASSKEY or Type.REQUEST_CONFIRMATION!");
		this.type = type;
		this.passkey = passkey;
	}

	/**
	 * @param type - should be of type Type.PIN_CODE_NOTIFICATION
	 * @param pinCode - The PIN code to form the event with.
	 * @throws IllegalArgumentException in case the type parameter is not Type.PIN_CODE_NOTIFICATION
	 */
	public AuthenticationEvent(Type type, String pinCode) {
		// Only PIN_CODE_NOTIFICATION carries a PIN code here; passkey stays 0.
		if (type != Type.PIN_CODE_NOTIFICATION)
			throw new IllegalArgumentException("Invalid Type! This constructor expects Type.DISPLAY_PINCODE!");
		this.type = type;
		this.pinCode = pinCode;
	}

	/**
	 * For requests that carry no value, passkey stays 0 and pinCode null. Any other type,
	 * including null, throws IllegalArgumentException.
	 */
	public AuthenticationEvent(Type type) {
		if (type != Type.REQUEST_PASSKEY && type != Type.REQUEST_PIN_CODE)
			throw new IllegalArgumentException("Invalid Type!");
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Returns 0 for events built without a passkey, which cannot be told apart from a real passkey
	 * of 0; check the type first.
	 */
	public int getPasskey() {
		return passkey;
	}

	/**
	 * Returns null for events built without a PIN code.
	 */
	public String getPinCode() {
		return pinCode;
	}

}
