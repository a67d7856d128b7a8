package com.welvera.domovea.utils.services;

/**
 * This enumeration permits to add a kind of metadata for property of annotated
 * field in function item. Three tests case can be distinguished:
 * <ul>
 * <li>If the property is not present, or don't have metadata, all property are
 * displayed,</li>
 * <li>If only name is present, only name are displayed,</li>
 * <li>If properties are present, all fields should have been annotate, and only
 * annotated property will be displayed.</li>
 * </ul>
 */
public enum PropertyAsFieldMetadata {
    /**
     * ALL_PROPERTY is 0x0F, not 0x03; fromByte relies on these exact byte values.
     */
    NONE((byte) 0x00), ONLY_NAME((byte) 0x01), ONLY_ANNOTATED_PROPERTY((byte) 0x02), ALL_PROPERTY((byte) 0x0F);

    private final byte type;

    private PropertyAsFieldMetadata(byte type) {

        this.type = type;
    }

    public byte getType() {

        return type;
    }

    public static PropertyAsFieldMetadata fromByte(final byte type) {

        PropertyAsFieldMetadata enumType;

        switch (type) {
        case 0x00:
            enumType = NONE;
            break;

        case 0x01:
            enumType = ONLY_NAME;
            break;

        case 0x02:
            enumType = ONLY_ANNOTATED_PROPERTY;
            break;

        // Any unknown byte, for example 0x05, falls back to ALL_PROPERTY, the most permissive
        // option, rather than failing.
        case 0x0F:
        default:
            enumType = ALL_PROPERTY;
            break;
        }

        return enumType;
    }

}
