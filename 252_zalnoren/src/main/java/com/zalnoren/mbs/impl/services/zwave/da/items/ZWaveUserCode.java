/*
 * Exposes a device's user code slots (command class 99) for reading and writing single entries.
 * init reads how many user codes the device supports, preferring the command class's cached value.
 * A count of -1 marks it as still unknown, and getSupportedUsersNumber retries the read in that
 * case. The class does no polling, wake-up or initial-read work, so every value comes from an
 * explicit call.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCUserCode;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.UserCode;
import com.zalnoren.mbs.services.zwave.da.items.data.UserStatus;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/**
 * Represents a device that supports Command Class User Code. It is implemented
 * by other devices.
 */
@ZWaveCommandClassId(99)
@ZWaveRequiredCommandClasses(99)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveUserCode extends ZWaveMetaDeviceClass implements UserCode {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveUserCode.class);

	private CCUserCode ccUserCode;

	/**
	 * -1 means the count is not yet known; any other value is kept and never read again.
	 */
	private int supportedUsersNumber = -1;

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		this.ccUserCode = (CCUserCode) getCommandClass(99);
		try {
			initSupportedUsersNumber();
		} catch (IOException e) {
			// the number is read again on demand
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return UserCode.class;
	}

	@Override
	public void processWakeUp() {
	}

	@Override
	public void processNIF() {
	}

	@Override
	public void poll() throws Exception {
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}

	@Override
	public void setUserCode(int id, byte[] code, int status) throws IOException {
		// A null code is rejected before anything is sent; note that the command class takes the
		// status before the code bytes.
		if (code == null) {
			throw new IllegalArgumentException("The code byte array should not be null.");
		}
		this.ccUserCode.setUserCode(id, status, code);
	}

	@Override
	public UserStatus getUserCode(int userId) throws IOException {
		// Copies the report's user id, code bytes and status into a UserStatus, so the returned id
		// is the one from the device's answer.
		CCUserCode.UserCodeReport report = this.ccUserCode.getUserCode(userId);
		return new UserStatus(report.userId, report.userCodeAsBytes, report.userIdStatus);
	}

	private void initSupportedUsersNumber() throws IOException {
		// The cached count is tried first, and only -1 there leads to a device query, which may
		// throw.
		this.supportedUsersNumber = this.ccUserCode.getCachedUserCodesNumber();
		if (this.supportedUsersNumber == -1) {
			this.supportedUsersNumber = this.ccUserCode.getUserCodesNumber();
		}
	}

	@Override
	public int getSupportedUsersNumber() throws IOException {
		// Retries after a failed read in init; if the query throws again, the count stays -1 and
		// the exception reaches the caller.
		if (this.supportedUsersNumber == -1) {
			initSupportedUsersNumber();
		}

		return this.supportedUsersNumber;
	}

	@Override
	public void doInitialRead() {
	}

	@Override
	public void doFakeInitialRead() {
	}

}
