/*
 * Stand-in for the framework's extension API (the host framework is Apache Felix; this stand-in works on the
 * standard OSGi API).
 */
package com.zalnoren.mbs.framework.certmanager;

/**
 * The framework's certificate manager service.
 */
public class CertificateManager {
}
