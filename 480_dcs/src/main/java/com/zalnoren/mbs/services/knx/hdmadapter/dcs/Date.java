package com.zalnoren.mbs.services.knx.hdmadapter.dcs;

/**
 * The date that a KNX clock device class reads and writes (the date part of {@link DateTime}).
 */
public class Date {

}
