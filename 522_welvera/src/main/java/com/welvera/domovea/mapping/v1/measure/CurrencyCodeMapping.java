package com.welvera.domovea.mapping.v1.measure;

import com.welvera.domovea.mapping.v1.device.jaxb.AbstractV1ToV2Mapping;

/**
 * One mapping entry of the currency code, read from the "v1" and "v2" attributes of its XML element.
 */
public class CurrencyCodeMapping extends AbstractV1ToV2Mapping {
}
