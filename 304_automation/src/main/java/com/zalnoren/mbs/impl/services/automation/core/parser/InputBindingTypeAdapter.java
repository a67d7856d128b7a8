/*
 * Converts InputBinding objects to and from JSON objects with id, type and source keys, and
 * ParsingUtil registers it in its shared Gson, so instruction bindings are read and written
 * through it. The source is held as a string in the object but written out as a JSON value, and
 * how it is read back depends on the binding type.
 */
package com.zalnoren.mbs.impl.services.automation.core.parser;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.zalnoren.mbs.services.automation.InputBinding;

import java.lang.reflect.Type;

public class InputBindingTypeAdapter implements JsonDeserializer<InputBinding>, JsonSerializer<InputBinding> {
	private static final String	ID		 = "id";
	private static final String	TYPE	 = "type";
	private static final String	SOURCE	 = "source";

	@Override
	public InputBinding deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject container = json.getAsJsonObject();

		// The type is resolved first because getSource needs it to decide how the source element
		// becomes a string.
		InputBinding.Type type = getType(container);
		return new InputBinding(ParsingUtil.getAsString(container, ID), type, getSource(container, type));
	}

	@Override
	public JsonElement serialize(InputBinding src, Type typeOfSrc, JsonSerializationContext context) {
		if (src == null) {
			return null;
		}
		JsonObject container = new JsonObject();
		container.addProperty(ID, src.getId());
		container.addProperty(TYPE, src.getType().name());

		String bindingSrc = src.getSource();
		if (bindingSrc == null) {
			container.add(SOURCE, JsonNull.INSTANCE);
		} else {
			// Source text that parses as JSON is written as that value, so a constant held as 123
			// is written as the number 123, and getSource turns it back into 123.
			try {
				JsonParser jsonParser = new JsonParser();
				container.add(SOURCE, jsonParser.parse(bindingSrc));
			} catch (JsonSyntaxException jse) { // the parse operation was not successful; if we define 'bindingSrc' as a string it could be only as a "Json primitive"
				container.addProperty(SOURCE, bindingSrc);
			}
		}
		return container;
	}

	private static InputBinding.Type getType(JsonObject container) {
		String type = ParsingUtil.getAsString(container, TYPE);
		// A missing or null type key gives a null type, while a name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		return type != null ? InputBinding.Type.valueOf(type) : null;
	}

	private static String getSource(JsonObject container, InputBinding.Type bindingType) {
		if (!container.has(SOURCE)) {
			return null;
		}
		JsonElement jsonElement = container.get(SOURCE);
		if (jsonElement.isJsonNull()) {
			return null;
		}
		// For constants the JSON text is kept as it is, so a string source "abc" keeps its quotes
		// and the number 123 becomes 123.
		if (InputBinding.Type.CONSTANT.equals(bindingType)) {
			if (jsonElement.isJsonArray()) {
				return jsonElement.getAsJsonArray().toString();
			} else if (jsonElement.isJsonObject()) {
				return jsonElement.getAsJsonObject().toString();
			}
			// json primitive
			return jsonElement.getAsJsonPrimitive().toString();
		}

		// For other types the plain string value is used, and when getAsString is unsupported for
		// the element, its JSON text is used instead.
		try {
			return jsonElement.getAsString();
		} catch (UnsupportedOperationException uoe) {
			return jsonElement.toString();
		}
	}
}
