package com.zalnoren.mbs.impl.services.remote.rphandler.structures;

/**
 * A locale as remote callers of the resource provider handler send it: language, country and
 * variant, each as in {@link java.util.Locale}.
 */
public class Locale {

	/**
	 * All three start empty, not null, for a Locale made with the no-argument constructor.
	 */
	private String language = "";
	private String country = "";
	private String variant = "";

	public Locale() {
	}

	/**
	 * Takes the arguments as given; nulls are stored as they are.
	 */
	public Locale(String language, String country, String variant) {
		this.language = language;
		this.country = country;
		this.variant = variant;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getVariant() {
		return variant;
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}
}
