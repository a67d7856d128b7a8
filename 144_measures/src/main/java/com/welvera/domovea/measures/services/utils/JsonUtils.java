/*
 * Loads a JSON resource and deserializes it with Gson into a caller-supplied type, resolving
 * classpath paths through a class's loader before reading from the resulting URL.
 */
package com.welvera.domovea.measures.services.utils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;

public class JsonUtils {

	@CoverageIgnore(reason = "trivial")
	private JsonUtils() {
	}

	public static <T> T getJsonObjectFromPath(Class clazz, String path, Type typeOfT) throws IOException {
		// A path not found on the classpath gives a null URL, so the read below throws
		// NullPointerException.
		URL url = clazz.getClassLoader().getResource(path);
		return getJsonObjectFromURL(url, typeOfT);
	}

	public static <T> T getJsonObjectFromURL(URL url, Type typeOfT) throws IOException {
		T result = null;
		JsonReader jsonReader = new JsonReader(new InputStreamReader(url.openStream(), "UTF-8"));
		Gson gson = new Gson();
		// Gson builds the result from typeOfT rather than from the erased T, so generic targets
		// such as lists keep their element types.
		result = gson.fromJson(jsonReader, typeOfT);
		return result;
	}
}
