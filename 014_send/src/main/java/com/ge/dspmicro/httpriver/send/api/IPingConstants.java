package com.ge.dspmicro.httpriver.send.api;

/**
 * Marks the HTTP river's ping service (the route validator that sends pings through the river).
 */
public interface IPingConstants {
}
