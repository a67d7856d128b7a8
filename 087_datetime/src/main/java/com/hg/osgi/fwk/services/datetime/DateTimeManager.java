package com.hg.osgi.fwk.services.datetime;

import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

import java.util.Collection;
import java.util.List;

/**
 * Interface of the date time manager, use to manager system configuration and supported timezones.
 * <p>
 * To use if you need time, timezone, date and time configuration manipulations
 */
public interface DateTimeManager {

	/**
	 * Sets date time configuration.
	 *
	 * @param dateConfiguration date and date time configuration to set.
	 * @throws DateTimeException {@link DateTimeException}
	 */
	public void setDateConfiguration(DateConfiguration dateConfiguration) throws DateTimeException;

	/**
	 * Gets date time configuration.
	 *
	 * @return date and date time configuration.
	 */
	public DateConfiguration getDateConfiguration();

	/**
	 * Returns all time zones available in system.
	 * 
	 * @return all system time zones.
	 * @throws DateTimeException {@link DateTimeException}
	 */
	public Collection<CustomerTimeZone> getAvailableTimeZones() throws DateTimeException;

	/**
	 * Set the user Ntp server to Uri param
	 * 
	 * @param uri : the Ntp server to set
	 * @throws DateTimeException {@link DateTimeException}
	 */
	public void setUserNtpServer(final String uri) throws DateTimeException;

	/**
	 * Return the user Ntp server
	 * 
	 * @return the user Ntp server
	 */
	public String getUserNtpServer();

	/**
	 * Gets all NTP servers available.
	 * 
	 * @return all the Ntp servers
	 * @throws DateTimeException {@link DateTimeException}
	 */
	public List<NtpServer> getNtpServers() throws DateTimeException;

	/**
	 * Sets the NTP server state to active or inactive.
	 * 
	 * @param state : represents the state of ntp server
	 * @throws DateTimeException {@link DateTimeException}
	 */
	public void setNtpServerState(final boolean state) throws DateTimeException;

	/**
	 * Gets the state of ntp server (status).
	 * 
	 * @return ntp status
	 */
	public boolean getNtpServerState();
}
