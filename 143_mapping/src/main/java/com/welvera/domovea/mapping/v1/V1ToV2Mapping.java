/*
 * Pairs a V1 value with its V2 counterpart through two string getters.
 */
package com.welvera.domovea.mapping.v1;

public interface V1ToV2Mapping {
	String getV1();
	String getV2();
}
