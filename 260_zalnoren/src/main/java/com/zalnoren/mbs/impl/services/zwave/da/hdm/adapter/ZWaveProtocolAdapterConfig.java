/*
 * Holds one boolean option, read under the key REMOVE_AFTER_RESET_DEVICE_LOCALLY, and receives it
 * as a ManagedService. getDefaultServiceRegistrationProperties supplies the PID the service is
 * registered under. updated then reads the flag from the configuration delivered for that PID.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

@LogSource
public class ZWaveProtocolAdapterConfig implements ManagedService {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveProtocolAdapterConfig.class);

	public static final String ZWAVE_HDM_ADAPTER_CONFIG_PID = "com.zalnoren.mbs.services.zwave.hdm.adapter.config";

	public static final Object REMOVE_AFTER_RESET_DEVICE_LOCALLY = "remove.after.reset.device.locally";

	/**
	 * Stays false until a delivered configuration contains a Boolean under the key.
	 */
	public boolean doRemoveAfterResetDeviceLocally = false;

	@Override
	public void updated(Dictionary<String, ?> props) throws ConfigurationException {
		// props is null while no configuration exists
		Boolean removeAfterReset = props != null ? (Boolean) props.get(REMOVE_AFTER_RESET_DEVICE_LOCALLY) : null;

		if (logger.enabled)
			logger.trace_debug_new("ZWaveProtocolAdapterConfig.java", 38, 2, "remove HomeDeviceSpi after reset locally: " + removeAfterReset);

		if (removeAfterReset != null)
			doRemoveAfterResetDeviceLocally = removeAfterReset;
	}

	public Dictionary<String, Object> getDefaultServiceRegistrationProperties() {
		Dictionary<String, Object> adapterConfigProps = new Hashtable<String, Object>(1);
		adapterConfigProps.put(Constants.SERVICE_PID, ZWAVE_HDM_ADAPTER_CONFIG_PID);
		return adapterConfigProps;
	}

}
