/*
 * Builds a V2 device info from a V1 device info and its device mapping. The V2 class is chosen
 * from the mapping's V2 id and created reflectively with the V1 info, and any reflection failure
 * is wrapped in MappingV1FactoryException. Properties are loaded first, which also runs the
 * localization and value fixes. Datapoint values are copied into configuration entries afterwards.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.exception.MappingV1FactoryException;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.info.DeviceInfoV2;
import com.welvera.domovea.mapping.v1.device.DeviceDatapointMapping;
import com.welvera.domovea.mapping.v1.device.DeviceDefaultDatapoint;
import com.welvera.domovea.mapping.v1.device.DeviceDefaultParameter;
import com.welvera.domovea.mapping.v1.device.DeviceMapping;
import com.welvera.domovea.mapping.v1.device.DeviceParameterMapping;
import com.welvera.domovea.mapping.v1.enums.DeviceInfoV2Mapping;
import com.welvera.domovea.utils.enums.ExternalSourceEnum;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class DeviceInfoV2Factory {

	/**
	 * Holds only static methods; the private constructor prevents instances.
	 */
	private DeviceInfoV2Factory() {
	}

	public static DeviceInfoV2 createWithInfoV1AndMapping(DeviceInfoV1 deviceInfoV1, DeviceMapping deviceMapping)
			throws MappingV1FactoryException {
		Class<?> clazz = DeviceInfoV2Mapping.getAssociatedClassFromType(deviceMapping.getV2Id());
		DeviceInfoV2Impl deviceInfoV2 = null;

		try {
			// getConstructor finds only a public constructor with exactly one DeviceInfoV1
			// parameter; if there is none, the NoSuchMethodException is wrapped below.
			deviceInfoV2 = (DeviceInfoV2Impl) clazz.getConstructor(new Class[] { DeviceInfoV1.class })
					.newInstance(new Object[] { deviceInfoV1 });

			// Properties must load first; as a result, default datapoints become configuration
			// entries before the mapped datapoints do.
			loadPropertiesInInfoV2FromInfoV1WithMapping(deviceInfoV2, deviceInfoV1, deviceMapping);
			loadConfigurationInInfoV2FromInfoV1WithMapping(deviceInfoV2, deviceInfoV1, deviceMapping);

			return deviceInfoV2;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new MappingV1FactoryException(e);
		}
	}

	private static void loadConfigurationInInfoV2FromInfoV1WithMapping(DeviceInfoV2Impl infoV2, DeviceInfoV1 infoV1,
			DeviceMapping deviceMapping) {
		// Each mapped datapoint reads the V1 KNX property named by its V1 name and stores that
		// value under its V2 name.
		List<DeviceDatapointMapping> deviceDatapointsMapping = deviceMapping.getDeviceDatapointsMapping();
		if (deviceDatapointsMapping != null) {
			for (DeviceDatapointMapping dpt : deviceDatapointsMapping) {
				String datapointName = dpt.getV1();
				if (datapointName != null) {
					//V2 = V1
					updateV2WithV1AccordingDatapoint(infoV2, infoV1.getKnxProperty(datapointName), dpt.getV2());
				}
			}
		}
	}

	private static void updateV2WithV1AccordingDatapoint(DeviceInfoV2Impl infoV2, String datapointValueV1,
			String datapointKeyV2) {
		// A null or empty V1 value adds no entry.
		if (datapointValueV1 != null && !"".equals(datapointValueV1)) {
			String datapointValueV2 = datapointValueV1;
			// A value made only of hex digits, with an optional leading minus, is read as base 16
			// and stored as decimal: "1A" becomes "26", "10" becomes "16" and "-F" becomes "-15",
			// while "1.5" is kept as text. Integer.parseInt throws NumberFormatException when the
			// value exceeds int range, for example "80000000".
			if (datapointValueV1.matches("-?[0-9a-fA-F]+")) {
				datapointValueV2 = String.valueOf(Integer.parseInt(datapointValueV1, 16));
			}

			// Without a V2 key, no entry is added.
			if (datapointKeyV2 != null &&!datapointKeyV2.isEmpty() ) {
				infoV2.addConfigurationEntry(datapointKeyV2, datapointValueV2);
			}
		}
	}

	private static void updateV2WithV1AccordingParameter(DeviceInfoV2Impl infoV2, DeviceInfoV1 infoV1,
			DeviceParameterMapping parameter) {
		// Copies the V1 property only when it exists and the V2 name is non-empty; otherwise the
		// V2 info is left unchanged.
		if (parameter.getV1() != null) {
			String value = infoV1.getProperty(parameter.getV1());
			if (value != null && parameter.getV2() != null && ! parameter.getV2().isEmpty()) {
				infoV2.setProperty(parameter.getV2(), value);
			}
		}
	}

	private static void loadPropertiesInInfoV2FromInfoV1WithMapping(DeviceInfoV2Impl infoV2, DeviceInfoV1 infoV1,
			DeviceMapping deviceMapping) {
		ExternalSourceEnum externalSourceId = infoV1.getExternalSourceId();

		// The type and the four base properties are set for every device; externalSourceId is set
		// to null when the V1 source is null.
		infoV2.setType(deviceMapping.getV2Id());

		infoV2.setProperty("itemName", infoV1.getName());
		infoV2.setProperty("itemDescription", infoV1.getDescription());
		infoV2.setProperty("externalId", infoV1.getExternalId());
		infoV2.setProperty("externalSourceId", externalSourceId == null ? null : externalSourceId.toString());

		List<DeviceParameterMapping> deviceParametersMapping = deviceMapping.getDeviceParametersMapping();
		if (deviceParametersMapping != null) {
			for (DeviceParameterMapping parameter : deviceParametersMapping) {
				updateV2WithV1AccordingParameter(infoV2, infoV1, parameter);
			}
		}

		// Runs after the mapped parameters, so the localization step and the class's
		// fixeProperties rewrites see them, and before the defaults.
		infoV2.fixePropertiesWithLocalizations(deviceMapping.getDeviceLocalizationsMapping());

		// Defaults are applied after the fixes, so they override a mapped value with the same V2
		// name and are not rewritten.
		List<DeviceDefaultParameter> deviceDefaultParameters = deviceMapping.getDeviceDefaultParameters();
		if (deviceDefaultParameters != null) {
			for (DeviceDefaultParameter parameter : deviceDefaultParameters) {
				infoV2.setProperty(parameter.getV2(), parameter.getValue());
			}
		}

		// Default datapoint values go in as they are, without the hex conversion applied to mapped
		// datapoints.
		List<DeviceDefaultDatapoint> deviceDefaultDatapoints = deviceMapping.getDeviceDefaultDatapoints();
		if (deviceDefaultDatapoints != null) {
			for (DeviceDefaultDatapoint datapoint : deviceDefaultDatapoints) {
				infoV2.addConfigurationEntry(datapoint.getV2(), datapoint.getValue());
			}
		}
	}
}
