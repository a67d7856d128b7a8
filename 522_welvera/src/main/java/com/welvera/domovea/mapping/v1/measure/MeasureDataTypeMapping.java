package com.welvera.domovea.mapping.v1.measure;

import com.welvera.domovea.mapping.v1.device.jaxb.AbstractV1ToV2Mapping;

/**
 * One mapping entry of the measure data type, read from the "v1" and "v2" attributes of its XML element.
 */
public class MeasureDataTypeMapping extends AbstractV1ToV2Mapping {
}
