package com.zalnoren.mbs.services.zwave.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.data.DoorLockLogRecord;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Provides support for the Z-Wave Door Lock Logging Command Class.
 */
@Item
@Name("Z-Wave Door Lock Logging")
@Version("1.0.1")
@Description("Provides support for the Z-Wave Door Lock Logging Command Class.")
@ProviderType
public interface DoorLockLogging extends FunctionalItem {

	/**
	 * Defines the property for the supported records number.
	 */
	@Property(access= "R")
	@Description("Represents the max number of supported records.")
	String PROPERTY_SUPPORTED_RECORDS_NUMBER = "supportedRecordsNumber";

	/**
	 * Gets the supported number of audit trail records.
	 *
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @return The number of supported records.
	 */
	int getSupportedRecordsNumber() throws IOException;

	/**
	 * Request the audit trail for the record with the specified ID.
	 *
	 * @return The requested record if present or null if there is no record with such an id.
	 * @throws IOException The operation failed due to Z-Wave network problems.
	 * @see DoorLockLogRecord
	 */
	@Operation
	@Description("Request the audit trail for the record with the specified ID.")
	DoorLockLogRecord getRecord(@Description("The ID of the record that will be requested.") int recordNumber) throws  IOException;
}
