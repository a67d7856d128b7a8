/*
 * Declares an OSGi metatype configuration with four string attributes: default language, hour
 * format, currency symbol and time zone. The constants hold the fallback values that each
 * attribute returns when no configured value is supplied.
 */
package com.welvera.domovea.users.settings.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * OSGi config for home status.
 *
 */
@ObjectClassDefinition(name = "Settings Admin Configuration", description = "Configuration for home status in Domovea")
public @interface SettingsAdminConfig {
    /**
     * The constants are public through the annotation interface, so code can read the same
     * defaults without a configuration instance.
     */
    static final String DEFAULT_LANGUAGE = "EN";
    static final String DEFAULT_HOUR_FORMAT = "HH";
    static final String DEFAULT_CURRENCY_SYMBOL = "€";
    static final String DEFAULT_TIMEZONE = "Europe/Paris";

    @AttributeDefinition(name = "Default language", description = "Determines the default language.")
    String defaultLanguage() default DEFAULT_LANGUAGE;

    @AttributeDefinition(name = "Default hour format", description = "Determines the default hour format.")
    String defaultHourFormat() default DEFAULT_HOUR_FORMAT;

    @AttributeDefinition(name = "Default currency symbol", description = "Determines the currency symbol.")
    String defaultCurrencySymbol() default DEFAULT_CURRENCY_SYMBOL;

    /**
     * The default is an IANA region ID, so a configured value should also be an ID that Java's
     * time-zone lookup can resolve.
     */
    @AttributeDefinition(name = "Default timeZone", description = "Determines the timeZone.")
    String defaultTimeZone() default DEFAULT_TIMEZONE;

}
