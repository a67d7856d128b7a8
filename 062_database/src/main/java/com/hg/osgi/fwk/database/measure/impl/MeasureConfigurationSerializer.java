/*
 * Converts a MeasureConfiguration to and from JSON with Gson, through two static methods on a
 * class that cannot be instantiated. Null or empty input is logged and rejected with
 * InvalidParameterException. Malformed JSON during deserialize is logged and yields null instead
 * of an exception.
 */
package com.hg.osgi.fwk.database.measure.impl;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hg.osgi.fwk.database.measure.MeasureConfiguration;

import java.security.InvalidParameterException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasureConfigurationSerializer {

	private MeasureConfigurationSerializer() {
	}

	static Logger LOGGER = LoggerFactory.getLogger(MeasureConfigurationSerializer.class);

	public static String serialize(MeasureConfiguration measureConfiguration) {
		if (measureConfiguration == null) {
			LOGGER.error("Impossible to serialize a null measure configuration.");
			throw new InvalidParameterException("Impossible to serialize a null measure configuration.");
		}

		Gson gson = new Gson();
		return gson.toJson(measureConfiguration);
	}

	public static MeasureConfiguration deserialize(String json) {
		if (json == null || json.isEmpty()) {
			LOGGER.error("Impossible to deserialize a null or empty json.");
			throw new InvalidParameterException("Impossible to deserialize a null or empty json.");
		}

		// Stays null when Gson reports a JsonSyntaxException, so callers must check the result for
		// null.
		MeasureConfiguration cfg = null;
		try {
			Gson gson = new Gson();
			cfg = gson.fromJson(json, MeasureConfiguration.class);
		} catch (JsonSyntaxException e) {
			LOGGER.error("An error occured while trying to deserialize json.", e);
		}

		return cfg;
	}
}
