/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.core;

/** Whether a monitored item samples and reports. */
public enum MonitoringMode {
	/**
	 * Only Reporting here; the stack also has Disabled and Sampling.
	 */
	Reporting
}
