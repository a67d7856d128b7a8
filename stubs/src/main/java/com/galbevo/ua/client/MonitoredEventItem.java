/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua.client;

/** Monitors the events of a node. */
public class MonitoredEventItem extends MonitoredItem {
}
