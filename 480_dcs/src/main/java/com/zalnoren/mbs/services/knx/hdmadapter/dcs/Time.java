package com.zalnoren.mbs.services.knx.hdmadapter.dcs;

/**
 * The time of day that a KNX clock device class reads and writes (the time part of
 * {@link DateTime}).
 */
public class Time {

}
