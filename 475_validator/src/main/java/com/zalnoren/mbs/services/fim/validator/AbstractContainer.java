package com.zalnoren.mbs.services.fim.validator;

import java.util.List;

import javax.lang.model.element.TypeElement;

/**
 *  Common data container for the metadata.
 * 
 */
abstract class AbstractContainer {

    /**
     * The property/operation name.
     */
    private final String name;

    /**
     * The declaring type of the method/field.
     */
    private final TypeElement declaringType;

    /**
     * Constructor.
     * 
     * @param name
     *            the name of the property/operation
     * @param declaringType
     *            the declaring type
     */
    public AbstractContainer(String name, TypeElement declaringType) {
        // Neither argument is checked, so a null name or declaring type is stored as given and
        // later dropped from toString.
        this.name = name;
        this.declaringType = declaringType;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Returns the containing type element.
     * 
     * @return the type element
     */
    public final TypeElement getDeclaringType() {
        return this.declaringType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Null fields are skipped, so the ", declaringType=" separator can open the string when
        // the name is null.
        appendNotNullData(sb, "name=", this.name);
        appendNotNullData(sb, ", declaringType=", this.declaringType);
        return sb.toString();
    }

    /**
     * Appends the passed object if not <code>null</code>.
     * 
     * @param sb
     *            the string builder in which to append
     * @param key
     *            the data key
     * @param value
     *            the data value
     */
    protected final void appendNotNullData(StringBuilder sb, String key,
            Object value) {
        // Null values add neither key nor value, so no "key=null" text ever appears.
        if (value == null) {
            return;
        }

        sb.append(key);
        sb.append(value);
    }

    /**
     * Return list toString
     * 
     * @param values
     *            the list
     * @return the list string
     */
    protected final String listToString(List<?> values) {
        // A null list yields the text "null" rather than throwing; an empty list yields "[]".
        if (values == null) {
            return "null";
        }

        StringBuffer valueStr = new StringBuffer(16);
        valueStr.append('[');
        int size = values.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                valueStr.append(',');
            }
            // Elements are joined by a bare comma without spaces, for example [A,B,C].
            valueStr.append(values.get(i));
        }
        valueStr.append(']');
        return valueStr.toString();
    }

}
