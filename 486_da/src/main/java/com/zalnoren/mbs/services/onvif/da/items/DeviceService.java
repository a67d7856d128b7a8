/*
 * Declares the ONVIF device-service item with one read-only property, the set of auxiliary command
 * strings, and one operation that sends an auxiliary command and returns a string result; both
 * calls may fail with IOException.
 */
package com.zalnoren.mbs.services.onvif.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

@Item
@Name("DeviceService")
@Version("1.0.0")
@Description("Representing the Onvif Device Service.")
@ProviderType
public interface DeviceService extends FunctionalItem {

	/**
	 * The Getter string equals PROPERTY_AUXILIARY_COMMANDS below, which ties this method to that
	 * property; renaming either string breaks the pairing.
	 */
	@Getter("auxiliaryCommands")
	Set<String> getAuxiliaryCommands() throws IOException;

	@Property
	@Description("The auxiliary commands supported by the device.")
	public static final String PROPERTY_AUXILIARY_COMMANDS = "auxiliaryCommands";

	@Operation
	@Description("Send an auxiliary command.")
	String sendAuxiliaryCommand(@Description("The auxiliary command.") String command) throws IOException;

	public static final String OPERATION_SEND_AUXILIARY_COMMAND = "sendAuxiliaryCommand";

}
