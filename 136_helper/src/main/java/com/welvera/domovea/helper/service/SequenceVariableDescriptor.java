package com.welvera.domovea.helper.service;

import java.util.Map;

/**
 * Properties are Object-valued, unlike the String maps used by other descriptors.
 */
public interface SequenceVariableDescriptor {

    /**
     * @return The name of the variable class
     */
    String getClassName();

    /**
     * @return Descriptor properties for SequenceVariable
     */
    Map<String, Object> getProperties();
}
