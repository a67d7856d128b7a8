/*
 * Applies date, time-zone and NTP settings to a Linux host as an OSGi component, on top of the
 * shared date-time manager. A date configuration relinks the zone file and writes /etc/timezone,
 * then sets the system and hardware clocks, then posts a change event. NTP changes go through
 * SysNtp, which edits the NTP files and drives the init script. Offered zones are the base list
 * plus, for each entry of the bundled zone mapping file, the first mapped ID also present under
 * the posix zoneinfo tree; that lookup needs activate to have resolved the mapping resource first.
 */
package com.hg.osgi.fwk.services.datetime.impl;

import com.hg.osgi.fwk.services.datetime.CustomerTimeZone;
import com.hg.osgi.fwk.services.datetime.DateConfiguration;
import com.hg.osgi.fwk.services.datetime.NtpServer;
import com.hg.osgi.fwk.services.datetime.ReadTimeZoneXMLFile;
import com.hg.osgi.fwk.services.datetime.common.AbstractDateTimeManager;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeCommandException;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;
import com.hg.osgi.fwk.services.datetime.exception.SysUtilException;
import com.hg.osgi.fwk.services.datetime.exception.XMLFileException;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Implementation of {@link DateTimeManager} for linux systems.
 * 
 */
@Component(name = "com.welvera.knxng.services.datetime.impl.pid")
@Service
public class DateTimeManagerImpl extends AbstractDateTimeManager {

	/**
	 * Matches any one character that is not an ASCII letter or digit; buildDisplayID deletes every
	 * such character from the words of a key.
	 */
	private static final String PATTERN_A_Z_0_9 = "[^a-zA-Z0-9]";
	private static final String SYSTEM_TIMEZONE_SUFFIX = "/posix";
	private static final String WINDOWS_ZONES_XML_FILE = "windowsZones.xml";

	/**
	 * Mapping resource inside this bundle; it is null until activate runs, and Bundle.getResource
	 * also returns null when the bundle has no such entry.
	 */
	private URL windowsZoneXMLFile;

	Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Constructor called by the OSGI framework.
	 * <p>
	 * Shall only be released by the component container/OSGI framework.
	 * </p>
	 */
	public DateTimeManagerImpl() {
		super();
	}

	@Activate
	public void activate(final ComponentContext ctxt, final Map<String, Object> map) {
		super.activate();
		super.init(ctxt, map);
		windowsZoneXMLFile = ctxt.getBundleContext().getBundle().getResource(WINDOWS_ZONES_XML_FILE);
	}

	@Override
	public void setDateConfiguration(final DateConfiguration dateConfig) throws DateTimeException {
		super.setDateConfiguration(dateConfig);

		if (dateConfig != null) {
			setTimeZone(dateConfig.getTimeZone());
		}

		// Note: setTimeZone must have been called before
		if (dateConfig != null && dateConfig.getDateTime() != null) {
			// withZoneRetainFields keeps the wall-clock fields and reads them in the configured
			// zone: 10:00 given in UTC, with a zone at UTC+01:00, becomes 10:00 local, which
			// setClock then writes as 09:00 UTC.
			setClock(dateConfig.getDateTime().withZoneRetainFields(dateConfig.getTimeZone()));
		}

		// Posted even when dateConfig is null, with the configuration under the key message.
		postEvent("com/welvera/osgi/fw/services/datetime/DateConfigurationEvent/CHANGED", dateConfig);
	}

	@Override
	public Collection<CustomerTimeZone> getAvailableTimeZones() throws DateTimeException {
		// Fill the basic collection with the base time zones
		customerTimeZones = super.getAvailableTimeZones();

		// Only the IDs from getTimeZones that also name a file under the posix zoneinfo tree,
		// compared without case, are eligible.
		final Collection<String> timeZonesIds = validTimeZones(getTimeZones());
		final Map<String, Collection<String>> mapTimeZones = createTZMapping(windowsZoneXMLFile);
		// Filter the available time zones
		for (final Map.Entry<String, Collection<String>> mapTimeZone : mapTimeZones.entrySet()) {
			final String key = mapTimeZone.getKey();
			for (final String timeZoneId : mapTimeZone.getValue()) {
				if (timeZonesIds.contains(timeZoneId)) {
					final CustomerTimeZone newTimeZone = new CustomerTimeZone(timeZoneId);
					newTimeZone.setDisplayID(buildDisplayID(key));
					customerTimeZones.add(newTimeZone);
					break; // Stop: we add the ID (the first found which
					// matches one of the customer time zones)
				}
			}
		}
		return customerTimeZones;
	}

	@Override
	public void setUserNtpServer(final String userNtpServer) throws DateTimeException {
		super.setUserNtpServer(userNtpServer);

		// Add the NTP server
		final SysNtp sysNtp = new SysNtp();
		sysNtpServers.clear();
		// Re-read from /etc/ntp.conf; the first server listed is the reference that an equal user
		// value is compared against.
		sysNtpServers = sysNtp.getNtpServers();
		if (sysNtpServers.isEmpty()) {
			throw new DateTimeException("Ntp servers system list is empty !!");
		}
		// A null value leaves the NTP files untouched but still posts the change event.
		if (userNtpServer != null) {
			// An empty string, or the first server URL, removes the user server; any other value is added.
			if (userNtpServer.isEmpty() || userNtpServer.equals(sysNtpServers.get(0).getUrl())) {
				sysNtp.removeUserNtpServer();
			} else {
				sysNtp.addUserNtpServer(userNtpServer);
			}
		}

		postEvent("com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED", userNtpServer);
	}

