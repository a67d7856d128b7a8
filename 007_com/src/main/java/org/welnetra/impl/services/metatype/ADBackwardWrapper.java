/*
 * Each method forwards to the held org.welnetra definition and returns its result unchanged, with
 * no caching or conversion; getEnumType is the one method that never consults the delegate.
 */
package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;

import java.util.Dictionary;

/**
 * Presents the org.welnetra attribute definition through the com.zalnoren interface by delegating every
 * call.
 */
class ADBackwardWrapper implements AttributeDefinitionEx {
    /**
     * Set once by the package-private constructor; no null check is made, so every forwarded call
     * needs a non-null delegate.
     */
    private org.welnetra.services.metatype.AttributeDefinitionEx adEx;

    ADBackwardWrapper(org.welnetra.services.metatype.AttributeDefinitionEx adEx) {
	this.adEx = adEx;
    }

    public String getName() {
	return adEx.getName();
    }

    public String getID() {
	return adEx.getID();
    }

    public String getDescription() {
	return adEx.getDescription();
    }

    public int getCardinality() {
	return adEx.getCardinality();
    }

    public int getType() {
	return adEx.getType();
    }

    public String[] getOptionValues() {
	return adEx.getOptionValues();
    }

    public String[] getOptionLabels() {
	return adEx.getOptionLabels();
    }

    public String validate(String value) {
	return adEx.validate(value);
    }

    public Dictionary<String, ?> getProperties() {
	return adEx.getProperties();
    }

    public int getType(String key) {
	return adEx.getType(key);
    }

    public String[] validate(String[] values) {
	return adEx.validate(values);
    }

    public String[] getDefaultValue() {
	return adEx.getDefaultValue();
    }

    public String[] getModifierKeys() {
	return adEx.getModifierKeys();
    }

    public String getModifier(String key) {
	return adEx.getModifier(key);
    }

    public String getEnumType() {
	// Answers null without asking the delegate, so callers going through this wrapper see no enum
	// type.
	return null;
    }
}
