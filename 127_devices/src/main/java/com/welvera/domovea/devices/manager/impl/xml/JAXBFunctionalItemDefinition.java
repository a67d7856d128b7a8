/*
 * Binds a functionalItemDefinition element through the inherited id and javaClass attributes,
 * adding nothing of its own.
 */
package com.welvera.domovea.devices.manager.impl.xml;

import com.welvera.domovea.devices.manager.FunctionalItemDefinition;

public class JAXBFunctionalItemDefinition extends AbstractJAXBClassDefinition implements FunctionalItemDefinition {

}
