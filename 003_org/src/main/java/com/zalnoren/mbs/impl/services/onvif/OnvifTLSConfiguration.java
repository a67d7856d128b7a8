/*
 * Holds the keystore location, password, type, key manager type, cipher suites and protocols
 * pushed by Configuration Admin, and exposes them through getters. Each updated call replaces all
 * six values from the dictionary, using "" or an empty list for absent keys. It then logs and
 * posts a tlsconfig event in a finally block, so listeners hear of every update attempt.
 */
package com.zalnoren.mbs.impl.services.onvif;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Managed service holding the TLS configuration used by the
 * Onvif Driver Core bundle to retrieve TLS keys for the devices.
 *
 */
public class OnvifTLSConfiguration implements ManagedService {

	private static final String KEYSTORE_PATH = "KeystorePath";
	private static final String KEYSTORE_PASS = "KeystorePass";
	private static final String KEYSTORE_TYPE = "KeystoreType";
	private static final String KEY_MANAGER_TYPE = "KeyManagerType";
	private static final String CIPHER_SUITES = "cipherSuites";
	private static final String PROTOCOLS = "protocols";

	/**
	 * All values stay empty until the first updated call or setter.
	 */
	private String keyStorePath = "";
	private String keyStorePass = "";
	private String keyStoreType = "";
	private String keyManagerType = "";
	private List<String> cipherSuites = Collections.emptyList();
	private List<String> protocols = Collections.emptyList();

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass() {
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass) {
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public String getKeyManagerType() {
		return keyManagerType;
	}

	public void setKeyManagerType(String keyManagerType) {
		this.keyManagerType = keyManagerType;
	}

	public List<String> getCipherSuites() {
		// Read-only view: callers cannot change the list through it. A list passed to the setter
		// is stored as given, so later changes to that list show through the view.
		return Collections.unmodifiableList(cipherSuites);
	}

	public void setCipherSuites(List<String> enabledCipherSuites) {
		this.cipherSuites = enabledCipherSuites;
	}

	public List<String> getProtocols() {
		return Collections.unmodifiableList(protocols);
	}

	public void setProtocols(List<String> enabledTLSVersions) {
		this.protocols = enabledTLSVersions;
	}

	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		Log.info("[ONVIF TLS Configuration] Updating configuration, Current: " + this);
		// only the keys are logged, the values contain the keystore password
		Log.info("[ONVIF TLS Configuration] Candidate: "
				+ (properties != null ? Collections.list(properties.keys()) : null));

		try {
			// properties is null when no configuration exists; it is then treated as empty so
			// every value resets. The finally block still logs and posts the change event, so listeners are
			// notified even when the update fails partway.
			if (properties == null) {
				properties = new Hashtable<String, Object>();
			}
			// A key present with a value that is not a String throws ClassCastException here,
			// leaving the values that follow unchanged.
			keyStorePath = properties.get(KEYSTORE_PATH) != null ? (String) properties.get(KEYSTORE_PATH) : "";
			keyStorePass = properties.get(KEYSTORE_PASS) != null ? (String) properties.get(KEYSTORE_PASS) : "";
			keyStoreType = properties.get(KEYSTORE_TYPE) != null ? (String) properties.get(KEYSTORE_TYPE) : "";
			keyManagerType = properties.get(KEY_MANAGER_TYPE) != null ? (String) properties.get(KEY_MANAGER_TYPE) : "";
			cipherSuites = distinct(properties, CIPHER_SUITES);
			protocols = distinct(properties, PROTOCOLS);
		} finally {
			Log.info("[ONVIF TLS Configuration] updated: " + this);
      postEventTLSConfigurationChanged();
		}
	}

	/**
	 * Keeps only String elements and drops repeats, keeping the order in which each was first
	 * seen. For example, ["TLSv1.2", 5, "TLSv1.2", "TLSv1.3"] gives ["TLSv1.2", "TLSv1.3"]. A
	 * value that is not a List, such as a String array or a single String, gives an empty list.
	 */
	private List<String> distinct(Dictionary<String, ?> properties, String constant) {
		Object list = properties.get(constant);
		if (list instanceof List) {
			Set<String> fix = new LinkedHashSet<>();
			((List) list).stream()
					.filter(str -> str instanceof String)
					.forEach(str -> fix.add((String) str));
			return new ArrayList<>(fix);
		}
		return Collections.emptyList();
	}

	private void postEventTLSConfigurationChanged() {
		EventAdmin ea = Activator.getEventAdmin();
		if(ea != null) {
			Log.debug("[ONVIF TLS Configuration] posting event: com/zalnoren/mbs/services/onvif/tlsconfig");
			// The event carries no properties, so listeners must read the new values through the
			// getters.
			HashMap<String, Boolean> properties = new HashMap<>();
			Event event = new Event("com/zalnoren/mbs/services/onvif/tlsconfig", properties);
			ea.postEvent(event);
		}
	}

	@Override
	public String toString() {
		// keyStorePass is left out so the password never reaches the logs that print this object.
		return "TLSConfiguration{" +
				"keyStorePath='" + keyStorePath + '\'' +
				", keyStoreType='" + keyStoreType + '\'' +
				", keyManagerType='" + keyManagerType + '\'' +
				", cipherSuites=" + cipherSuites +
				", protocols=" + protocols +
				'}';
	}
}
