/*
 * Supplies successive generated measure values, one per nextValue call.
 */
package com.welvera.domovea.tools.measures.generator;

public interface ValueGenerator {

    Object nextValue();
}
