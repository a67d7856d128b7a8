/*
 * Holds the parameter name for the translation scope; the private constructor blocks
 * instantiation.
 */
package com.hg.osgi.fwk.services.translation.constants;

public class TranslationConstants {
	public static final String TRANSLATION_SCOPE_PARAM = "scope";

	private TranslationConstants() {

	}
}
