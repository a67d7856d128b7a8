package com.zalnoren.mbs.services.da.items.maintenance;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * Updates the firmware of one device from a download link; the running update is reported as the
 * "status" property.
 */
@Item
@Name("FirmwareUpdate")
@Version("1.0.0")
@Description("Updates the firmware of a device.")
public interface FirmwareUpdate extends FunctionalItem {

	/** The state of the last or running update. */
	@Property
	@Description("The state of the last or running update.")
	String PROPERTY_STATUS = "status";

	/**
	 * @return the status of the last or running update, or null when there is none
	 * @throws IOException if the device cannot be asked
	 */
	@Getter(PROPERTY_STATUS)
	FirmwareUpdateStatus getStatus() throws IOException;

	/**
	 * Starts an update.
	 *
	 * @param url where the firmware is downloaded from
	 * @throws IOException if it cannot be started
	 */
	@Operation
	@Description("Starts an update from the given download link.")
	void start(@Description("The firmware's download link.") String url) throws IOException;

	/**
	 * Cancels the running update.
	 *
	 * @throws IOException if there is none or it cannot be canceled
	 */
	@Operation
	@Description("Cancels the running update.")
	void cancel() throws IOException;
}
