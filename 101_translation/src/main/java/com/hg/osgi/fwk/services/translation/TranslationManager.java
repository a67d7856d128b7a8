/*
 * Adds variants of the service's single-key and key-list translation methods that take the scope
 * explicitly.
 */
package com.hg.osgi.fwk.services.translation;

import java.util.List;
import java.util.Map;

public interface TranslationManager extends TranslationService {

	String translate(String scope, String key, String localeString);

	Map<String, String> translate(String scope, String localeString, List<String> keys);

}
