package com.welvera.domovea.localization.services.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.welvera.domovea.localization.enums.LocalizationExceptionEnum;
import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;
import com.welvera.domovea.localization.exceptions.LocalizationException;
import com.welvera.domovea.localization.services.OriginalLocalizationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Component;

/**
 * Implementation of the service to get initial default localized keys.
 * <p>
 *  The default keys come directly from the JS resource files.
 * </p>
 *
 */

// The immediate=true property force the instantiation of the component
// at the application startup.
@Component(service = OriginalLocalizationService.class, immediate = true)
public class OriginalLocalizationServiceImpl implements OriginalLocalizationService {

	// ---------- Private and protected constants

	/**
	 * The name of the resources file which contains the application locales.
	 */
	private static final String RESOURCE_FILE = "/%s.js";


	// ---------- Overriden methods

	@Override
	public Map<String, String> getAllLocalizedKeys(LocalizedLanguagesEnum locale) {

		// A new map is parsed from the resource on every call, so each caller gets its own
		// instance. For a locale whose resource cannot be read, this throws LocalizationException.
		return loadLocalizedHashMap(locale);
	}


	// ---------- Private methods

	/**
	 * Retrieves the file content of the given JS file for the given locale, to create the final Map object.
	 * <p>
	 *  For each entry (localization key), a tuple is created inside the Map data container. It allows to get
	 *  the localized value for each key just by passing the key value.
	 * </p>
	 * <p>
	 *  If the file, locale or content is invalid then an exception is thrown {@link LocalizationException}.
	 *  Some other specific exceptions due to file access.
	 * </p>
	 *
	 * @param locale	The {@link LocalizedLanguagesEnum} language for which we want to get localization keys.
	 * @return The Map object that contains all localized entries.
	 */
	private HashMap<String, String> loadLocalizedHashMap(LocalizedLanguagesEnum locale) {

		// The method name is passed into every LocalizationException thrown below.
		String methodName = "loadLocalizedHashMap";

		// Variables
		HashMap<String, String> result = new HashMap<>();

		// Get file name
		String filename = this.getResourceFileName(locale);

		// Get file
		InputStream inputStream = OriginalLocalizationServiceImpl.class.getResourceAsStream(filename);
		// This stays null only if parsing throws, and that path always rethrows, so the later
		// entrySet call never sees null.
		JsonObject parsedFile = null;

		// If the file is available
		if(inputStream != null) {

			// Open a buffered reader on the file with UTF-8 configuration
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {

				// A parse error is wrapped as RESOURCE_FILE_NOT_JSON. Top-level content that is
				// not an object fails the cast with ClassCastException, which is not caught here.
				try {
					// Create a JSON parser
					JsonParser parser = new JsonParser();

					// Parse the file to create a json element
					parsedFile = (JsonObject)parser.parse(reader);
				}

				// If a JSON parse Exception has occurred
				catch (JsonParseException jsonParseException) {

					// We set the message
					String msg = String.format("Resource file is not a valid JSON for [%s] locale.", locale.getLocale());

					// We throw the exception
					throw new LocalizationException(LocalizationExceptionEnum.RESOURCE_FILE_NOT_JSON, this.getClass().getSimpleName(), methodName, msg, jsonParseException);
				}

			}
			// If an IO Exception has occurred
			catch (IOException ioException) {

				// We set the message
				String msg = "Resource file can't be closed.";

				// We throw the exception
				throw new LocalizationException(LocalizationExceptionEnum.RESOURCE_FILE_IO_EXCEPTION, this.getClass().getSimpleName(), methodName, msg, ioException);
			}


			// Get all entries keys from JSON object
			Set<Map.Entry<String, JsonElement>> items = parsedFile.entrySet();

			// Loop for entry
			for(Map.Entry<String, JsonElement> currentEntry : items) {

				// Fill in the result
				result.put(currentEntry.getKey(), currentEntry.getValue().getAsString());
			}

		}
		else {

			// Set the message
			String msg = String.format("Resource file can't be found for requested [%s] filename.", filename);

			// We throw the exception
			throw new LocalizationException(LocalizationExceptionEnum.RESOURCE_FILE_NOT_FOUND, this.getClass().getSimpleName(), methodName, msg);
		}

		// Result final
		return result;
	}

	/**
	 * Defines the physical resource file full name.
	 *
	 * @param locale	The locale for which we want to get the resource file full path.
	 * @return The resource file full path.
	 */
	String getResourceFileName(LocalizedLanguagesEnum locale) {

		// Get the file name with prefix locale
		return String.format(RESOURCE_FILE, locale.getLocale());
	}

}
