/*
 * Holds the description of one ZCL attribute and streams it with PDataStream: identifier, name,
 * data type, optional and removed flags, access, description, and a default kept as text. Objects
 * are built from a database path, from explicit fields, or from an identifier alone to mark a
 * removed attribute. Subclasses extend readObject and writeObject by calling these versions first.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base implementation for attribute type descriptors.
 */
public class AttributeDescriptionImpl extends ZCLExternalizable implements AttributeDescription {

    // the values of the 'optional' attribute
    static final String VALUE_OPTIONAL = "opt";
    static final String VALUE_REQUIRED = "req";

    private int id;
    private int type;
    private String name;
    private boolean isOptional;
    private boolean isRemoved; // indicates that the attribute was marked as removed
    private int access;
    private String defaultValue;
    private String description;

    AttributeDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath);
    }
    /**
     * Description, default value and the removed flag stay unset here; access gets the value 1,
     * whereas the id-only constructor leaves it at 0.
     */
    AttributeDescriptionImpl(int id, String name, int type, boolean isOptional) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.isOptional = isOptional;
        // default access
        this.access = 1;
    }
    /**
     * Marks the attribute as removed; name stays null and type stays 0, so only the identifier and
     * the flag carry meaning.
     */
    AttributeDescriptionImpl (int id) {
        this.id = id;
        isRemoved = true;
    }
    
    public int getIdentifier() {
        return id;
    }
    
    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getAccess() {
        return access;
    }

    void setAccess(int access) {
        this.access = access;
    }

    boolean isRemoved() {
        return isRemoved;
    }

    public boolean isOptional() {
        return isOptional;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public Object getDefault() {
        // The default is kept as text and converted on each call with DataTypes.stringToType for
        // this attribute's type. When no default was set it returns null without calling the
        // converter.
        return defaultValue == null ? null : DataTypes.stringToType(defaultValue, type);
    }

    void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Reads the fields in exactly the order writeObject writes them: id, name, type, optional,
     * removed, access, description, default.
     */
    public void readObject(InputStream is) throws Exception {
        id = PDataStream.readInt(is);
        name = PDataStream.readString(is);
        type = PDataStream.readInt(is);
        isOptional = PDataStream.readBoolean(is);
        isRemoved = PDataStream.readBoolean(is);
        access = PDataStream.readInt(is);
        description = PDataStream.readString(is);
        defaultValue = PDataStream.readString(is);
    }

    public void writeObject(OutputStream out) throws Exception {
        PDataStream.writeInt(id, out);
        PDataStream.writeString(name, out);
        PDataStream.writeInt(type, out);
        PDataStream.writeBoolean(isOptional, out);
        PDataStream.writeBoolean(isRemoved, out);
        PDataStream.writeInt(access, out);
        PDataStream.writeString(description, out);
        PDataStream.writeString(defaultValue, out);
    }
}
