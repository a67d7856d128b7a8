/*
 * Adapts a com.zalnoren AttributeDefinitionEx to the org.welnetra AttributeDefinitionEx by holding
 * one delegate and forwarding each method to it, returning the delegate's result as is.
 */
package org.welnetra.impl.services.metatype;

import java.util.Dictionary;

import org.welnetra.services.metatype.AttributeDefinitionEx;

/**
 * Reverse of ADBackwardWrapper: presents a com.zalnoren attribute definition through the org.welnetra
 * interface and changes no values.
 */
class ADExWrapper implements AttributeDefinitionEx {
    /**
     * The delegate is set once in the constructor and never reassigned; if null is passed in,
     * every method throws NullPointerException on first use.
     */
    private com.zalnoren.mbs.services.metatype.AttributeDefinitionEx adex;

    ADExWrapper(com.zalnoren.mbs.services.metatype.AttributeDefinitionEx adex) {
        this.adex = adex;
    }

    public String getName() {
        return adex.getName();
    }

    public String getID() {
        return adex.getID();
    }

    public String getDescription() {
        return adex.getDescription();
    }

    public int getCardinality() {
        return adex.getCardinality();
    }

    public int getType() {
        return adex.getType();
    }

    public String[] getOptionValues() {
        return adex.getOptionValues();
    }

    public String[] getOptionLabels() {
        return adex.getOptionLabels();
    }

    public String validate(String value) {
        return adex.validate(value);
    }

    /**
     * The org.welnetra interface uses a raw Dictionary, so the typed result is passed on unchanged.
     */
    public Dictionary getProperties() {
        return adex.getProperties();
    }

    /**
     * The overload taking a name forwards that name, so the type comes from the delegate's lookup
     * rather than from the no-argument getType().
     */
    public int getType(String name) {
        return adex.getType(name);
    }

    /**
     * The array overload forwards the whole array in one call rather than calling validate(String)
     * for each value.
     */
    public String[] validate(String[] values) {
        return adex.validate(values);
    }

    public String[] getDefaultValue() {
        return adex.getDefaultValue();
    }

    public String[] getModifierKeys() {
        return adex.getModifierKeys();
    }

    public String getModifier(String key) {
        return adex.getModifier(key);
    }
}
