package com.hg.osgi.fwk.services.translation.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

import com.hg.osgi.fwk.services.translation.TranslationManager;
import com.hg.osgi.fwk.services.translation.TranslationService;

/**
 * The translation manager. The program ships no translation data, so no key has a translation in any
 * scope or language: each lookup answers null, which its callers take for "no translation" and fall back
 * to the key or name they asked for.
 */
@Component(immediate = true)
@Service({ TranslationManager.class, TranslationService.class })
public class TranslationManagerImpl implements TranslationManager {

	/** The manager serves no scope of its own. */
	@Override
	public String getScope() {
		// The two-argument lookups pass this null scope on to the three-argument ones.
		return null;
	}

	@Override
	public String translate(final String key, final String localeString) {
		return translate(getScope(), key, localeString);
	}

	@Override
	public Map<String, String> translate(final String localeString, final List<String> keys) {
		return translate(getScope(), localeString, keys);
	}

	@Override
	public String translate(final String scope, final String key, final String localeString) {
		return null;
	}

	/** Each requested key, with its translation (null: none). */
	@Override
	public Map<String, String> translate(final String scope, final String localeString, final List<String> keys) {
		// LinkedHashMap keeps the keys in the order asked for, and a key listed twice appears
		// once. A null key list throws NullPointerException in the loop.
		final Map<String, String> translations = new LinkedHashMap<String, String>();
		for (final String key : keys) {
			translations.put(key, translate(scope, key, localeString));
		}
		return translations;
	}
}