	/**
	 * Get the current ntp servers
	 * 
	 * @return List of {@link NtpServer}
	 * @throws DateTimeException
	 */
	public List<NtpServer> getNtpServers() throws DateTimeException {
		// Each call re-reads /etc/ntp.conf and replaces the held list, so the result reflects the
		// file at call time.
		sysNtpServers.clear();
		sysNtpServers = new SysNtp().getNtpServers();
		if (sysNtpServers.isEmpty()) {
			throw new DateTimeCommandException("No server found in /etc/ntp.conf");
		}
		return sysNtpServers;
	}

	@Override
	public void setNtpServerState(final boolean stateON) throws DateTimeException {

		// Acting only on a real change avoids rerunning the service scripts and posting an event
		// for an unchanged state.
		if (this.getNtpServerState() != stateON) {
			super.setNtpServerState(stateON);

			final SysNtp sysNtp = new SysNtp();
			try {
				if (stateON) {
					sysNtp.enableNtpService();
					sysNtp.startNtpService();
				} else {
					sysNtp.disableNtpService();
					sysNtp.stopNtpService();
				}
			} catch (final SysUtilException e) {
				// Script failures are only logged; the new state stays recorded in the base class
				// and the event is still posted.
				logger.error("Could not start/stop the ntp service", e);
			}

			final Map<String, Object> properties = new HashMap<String, Object>();
			// Unlike postEvent, the boolean state goes under its own key instead of message.
			properties.put("ntpserver.state.label", stateON);
			eventAdmin.postEvent(new Event("com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED",
					properties));
		}
	}

	/**
	 * XML errors are rewrapped so callers of getAvailableTimeZones handle only DateTimeException.
	 */
	private Map<String, Collection<String>> createTZMapping(final URL xmlFile) throws DateTimeException {
		try {
			final ReadTimeZoneXMLFile tzXMLReader = new ReadTimeZoneXMLFile();
			final Map<String, Collection<String>> mapTimeZones = tzXMLReader.analyze(xmlFile);
			return mapTimeZones;
		} catch (final XMLFileException e) {
			throw new DateTimeException("XML Analyzing error", e);
		}
	}

	/**
	 * The result is a set, so repeated IDs collapse to one; each check is a linear
	 * case-insensitive scan of the system list.
	 */
	private Collection<String> validTimeZones(final List<TimeZone> timeZones) throws DateTimeException {
		final SysTimeZone sysTz = new SysTimeZone();
		final List<String> zoneIdSystems = sysTz.getTimeZones(FilePathsLinuxConstants.ZONE_INFO_PATH
				+ SYSTEM_TIMEZONE_SUFFIX);
		final Collection<String> systemIDs = new HashSet<>();
		for (final Iterator<TimeZone> iterator = timeZones.iterator(); iterator.hasNext();) {
			final TimeZone timeZone = iterator.next();
			final String timeZoneId = timeZone.getID();
			if (containsIgnoreCase(timeZoneId, zoneIdSystems)) {
				systemIDs.add(timeZone.getID());
			}
		}
		return systemIDs;
	}

	private boolean containsIgnoreCase(final String value, final List<String> list) {
		for (final String s : list) {
			if (value.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a lower-case label key from the third and later space-separated words of a key, each
	 * stripped of non-alphanumerics and joined by dots; the first two words are always skipped.
	 * Example: "a b C-D e,f" gives "cd.ef.label". Two words or fewer give just ".label", and a
	 * third word that strips to empty makes the result start with a dot when a later word
	 * survives.
	 */
	private String buildDisplayID(final String key) {
		final StringBuilder result = new StringBuilder();
		final String[] splits = key.split(" ");
		if (splits.length > 2) {
			splits[2] = splits[2].replaceAll(PATTERN_A_Z_0_9, "");
			if (!splits[2].isEmpty()) {
				result.append(splits[2]);
			}
		}
		for (int i = 3; i < splits.length; i++) {
			splits[i] = splits[i].replaceAll(PATTERN_A_Z_0_9, "");
			if (!splits[i].isEmpty()) {
				result.append(".").append(splits[i]);
			}
		}
		result.append(".label");
		return result.toString().toLowerCase();
	}

	private void setTimeZone(final DateTimeZone dateTimeZone) throws DateTimeException {
		if (dateTimeZone != null) {
			final SysTimeZone sysTz = new SysTimeZone();
			// The zone ID doubles as a file name under /usr/share/zoneinfo; the symlink is
			// switched before /etc/timezone is written, so a failed link leaves that file
			// unchanged.
			sysTz.changeTimeZoneFile(FilePathsLinuxConstants.ZONE_INFO_PATH + "/" + dateTimeZone.getID());
			sysTz.modifyTimeZoneInfo(dateTimeZone.getID());
		}
	}

	private boolean setClock(final DateTime dateTime) throws SysUtilException {
		this.preconditions.checkNotNull("Date time", dateTime);
		final SysClock sysClock = new SysClock();
		boolean isSetClockOK = sysClock.setSystemClock(dateTime);
		// The non-short-circuit &= still synchronizes the hardware clock when setting the system
		// clock failed, and the result is true only if both succeeded.
		isSetClockOK &= sysClock.synchronizeHardwareClock();
		return isSetClockOK;
	}

	private void postEvent(final String topic, final Object message) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("message", message);
		eventAdmin.postEvent(new Event(topic, properties));
	}
}
