package com.zalnoren.mbs.services.backup;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A service whose data is saved and restored by the {@link BackupAdmin}.
 */
public interface BackupProvider {

	/**
	 * The version of the data format this provider writes.
	 */
	String getDataVersion();

	/**
	 * Writes the provider's data.
	 */
	void backup(OutputStream out) throws Exception;

	/**
	 * Replaces the provider's data with data written by {@link #backup}.
	 *
	 * @param dataVersion the data version the data was written with
	 * @return false if the provider does not take data of that version
	 */
	boolean restore(InputStream in, String dataVersion) throws Exception;
}
