/*
 * Builds the list of command-class configurators for a Z-Wave device. The public entry runs the
 * work in a privileged block. The device's manufacturer report supplies three ids, and those ids
 * select two things: a properties file named in some bundle's ZWave-Autoconfig manifest header,
 * and a per-product Configurator class loaded from whichever bundle exports its package. Entries
 * from both sources go into one list. Default association and wake-up configurations are then
 * appended for command classes 133 and 132 when the device supports them and no entry in the list
 * targets them yet. Both lookups format the ids with the same four-digit lowercase hex helper, so
 * file keys and package names follow one pattern.
 */
package com.zalnoren.mbs.impl.services.zwave.config.provider;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCManufacturerSpecific;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCAssociation;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ConfigurationCCWakeUp;
import com.zalnoren.mbs.services.zwave.device.autoconfig.CustomConfiguration;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveCommandClassConfig;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurationProvider;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * Default implementation used to get configurators for devices and their
 * command classes.
 */
@LogSource
public class ZWCfgProvider implements ZWaveDeviceConfigurationProvider {

	// logging support
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			ZWCfgProvider.class);

	/**
	 * Fallback package prefix, tried only when the class under CONFIG_PACKAGE cannot be loaded.
	 */
	private static final String CONFIG_PACKAGE_OLD = "com.zalnoren.mbs.impl.services.zwave.config.cco_";
	private static final String CONFIG_PACKAGE = "com.zalnoren.mbs.services.zwave.config.cco_";

	/**
	 * Together with the hex ids this forms the last package segment and the simple class name,
	 * e.g. "cco_0086_0002_0064.Configurator".
	 */
	private static final String CUSTOM_CONFIG_CLASS_NAME = ".Configurator";

	// Bundles could have ZWave requirements explained in manifest's header.
	private static final String ZWAVE_CONFIG_MF_HEADER = "ZWave-Autoconfig";

	/**
	 * Runs the lookup inside AccessController.doPrivileged, so reading bundle headers and
	 * resources and loading classes are checked against this code's own permissions rather than
	 * every caller on the stack.
	 */
	public ZWaveCommandClassConfig[] getConfigForDevice(final ZWaveDevice dev) {
		int methodId = 2;  
		return AccessController
				.doPrivileged(new PrivilegedAction<ZWaveCommandClassConfig[]>() {
					public ZWaveCommandClassConfig[] run() {
						return wrappedGetConfigForDevice(dev);
					}
				});
	}

	/**
	 * The list fills in a fixed order: properties-file entries first, then the class configurator,
	 * then any defaults. Returns null rather than an empty array when nothing applies.
	 */
	ZWaveCommandClassConfig[] wrappedGetConfigForDevice(ZWaveDevice dev) {
		int methodId = 7;  
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 73, methodId, 
					"device: %s", new Object[] { dev });

		// List which will hold the configurators, found for this device
		List configList = new ArrayList();

		CCManufacturerSpecific.ManufacturerSpecificReport mInfo = getManufacturerSpecificInfo(dev);

		// null if no manufacturer info is available for the device
		if (mInfo != null) {
			int mID = mInfo.manufacturerId;
			int prodTypeID = mInfo.productTypeId;
			int prodID = mInfo.productId;
			if (logger.enabled)
				logger.trace_debug_new("ZWCfgProvider.java", 84, methodId, 
						"mID (non-hex): %d,  ptID: %d, pID: %d", new Object[] {
								new Integer(mID), new Integer(prodTypeID),
								new Integer(prodID) });

			ZWCfgProperties propertiesFileConfiguraton = null;
			// Search for properties file
			if (logger.enabled)
				logger.trace_debug_new("ZWCfgProvider.java", 87, methodId, 
						"Looking for configuration properties file...", new Object[0]);
			URL url = findConfigPropertiesURL(mID, prodTypeID, prodID);

			if (url != null) {
				// An IOException while opening or loading the stream is swallowed.
				// propertiesFileConfiguraton is assigned only after load succeeds, so it stays
				// null and the class lookup below still runs.
				try (InputStream is = url.openStream()) {
					Properties props = new Properties();
					props.load(is);
					propertiesFileConfiguraton = new ZWCfgProperties(props);
					propertiesFileConfiguraton.parse(dev, configList);// fill the list according to the file info
				} catch (IOException io) {
				}

			}

			if (propertiesFileConfiguraton == null && logger.enabled) {
				logger.trace_debug_new("ZWCfgProvider.java", 107, methodId, 
						"No configuration properties file found. ", new Object[0]);
			}

			// Search for configurator classes
			StringBuilder sb = new StringBuilder();
			// With manufacturer 0x86, product type 0x2 and product 0x64 this builds
			// "0086_0002_0064.Configurator".
			sb.append(toFixedLenHEXString(mID, 4)).append("_")// M_ID
					.append(toFixedLenHEXString(prodTypeID, 4)).append("_")// PT_ID
					.append(toFixedLenHEXString(prodID, 4)).append(
							CUSTOM_CONFIG_CLASS_NAME);// PID

			String customConfigClassFullName = CONFIG_PACKAGE
					+ sb.toString();
			if (logger.enabled)
				logger.trace_debug_new("ZWCfgProvider.java", 122, methodId, 
						"Looking for configurator class: %s",
						new Object[] { customConfigClassFullName });

			// The Throwable catch below also receives the rethrown exceptions. Any failure is only
			// logged, including a class missing from both packages or a failed newInstance or
			// cast, and the defaults are still added.
			try {
				Class clazz = null;
				try {
					clazz = loadCustomConfigClass(customConfigClassFullName);
				} catch (ClassNotFoundException cnfe) {
					// not found in the current namespace ==> try the old one
					customConfigClassFullName = CONFIG_PACKAGE_OLD
							+ sb.toString();
					// If this second load fails as well, its ClassNotFoundException goes to the
					// outer catch, and the log then names the old-package class.
					clazz = loadCustomConfigClass(customConfigClassFullName);
				}
				try {
					CustomConfiguration inst = (CustomConfiguration) clazz
							.newInstance();
					if (logger.enabled)
						logger.trace_debug_new("ZWCfgProvider.java", 134, 
								methodId, "Node successfully configured: %d ",
								new Object[] { new Integer(dev.getNodeID()) });
					configList.add(inst); // add the new configurator
				} catch (IllegalAccessException e) {
					if (logger.enabled)
						logger.trace_debug_new("ZWCfgProvider.java", 137, 
								methodId, e, "Illegal access!", new Object[0]);
					// Rethrown only to reach the outer catch, which ends the class lookup without
					// failing the whole method.
					throw e;
				} catch (InstantiationException e) {
					if (logger.enabled)
						logger.trace_debug_new("ZWCfgProvider.java", 140, 
								methodId, e, "Illegal instance!", new Object[0]);
					throw e;
				}
			} catch (Throwable t) {
				if (logger.enabled)
					logger.trace_debug_new("ZWCfgProvider.java", 144, 
							methodId, "No configuration class found: %s",
							new Object[] { customConfigClassFullName });
			}

		} else {
			if (logger.enabled)
				logger
						.trace_debug_new("ZWCfgProvider.java", 147, methodId, 
								"Manufacturer info for device id : %d is still missing.",
								new Object[] { new Integer(dev.getNodeID()) });
		}

		// check if has association info (insecure or secure) and add default
		// configuration if needed
		boolean hasGroups = dev.supportsCommandClass(133);
		// Association support counts whether class 133 is offered over plain or secure
		// communication.
		boolean hasSecureGroups = dev.supportsSecureCommandClass(133);
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 152, methodId, 
					"hasGroups: %b ", new Object[] { Boolean.valueOf(hasGroups) });
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 153, methodId, 
					"hasSecureGroups: %b", new Object[] { Boolean.valueOf(hasSecureGroups) });
		if (hasGroups || hasSecureGroups) {
			// hasGroups is reused to mean "the list already targets class 133". An association
			// entry from the file or the configurator therefore suppresses the default.
			hasGroups = false;
			for (Iterator iterator = configList.iterator(); iterator.hasNext();) {
				ZWaveCommandClassConfig cfg = (ZWaveCommandClassConfig) iterator
						.next();
				if (cfg.targetClassId == 133) {
					hasGroups = true;
					break;
				}
			}

			if (!hasGroups) {
				// no associations config found
				// add default configuration (depends of PLUS)
				ConfigurationCCAssociation configurationCCAssociation = null;
				// Plus devices get an association for group 1 only. Others get the constructor
				// taking true, which the log describes as the all-groups association.
				if (dev.isPlus()) {
					configurationCCAssociation = new ConfigurationCCAssociation(
							new int[] { 1 });
					if (logger.enabled)
						logger.trace_debug_new("ZWCfgProvider.java", 172, 
								methodId,
								"Added Configuration for default life-line association", new Object[0]);
				} else {
					configurationCCAssociation = new ConfigurationCCAssociation(
							true);
					if (logger.enabled)
						logger
								.trace_debug_new("ZWCfgProvider.java", 175, 
										methodId,
										"Added Configuration for default all-groups association", new Object[0]);
				}
				configList.add(configurationCCAssociation);

			}

		}

		// check if has WakeUpInfo and add default configuration if needed
		boolean hasWUInfo = dev.supportsCommandClass(132) ||
				dev.supportsSecureCommandClass(132);
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 184, methodId, 
					"hasWakeUpInfo: %b", new Object[] { Boolean.valueOf(hasWUInfo) });
		if (hasWUInfo) {
			// hasWUInfo is reused the same way: it becomes true only if some collected entry
			// targets class 132.
			hasWUInfo = false;
			
			for (Iterator iterator = configList.iterator(); iterator.hasNext();) {
				ZWaveCommandClassConfig cfg = (ZWaveCommandClassConfig) iterator
						.next();
				if (cfg.targetClassId == 132) {
					hasWUInfo = true;
					break;
				}
			}

			// The default interval is read from Activator.wakeUpInterval on every call, so it
			// follows whatever value that field holds at the time.
			if (!hasWUInfo) {
				// no wake-up config found
				// add default Wake-up interval on activation
				configList
						.add(new ConfigurationCCWakeUp(
								new CCWakeUp.WakeUpIntervalReport(
										-1,
										Activator.wakeUpInterval)));
				if (logger.enabled)
					logger.trace_debug_new("ZWCfgProvider.java", 201, 
							methodId,
							"Added Configuration for default WakeUpInterval %d",
							new Object[] { new Integer(
									Activator.wakeUpInterval) });
			}

		}

		return (configList.size() > 0 ? (ZWaveCommandClassConfig[]) configList
				.toArray(new ZWaveCommandClassConfig[configList.size()]) : null);
	}

	/**
	 * @param clazz
	 *            fully qualified name of the class to be loaded
	 * @return loaded class
	 * @throws ClassNotFoundException
	 *             if there is no an exported package for the requested class or
	 *             if the class was not found in the bundle exporting the
	 *             corresponding class package
	 */
	private Class loadCustomConfigClass(String clazz)
			throws ClassNotFoundException {
		// Finds the class through the bundle that exports its package, so a class whose package no
		// bundle exports is reported as not found. Example: "a.b.C" gives package "a.b".
		int methodId = 5;  
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 212, methodId, "clazz: %s",
					new Object[] { clazz });
		if (clazz == null) {
			String msg = "Invalid arguments clazz: " + clazz;
			ClassNotFoundException t = new ClassNotFoundException(msg);
			if (logger.enabled)
				logger.trace_debug_new("ZWCfgProvider.java", 216, methodId, t, msg, new Object[0]);
			throw t;
		}

		// A name without any dot has no package to look up, so it is rejected rather than loaded.
		int indx = clazz.lastIndexOf('.');
		if (indx == -1) {
			String msg = "Failed to get package: " + clazz;
			ClassNotFoundException t = new ClassNotFoundException(msg);
			if (logger.enabled)
				logger.trace_debug_new("ZWCfgProvider.java", 226, methodId, t, msg, new Object[0]);
			throw t;
		}

		String pkg = clazz.substring(0, indx);
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 232, methodId, 
					"Search for pkg: %s", new Object[] { pkg });

		// getExportedPackage returns null when no bundle exports the package; that case becomes a
		// ClassNotFoundException just below.
		ExportedPackage expPkg = Activator.pkgAdmin.getExportedPackage(pkg);
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 234, methodId, 
					"ExportedPackage : %s ", new Object[] { expPkg });

		if (expPkg == null) {
			String msg = "Failed to get exported package: " + pkg;
			ClassNotFoundException t = new ClassNotFoundException(msg);
			if (logger.enabled)
				logger.trace_debug_new("ZWCfgProvider.java", 238, methodId, t, msg, new Object[0]);
			throw t;
		}

		Bundle bundle = expPkg.getExportingBundle();
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 243, methodId, 
					"Loading from bundle: %s", new Object[] { bundle });

		// Bundle.loadClass throws ClassNotFoundException when the exporting bundle lacks the
		// class, and that exception propagates to the caller.
		Class clazzObj = bundle.loadClass(clazz);
		if (logger.enabled)
			logger.trace_debug_new("ZWCfgProvider.java", 245, methodId, 
					"Class loaded: %s", new Object[] { clazzObj });
		return clazzObj;
	}

	private final String getZWAutoconfigMfHeader(Bundle bundle) {
		int methodId = 4;  
		Dictionary headers = bundle.getHeaders();
		// Returns null when the bundle has no headers dictionary or no ZWave-Autoconfig entry.
		return (headers != null ? (String) headers.get(ZWAVE_CONFIG_MF_HEADER)
				: null);
	}

	/**
	 * A ManufacturerSpecificReport will be returned if present
	 */
	private final CCManufacturerSpecific.ManufacturerSpecificReport getManufacturerSpecificInfo(ZWaveDevice device) {
		// Tries the plain Manufacturer Specific class (114, index 0) first, then the secure one.
		// It hands back the report cached in that class, and the caller treats null as missing
		// manufacturer info.
		int methodId = 3;  
		CCManufacturerSpecific ccManSpecific = null;
		// ask for the "Manufacturer Specific class" for info about the device
		ZWaveCommandClass zWaveCC = 
				device.getZWaveCommandClass(114, 0);
		if (zWaveCC == null) {
			if (logger.enabled)
				logger.trace_debug_new("ZWCfgProvider.java", 264, methodId, 
						"CCManufacturerSpecific class not found in the insecure command classes of device : %d",
								new Object[] { new Integer(device.getNodeID())});
			// try if CC Manufacturer Specific is supported in secure communications
			zWaveCC = device.getSecureZWaveCommandClass(114, 0);
		}
		if (zWaveCC != null) {
			ccManSpecific = (CCManufacturerSpecific) zWaveCC;
			return ccManSpecific.getCachedManufacturerSpecificInfo();
		}

		// "Manufacturer Specific class" for this device id is missing.
		if (logger.enabled)
			logger
					.trace_debug_new("ZWCfgProvider.java", 274, methodId, 
							"CCManufacturerSpecific class is missing for device id : %d",
							new Object[] { new Integer(device.getNodeID()) });

		return null;
	}

	/**
	 * Checks all installed bundles for a ZWave-Autoconfig manifest header
	 * entry naming a configuration file for the given device ids.
	 */
	private final URL findConfigPropertiesURL(int manId, int prTypeId, int prId) {
		int methodId = 1;  
		// For ids 0x86, 0x2 and 0x64 the key is "configFile_0086_0002_0064=". The trailing '='
		// keeps a key from matching a longer id prefix.
		String fileKey = "configFile_" + toFixedLenHEXString(manId, 4) + "_"
				+ toFixedLenHEXString(prTypeId, 4) + "_"
				+ toFixedLenHEXString(prId, 4) + "=";
		Bundle b = null;
		String autoconfigMfHeader = null;

		Bundle[] bundles = Activator.context.getBundles();

		if (bundles != null) {
			// Scans the bundle array from the last element to the first, and the first header
			// containing the key anywhere wins.
			for (int i = bundles.length; i-- > 0;) {
				

				if (((autoconfigMfHeader = getZWAutoconfigMfHeader(bundles[i])) != null)
						&& autoconfigMfHeader.indexOf(fileKey) != -1) {
					b = bundles[i];
					break;
				}
			}
		}

		if (b != null) {
			// If the bundle is a fragment, load the resource from its host bundle
			List<BundleWire> hostWires = (b.adapt(BundleWiring.class))
					.getRequiredWires("osgi.wiring.host");
			// A fragment is swapped for its host through the osgi.wiring.host wire, and the
			// resource is requested from the host. The host's resource search also covers its
			// attached fragments.
			if (hostWires != null && hostWires.size() > 0)
				b = hostWires.get(0).getProviderWiring().getBundle(); // "host bundle"

			// The header is a comma-separated list of "key=path" entries; the value is the text
			// after the first '=', trimmed.
			StringTokenizer tkz = new StringTokenizer(autoconfigMfHeader, ",");
			while (tkz.hasMoreElements()) {
				String token = ((String) tkz.nextElement()).trim();
				// The earlier match used indexOf, so the key may appear inside some other token.
				// If no trimmed token starts with the key, the loop ends and null is returned.
				if (token.startsWith(fileKey)) {
					try {
						// get its value - the properties file link
						token = token.substring(token.indexOf('=') + 1).trim();
						if (logger.enabled)
							logger.trace_debug_new("ZWCfgProvider.java", 321, 
									methodId,
									"Loading configuration file: %s from bundle: %s",
									new Object[] { token, b });
						return b.getResource(token);
					} catch (Exception e) {
						if (logger.enabled)
							logger.trace_debug_new("ZWCfgProvider.java", 324, 
									methodId, e, "Error getting props file!", new Object[0]);
						return null;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Writes hex digits from the rightmost position leftward, taking the low four bits of the
	 * value each time. For val 0x10F and len 4: f, 0, 1, 0 gives "010f".
	 */
	private final String toFixedLenHEXString(int val, int len) {
		int methodId = 6;  
		final char _Z = '0';
		// 'W' + 10 equals 'a', so digit values 10 to 15 become lowercase a to f.
		final char _A = 'W';
		StringBuffer buf = new StringBuffer(len);
		buf.setLength(len);
		while (len-- > 0) {
			int dgt = val & 0xF;
			buf.setCharAt(len, (char) ((dgt < 10 ? _Z : _A) + dgt));
			// The unsigned shift keeps negative values from sign-filling. Bits beyond len*4 are
			// dropped, so 0x12345 with len 4 gives "2345".
			val >>>= 4;
		}
		return buf.toString();
	}

}
