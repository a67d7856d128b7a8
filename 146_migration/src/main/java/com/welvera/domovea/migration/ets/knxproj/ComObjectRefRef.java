/*
 * Carries only the inherited RefId; Channel holds a list of these.
 */
package com.welvera.domovea.migration.ets.knxproj;

public class ComObjectRefRef extends AbstractJAXBRef {

}
