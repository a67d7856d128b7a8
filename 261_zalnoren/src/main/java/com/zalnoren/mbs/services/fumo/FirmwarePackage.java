package com.zalnoren.mbs.services.fumo;

import java.io.IOException;
import java.util.Map;

/**
 * This is the common interface for the firmware packages. The package data could be available locally or on external
 * server. If the package binary is not available, it could be downloaded first and then updated or just downloaded if
 * non auto-update required.
 * <p/>
 * Generally the business logic would model the scenario as three stages: - acquiring the package binary - downloading;
 * - fetching the binary from locale directly, the same as downloading; - updating - state change of the package,
 * depending on the implementation this might be optional; - complete update - applying the update on the system.
 * <p/>
 * Depending on the implementation either both stages might occur or just the second - complete update. If the fetching
 * of the package is a separate task and if this could be implemented without causing state change, then both operations
 * might occur one after the other - acquire the package binary and do the complete update.
 * <p/>
 * This is <b>internal</b> interface.
 */
public interface FirmwarePackage {

	/**
	 * Return the state of the firmware package. Depending on the current state the package behavior varies. The Firmware
	 * Object should have defined state model for the possible states for the firmware lifecycle. The state here should
	 * represent the ordinal number of one of the possible states from the state model.
	 * 
	 * @return the current package state
	 * @see {@link FirmwarePackageConstants}
	 */
	int getState();

	/**
	 * Get the package data to be stored locally and perform complete update based on it. This method would be used in
	 * scenarios where the package binary is not fetched by the package itself. Depending on the current package state the
	 * data might be ignored.
	 * 
	 * @param data package binary
	 * @throws IOException
	 */
	void setPackageData(byte[] data) throws IOException;

	/**
	 * Requests download of package binary from a publicly available URL. Depending on the state of the package this
	 * operation might: - be ignored if the state of the package is already with acquired binary; - force new download on
	 * top of already downloaded package if allowed; - fail in any other state.
	 * <p/>
	 * If the same package is already downloaded the state should be not changed; otherwise depending on the current state
	 * of the package the new state should be <i>download progressing</i>.
	 * <p/>
	 * The job should be performed in separate thread and once the binary is downloaded the state of the package should
	 * become <i>download complete<i>.
	 * 
	 * @param url package URL
	 * @param props package properties
	 */
	void downloadPackage(String url, Map props);

	/**
	 * Only in states <i>none, download fail, download complete</i> this would be effective, otherwise would be ignored.
	 * <p/>
	 * Requests download of package binary from a publicly available URL and upon completing a download triggers package
	 * update if the download is successful. The job should be performed in separate thread and after that the state of
	 * the package would become either <i>successful</i> or <i>update fail</i> depending on the outcome of the operation
	 *
	 * @param url package URL
	 * @param props package properties
	 */
	void downloadAndUpdatePackage(String url, Map props);

	/**
	 * Perform package update based on already acquired package binary. Only one of the methods <i>setPackageData()</i>,
	 * <i>downloadPackage()</i> or <i>downloadAndUpdatePackage()</i> would be used before this. If the same package is
	 * already updated or if the package is still with not downloaded binary this would fail. The job should be
	 * performed in separate thread and after that the state of the package should become either <i>successful no
	 * data</i> or <i>update fail no data</i> depending on the outcome of the operation.
	 * 
	 * @param props package properties
	 */
	void updatePackage(Map props);

}
