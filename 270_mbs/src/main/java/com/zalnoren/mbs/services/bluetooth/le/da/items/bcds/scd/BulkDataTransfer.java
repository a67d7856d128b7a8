package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface for bulk data transfer operations.
 * 
 */
@Item
@Name("BulkDataTransfer")
@Version("1.0.0")
@Description("Bulk data transfer service.")
@ProviderType
public interface BulkDataTransfer extends FunctionalItem {

	/**
	 * Access "RE" differs from the plain "R" and "W" used on the other items' properties.
	 */
	@Property(access = "RE")
	@Description("Represents the current bulk data transfer status.")
	static final String		PROPERTY_STATUS			= "status";

	static final String		OPERATION_DOWNLOAD		= "download";

	static final String		OPERATION_STOP			= "stop";

	static final String		OPERATION_DELETE		= "delete";

	/**
	 * Represents bulk data transfer status.
	 *
	 */
	public static enum Status {

		/**
		 * The order of these constants fixes their ordinal values, so reordering changes any
		 * ordinal-based mapping.
		 */
		IDLE, ONGOING, FINISHED, ERROR
	}

	/**
	 * Returns the current bulk data transfer status.
	 *
	 * @return Bulk data transfer status.
	 * @throws IOException If an I/O error occurs.
	 */
	public Status getStatus() throws IOException;

	/**
	 * Triggers a bulk data transfer process for all records.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	@Operation
	@Description("Triggers a bulk data transfer process for all records.")
	public void download() throws IOException;

	/**
	 * Stop an ongoing bulk data transfer.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	@Operation
	@Description("Stop an ongoing bulk data transfer.")
	public void stop() throws IOException;

	/**
	 * Delete the collected sensor data from the device.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	@Operation
	@Description("Delete the collected sensor data from the device.")
	public void delete() throws IOException;
}
