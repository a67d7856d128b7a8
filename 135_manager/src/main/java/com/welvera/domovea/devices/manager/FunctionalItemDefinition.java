/*
 * Links a functional item id to a Java class name string.
 */
package com.welvera.domovea.devices.manager;

public interface FunctionalItemDefinition {

	public String getId();

	public String getJavaClass();

}
