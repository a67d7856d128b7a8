/*
 * Presents the OSGi X509TrustManager services for a domain as one trust manager with an any-of
 * rule. Each check fetches the current services from a ServiceTracker opened in the constructor. A
 * chain is accepted as soon as one delegate returns without a CertificateException. The
 * trustIfNoTrustManagers system property is read again on every check and decides the outcome only
 * when no delegates are tracked.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class is an {@link X509TrustManager} registered as SSL factory trust manager.
 * It delegates all requests to the <code>X509TrustManager</code> services marked as
 * "CV" capable for the domain or registered for the domain.
 * This service implements an "any of" default policy, i.e. if one of the delegated
 * X509TrustManagers trusts a client/server supplied certificate chain then no
 * CertificateException is thrown.
 */
public class X509TrustManagerProxy implements X509TrustManager {

	private Object[] NO_DELEGATES = new X509TrustManager[0];
	private static final String DOMAIN_PROP = "foundation.certmanexp.domain";

	private final ServiceTracker delegates;
	private final String domain;
	private final Log log;

	public X509TrustManagerProxy(String domain, Log log, BundleContext bc) {
		if (log.isDebugOn()) {
			log.debug("X509TrustManagerProxy.<init>: " + domain);
		}
		
		this.domain = domain;
		this.log = log;
		try {
			// A service qualifies either by a CV property named after the domain or by naming the
			// domain in DOMAIN_PROP, for example (foundation.certmanexp.domain=mPRM TLS Server).
			delegates = new ServiceTracker(bc, bc.createFilter("(&(objectClass=" + X509TrustManager.class.getName() + ")" + 
				"(|(" + domain + "=CV)(" + DOMAIN_PROP + "=" + domain+ ")))"), null);
			delegates.open();
		} catch (InvalidSyntaxException se) {
			throw new RuntimeException("unexpected", se);
		}
	}

	public String toString() {
		return "X509TrustManagerProxy[ " + domain + " ]";
	}

	public synchronized void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		final boolean noDelegatesTrusted = Boolean.getBoolean("prm.ssltcp.trustIfNoTrustManagers");

		if (log.isDebugOn()) {
			log.debug("checkClientTrusted ... trustIfNoTrustManagers: " + noDelegatesTrusted);
			for (int i = 0; i < chain.length; i++) {
				log.debug("  -> [" + i + "]: " + chain[i]);
			}
		}

		// With no delegates and the flag true, the method returns normally; with no delegates and
		// the flag false, it throws. When delegates are present but all reject, it throws whatever
		// the flag says, because every rejection clears trusted.
		boolean trusted = noDelegatesTrusted;
		Object[] dels = getDelegates();
		for (int i = 0; i < dels.length; i++) {
			// Only CertificateException counts as a rejection; any other exception from a delegate
			// propagates to the caller.
			try {
				((X509TrustManager) dels[i]).checkClientTrusted(chain, authType);

				if (log.isDebugOn()) {
					log.debug("  -> found trused by : " + dels[i]);
				}

				return;
			} catch (CertificateException ce) {
				trusted = false;
			}
		}

		if (!trusted) {
			log.debug("  -> not trused");
			// Thrown without a message; the delegates' own exceptions are discarded.
			throw new CertificateException();
		} else if (noDelegatesTrusted) {
			log.debug("  -> trusted because of 'trustIfNoTrustManagers' and no trust managers!");
		}
	}

	public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Applies the same decision rules as checkClientTrusted to the server's chain.
		final boolean noDelegatesTrusted = Boolean.getBoolean("prm.ssltcp.trustIfNoTrustManagers");

		if (log.isDebugOn()) {
			log.debug("checkServerTrusted (authType: " + authType + ") ... trustIfNoTrustManagers: " + noDelegatesTrusted);
			for (int i = 0; i < chain.length; i++) {
				log.debug("  -> [" + i + "]: " + chain[i]);
			}
		}
		boolean trusted = noDelegatesTrusted;

		Object[] dels = getDelegates();
		for (int i = 0; i < dels.length; i++) {
			try {
				((X509TrustManager) dels[i]).checkServerTrusted(chain, authType);

				if (log.isDebugOn()) {
					log.debug("  -> found trused by : " + dels[i]);
				}

				return;
			} catch (CertificateException ce) {
				trusted = false;
			}
		}

		if (!trusted) {
			log.debug("  -> not trused");
			throw new CertificateException();
		} else if (noDelegatesTrusted) {
			log.debug("  -> trusted because of 'trustIfNoTrustManagers' and no trust managers!");
		}
	}

	public synchronized X509Certificate[] getAcceptedIssuers() {
		log.debug("getAcceptedIssuers ...");

		List res = new ArrayList();
		Object[] dels = getDelegates();
		for (int i = 0; i < dels.length; i++) {
			// Issuers from all delegates are concatenated with duplicates kept; with no delegates
			// the result is an empty array.
			res.addAll(Arrays.asList(((X509TrustManager) dels[i])
					.getAcceptedIssuers()));
		}

		if (log.isDebugOn()) {
			log.debug("  -> accepted issuers: " + res.size());
			for (int i = 0; i < res.size(); i++) {
				log.debug("  -> [" + i + "]: " + res.get(i));
			}
		}

		return (X509Certificate[]) res
				.toArray(new X509Certificate[res.size()]);
	}

	private Object[] getDelegates() {
		log.debug("getDelegats ...");

		// getServices returns null when nothing is tracked; the empty array stands in so callers'
		// loops run zero times.
		Object[] dels = delegates.getServices();
		if (dels == null) {
			dels = NO_DELEGATES;
		}

		if (log.isDebugOn()) {
			log.debug("  -> delegates: " + dels.length);
			for (int i = 0; i < dels.length; i++) {
				log.debug("     [" + i + "]: " + dels[i]);
			}
		}

		return dels;
	}

}
