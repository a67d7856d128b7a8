/*
 * Holds XML attribute names as package-private constants, among them xsi:nil, the XML Schema
 * marker for a nil element.
 */
package com.zalnoren.mbs.impl.services.da.config.parser;

interface Attributes {
    String UID = "uid";
    String COUNT = "count";
    String INTERVAL = "interval";
    String SHOULD_RESUME = "shouldResume";
    String VALUE = "value";
    String NAME = "name";
    String QUANTIFIER = "quantifier";
    String KEY = "key";
    String NULL_REPRESENTATION = "xsi:nil";
}
