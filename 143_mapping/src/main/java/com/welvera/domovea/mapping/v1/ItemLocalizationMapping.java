/*
 * Marks item localization mappings as V1-to-V2 string pairs without adding members.
 */
package com.welvera.domovea.mapping.v1;

public interface ItemLocalizationMapping  extends V1ToV2Mapping {
}
