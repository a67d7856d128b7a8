package com.zalnoren.mbs.services.fim.validator;

import java.util.List;
import java.util.Map;

import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;

/**
 * Container for the metadata.
 * 
 */
final class ItemContainer extends AbstractContainer {

    private final String version;

    private final List<TypeMirror> interfaces;

    /**
     * The property collection.
     */
    private final Map<String, PropertyContainer> properties;

    /**
     * The operation collection.
     */
    private final Map<String, OperationContainer> operations;

    private final Map<String, String> attributes;

    /**
     * Constructor.
     * 
     * @param name
     *            the type name
     * @param version
     *            the metadata's version
     * @param declaringType
     *            the declaring type
     * @param interfaces
     *            the interfaces
     * @param properties
     *            the properties
     * @param operations
     *            the operations
     * @param attributes
     *            the type attributes
     */
    public ItemContainer(String name, String version,
            TypeElement declaringType, List<TypeMirror> interfaces,
            Map<String, PropertyContainer> properties,
            Map<String, OperationContainer> operations,
            Map<String, String> attributes) {
        // The collections are stored by reference, so later changes by the caller show through the
        // getters.
        super(name, declaringType);
        this.version = version;
        this.interfaces = interfaces;
        this.properties = properties;
        this.operations = operations;
        this.attributes = attributes;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * @return the interfaces
     */
    public List<TypeMirror> getInterfaces() {
        return this.interfaces;
    }

    /**
     * Returns item properties.
     * 
     * @return the properties
     */
    public Map<String, PropertyContainer> getProperties() {
        return this.properties;
    }

    /**
     * Returns item operations.
     * 
     * @return the operations
     */
    public Map<String, OperationContainer> getOperations() {
        return this.operations;
    }

    /**
     * Returns item attributes.
     * 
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
        // listToString never returns null, so the "{" key is always written, and "null" is written
        // when the interfaces list is null; there is no matching closing brace for this group.
        appendNotNullData(sb, "{", listToString(this.interfaces));
        appendNotNullData(sb, ", properties=", this.properties);
        appendNotNullData(sb, ", operations=", this.operations);
        // Maps print through their own toString, which in turn calls each container's toString.
        appendNotNullData(sb, ", attributes=", this.attributes);
        // Version is printed last although it is a plain field, and is omitted when null.
        appendNotNullData(sb, ", version=", this.version);
        sb.append('}');

        return sb.toString();
    }

}
