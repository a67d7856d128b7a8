package com.zalnoren.mbs.services.fim.validator;

import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Status;

import java.util.Map;

import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

/**
 * Property data container for metadata.
 * 
 */
final class PropertyContainer extends FieldContainer {

    private static final char READABLE_CHAR = 'R';

    private static final char WRITABLE_CHAR = 'W';

    private static final char EVENTABLE_CHAR = 'E';

    /**
     * Default eventable.
     */
    private static boolean EVENTABLE_DEFAULT;

    /**
     * Default readable.
     */
    private static boolean READABLE_DEFAULT;

    /**
     * Default writable.
     */
    private static boolean WRITABLE_DEFAULT;

    /*
     * Initialize defaults for RWE
     */
    static {
        // The defaults come from the annotation's own declared default for access, so changing
        // that default changes every property with no explicit access.
        String defAccess;
        try {
            defAccess = (String) Property.class.getDeclaredMethod("access")
                    .getDefaultValue();

            if (defAccess != null) {

                // Upper-casing makes the letters case-insensitive, e.g. a default of "rw" gives
                // readable and writable true, eventable false.
                defAccess = defAccess.toUpperCase();
                PropertyContainer.EVENTABLE_DEFAULT = defAccess
                        .indexOf(PropertyContainer.EVENTABLE_CHAR) != -1;
                PropertyContainer.READABLE_DEFAULT = defAccess
                        .indexOf(PropertyContainer.READABLE_CHAR) != -1;
                PropertyContainer.WRITABLE_DEFAULT = defAccess
                        .indexOf(PropertyContainer.WRITABLE_CHAR) != -1;
            }
            else {
                // A null default means no access at all when a property gives none.
                PropertyContainer.EVENTABLE_DEFAULT = false;
                PropertyContainer.READABLE_DEFAULT = false;
                PropertyContainer.WRITABLE_DEFAULT = false;
            }
        }
        catch (NoSuchMethodException e) {
            // unacceptable
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The access mode.
     */
    private final String access;

    /**
     * The field.
     */
    private final VariableElement field;

    /**
     * The property's status prop.
     */
    private String statusProp;

    /**
     * The property's attributes.
     */
    private final Map<String, String> attributes;

    /**
     * @param name
     *            the name of the property/operation
     * @param access
     *            the property's access mode
     * @param declaringType
     *            the type providing the annotated field/method
     * @param field
     *            the field
     * @param type
     *            the type of the property/operation
     * @param attributes
     *            the property's attributes
     */
    public PropertyContainer(String name, String access,
            TypeElement declaringType, VariableElement field, TypeArray type,
            Map<String, String> attributes) {
        super(name, declaringType, type);

        // Null access is kept null so the is... methods fall back to the defaults; any other value
        // is upper-cased so "rwe" matches the R, W and E checks.
        this.access = access == null ? null : access.toUpperCase();
        this.field = field;
        this.attributes = attributes;

        // The field must be non-null; statusProp stays null when the field has no Status
        // annotation.
        final Status status = field.getAnnotation(Status.class);
        if (status != null) {
            this.statusProp = status.value();
        }
    }

    /**
     * Gets the property field.
     * 
     * @return the field
     */
    public VariableElement getField() {
        return this.field;
    }

    /*
     * Determines whether the property is readable.
     * 
     * @return <code>true</code> if the property is readable and
     * <code>false</code> otherwise
     */
    @Override
    public boolean isReadable() {
        // Only the presence of the letter counts; order and other characters are ignored, so "WR"
        // and "R-W" are both readable.
        return this.access != null ? this.access
                .indexOf(PropertyContainer.READABLE_CHAR) != -1
                : PropertyContainer.READABLE_DEFAULT;
    }

    /*
     * Determines whether the property is writable.
     * 
     * @return <code>true</code> if the property is writable and
     * <code>false</code> otherwise
     */
    @Override
    public boolean isWritable() {
        return this.access != null ? this.access
                .indexOf(PropertyContainer.WRITABLE_CHAR) != -1
                : PropertyContainer.WRITABLE_DEFAULT;
    }

    /**
     * Determines whether the property is eventable.
     * 
     * @return <code>true</code> if the property is eventable and
     *         <code>false</code> otherwise
     */
    public boolean isEventable() {
        return this.access != null ? this.access
                .indexOf(PropertyContainer.EVENTABLE_CHAR) != -1
                : PropertyContainer.EVENTABLE_DEFAULT;
    }

    /**
     * @return the statusProp
     */
    public String getStatusProp() {
        return this.statusProp;
    }

    /**
     * @return the attributes
     */
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append('{');
        sb.append(super.toString());
        // Eventable is printed as a flag only when true; read and write access are not printed.
        if (isEventable()) {
            sb.append(", eventable");
        }
        appendNotNullData(sb, ", asyncStatus=", getStatusProp());
        sb.append('}');

        return sb.toString();
    }
}
