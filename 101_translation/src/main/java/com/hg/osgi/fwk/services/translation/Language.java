/*
 * Maps each supported language constant to its locale string and resolves a locale string back to
 * a constant, falling back to English.
 */
package com.hg.osgi.fwk.services.translation;

public enum Language {
	FR("fr_FR"), EN("en_EN"), DE("de_DE"), NL("nl_NL"), IT("it_IT"), DA("da_DA"), SV("sv_SV"), PT("pt_PT"), ES("es_ES"), NB("nb_NB");

	private String stringValue;

	private Language(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public static Language getEnum(String stringValue) {
		for (Language languageEnum : Language.values()) {
			if (languageEnum.getStringValue().equals(stringValue)) {
				return languageEnum;
			}
		}
		// Unmatched input, including null, yields EN.
		return EN;
	}
}
