package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The ZDO complex descriptor of a ZigBee device.
 */
public interface ComplexDescriptor {
}
