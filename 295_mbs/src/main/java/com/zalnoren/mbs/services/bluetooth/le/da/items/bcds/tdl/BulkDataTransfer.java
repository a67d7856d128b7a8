/*
 * Declares the functional item that starts, stops and clears a bulk transfer of recorded data from
 * a device, and reports its progress as a Status value. Callers start a transfer with download,
 * may end it early with stop, and delete the collected data with delete. Every method can fail
 * with IOException.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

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
 * Bulk data transfer.
 */

@Item
@Name("BulkDataTransfer")
@Description("Bulk data transfer service.")
@Version("1.0.0")
@ProviderType
public interface BulkDataTransfer extends FunctionalItem {

	/**
	 * The Property annotation sits on this name constant rather than on getStatus, which has no
	 * annotation of its own.
	 */
	@Property(access = "RE")
	@Description(value = "Represents the current bulk data transfer status.")
	public static final String PROPERTY_STATUS = "status";

	/**
	 * The operation name constants equal the names of the three Operation-annotated methods.
	 */
	public static final String OPERATION_DOWNLOAD = "download";

	public static final String OPERATION_STOP = "stop";

	public static final String OPERATION_DELETE = "delete";

	public enum Status {
		IDLE,
		ONGOING,
		FINISHED,
		STOPPED,
		ERROR;
	}

	public Status getStatus() throws IOException;

	/**
	 * Triggers a bulk data transfer process for all records.
	 * 
	 * @throws IOException
	 */
	@Operation
	@Description(value = "Triggers a bulk data transfer process for all records.")
	public void download() throws IOException;

	/**
	 * Stop an ongoing bulk data transfer.
	 * 
	 * @throws IOException
	 */
	@Operation
	@Description(value = "Stop an ongoing bulk data transfer.")
	public void stop() throws IOException;

	@Operation
	@Description(value = "Delete the collected data from the device.")
	public void delete() throws IOException;
}
