/*
 * Exposes one thermostat setpoint type of a device (command class 67) as a temperature-valued
 * Setpoint. The aggregate creates one instance per supported type through initType, and init then
 * binds the command class and registers a listener for command 3 reports. Callers get a value in
 * one of three ways: a one-shot cached result left by doInitialRead or doFakeInitialRead, a direct
 * device query in getSetpoint, or reports that are converted and published as the "value"
 * property. Reports are filtered by this instance's setpoint type, because sibling instances share
 * the same command class.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Setpoint;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetPoint;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveTypeClassifiable;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ScaleInfo;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveThermostatSetpointTypeUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a device that supports Command Class ThermostatSetpoint. It is
 * implemented by other devices.
 */
@ZWaveCommandClassId(67)
@ZWaveRequiredCommandClasses(67)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(3)
@LogSource
public class ZWaveThermostatSetpoint extends ZWaveMetaDeviceClass implements Setpoint<Temperature>, ZWaveTypeClassifiable, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatSetpoint.class);

	/**
	 * When true, the next getValue returns the cached initial read (firstValue or firstException)
	 * instead of querying the device; doInitialRead and doFakeInitialRead set it and getValue
	 * clears it.
	 */
	private boolean isGetTemperatureFirst = false;

	private IOException firstException = null;

	private Temperature firstValue;

	/**
	 * Setpoint type this instance stands for; it is matched against each report's setPointType and
	 * selects the scale attributes.
	 */
	private int type;

	private CCThermostatSetPoint ccThermostatSetpoint;

	private final Object fsync = new Object();

	private String uidPostfix;

	/**
	 * initAttributes replaces this with an unmodifiable view, so it can be filled only once.
	 */
	private Map<String, Object> attributes = new HashMap<>();

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveThermostatSetpoint.java", 74, 12, "Initializing - ZWaveThermostatSetpoint", new Object[0]);
		}
		this.ccThermostatSetpoint = (CCThermostatSetPoint) getCommandClass(67);
		// Listens only for command 3 of class 67 on this device's channels; messagesReceived
		// checks the same pair again.
		this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 67, new int[] { 3 });
		this.zwNetAccess.setListener(this, this.msgListenerConfig);
	}

	/**
	 * Must run before getSetpoint, setValue or the listener are used, since all of them depend on
	 * type; a second call fails at the first put because the attributes map is already
	 * unmodifiable.
	 */
	void initType(int type, String uidPostfix) {
		this.type = type;
		this.uidPostfix = uidPostfix;
		initAttributes();
	}

	//DeviceClass Interface methods==========================
	@Override
	public Temperature getValue() throws IOException {
		if (this.isGetTemperatureFirst) {
			synchronized (this.fsync) {
				// Rechecked under the lock so that only one caller consumes the cached initial
				// read; concurrent callers fall through to a live query.
				if (this.isGetTemperatureFirst) {
					try {
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveThermostatSetpoint.java", 110, 11, "first value: %s", new Object[] { this.firstValue });
						}
						if (this.firstException != null) {
							throw this.firstException;
						}
						return this.firstValue;
					} finally {
						// Cleared in finally so the cached value or exception is handed out
						// exactly once, whether it is returned or thrown.
						this.isGetTemperatureFirst = false;
						this.firstException = null;
						this.firstValue = null;
					}
				}
			}
		}
		Temperature value = getSetpoint();
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveThermostatSetpoint.java", 126, 11, "value: %s", new Object[] { value });
		}
		return value;
	}

	@Override
	public void setValue(Temperature level) throws IOException {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveThermostatSetpoint.java", 133, 19, "level: %s", new Object[] { level });
		}
		// Converts to Celsius and scales to an integer: below 100 it keeps two decimals (z 100, p
		// 2), below 10000 one (z 10, p 1), otherwise none. For example, 21.57 gives val 21, so z
		// is 100 and 2157 is sent; 150.26 gives z 10 and sends round(1502.6) = 1503. Negative
		// temperatures also take the two-decimal branch.
		Temperature t = level.to(SI.DEGREE_CELSIUS);
		double targetValue = t.doubleValue();
		int val = (int) targetValue;
		int z = val < 100 ? 100 : val < 10000 ? 10 : 1;
		int p = val < 100 ? 2 : val < 10000 ? 1 : 0;

		val = (int) Math.round(targetValue * z);
		this.ccThermostatSetpoint.setSetPoint(this.type, p, 0, 2, val);

		getAfterSet();
	}

	@Override
	public Range<Temperature> getRange() throws IOException {
		return null;
	}
	//DeviceClass Interface methods==========================

	//ZWaveDeviceClassSpi Interface methods==========================
	@Override
	public Class<?> getDeviceClassInterface() {
		return Setpoint.class;
	}

	@Override
	public void processWakeUp() {
		// Re-reads on wake-up only for devices that are not "plus" and have full polling enabled;
		// a failed read is logged and nothing is published.
		if (!this.zwNetAccess.getDevice().isPlus() && !this.zwNetAccess.isFullPollDisabled()) {
			if (logger.enabled) {
				logger.trace_debug_new("ZWaveThermostatSetpoint.java", 173, 18, "handle wakeUp event -> call getSetpoint()", new Object[0]);
			}
			try {
				Temperature val = getSetpoint();
				this.zwNetAccess.deviceClassObjectPropertyChanged("value", val);
			} catch (IOException e) {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveThermostatSetpoint.java", 179, 18, "Error while trying to get the setpoint temperature!", new Object[0]);
				}
			}
		}

	}

	@Override
	public void processNIF() {
	}

	@Override
	public void doInitialRead() {
		try {
			// The result or the exception is stored for the next getValue, and the flag is set in
			// finally so either outcome is handed out once.
			this.firstValue = getSetpoint();
		} catch (IOException ioe) {
			this.firstException = ioe;
		} finally {
			this.isGetTemperatureFirst = true;
		}
	}

	@Override
	public void doFakeInitialRead() {
		// A sleeping device is not queried; the next getValue throws this exception once, and
		// later calls query the device.
		this.firstException = new IOException("Fake initial read Exception for sleeping device.");
		this.isGetTemperatureFirst = true;
	}

	@Override
	public void poll() throws Exception {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveThermostatSetpoint.java", 205, 16, "DeviceClass: %s", new Object[] { getDeviceClassInterface() });
		}
		// Goes through getValue, so the first poll after an initial read publishes the cached
		// result rather than a fresh reading.
		Temperature temperature = getValue();
		this.zwNetAccess.deviceClassObjectPropertyChanged("value", temperature);
	}
	//ZWaveDeviceClassSpi Interface methods==========================

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// Re-reads this type after a set and publishes the value only if the device answered for
		// the same type.
		CCThermostatSetPoint.SetPoint report = this.ccThermostatSetpoint.getSetPoint(this.type);
		if (this.type == report.setPointType) {
			Temperature resVal = ZWaveThermostatSetpointTypeUtil.calculateValue(report);
			this.zwNetAccess.deviceClassObjectPropertyChanged("value", resVal);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		this.ccThermostatSetpoint = null;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveThermostatSetpoint.java", 239, 15, " handle TSP event", new Object[0]);
		}
		for (ZWaveMessage msg : messages) {
			// Skips anything that is not a class 67 command 3 report; reports whose parameters are
			// null are ignored as well.
			if (msg.getCmdClass() != 67 || msg.getCmdId() != 3) {
				continue;
			}
			byte[] frames = msg.getParameters();
			if (frames != null) {
				CCThermostatSetPoint.SetPoint report = new CCThermostatSetPoint.SetPoint(frames);
				if (this.type == report.setPointType) {
					// Report is for the corresponding setpoint -> call the
					// process logic

					Temperature val = ZWaveThermostatSetpointTypeUtil.calculateValue(report);
					this.zwNetAccess.deviceClassObjectPropertyChanged("value", val);
				}

			}
		}
	}

	private Temperature getSetpoint() throws IOException {
		Temperature val = null;
		CCThermostatSetPoint.SetPoint sp = this.ccThermostatSetpoint.getSetPoint(this.type);
		val = ZWaveThermostatSetpointTypeUtil.calculateValue(sp);
		return val;
	}

	public String getUIDPostfix() {
		return this.uidPostfix;
	}

	private void initAttributes() {
		this.attributes.put("da.quantity", Temperature.class.getName());
		// Generates the scale-related attributes from the first scale entry registered for this
		// type.
		ScaleInfo si = ZWaveThermostatSetpointTypeUtil.typeToScaleInfos.get(this.type).get(0);
		this.attributes.putAll(si.generateAttributes());
		this.attributes.put("zwave.thermostat.setpoint.type", this.type);
		this.attributes = Collections.unmodifiableMap(this.attributes);
	}

	@Override
	public Map<String, ?> getAttributes() {
		return this.attributes;
	}

}
