package com.zalnoren.mbs.services.btle;

/**
 * A pairing request of a Bluetooth LE device that the user answers: confirm or reject it, or
 * give the passkey or PIN code it asks for.
 */
public interface AuthenticationEvent {

	/** The kind of request. */
	Enum<?> getType();

	String getPinCode();

	int getPasskey();

	int getEntered();

	/**
	 * Each answer method below reports a failed reply as a checked BluetoothException.
	 */
	void reject() throws BluetoothException;

	void providePasskey(int passkey) throws BluetoothException;

	void providePinCode(String pinCode) throws BluetoothException;

	void confirm() throws BluetoothException;
}
