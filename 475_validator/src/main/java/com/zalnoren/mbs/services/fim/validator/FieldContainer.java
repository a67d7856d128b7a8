package com.zalnoren.mbs.services.fim.validator;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;

/**
 *  Common data container for metadata.
 * 
 */
class FieldContainer extends AbstractContainer {

    /**
     * Getter method.
     */
    private ExecutableElement getter;

    /**
     * Setter method.
     */
    private ExecutableElement setter;

    /**
     * The property type.
     */
    private TypeArray type;

    /**
     * @param name
     *            the name of the property/operation
     * @param declaringType
     *            the type providing the annotated field/method
     * @param type
     *            the type of the property/operation
     */
    public FieldContainer(String name, TypeElement declaringType, TypeArray type) {
        // The type must be non-null because both setters call isVoid on it.
        super(name, declaringType);
        this.type = type;
    }

    /**
     * Gets the property getter.
     * 
     * @return the getter
     */
    public ExecutableElement getGetter() {
        return this.getter;
    }

    /**
     * Sets the property getter.
     * 
     * @param getter
     *            the getter to set
     * @param type
     *            the type used if the current type is void
     */
    public void setGetter(ExecutableElement getter, TypeArray type) {
        // The getter is always replaced, but the type only fills a void placeholder and never
        // overrides a known type.
        this.getter = getter;
        // Throws if the stored TypeArray has an empty list, since isVoid reads its last element.
        if (this.type.isVoid()) {
            // yes, we allow incomplete metadata
            this.type = type;
        }
    }

    /**
     * Gets the property setter.
     * 
     * @return the setter
     */
    public ExecutableElement getSetter() {
        return this.setter;
    }

    /**
     * Sets the property setter.
     * 
     * @param setter
     *            the setter to set
     * @param type
     *            the type used if the current type is void
     */
    public void setSetter(ExecutableElement setter, TypeArray type) {
        // Same rule as setGetter: whichever accessor is set first while the type is void decides
        // the type.
        this.setter = setter;
        if (this.type.isVoid()) {
            // yes, we allow incomplete metadata
            this.type = type;
        }
    }

    /**
     * @return the property type.
     */
    public TypeArray getType() {
        return this.type;
    }

    /**
     * Determines whether the property is readable.
     * 
     * @return <code>true</code> if the property is readable and
     *         <code>false</code> otherwise
     */
    public boolean isReadable() {
        // Base fields count as readable and writable; PropertyContainer narrows this by its access
        // string.
        return true;
    }

    /**
     * Determines whether the property is writable.
     * 
     * @return <code>true</code> if the property is writable and
     *         <code>false</code> otherwise
     */
    public boolean isWritable() {
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(1024);
        sb.append('{');
        // The leading separator follows '{' directly, so output reads like "{,
        // getter=...name=...}"; parent data comes last here, unlike in the sibling containers.
        appendNotNullData(sb, ", getter=", this.getter);
        appendNotNullData(sb, ", setter=", this.setter);
        appendNotNullData(sb, ", type=", this.type);
        sb.append(super.toString());
        sb.append('}');

        return sb.toString();
    }

}
