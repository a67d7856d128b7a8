package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveControllerHandler;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.lang.annotation.Annotation;
import java.util.Map;

@LogSource
public class ZWaveControllerHomeDeviceSpi extends ZWaveHomeDeviceSpiBase {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveControllerHomeDeviceSpi.class);

	public ZWaveControllerHomeDeviceSpi(ZWaveDevice zwaveDev,
			HomeDeviceAdminSpi hdaSpi, DeviceClassDB dcDB, ZWaveNetwork zwNet)
			throws Exception {
		// The controller has no parent, so the parent-related arguments are null and zero and the
		// flags are false.
		super(zwaveDev, hdaSpi, dcDB, zwNet, null, 0, 0, false, false);
		// mark this as the controller home device
		this.isControllerHomeDeviceSpi = true;
		// initialize device DCO Spis
		initializeDCSpis(false);
	}

	public String getType() {
		return "Controller";
	}

	public String getName() {
		return null;
	}

	/**
	 * @return null, this is the controller. no vendor for now....
	 */
	public String getVendor() {
		return null;
	}

	public String getVersion() {
		return zwNet.controller.getControllerVersionString();
	}

	public String getUID() {
		// The UID is computed once and cached; later calls return the stored value.
		if (uuid == null) {
			uuid = ZWaveHomeDeviceSpiBase.getUID(dev, zwNet, false);
		}
		return uuid;
	}

	public int getStatus() {
		// status is read before calculateStatus overwrites it, so the comparison sees the previous
		// value.
		int prevStatus = status;
		int currentStatus = calculateStatus();
		// keep track of status, notify HDM SPI if changed
		if (currentStatus != prevStatus) {
			hdaSpi.homeDeviceStatusChanged(this, currentStatus, null, false);
		}
		return currentStatus;
	}

	/**
	 * @return null!!
	 */
	public String getParentUID() {
		return null;
	}

	/**
	 * @return null!!
	 */
	public String[] getChildUIDs() {
		return null;
	}

	public HomeDeviceError getError() {
		int status = getStatus();
		// Status 0 and 1 map to error codes; any other status, including online (2), means no
		// error.
		switch (status) {
		case 0:
			return new HomeDeviceError(2006);
		case 1:
			return new HomeDeviceError(2004);
		default:
		}

		return null;
	}

	public void updateProperties(Map properties) {
		// Controller properties are refreshed only through setupHomeDevice; external updates
		// always throw.
		throw new UnsupportedOperationException("[ControllerDevice UID:"
				+ getUID() + "] Not supported!");
	}

	/**
	 * Always online (2) for controller!
	 */
	protected synchronized int calculateStatus() {
		this.status = 2;
		return this.status;
	}

	/**
	 * Tells the controller-handling system DCO Spis whether a control event is
	 * in progress.
	 */
	public void setControlEventInProgress(boolean isControllerEventInProgress) {
		// notify all DCO Spis that the event is in progress
		if (dcos != null) {
			for (ZWaveDeviceClassSpi spi : dcos) {
				// Only system DCO Spis annotated with ZWaveControllerHandler receive the flag; the
				// cast is reached only after both checks.
				if (dcDB.isSystemDCOSpi(spi)) {
					Annotation a = (spi.getClass().getAnnotation(ZWaveControllerHandler.class));
					if (a != null) {
						ZWaveSystemDeviceClassSpi sysSpi = (ZWaveSystemDeviceClassSpi) spi;
						sysSpi.setControlEventInProgress(isControllerEventInProgress);
					}
				}
			}
		}
	}

	/**
	 * @return System time for this action
	 */
	public long getTimestampLastAccessed() {
		// The controller is never idle, so the current time is reported as last access.
		return System.currentTimeMillis();
	}

	/**
	 * Refreshes the base and security properties of the controller.
	 */
	public void setupHomeDevice(boolean doNotifyHdaSpi) {
		// update base properties
		initializeDevicePropertiesBase();
		initializeDevicePropertiesSecurity();
	}

	/**
	 * Initializes only the system DCO Spis.
	 */
	protected void initializeDCSpis(boolean inInit) throws Exception {
		super.initializeSystemOnlyDeviceSpi(inInit);
	}

	/**
	 * Only notifies the HDM; the status field is left unchanged.
	 */
	protected void clearDeviceDataNotifyHDA(boolean notifyHDASpi) {
		if (notifyHDASpi) {
			hdaSpi.homeDeviceStatusChanged(this,
					1, new HomeDeviceError(
							2002), false);
		}
	}

	protected void clearDCOs() {
		if (dcos != null) {
			for (ZWaveDeviceClassSpi dco : dcos) {
				dco.dispose();
			}
			// The DCOs are disposed before the collection is emptied and dropped, so each one is
			// released exactly once.
			dcos.removeAllElements();
			dcos = null;
		}
	}

	protected void initializeDevicePropertiesSecurity() {
		// do security status
		CCSecurity ccsecurity = (CCSecurity) dev.getZWaveCommandClass(
				152, 0);
		// Security properties are set only when the controller exposes command class 152;
		// otherwise they are left as they were.
		if (ccsecurity != null) {
			int securityStatus = ccsecurity.getSecureInclusionStatus();

			properties.put("zwave.security.status.code", ""
					+ securityStatus);
			properties.put("zwave.security.status.message",
					CCSecurity.Utils.getSecurityStatusMessage(securityStatus,
							dev));
		}
	}

	// -------------------------------- INTENTIONALLY UNSUPPORTED

	protected String getProductType() {
		return null;
	}

	protected void initialReadDone() {
	}

	protected void doInitialRead(boolean inInit) {
	}

	public void handleWakeUp() {
	}

	public void poll() throws Exception {
	}

	protected void performFullPoll() throws Exception {
	}
}
