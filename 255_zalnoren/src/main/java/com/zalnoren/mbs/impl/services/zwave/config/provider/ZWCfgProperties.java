/*
 * Turns a device's configuration Properties into autoconfiguration entries. parse walks every key
 * once: keys starting with "param" become ConfigVar entries, "wakeUpInterval" becomes a wake-up
 * interval entry, "assoc" becomes an association entry, and other keys are ignored. After the
 * walk, each kind of entry is added to the caller's list only if the device supports the matching
 * command class, plainly or securely. Entries are added in the order association, wake-up,
 * configuration.
 */
package com.zalnoren.mbs.impl.services.zwave.config.provider;

import com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProperties.L;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCAssociation;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCConfig;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCWakeUp;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

@LogSource
public class ZWCfgProperties {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWCfgProperties.class);
	/**
	 * Value that marks a param as using the device default instead of a number; it is compared
	 * ignoring case.
	 */
	private static final String DEFAULT = "default";
	private static final String ASSOC = "assoc";
	private static final String WAKE_UP_INTERVAL = "wakeUpInterval";
	private static final String PARAM = "param";
	/**
	 * Stored as given, not copied, so parse sees the Properties as they are at call time.
	 */
	private final Properties config;

	public ZWCfgProperties(Properties config) {
		this.config = config;
	}

	/**
	 * Adds at most one entry of each kind to addConfigurationList and removes nothing from it.
	 */
	@SuppressWarnings("unchecked")
	public void parse(ZWaveDevice dev, List addConfigurationList) {
		if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 66, L.parse, "Device ID: %d", new Object[]{Integer.valueOf(dev.getNodeID())});
		List configVars = null;
		ConfigurationCCAssociation configCCAssoc = null;
		ConfigurationCCWakeUp configCCWakeUp = null;
		// Properties is a Hashtable, so key order is not defined, and the order of the ConfigVars
		// follows no fixed pattern.
		Set keys = config.keySet();
		for(Iterator iterator = keys.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if(key.startsWith(PARAM)) {
				// Created lazily, so a null list after the walk means no param key was seen.
				if(configVars == null) {
					configVars = new ArrayList();
				}
				try {
					// Keys have the form prefix.id.length: for "param.5.2", tmp becomes "5.2",
					// giving ID 5, then "2", giving len 2. A key with fewer parts throws and is
					// skipped by the catch below.
					String tmp = key.substring(key.indexOf('.') + 1);
					int ID = Integer.parseInt(tmp.substring(0, tmp.indexOf('.')));
					tmp = tmp.substring(tmp.indexOf('.') + 1);
					int len = Integer.parseInt(tmp);
					String strVal = config.getProperty(key);
					int val = 0;
					// A numeric value such as "10" gives val 10 and clears strVal, so the last
					// ConfigVar argument is false. "default" keeps strVal, leaving val 0 and
					// passing true.
					if(!DEFAULT.equalsIgnoreCase(strVal)) {
						val = Integer.parseInt(strVal);
						strVal = null;
					}
					if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 96, L.parse, "paramID: %d, value: %d, length: %d", new Object[]{Integer.valueOf(ID),Integer.valueOf(val),Integer.valueOf(len)});
					configVars.add(new ConfigurationCCConfig.ConfigVar(ID,len,val,strVal != null));
				} catch(Exception e) {
					if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 103, L.parse, e, "Config not successful for device: %s", new Object[]{dev});
				}
				continue;
			}
			if(key.equals(WAKE_UP_INTERVAL)) {
				// Unlike param values, a non-numeric value here is not caught, and
				// NumberFormatException leaves parse.
				int val = Integer.parseInt(config.getProperty(key));
				configCCWakeUp = new ConfigurationCCWakeUp(new CCWakeUp.WakeUpIntervalReport(-1,val));
				continue;
			}
			if(key.equals(ASSOC)) {
				String groupStr = config.getProperty(key).trim();
				if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 111, L.parse, "Will add configuration for all groups, groupStr: %s ", new Object[]{groupStr});
				// "-1" requests all groups; an empty value adds no association entry.
				if("-1".equals(groupStr)) {
					configCCAssoc = new ConfigurationCCAssociation(true);
				} else {
					if(!"".equals(groupStr)) {
						// For "1, 3", gr becomes {1, 3}; each token is trimmed before parsing.
						StringTokenizer tz = new StringTokenizer(groupStr, ",");
						int gr[] = new int[tz.countTokens()];
						int i = 0;
						while(tz.hasMoreTokens()) {
							try {
								gr[i++] = Integer.parseInt(tz.nextToken().trim());
								// continue skips the reset below, so the reset runs only after a
								// token fails to parse.
								continue;
							} catch(NumberFormatException nfe) {
								if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 124, L.parse, nfe, "Wrong association groups: %s", new Object[]{groupStr});
							}
							// One bad token discards the whole group list.
							gr = null;
							break;
						}
						if(gr == null) {
							// Moves on to the next key with no association entry, so a bad list
							// never becomes a partial one.
							continue;
						}
						configCCAssoc = new ConfigurationCCAssociation(gr);
						if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 132, L.parse, "Will add configuration for groups: %s", new Object[]{groupStr});
					}
				}
			}
		}
		// The association entry goes in only if the device supports command class 133, plainly or
		// securely; otherwise it is dropped with a log line.
		if(configCCAssoc != null){
			if(dev.supportsCommandClass(133) || dev.supportsSecureCommandClass(133)){
				addConfigurationList.add(configCCAssoc);
				if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 142, L.parse, "Added configuration for specified association groups. ", new Object[0]);
			} else {
				if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 144, L.parse, "assoc config property found, but cc association not supported by device. ", new Object[0]);
			}
		}
		// The wake-up entry needs command class 132 on the device, plainly or securely.
		if(configCCWakeUp != null){
			if(dev.supportsCommandClass(132) || dev.supportsSecureCommandClass(132)){
				addConfigurationList.add(configCCWakeUp);
				if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 152, L.parse, "Added configuration for specified wake up interval. ", new Object[0]);
			} else {
				if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 154, L.parse, "WakeUp Config property found, but cc wake-up not supported by device. ", new Object[0]);
			}
		}
		// All ConfigVars go into one ConfigurationCCConfig, and only if the device supports
		// command class 112.
		if(configVars != null){
			if(dev.supportsCommandClass(112) || dev.supportsSecureCommandClass(112)){
				ConfigurationCCConfig.ConfigVar cfgVarr[] = (ConfigurationCCConfig.ConfigVar[]) configVars.toArray(new ConfigurationCCConfig.ConfigVar[configVars.size()]);
				addConfigurationList.add(new ConfigurationCCConfig(cfgVarr));
				if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 163, L.parse, "Added configuration for specified vars.", new Object[0]);
			} else {
				if(logger.enabled) logger.trace_debug_new("ZWCfgProperties.java", 165, L.parse, "Config property vars found, but cc configuration not supported by device. ", new Object[0]);
			}
		}
	}

}
