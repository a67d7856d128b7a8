/*
 * Presents a changing set of OSGi X509KeyManager services as one key manager for a TLS context.
 * The constructor opens a ServiceTracker for the domain. Every call fetches the current services
 * through getDelegats, so services added or removed later take effect on the next handshake.
 * Methods that return one answer give the first non-null answer in the order the tracker returns,
 * while alias listings merge every delegate's result. All public methods are synchronized on the
 * proxy, so concurrent handshakes through one proxy run one at a time.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class is an {@link X509KeyManager} registered as SSL factory key manager.
 * It delegates all requests to the <code>X509KeyManager</code> services marked as
 * "KPH" capable for the domain or registered for the domain.
 */
public class X509KeyManagerProxy implements X509KeyManager {

	private static final String DOMAIN_PROP = "foundation.certmanexp.domain";
	/**
	 * Used when the tracker holds no services, so the loops run zero times without a null check.
	 */
	private static final Object[] NO_DELEGATES = new X509KeyManager[0];

	private final ServiceTracker delegates;
	private final String domain;
	private final Log log;

	public X509KeyManagerProxy(String domain, Log log, BundleContext bc) {
		if (log.isDebugOn()) {
			log.debug("X509KeyManagerProxy.<init>: " + domain);
		}
		this.domain = domain;
		this.log = log;
		
		try {
			// With domain "mPRM TLS Client" the filter is
			// (&(objectClass=javax.net.ssl.X509KeyManager)(|(mPRM TLS
			// Client=KPH)(foundation.certmanexp.domain=mPRM TLS Client))). A service qualifies
			// either by a KPH property named after the domain or by naming the domain in
			// DOMAIN_PROP.
			delegates = new ServiceTracker(bc, bc.createFilter("(&(objectClass=" + X509KeyManager.class.getName() + ")" + 
				"(|(" + domain + "=KPH)(" + DOMAIN_PROP + "=" + domain+ ")))"), null);
			// Opening the tracker at once means services already registered are tracked before the
			// first handshake.
			delegates.open();
		} catch (InvalidSyntaxException se) {
			// A filter syntax error is rethrown unchecked, so construction fails instead of
			// producing a proxy without delegates.
			throw new RuntimeException("unexpected", se);
		}
	}

	public String toString() {
		return "X509KeyManagerProxy[ " + domain + " ]";
	}

	public synchronized String chooseClientAlias(String[] keyType, Principal[] principals, Socket socket) {
		if (log.isDebugOn()) {
			log.debug("chooseClientAlias (keyType: "
					+ (keyType == null ? null : Arrays.asList(keyType))
					+ ", principals: "
					+ (principals == null ? null : Arrays.asList(principals))
					+ ", socket: " + socket + " ...");
		}

		Object[] dels = getDelegats();
		for (int i = 0; i < dels.length; i++) {
			// When no delegate yields an alias the method returns null, telling the caller that no
			// client key is available.
			String res = ((X509KeyManager) dels[i]).chooseClientAlias(keyType, principals, socket);
			if (res == null && principals != null && principals.length == 0) {
				// an empty issuer list is retried as "any issuer"
				res = ((X509KeyManager) dels[i]).chooseClientAlias(keyType, null, socket);
			}
			if (res != null) {
				if (log.isDebugOn()) {
					log.debug("  -> " + res);
				}
				return res;
			}
		}

		log.debug("  -> no alias found!");
		return null;
	}

	public synchronized String[] getClientAliases(String keyType, Principal[] principals) {
		if (log.isDebugOn()) {
			log.debug("chooseClientAliases (keyType: " + keyType
					+ ", principals: "
					+ (principals == null ? null : Arrays.asList(principals))
					+ " ...");
		}

		List res = new ArrayList();
		Object[] dels = getDelegats();
		for (int i = 0; i < dels.length; i++) {
			// Aliases from all delegates are concatenated in delegate order with duplicates kept;
			// an empty array is returned when none match.
			String[] aliases = ((X509KeyManager) dels[i]).getClientAliases(keyType, principals);
			if (aliases == null && principals != null && principals.length == 0) {
				aliases = ((X509KeyManager) dels[i]).getClientAliases(keyType, null);
			}
			if (aliases != null) {
				res.addAll(Arrays.asList(aliases));
			}
		}

		if (log.isDebugOn()) {
			log.debug("  -> aliases: " + res);
		}
		return (String[]) res.toArray(new String[res.size()]);
	}

