/*
 * Builds a metatype provider that describes an array of one component type, holding a single
 * attribute "value". The factory types that attribute from the component class and it is given
 * unbounded cardinality. currentlyProcessedPIDs passes through to the factory, so a component type
 * that leads back to a metatype already under construction gets its ID instead of a second build.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import java.util.Set;

import org.welnetra.services.metatype.AttributeDefinitionEx;

/**
 * Creates array providers.
 */
public class ArrayMetatypeProvider extends MetatypeProviderBase {

  private static final String VERSION = "1.0.2";

  public ArrayMetatypeProvider(String pid,
                               AttributeDefinitionsFactory adFactory,
                               Class<?> componentType,
                               Set<String> currentlyProcessedPIDs) {
    super(constructOCD(adFactory, pid, componentType, currentlyProcessedPIDs), VERSION, adFactory);
  }

  private static ObjectClassDefinitionImpl constructOCD(AttributeDefinitionsFactory adFactory,
                                                       String pid,
                                                       Class<?> componentType,
                                                       Set<String> currentlyProcessedPIDs) {
    // The array PID also serves as the container ID. Any nested metatype the component needs is
    // therefore reference-counted under this array's PID.
    AttributeDefinitionImpl definition = adFactory.getAttributeDefinition(pid, componentType, "value", currentlyProcessedPIDs);
    // In OSGi metatype terms, a positive cardinality means an array of values, so
    // Integer.MAX_VALUE allows any element count. Example: component String gives the name
    // "java.lang.String array".
    definition.setCardinality(Integer.MAX_VALUE);
    String name = componentType.getName() + " array";
    return new ObjectClassDefinitionImpl(pid, name, "Represents " + name, new AttributeDefinitionEx[] {definition}, null);
  }
}
