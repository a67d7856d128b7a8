package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.propertiesfile.ResourceBundle;

import java.util.MissingResourceException;

/**
 * Represents an element that need to be localized.
 * Contains core methods for calculate strings with default locale.
 */
public class LocalizedElement {

	/**
	 * Holds the default RB for this element.
	 */
	ResourceBundle rBundle;

	/**
	 * Disables localization of strings when set.
	 */
	boolean noLocalization = false;

	/**
	 * @param key localization key, prefixed with '%' when it should be localized
	 * @return localized string or the key if missing or target string if any
	 */
	String getLocalized(String key) {
		// Only keys of form "%x" with at least one character after '%' are looked up; others are
		// returned unchanged.
		if (noLocalization || key == null || key.length() < 2 || key.charAt(0) != '%') {
			return key;
		}
		String target = key.substring(1);
		if (rBundle == null) {
			return target;
		}
		String local = null;
		try {
			local = (String) rBundle.getObject(target);
		} catch (MissingResourceException exc) {
			Activator.log.error(NLS.fmt("Error getting {0} from resource bundle {1}", target, rBundle), exc);
		} catch (ClassCastException cce) {
			Activator.log.error(NLS.fmt("Error getting {0} from resource bundle {1}", target, rBundle), cce);
		}
		//fallback to default
		return local != null ? local : target;
	}

}
