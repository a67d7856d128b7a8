/*
 * Static helpers that check and complete measure creation properties and build measure and
 * aggregator configurations from JSON resources. Every lookup by type name rereads
 * measure_types.json through getMeasureTypes and scans it for a matching entry. Where needed, it
 * then reads the per-type file named by that entry's pathConfig. An unknown type name, or a
 * creation map without a String measureType, raises IllegalArgumentException. Unreadable JSON is
 * logged and yields an empty type list, a null configuration or no aggregators.
 */
package com.welvera.domovea.measures.services.configuration.impl;

import com.welvera.domovea.measures.services.utils.JsonUtils;
import com.hg.osgi.fwk.database.aggregate.AggregatorConfiguration;
import com.hg.osgi.fwk.database.aggregate.PeriodConfiguration;
import com.hg.osgi.fwk.database.measure.MeasureConfiguration;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasureConfigurationFactory {

	static Logger LOGGER = LoggerFactory.getLogger(MeasureConfigurationFactory.class);

	private static final String DEFAULT_PATH_MESURE_TYPES = "measure_types.json";

	@CoverageIgnore(reason = "trivial")
	private MeasureConfigurationFactory() {}

	/**
	 * Returns true when any mandatory property of the type is absent, null or not a String. The |=
	 * keeps the loop going, so every missing field gets logged. For example, mandatory ["a","b"]
	 * with {measureType: x, a: "1", b: 2} gives true, because b is an Integer.
	 */
	public static boolean checkMissingMeasureCreationProperties(Map<String, ?> creationProperties) {
		boolean hasMissingFields = false;
		String measureType = getMeasureTypeFromProperties(creationProperties);
		JsonMeasureType measureTypeConf = getMeasureType(measureType);

		String[] mandatoryFields = measureTypeConf.getMandatoryProperties();
		if (mandatoryFields != null) {
			for(int i=0; i<mandatoryFields.length; i++) {
				hasMissingFields |= isNullProperty(mandatoryFields[i], String.class, creationProperties);
			}
		}

		return hasMissingFields;
	}

	/**
	 * Copies the request, then adds each optional default whose key is absent or null in it, so
	 * values already present win. For example, defaults {unit: kWh} with request {measureType: x,
	 * unit: null} give {measureType: x, unit: kWh}. A null request reaches
	 * getMeasureTypeFromProperties and throws there.
	 */
	public static Map<String, Object> computeMeasureCreationProperties(Map<String, ?> creationProperties) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (creationProperties != null) {
			result.putAll(creationProperties);
		}
		String measureType = getMeasureTypeFromProperties(creationProperties);
		Map<String, String> optionalFields = getMeasureTypeOptionalProperties(measureType);
		for (Map.Entry<String, String> oField : optionalFields.entrySet()) {
			if (isNullProperty(oField.getKey(), Object.class, creationProperties)) {
				result.put(oField.getKey(), oField.getValue());
			}
		}

		return result;
	}

	public static MeasureConfiguration createMeasureConfiguration(String measureType) {
		LOGGER.debug("[createMeasureConfiguration] Creating aggregators for {} measure type ...", measureType);

		JsonMeasureType conf = getMeasureType(measureType);

		MeasureConfiguration measureConfiguration = null;

		JsonMeasureConfiguration defaultConfig = null;

		try {
			// A failed read is only logged. defaultConfig stays null, so the method returns null
			// instead of throwing.
			defaultConfig = (JsonMeasureConfiguration) JsonUtils.getJsonObjectFromPath(MeasureConfigurationFactory.class, conf.getPathConfig(), JsonMeasureConfiguration.class);
		} catch (IOException e) {
			LOGGER.error("[MeasureConfigurationFactory] Cannot get configuration config.", e);
		}

		if (defaultConfig != null) {


			// Only the values the JSON file supplies are filled in; every other argument is passed
			// as null.
			measureConfiguration = new MeasureConfiguration(
					null, 
					null, 
					defaultConfig.getMaxCapacity(), 
					defaultConfig.getSamplingPeriod(),
					defaultConfig.getValidityPeriod(), 
					null,
					null,
					defaultConfig.isPeriodic(),
					defaultConfig.getSamplingStrategiesCombinaison(), 
					defaultConfig.getSamplingConfiguration(), 
					null,
					defaultConfig.isSendingEvents(), 
					null,
					defaultConfig.isCacheEnable());
		}
		return measureConfiguration;
	}

	public static AggregatorConfiguration[] createMeasureAggregatorConfiguration(Integer measureStorageId, String targetId, String measureType) {
		LOGGER.debug("[createMeasureAggregatorConfiguration] Creating aggregators for {} measure type ...", measureType);

		JsonMeasureType conf = getMeasureType(measureType);

		List<AggregatorConfiguration> aggregatorsConfiguration = new ArrayList<AggregatorConfiguration>();

		JsonMeasureConfiguration defaultConfig = null;

		try {
			defaultConfig = (JsonMeasureConfiguration) JsonUtils.getJsonObjectFromPath(MeasureConfigurationFactory.class, conf.getPathConfig(), JsonMeasureConfiguration.class);
		} catch (IOException e) {
			LOGGER.error("[MeasureConfigurationFactory] Cannot get aggregator config.", e);
		}

		if (defaultConfig != null) {

			// Missing aggregators are treated as none, like periods.
			for (JsonAggregatorConfiguration aggregateConfig : defaultConfig.getAggregators() != null ? defaultConfig.getAggregators() : new JsonAggregatorConfiguration[0]) {

				List<PeriodConfiguration> periodsConfiguration = new ArrayList<PeriodConfiguration>();
				if(aggregateConfig.getPeriods() != null ) {
					for(String period : aggregateConfig.getPeriods()) {
						// Every period is bound to the caller's storage id. For example, periods
						// [day, month] give two PeriodConfiguration entries, both with that id.
						periodsConfiguration.add(new PeriodConfiguration(period, measureStorageId));
					}
				}

				// One AggregatorConfiguration per JSON aggregator, carrying the caller's storage
				// and target ids. The boolean passed as false is not taken from the JSON.
				AggregatorConfiguration aggregatorConfiguration = new AggregatorConfiguration(
						null, // L'id de la mesure est inconnu
						measureStorageId, 
						targetId, null, aggregateConfig.getStrategyKind(), 
						false,
						aggregateConfig.isSendingEvents(),
						aggregateConfig.isCacheEnable(),
						aggregateConfig.getMaxCapacity(),
						aggregateConfig.getValidity(),
						periodsConfiguration);

				aggregatorsConfiguration.add(aggregatorConfiguration);
			}
		}
		return aggregatorsConfiguration.toArray(new AggregatorConfiguration[aggregatorsConfiguration.size()]);
	}

	public static JsonMeasureType[] getMeasureTypes() {
		JsonMeasureTypes jsonMeasureTypes = null;
		try {
			jsonMeasureTypes = (JsonMeasureTypes) JsonUtils.getJsonObjectFromPath(MeasureConfigurationFactory.class, DEFAULT_PATH_MESURE_TYPES,
					JsonMeasureTypes.class);
		} catch (IOException e) {
			LOGGER.error("[MeasureConfigurationFactory] Error on get default configuration from path {}", DEFAULT_PATH_MESURE_TYPES, e);
		}
		if (jsonMeasureTypes != null) {
			return jsonMeasureTypes.getMeasureTypes();
		}
		// A load failure yields an empty array, so every later lookup by name ends in
		// IllegalArgumentException.
		return new JsonMeasureType[]{};
	}

	public static String getMeasureTypeClassName(String measureTypeName) {
		JsonMeasureType measureType = getMeasureType(measureTypeName);
		return measureType.getClassName();
	}

	public static String[] getMeasureTypeMandatoryProperties(String measureTypeName) {
		JsonMeasureType measureType = getMeasureType(measureTypeName);
		return measureType.getMandatoryProperties();
	}

	public static Map<String, String> getMeasureTypeOptionalProperties(String measureTypeName) {
		JsonMeasureType measureType = getMeasureType(measureTypeName);
		return measureType.getOptionalProperties();
	}

	/**
	 * Matches the entry's type by exact, case-sensitive equality; the first match wins.
	 */
	private static JsonMeasureType getMeasureType(String measureTypeName) {
		JsonMeasureType[] measureTypes = getMeasureTypes();
		for(int i=0; i<measureTypes.length; i++) {
			if (measureTypes[i].getMeasureType().equals(measureTypeName)) {
				return measureTypes[i];
			}
		}
		throw new IllegalArgumentException(String.format("Incorrect measure type specified : %s", measureTypeName));
	}

	/**
	 * Accepts only a non-null map whose measureType value is a non-null String. An Integer value,
	 * for example, is rejected the same way as a missing one.
	 */
	public static String getMeasureTypeFromProperties(Map<String, ?> pProperties) {
		if (pProperties != null && !isNullProperty("measureType", String.class, pProperties)) {
			Object result = pProperties.get("measureType");
			return result.toString();
		} else {
			throw new IllegalArgumentException("Unable to create a measure instance : no measure type specified !");
		}
	}


	/**
	 * Returns true both for a missing or null value and for a value of the wrong type. With
	 * String.class, a value of 5 counts as null; with Object.class, any non-null value counts as
	 * set.
	 */
	private static boolean isNullProperty(String propertyName, Class<?> propertyType, Map<String, ?> configurationProperties) {
		Object value = configurationProperties.get(propertyName);
		boolean result = value != null && propertyType.isInstance(value);
		if (!result) {
			LOGGER.debug("[MeasureConfigurationFactory] Property null : {}", propertyName);
		}
		return !result;
	}

}
