/*
 * Builds a ParameterMetadata from its JSON object in two stages. First the type key picks the
 * factory and the data that only that kind uses. Then the namespace, context, required, name and
 * description keys are applied to whatever was built. Numeric bounds are parsed to the class named
 * last in the classes list, and a bound that cannot be parsed is logged and dropped instead of
 * failing the whole parameter.
 */
package com.zalnoren.mbs.impl.services.automation.core.parser;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.services.automation.ParameterMetadata;

import java.lang.reflect.Type;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deserializes ParameterMetadata json element to {@link ParameterMetadata} object:<br>
 * <pre>
 *"parameterId" : {
 *     "id" : "param",
 *     "classes" : [
 *          "int"
 *      ],
 *      "type" : "NUMERIC",
 *      "name" : "Param",
 *      "namespace" : "LoggerService",
 *      "context" : "com.zalnoren.mbs",
 *      "description" : "My description",
 *      "required" : true,
 *      "min" : 1,
 *      "max" : 2,
 *      "step" : 3
 * }
 * </pre>
 */
class ParameterMetadataDeserializer implements JsonDeserializer<ParameterMetadata> {
	private static final Logger	LOGGER			= LoggerFactory.getLogger(ParameterMetadataDeserializer.class.getName());

	// parameter metadata json keys
	private static final String	ID				= "id";
	private static final String	TYPE			= "type";
	private static final String	CLASSES			= "classes";
	private static final String	NAMESPACE		= "namespace";
	private static final String	CONTEXT			= "context";
	private static final String	REQUIRED		= "required";
	private static final String	NAME			= "name";
	private static final String	DESCRIPTION		= "description";
	private static final String	PATTERN			= "pattern";
	static final String			MIN				= "min";
	static final String			MAX				= "max";
	static final String			STEP			= "step";
	private static final String	OPTIONS			= "options";


	@Override
	public ParameterMetadata deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject container = json.getAsJsonObject();
		ParameterMetadata metadata = null;

		String[] classes = ParsingUtil.getInstance().fromJson(container.getAsJsonArray(CLASSES), String[].class);
		String str = null;
		// A missing type key passes null to valueOf, which throws NullPointerException, and an
		// unknown name throws IllegalArgumentException; neither is caught here.
		switch (ParameterMetadata.Type.valueOf(ParsingUtil.getAsString(container, TYPE))) {
		case NUMERIC:
			metadata = ParameterMetadata.numeric(ParsingUtil.getAsString(container, ID), classes);
			metadata = initNumericData(container, metadata);
			break;
		case ENUM:
			// Only enumerations read options, and only generic parameters read pattern.
			String[] options = ParsingUtil.getInstance().fromJson(container.getAsJsonArray(OPTIONS), String[].class);
			metadata = ParameterMetadata.enumeration(ParsingUtil.getAsString(container, ID), options, classes);
			break;
		case GENERIC:
			metadata = ParameterMetadata.generic(ParsingUtil.getAsString(container, ID), classes);
			if ((str = ParsingUtil.getAsString(container, PATTERN)) != null) {
				metadata = metadata.pattern(str);
			}
			break;
		case BEAN:
			metadata = ParameterMetadata.bean(ParsingUtil.getAsString(container, ID), classes);
			break;
		// Any type value not listed above is built with the any factory.
		default:
			metadata = ParameterMetadata.any(ParsingUtil.getAsString(container, ID), classes);
			break;
		}

		if ((str = ParsingUtil.getAsString(container, NAMESPACE)) != null) {
			metadata = metadata.namespace(str);
		}
		if ((str = ParsingUtil.getAsString(container, CONTEXT)) != null) {
			metadata = metadata.context(str);
		}
		// The required flag is read as a boolean only when the key is present, so an absent key
		// keeps the factory default.
		if (container.has(REQUIRED)) {
			metadata = metadata.required(container.get(REQUIRED).getAsBoolean());
		}
		if ((str = ParsingUtil.getAsString(container, NAME)) != null) {
			metadata = metadata.name(str);
		}
		if ((str = ParsingUtil.getAsString(container, DESCRIPTION)) != null) {
			metadata = metadata.description(str);
		}

		return metadata;
	}

	/**
	 * Applies min, max and step in that order, each only when present and parsable, so a bad min
	 * still lets max and step through. The class list must not be empty, because the entry at size
	 * - 1 gives the numeric class.
	 */
	static ParameterMetadata initNumericData(JsonObject container, ParameterMetadata metadata) {
		List<String> classes = metadata.getClasses();
		int size = classes.size();
		String className = TypeUtil.getComponentClass(metadata.getClasses().get(size - 1));

		Number min = parseNumeric(className, MIN, ParsingUtil.getAsString(container, MIN));
		ParameterMetadata metadataRes = min == null ? metadata : metadata.min(min);

		Number max = parseNumeric(className, MAX, ParsingUtil.getAsString(container, MAX));
		metadataRes = max == null ? metadataRes : metadataRes.max(max);

		Number step = parseNumeric(className, STEP, ParsingUtil.getAsString(container, STEP));
		metadataRes = step == null ? metadataRes : metadataRes.step(step);

		return metadataRes;
	}

	/**
	 * Returns null for an absent value, because parseNumber does, and also when parsing throws
	 * IllegalArgumentException, which covers NumberFormatException. For example, with class name
	 * int a min of 1.5 makes Integer.valueOf fail, so the error is logged and the bound is left
	 * unset.
	 */
	static Number parseNumeric(String className, String prop, String value) {
		try {
			return ParsingUtil.parseNumber(className, value);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Parsing ParameterMetadata {} fails. Can't convert value to type {}: {}", prop, className, value, e);
			return null;
		}
	}
}
