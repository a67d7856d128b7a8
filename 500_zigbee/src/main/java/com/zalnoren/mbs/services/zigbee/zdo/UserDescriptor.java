package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The ZDO user descriptor of a ZigBee device.
 */
public interface UserDescriptor {
}
