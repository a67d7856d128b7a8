package com.hg.hagerpilot.handover.enums;

/**
 * Languages of the account emails, each with the label sent to the account service (the ISO 639-1
 * code).
 */
public enum Language {
    /** English. */
    EN("en"),
    /** French. */
    FR("fr"),
    /** German. */
    DE("de"),
    /** Italian. */
    IT("it"),
    /** Dutch. */
    NL("nl");

    private final String label;

    /**
     * Each label is the constant name in lower case, e.g. DE gives "de". valueOf takes the
     * constant name, not the label.
     */
    Language(final String label) {
        this.label = label;
    }

    /**
     * @return the label, the lower-case language code
     */
    public String getLabel() {
        return label;
    }
}
