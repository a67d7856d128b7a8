package com.welvera.domovea.localization.services.impl;

import com.welvera.domovea.localization.LocalizedMap;
import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;
import com.welvera.domovea.localization.services.LocalizedMapManager;
import com.welvera.domovea.localization.services.OriginalLocalizationService;
import com.welvera.domovea.localization.services.PoiReader;
import com.welvera.domovea.localization.services.PoiWriter;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The service implementation for the localized map manager.
 * <p>
 *  The service will hold the localized maps for each {@link LocalizedLanguagesEnum}
 *  values and will provide the access and save methods to facilitate
 *  localized maps management.
 * </p>
 *
 */

@Component(service = {})
public class LocalizedMapManagerImpl extends AbstractIndependentFunctionalItem
implements LocalizedMapManager {

	// ---------- Private fields

	/**
	 * The interface that provide the initial localization keys.
	 */
	@Reference
	private OriginalLocalizationService originalLocalizationService;

	/**
	 * The writer which manage Excel exports.
	 */
	@Reference
	private PoiWriter poiWriter;

	/**
	 * The reader which manage Excel imports.
	 */
	@Reference
	private PoiReader poiReader;

	/**
	 * The localized maps list.
	 */
	private Collection<LocalizedMap> localizedMaps = new ArrayList<>();


	// ---------- Constructor

	/**
	 * The identified Constructor.
	 */
	public LocalizedMapManagerImpl() {

		// The identifier passed to the base class names this component; PoiReaderImpl and
		// PoiWriterImpl use the same "fim:localization:service:" prefix.
		super(
			"fim:localization:service:localizedmapmanager"
		);

	}


	// ---------- Overriden methods

	@Override
	protected void activateCallback() {

		// Activation builds one map per language from the original keys, so this relies on
		// originalLocalizationService already being bound. Any exception thrown by that service
		// while loading a language propagates out of activation.
		this.createDefaultLocalizedMaps();
	}


	// ---------- Interface implementation

	LocalizedMap getLocalizedMapForLanguage(LocalizedLanguagesEnum pLanguage) {

		// Returns null for a null language or for a language that has no map yet. Languages are
		// compared by identity, which is valid because they are enum constants.
		LocalizedMap result = null;

		// If the parameter is not null
		if(pLanguage != null) {

			// We loop for each localized map
			for(LocalizedMap currentMap : this.localizedMaps) {

				// If we found the requested language
				if(currentMap.getLanguage() == pLanguage) {

					// We use the current map
					result = currentMap;

					// And we break the loop
					break;
				}
			}
		}

		// Callers must handle null; savesExcelFile avoids dereferencing it only because the merge
		// returns null when it receives no map.
		return result;
	}


	@Override
	public Map<String, String> getLocalizedKeysForLanguage(LocalizedLanguagesEnum pLanguage) {

		// Null when the language has no map. Otherwise this is the map held by LocalizedMap
		// itself, as returned by getMap, with no copy made here.
		Map<String, String> result = null;

		// We get the localized map for the given language
		LocalizedMap matchingMap = this.getLocalizedMapForLanguage(pLanguage);

		// If a map was found
		if(matchingMap != null) {

			// We get its content
			result = matchingMap.getMap();
		}

		// Return the result
		return result;
	}

	// Each map is replaced with a fresh load from the resource files, discarding every edit merged
	// from Excel. If the service is not bound, nothing changes.
	@Override
	public void resetLocalizedMapsContent() {

		// If the localization service is available
		if(this.originalLocalizationService != null) {

			// We loop for each localized map
			for(LocalizedMap currentMap : this.localizedMaps) {

				// We reset its content
				currentMap.setMap(this.originalLocalizationService.getAllLocalizedKeys(currentMap.getLanguage()));
			}
		}
	}


	// An empty filename or a missing writer makes this a silent no-op; no exception is raised.
	@Override
	public void extractLocalizedMapsToExcel(String pFilename) {

		// If both the filename and the poi writer are not null
		if((pFilename != null) && (!"".equals(pFilename)) && (this.poiWriter != null)) {

			// We simply use the poi write object to create the excel file
			this.poiWriter.writeExcelFileFromLocalizedMap(pFilename, this.localizedMaps);
		}
	}

	// This export reloads the original keys for every enum value instead of using localizedMaps,
	// so edits imported from Excel never appear in it.
	@Override
	public void extractReferenceMapsToExcel(String pFilename) {

		// If both the filename and the poi writer are not null
		if((pFilename != null) && (!"".equals(pFilename)) && (this.poiWriter != null)) {

			// We create a new local map to bypass the localized maps container and to take initial default values
			// localized maps
			Map<LocalizedLanguagesEnum, Map<String, String>> map = new HashMap<>();

			// We load all language values (just to loop on it)
			for(LocalizedLanguagesEnum language : LocalizedLanguagesEnum.values()) {

				// And we put the content of the original localized keys
				map.put(language, this.originalLocalizationService.getAllLocalizedKeys(language));
			}

			// We simply use the poi write object to create the excel file
			this.poiWriter.writeExcelFileFromMap(pFilename, map);
		}
	}


	// This is a silent no-op for an empty filename. Reader exceptions, such as a missing file,
	// propagate to the caller as LocalizationException.
	@Override
	public void updateLocalizedMapsFromExcel(String pFilename) {

		// If both the filename and the poi reader are not null
		if((pFilename != null) && (!"".equals(pFilename)) && (this.poiReader != null)) {

			// We simply use the poi reader object to parse the excel file
			Map<LocalizedLanguagesEnum, Map<String, String>> excelContent = this.poiReader.readExcelFile(pFilename);

			// We save the content
			this.savesExcelFile(excelContent);
		}
	}



	// ---------- Private methods

	/**
	 * Saves the given Excel file content into each localized map with the appropriate language.
	 * <p>
	 *  The method only accept requests with not-null parameters.
	 * </p>
	 * <p>
	 *  When parsing the map entries, the keys must match an existing one otherwise
	 *  the entry will be ignored. The application manages only the declared keys
	 *  from {@link OriginalLocalizationService} service.
	 * </p>
	 *
	 * @param pExcelFileContent	The Excel file content that represents localized values by language
	 * 							by row.
	 */
	private void savesExcelFile(Map<LocalizedLanguagesEnum, Map<String, String>> pExcelFileContent) {

		// If the parameter is not null
		if(pExcelFileContent != null) {

			// We manage each language file content
			for(LocalizedLanguagesEnum language : LocalizedLanguagesEnum.values()) {

				// We get the Excel content for current language
				Map<String, String> currentExcel = pExcelFileContent.get(language);

				// We get the associated localized map
				LocalizedMap currentMap = this.getLocalizedMapForLanguage(language);

				// We merge the new content with the current map
				Map<String, String> mergedMap = this.mergeMapFromExcelAndLocalized(currentExcel, currentMap);

				// If a map is retrieved
				if(mergedMap != null) {

					// We save the merged map into the current localized map
					currentMap.setMap(mergedMap);
				}
			}
		}
	}

	/**
	 * Merge the Excel content into the Localized Map content with Excel entries overcoming current localized map entries.
	 * <p>
	 *  If one of the parameter is null, the method returns a null object.
	 * </p>
	 * <p>
	 *  When parsing the map entries, the keys must match an existing one otherwise
	 *  the entry will be ignored. The application manages only the declared keys
	 *  from {@link OriginalLocalizationService} service.
	 * </p>
	 *
	 * @param pExcel		The map that contains the content of an Excel file for one localized language.
	 * @param pLocalizedMap	The localized map that will hold the merged entries content.
	 * @return The complete map that can be saved by the localized map.
	 */
	private Map<String, String> mergeMapFromExcelAndLocalized(Map<String, String> pExcel, LocalizedMap pLocalizedMap) {

		// Null is returned when either side is missing. savesExcelFile relies on this to skip the
		// language without touching its map.
		Map<String, String> result = null;

		// If the parameters are not null
		if((pExcel != null) && (pLocalizedMap != null)) {

			// We get the result
			result = pLocalizedMap.getMap();

			// We get all keys from the current excel map
			Set<String> excelKeys = pExcel.keySet();

			// We loop for each key/value pair
			for(String excelKey : excelKeys) {

				// We get the excel value
				String excelValue = pExcel.get(excelKey);

				// If the current localized map holds the current key
				if(result.containsKey(excelKey)) {

					// We put the value in the final map result
					result.put(excelKey, excelValue);
				}
			}
		}

		// Keys present only in the Excel content are dropped, so the key set never grows beyond
		// the original keys. For example, Excel {a=1, z=9} merged into {a=0, b=0} gives {a=1,
		// b=0}.
		return result;
	}


	/**
	 * Creates all localized maps.
	 */
	private void createDefaultLocalizedMaps() {

		// We loop for each localized language
		for(LocalizedLanguagesEnum language : LocalizedLanguagesEnum.values()) {

			// We get the localized map for current language
			LocalizedMap matchingMap = this.getLocalizedMapForLanguage(language);

			// If no localized map exists
			if(matchingMap == null) {

				// We create the localized map
				LocalizedMap map = new LocalizedMap(language, this.originalLocalizationService.getAllLocalizedKeys(language));

				// We add it to the localized map list
				this.localizedMaps.add(map);
			}
		}
	}

}
