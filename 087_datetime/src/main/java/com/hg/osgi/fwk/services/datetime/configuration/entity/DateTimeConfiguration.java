package com.hg.osgi.fwk.services.datetime.configuration.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Date et heure configuration entity
 * 
 *
 */

public final class DateTimeConfiguration implements MappableEntity {

	/** Serialization ID */
	private static final long serialVersionUID = -7362545517919151859L;

	/** The node name */
	public static final String CONFIGURATION_NODE = "DateTimeConfiguration";

	/** This type */
	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";

	/** Property use Ntp */
	public static final String PROPERTY_USE_NTP = "UseNtp";

	/** Property user url server Ntp */
	public static final String PROPERTY_USER_NTP_SERVER = "UserNtpServer";

	/** Property TimeZone id */
	public static final String PROPERTY_TIME_ZONE_ID = "TimeZoneId";

	/** Specify if we will use the Ntp server or not for the synchronization */
	private Boolean useNtp;

	/** Specify the user Ntp server url */
	private String userNtpServer;

	/** Specify the TimeZone id */
	private String timeZoneId;

	/**
	 * Constructor
	 * 
	 */
	public DateTimeConfiguration() {
		super();
		// Defaults are NTP on with empty server and time zone, so an absent or mistyped property
		// in fromMap leaves these values in place.
		useNtp = true;
		userNtpServer = "";
		timeZoneId = "";
	}

	/**
	 * Boolean to know if we will use Ntp server or not
	 * 
	 * @return the boolean
	 */
	public Boolean getUseNtp() {
		return useNtp;
	}

	/**
	 * Sets if we use the Ntp server or not
	 * 
	 * @param useNtp
	 *            : the boolean to set
	 */
	public void setUseNtp(final Boolean useNtp) {
		this.useNtp = useNtp;
	}

	/**
	 * Gets the user defined Ntp server
	 * 
	 * @return the Ntp server
	 */
	public String getUserNtpServer() {
		return userNtpServer;
	}

	/**
	 * Sets the user Ntp server
	 * 
	 * @param userNtpServer
	 *            : the server to set
	 */
	public void setUserNtpServer(final String userNtpServer) {
		this.userNtpServer = userNtpServer;
	}

	/**
	 * Gets the TimeZone id
	 * 
	 * @return the TimeZone id
	 */
	public String getTimeZoneId() {
		return timeZoneId;
	}

	/**
	 * Sets the TimeZone id
	 * 
	 * @param timeZoneId
	 *            : the TimeZone id to set
	 */
	public void setTimeZoneId(final String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> props = new HashMap<String, Object>();
		// Keys match the PROPERTY constants that fromMap reads back, so a map round trip restores
		// the same values.
		props.put(PROPERTY_USE_NTP, this.useNtp);
		props.put(PROPERTY_USER_NTP_SERVER, this.userNtpServer);
		props.put(PROPERTY_TIME_ZONE_ID, this.timeZoneId);
		return props;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		// A null map leaves the object unchanged rather than failing.
		if (properties != null) {
			// A value of the wrong type, such as the string "true", is skipped and the current
			// value kept.
			if (properties.get(PROPERTY_USE_NTP) instanceof Boolean) {
				this.useNtp = (Boolean) properties.get(PROPERTY_USE_NTP);
			}
			if (properties.get(PROPERTY_USER_NTP_SERVER) instanceof String) {
				this.userNtpServer = (String) properties.get(PROPERTY_USER_NTP_SERVER);
			}
			if (properties.get(PROPERTY_TIME_ZONE_ID) instanceof String) {
				this.timeZoneId = (String) properties.get(PROPERTY_TIME_ZONE_ID);
			}
		}
	}

	@Override
	public String getConfigurable() {
		return DateTimeConfiguration.CONFIGURABLE_TYPE;
	}

	@Override
	public String getNodeName() {
		return DateTimeConfiguration.CONFIGURATION_NODE;
	}

	/**
	 * Uses the same three fields as equals so equal configurations give equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.timeZoneId == null) ? 0 : this.timeZoneId.hashCode());
		result = prime * result + ((this.useNtp == null) ? 0 : this.useNtp.hashCode());
		result = prime * result + ((this.userNtpServer == null) ? 0 : this.userNtpServer.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison; as the class is final this matches instanceof.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final DateTimeConfiguration other = (DateTimeConfiguration) obj;
		// Null fields compare equal to each other via Objects.equals.
		return Objects.equals(this.timeZoneId, other.timeZoneId) && Objects.equals(this.useNtp, other.useNtp)
				&& Objects.equals(this.userNtpServer, other.userNtpServer);
	}
}
