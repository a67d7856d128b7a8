/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.builtintypes;

/** Diagnostic details a server may add to a status. */
public class DiagnosticInfo {
}
