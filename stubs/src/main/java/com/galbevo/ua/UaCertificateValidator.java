/*
 * Stand-in for the OPC UA client SDK, not served: only what the OPC UA machine adapter calls, over the in-process
 * stand-in server (standin.opcua.OpcUaServer).
 */
package com.galbevo.ua;

import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;

/** Decides whether a peer's certificate is trusted. */
public interface UaCertificateValidator {

	StatusCode validateCertificate(Cert cert);

	StatusCode validateCertificate(ApplicationDescription applicationDescription, Cert cert);

	StatusCode validateCertificate(ApplicationIdentity identity);
}
