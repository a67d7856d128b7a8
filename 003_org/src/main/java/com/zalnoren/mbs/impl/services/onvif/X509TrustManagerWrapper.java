/*
 * An X509TrustManager that delegates server checks to a wrapped manager, or to one supplied
 * through Activator when useProvidedTrustManager is set, then records the outcome on whichever
 * device the current thread registered. Callers register with setDevice before a TLS handshake and
 * should call removeDevice afterwards, because the map is keyed by thread and a leftover entry
 * would attach later results to the wrong device. With a registered device, a failed check is
 * tolerated while it is in basic init or its certs are trusted by the user; without one, a failure
 * always throws.
 */
package com.zalnoren.mbs.impl.services.onvif;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509TrustManager;

/**
 * Wrapper for X509TrustManager implementation. Adds support for trusting current device certificates.
 *
 */
public class X509TrustManagerWrapper implements X509TrustManager {
    private static final String LOG_HEADER = "[ONVIF Core][X509TrustManagerWrapper]";
    // Devices being initialized, by thread.
    static ConcurrentHashMap<Thread, OnvifDeviceImpl> deviceInitMap = new ConcurrentHashMap<Thread, OnvifDeviceImpl>();
    // The default or configured X509TrustManager service.
    private X509TrustManager orig;

    public X509TrustManagerWrapper(X509TrustManager orig) {
        Log.debug(this.getLogHeader() + "Using X509TrustManager service: " + orig);
        this.orig = orig;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Client certificates are not checked.
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        OnvifDeviceImpl device = deviceInitMap.get(Thread.currentThread());
        Log.debug("CheckServerTrusted called. Verifying for orig: " + this.orig);
        CertificateException origExc = null;
        boolean trusted;
        try {
            Log.debug(this.getLogHeader() + "Checking for provided TrustManager, because it is not set yet.");
            // Any CertificateException from here, including an unavailable provided manager, is
            // caught below and simply counts as untrusted.
            this.verifyProvidedTrustManager();
            Log.debug(this.getLogHeader() + "Calling checkServerTrusted to External TrustManager...");
            if (this.orig == null) {
                throw new CertificateException("Certificates not trusted");
            }
            // Reaching the next lines means the delegate accepted the chain; any rejection jumps
            // to the catch.
            this.orig.checkServerTrusted(chain, authType);
            Log.debug(this.getLogHeader() + "Certificate chain is trusted.");

            trusted = true;
        } catch (CertificateException e) {
            Log.debug(this.getLogHeader() + "Not trusted by orig TrustManager.");
            trusted = false;
            origExc = e;
        }

        if (device != null) {
            Log.debug(this.getLogHeader() + "Device is not null CheckServerTrusted completed, setting trusted to: " + trusted);
            // The chain and trust flag are stored on success too, so the device always holds the
            // latest chain and verdict.
            device.setCerts(chain);
            device.setTrustedCerts(trusted);
            if (!trusted) {
                // rethrow the original exception
                if (!device.isInBasicInit() && !device.areCertsTrustedByUser()) {
                    Log.debug(this.getLogHeader() + "Re throw certificate exception, reason: device is not trusted, not in basic init or basic init not allowed, and certs are not trusted by user.");
                    // Here origExc is always set, since trusted is false only through the catch.
                    this.throwCertificateException(origExc);
                }
            }
        } else {
            Log.debug(this.getLogHeader() + "Device is null.");
            if (!trusted) {
                Log.debug(this.getLogHeader() + "Throwing exception, reason: device is not trusted. Orig exception: " + origExc.getMessage());
                this.throwCertificateException(origExc);
            }
        }
    }

    /**
     * When the provided manager is in use it is fetched again on every check, so orig follows the
     * current service; if it is gone, orig is cleared before throwing.
     */
    private void verifyProvidedTrustManager() throws CertificateException {
        if (Activator.useProvidedTrustManager) {
            if (Activator.getProvidedTrustManager() == null) {
                this.orig = null;
                Log.debug(this.getLogHeader() + "External TrustManager is not available. Will throw exception.");
                throw new CertificateException("Unable to get the provided TrustManager, reason: Service is not available.");
            } else {
                this.orig = Activator.getProvidedTrustManager();
            }
        }
    }

    private void throwCertificateException(CertificateException origExc) throws CertificateException {
        // A null exception falls back to a generic message so a CertificateException is still
        // thrown.
        if (origExc == null) {
            throw new CertificateException("Certificates not trusted");
        } else {
            throw origExc;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array advertises no accepted issuers to the peer.
        return new X509Certificate[0];
    }
    
    static void setDevice(OnvifDeviceImpl device) {
        X509TrustManagerWrapper.deviceInitMap.put(Thread.currentThread(), device);
    }
    
    static void removeDevice() {
        X509TrustManagerWrapper.deviceInitMap.remove(Thread.currentThread());
    }

    private String getLogHeader() {
        OnvifDeviceImpl device = deviceInitMap.get(Thread.currentThread());
        // With a device this gives the header plus "[" + optID + "] "; otherwise the header plus
        // one space.
        return LOG_HEADER + (device != null ? ("[" + device.optID() + "] ") : " ");
    }
}
