package com.welvera.easy.product.model;

import com.welvera.easy.common.model.PID;

/**
 * This enumerator contains all the property identifier accessible by the application.
 * The enum can be retrieved easily by searching the name( getEnum(String name))
 * The pid value and is element count and size is returned by the getter.
 */

public enum PropertyId {

    /**
     * Arguments are name, PID, element count and element size; NAME/PRODUCT_NAME,
     * LANDMARK/PRODUCT_LANDMARK and LOCATION/PRODUCT_LOCATION share the same PID and sizes under
     * different keys.
     */
    NAME("Name", PID.PID_DESCRIPTION, 40, 1),
    LANDMARK("Landmark", PID.PID_TECHNICAL_NAME, 20, 1),
    LOCATION("Location", PID.PID_LOCATION, 16, 10),

    PRODUCT_NAME("product.name", PID.PID_DESCRIPTION, 40, 1),
    PRODUCT_LANDMARK("product.landmark", PID.PID_TECHNICAL_NAME, 20, 1),
    PRODUCT_LOCATION("product.location", PID.PID_LOCATION, 16, 10);

    private String name;

    private int value;

    private int elementCount;

    private int elementSize;

    private PropertyId(String name, int pid, int elementCount, int elementSize){
        this.name = name;
        this.value = pid;
        this.elementCount = elementCount;
        this.elementSize = elementSize;
    }

    /**
     * Returns the PropertyId enumeration that contains the coresponding name or null if not find.
     * @param name the name.
     * @return PropertyId or null.
     */
    public static PropertyId getEnum(String name) {

        // Lookup is by the string name, not the constant name; "product.name" gives PRODUCT_NAME.
        for (PropertyId pid : values()) {
            if (pid.getName().equals(name)) {
                return pid;
            }
        }
        return null;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getElementCount() {
        return elementCount;
    }

    public int getElementSize() {
        return elementSize;
    }

    public static PropertyId[] getChannelValues(){
        // Only the short-named entries count as channel properties.
        return new PropertyId[] {PropertyId.NAME, PropertyId.LANDMARK, PropertyId.LOCATION};
    }
}
