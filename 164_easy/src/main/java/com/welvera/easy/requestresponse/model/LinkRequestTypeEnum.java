/*
 * Maps each link request type to the string that names it, and looks a constant up from that
 * string.
 */
package com.welvera.easy.requestresponse.model;

/**
 * Enum regrouping the requests link types
 * 
 */
public enum LinkRequestTypeEnum {
    ADD_GROUPADDRESS("addGroupAddress"),
    ADD_GROUPADDRESS_SUPERVISION("addGroupAddressSupervision"),
    ADD_GROUPADDRESS_LOCALIZATION("addGroupAddressLocalization"),
    REMOVE_GROUPADDRESS("removeGroupAddress"),
    REMOVE_GROUPADDRESS_SUPERVISION("removeGroupAddressSupervision"),
    WRITE_TRANSLATION("writeTranslation"),
    REMOVE_TRANSLATION("removeTranslation");

    private String value;

    private LinkRequestTypeEnum(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan over all constants; an unknown string, or null, yields null rather than an
     * exception, so callers must check the result.
     */
    public static LinkRequestTypeEnum getEnum(final String value) {
        for (final LinkRequestTypeEnum linkRequestTypeEnum : values()) {
            if (linkRequestTypeEnum.getValue().equals(value)) {
                return linkRequestTypeEnum;
            }
        }
        return null;
    }

}
