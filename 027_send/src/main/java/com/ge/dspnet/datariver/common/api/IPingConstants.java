package com.ge.dspnet.datariver.common.api;

/**
 * Marks the data river's ping service (the route validator that sends pings through the river).
 */
public interface IPingConstants {
}
