/*
 * Declares a functional item for Bluetooth LE pairing. The driver posts AuthenticationEvent values
 * through the event property. The user answers each one with one of four operations: reject,
 * confirm, a numeric passkey or a text PIN code. The OPERATION_ constants repeat the operation
 * method names as strings.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

@Item
@Name("Authentication")
@Version("1.0.0")
@Description("Contains BLE pairing methods")
@ProviderType
public interface Authentication extends FunctionalItem {

	/**
	 * Property used to post events for authentication requests coming from the
	 * driver.
	 */
	@Property(type = AuthenticationEvent.class, access = "E")
	@Description("Property used to post events for authentication requests coming from the driver.")
	String PROPERTY_EVENT = "event";

	/**
	 * Declines the pending event. Like every operation here, it can fail with IOException.
	 */
	@Operation
	@Description("Reject an authentication event.")
	public void reject() throws IOException;

	@Operation
	@Description("As a reply to an authentication event, the user provides a passkey.")
	public void providePasskey(
			@Description("A 6-digit number.") 
			@Numeric(min = "0", max = "999999") int passkey
	) throws IOException;

	/**
	 * The 1-16 character, alphanumeric rule is stated only in the description. No annotation here
	 * bounds the string.
	 */
	@Operation
	@Description("As a reply to an authentication event, the user provides a pin code.")
	public void providePinCode(
			@Description("A string of 1-16 characters length. The string should be alphanumeric.") 
			String pinCode
	) throws IOException;

	@Operation
	@Description("Confirms an authentication event.")
	public void confirm() throws IOException;
	
	/**
	 * Each constant equals the name of its matching operation method, so renaming a method means
	 * changing its constant too.
	 */
	static final String OPERATION_REJECT = "reject";
	static final String OPERATION_PROVIDE_PASSKEY = "providePasskey";
	static final String OPERATION_PROVIDE_PIN_CODE = "providePinCode";
	static final String OPERATION_CONFIRM = "confirm";

}
