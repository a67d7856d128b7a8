package com.zalnoren.mbs.services.fim.validator;

import com.zalnoren.mbs.services.fim.annotations.Status;

import java.util.Map;

import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;

/**
 * Operation data container for the metadata.
 * 
 */
final class OperationContainer extends AbstractContainer {

    /**
     * The method
     */
    private final ExecutableElement method;

    /**
     * The status property.
     */
    private final String statusProp;

    /**
     * The attributes.
     */
    private final Map<String, String> attributes;

    /**
     * @param name
     *            the name of the property/operation
     * @param declaringType
     *            the type providing the annotated method
     * @param method
     *            the method
     * @param attributes
     *            the attributes
     */
    public OperationContainer(String name, TypeElement declaringType,
            ExecutableElement method, Map<String, String> attributes) {
        super(name, declaringType);
        this.method = method;
        this.attributes = attributes;

        // The method must be non-null; it is read here before any use of the stored field.
        final Status status = method.getAnnotation(Status.class);
        // Without a Status annotation the status property stays null and is left out of toString.
        this.statusProp = status != null ? status.value() : null;
    }

    /**
     * @return the method
     */
    public ExecutableElement getMethod() {
        return this.method;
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
        appendNotNullData(sb, ", method=", this.method);
        // Printed under the key asyncStatus though the field is named statusProp.
        appendNotNullData(sb, ", asyncStatus=", getStatusProp());
        sb.append('}');
        return sb.toString();
    }
}