	public synchronized String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
		if (log.isDebugOn()) {
			log.debug("chooseServerAlias (keyType: " + keyType + ", principals: "
					+ (principals == null ? null : Arrays.asList(principals))
					+ ", socket: " + socket + " ...");
		}
		log.debug("chooseServerAlias ...");

		Object[] dels = getDelegats();
		for (int i = 0; i < dels.length; i++) {
			// Uses the same first-match rule and empty-issuer retry as chooseClientAlias.
			String res = ((X509KeyManager) dels[i]).chooseServerAlias(keyType, principals, socket);
			if (res == null && principals != null && principals.length == 0) {
				res = ((X509KeyManager) dels[i]).chooseServerAlias(keyType, null, socket);
			}
			if (res != null) {
				if (log.isDebugOn()) {
					log.debug("  -> " + res);
				}
				return res;
			}

		}

		log.debug("  -> no alias found!");
		return null;
	}

	public synchronized String[] getServerAliases(String keyType, Principal[] principals) {
		if (log.isDebugOn()) {
			log.debug("getServerAliases (keyType: " + keyType + ", principals: "
					+ (principals == null ? null : Arrays.asList(principals))
					+ " ...");
		}

		List res = new ArrayList();
		Object[] dels = getDelegats();
		for (int i = 0; i < dels.length; i++) {
			String[] aliases = ((X509KeyManager) dels[i]).getServerAliases(keyType, principals);
			if (aliases == null && principals != null && principals.length == 0) {
				aliases = ((X509KeyManager) dels[i]).getServerAliases(keyType, null);
			}
			if (aliases != null) {
				res.addAll(Arrays.asList(aliases));
			}
		}

		if (log.isDebugOn()) {
			log.debug("  -> aliases: " + res);
		}
		return (String[]) res.toArray(new String[res.size()]);
	}

	public synchronized X509Certificate[] getCertificateChain(String alias) {
		if (log.isDebugOn()) {
			log.debug("getCertificateChain: alias: " + alias + " ...");
		}

		Object[] dels = getDelegats();
		for (int i = 0; i < dels.length; i++) {
			// An alias is not tied to the delegate that chose it: the chain comes from the first
			// delegate that knows the alias name, so two delegates sharing an alias resolve to the
			// first one.
			X509Certificate[] res = ((X509KeyManager) dels[i]).getCertificateChain(alias);
			if (res != null) {
				if (log.isDebugOn()) {
					log.debug("  -> certificates: ");
					for (int j = 0; j < res.length; j++) {
						log.debug("     [" + j + "]: " + res[j]);
					}
				}
				return res;
			}
		}

		log.debug("  -> no certificate chain found!");
		return null;
	}

	public synchronized PrivateKey getPrivateKey(String alias) {
		if (log.isDebugOn()) {
			log.debug("getPrivateKey: alias: " + alias + " ...");
		}

		Object[] dels = getDelegats();
		for (int i = 0; i < dels.length; i++) {
			// Looked up the same way as the certificate chain, so a key and its chain only pair up
			// when the same delegate answers both.
			PrivateKey res = ((X509KeyManager) dels[i]).getPrivateKey(alias);
			if (res != null) {
				if (log.isDebugOn()) {
					log.debug("  -> privateKey: " + res.getClass());
				}
				return res;
			}
		}

		log.debug("  -> private key not found!");
		return null;
	}

	private Object[] getDelegats() {
		log.debug("getDelegats ...");
		// getServices returns null, not an empty array, when nothing is tracked.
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
