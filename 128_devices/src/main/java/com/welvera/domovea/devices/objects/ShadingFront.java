/*
 * Holds a named shading front together with a nullable Boolean protection/recovery status. Both
 * fields are mutable through setters and can be read through the annotated getters. toString
 * prints both fields, and clone copies them into a new instance.
 */
package com.welvera.domovea.devices.objects;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.utils.StringUtils;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

public class ShadingFront implements Cloneable {

    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_STATUS = "status";

    private String name;

    @PropertyReset
    private Boolean status;

    @Constructor({ PROPERTY_NAME, PROPERTY_STATUS })
    public ShadingFront(String name, Boolean status) {
        this.name = name;
        // The constructor stores the name exactly as given, whereas setName first passes it
        // through StringUtils.trunkStringProperty.
        this.status = status;
    }

    @Getter(PROPERTY_NAME)
    @Description("Get bean name")
    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = StringUtils.trunkStringProperty(name);
    }

    @Override
    public String toString() {
        // For example, the output reads "ShadingFront: [name: North] [status: true]", and a null
        // status prints as "null".
        return new StringBuilder().append("ShadingFront: [").append(PROPERTY_NAME).append(": ").append(getName())
                .append("] [").append(PROPERTY_STATUS).append(": ").append(getStatus()).append("]").toString();
    }

    @Getter(PROPERTY_STATUS)
    @Description("Get shading front protection/recovery status indication")
    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    @Override
    public ShadingFront clone() {
        // The clone is built through the constructor, so the name is copied without going through
        // setName's processing.
        return new ShadingFront(getName(), getStatus());
    }
}
