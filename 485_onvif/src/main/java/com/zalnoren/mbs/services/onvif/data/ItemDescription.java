/*
 * Immutable description of one item, holding a name, namespace URI and type string that are set
 * once by the constructor.
 */
package com.zalnoren.mbs.services.onvif.data;

public final class ItemDescription {

    private final String name; // QName
    private final String namespaceUri;
    private final String type; // QName

    /**
     * No argument is checked, so null values are stored and returned as given.
     */
    public ItemDescription(String name, String namespaceUri, String type) {
        this.name = name;
        this.namespaceUri = namespaceUri;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getType() {
        return type;
    }
}
