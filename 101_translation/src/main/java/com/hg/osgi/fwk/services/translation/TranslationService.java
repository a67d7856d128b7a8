/*
 * Contract for translating one key or a key list into a locale string, within a reported scope.
 */
package com.hg.osgi.fwk.services.translation;

import java.util.List;
import java.util.Map;

public interface TranslationService {

	String translate(String key, String localeString);

	Map<String, String> translate(String localeString, List<String> keys);

	String getScope();

}
