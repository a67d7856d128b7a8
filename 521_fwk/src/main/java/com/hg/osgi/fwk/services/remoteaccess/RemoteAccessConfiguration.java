package com.hg.osgi.fwk.services.remoteaccess;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * The remote access set-up: the login and password of the tunnel, whether remote access is active
 * and until when, and the host names and protocol it is reached at. Only the login, password,
 * active flag, expiration date and local IP address are stored (node "RemoteAccess" of the
 * platform configuration); the host names and protocol are computed on each read.
 */
public class RemoteAccessConfiguration implements MappableEntity {

	private static final long serialVersionUID = 1L;

	private static final String CONFIGURABLE = "PlatformConfiguration";

	private static final String NODE_NAME = "RemoteAccess";

	private static final String PROPERTY_LOGIN = "Login";

	private static final String PROPERTY_PASSWORD = "Password";

	private static final String PROPERTY_ACTIVE = "Active";

	private static final String PROPERTY_EXPIRATION_DATE = "ExpirationDate";

	private static final String PROPERTY_LOCAL_IP_ADDRESS = "LocalIpAddress";

	private String login;

	private String password;

	private boolean active;

	private DateTime expirationDate;

	private String localIpAddress;

	/**
	 * The host names and the protocol are left out of toMap and fromMap; they are set after each
	 * read and never stored.
	 */
	private String remoteHostname;

	private String publicRemoteHostname;

	private String publicProtocol;

	public String getLogin() {
		return login;
	}

	public void setLogin(final String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public DateTime getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(final DateTime expirationDate) {
		this.expirationDate = expirationDate;
	}

	public String getLocalIpAddress() {
		return localIpAddress;
	}

	public void setRemoteHostname(final String remoteHostname) {
		this.remoteHostname = remoteHostname;
	}

	public String getPublicRemoteHostname() {
		return publicRemoteHostname;
	}

	public void setPublicRemoteHostname(final String publicRemoteHostname) {
		this.publicRemoteHostname = publicRemoteHostname;
	}

	public String getPublicProtocol() {
		return publicProtocol;
	}

	public void setPublicProtocol(final String publicProtocol) {
		this.publicProtocol = publicProtocol;
	}

	/**
	 * @param other another configuration, or null
	 * @return true when the other one has the same login, password and active flag
	 */
	public boolean valuesAreEquals(final RemoteAccessConfiguration other) {
		// The expiration date, local IP address and host names are ignored, so configurations that
		// differ only in those count as equal.
		return other != null && Objects.equals(login, other.login) && Objects.equals(password, other.password)
				&& active == other.active;
	}

	/**
	 * @param other the new configuration
	 * @return true when the active flag of the other one differs from this one's
	 */
	public boolean activationChanged(final RemoteAccessConfiguration other) {
		// A null configuration counts as no change.
		return other != null && active != other.active;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put(PROPERTY_LOGIN, login);
		map.put(PROPERTY_PASSWORD, password);
		map.put(PROPERTY_ACTIVE, active);
		// The date is stored as epoch milliseconds. A null date or IP address is left out of the
		// map rather than stored as null.
		if (expirationDate != null) {
			map.put(PROPERTY_EXPIRATION_DATE, expirationDate.getMillis());
		}
		if (localIpAddress != null) {
			map.put(PROPERTY_LOCAL_IP_ADDRESS, localIpAddress);
		}
		return map;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		// A null map leaves every field as it was.
		if (properties == null) {
			return;
		}
		login = (String) properties.get(PROPERTY_LOGIN);
		password = (String) properties.get(PROPERTY_PASSWORD);
		// Anything other than Boolean.TRUE, including a missing value or the string "true", reads
		// as inactive.
		active = Boolean.TRUE.equals(properties.get(PROPERTY_ACTIVE));
		final Object expiration = properties.get(PROPERTY_EXPIRATION_DATE);
		// Any Number is accepted as milliseconds; a missing or non-numeric value clears the date.
		expirationDate = expiration instanceof Number ? new DateTime(((Number) expiration).longValue()) : null;
		localIpAddress = (String) properties.get(PROPERTY_LOCAL_IP_ADDRESS);
	}

	@Override
	public String getConfigurable() {
		return CONFIGURABLE;
	}

	@Override
	public String getNodeName() {
		return NODE_NAME;
	}
}
