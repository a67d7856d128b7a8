/*
 * Common base for value generators; it adds nothing to ValueGenerator.
 */
package com.welvera.domovea.tools.measures.service.generator.impl;

import com.welvera.domovea.tools.measures.generator.ValueGenerator;

public abstract class AbstractValueGenerator implements ValueGenerator {

}
