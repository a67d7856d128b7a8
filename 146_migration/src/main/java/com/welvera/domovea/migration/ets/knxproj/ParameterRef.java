/*
 * Subtype of AbstractJAXBIdRef for ParameterRef elements that binds nothing of its own.
 */
package com.welvera.domovea.migration.ets.knxproj;

public class ParameterRef extends AbstractJAXBIdRef {
}
