package com.hg.osgi.fwk.services.datetime.common;

import com.hg.osgi.fwk.services.datetime.CustomerTimeZone;
import com.hg.osgi.fwk.services.datetime.DateConfiguration;
import com.hg.osgi.fwk.services.datetime.DateTimeManager;
import com.hg.osgi.fwk.services.datetime.NtpServer;
import com.hg.osgi.fwk.services.datetime.configuration.DateTimeConfigurationDAO;
import com.hg.osgi.fwk.services.datetime.configuration.entity.DateTimeConfiguration;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Service to manage common methods between date time managers
 *
 */

@Component
public abstract class AbstractDateTimeManager implements DateTimeManager, TimerListener {

    private static final String USER_NTP_SERVER = "User NTP server";
    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE = 60 * ONE_SECOND;

    /** timer ID */
    protected static final int TIMER_NEXT_PERIOD = 1234;

    /** A list containing the system NTP servers */
    protected List<NtpServer> sysNtpServers;

    /** A list containing the installed time zones */
    private List<TimeZone> timeZones;

    /** A list containing the time zones for external users */
    protected Collection<CustomerTimeZone> customerTimeZones;

    /** Reference time for timer */
    private DateTime timeRef;

    /** precondition utility */
    protected final Preconditions preconditions = Preconditions.getInstance();

    /** Timer Service ReFerence */
    @Reference
    protected Timer timer;

    /** Event admin service */
    @Reference
    protected EventAdmin eventAdmin;
    /**
     * Service to manage DateTimeConfiguration persistence.
     */
    @Reference
    private DateTimeConfigurationDAO dateTimeConfigurationDAO;

    /**
     * Date time configuration read from the persistence.
     */
    protected DateTimeConfiguration datetimeConfiguration;


    /**
     * Activate method
     */
    @Activate
    protected void activate() {
        // Lists are created fresh on each activation, so state from an earlier activation is
        // discarded.
        this.sysNtpServers = new ArrayList<NtpServer>();
        // The DAO reference must already be bound here, since the configuration is loaded during
        // activation.
        this.datetimeConfiguration = dateTimeConfigurationDAO.getSystemConfiguration();

        this.timeZones = new ArrayList<TimeZone>();
        this.customerTimeZones = new LinkedHashSet<CustomerTimeZone>();
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#getTimeZones()
     */
    public List<TimeZone> getTimeZones() {
        return timeZones;
    }

    /**
     * OSGi Declarative Services lifecycle Method
     *
     * @param ctxt Execution context
     * @param map Bundle configuration properties
     */

    public void init(ComponentContext ctxt, Map<String, Object> map) {
        // Default period is 60000 ms, so date boundaries are noticed up to about one minute late.
        long periodTimer = ONE_MINUTE;

        // check if the configuration metatype defines the timer
        // period.
        if (map.get("timerperiod") != null) {
            // The cast assumes the "timerperiod" property is a Long in milliseconds; any other
            // numeric type throws ClassCastException here.
            periodTimer = (Long) map.get("timerperiod");
        }

        // Timer declaration
        this.timeRef = getDateConfiguration().getDateTime();
        // Timer configuration: one event each period (one minute by default)
        this.timer.addNotifyListener(this, 5, 1, periodTimer, TIMER_NEXT_PERIOD);
    }

    /**
     * OSGi Declarative Services lifecycle Method
     *
     * @param ctxt
     *            Execution context
     */
    @Deactivate
    protected void deactivate(ComponentContext ctxt) {
        // cancel timer if exists
        if (this.timer != null) {
            // The listener is removed with the same id it was added with in init.
            this.timer.removeListener(this, TIMER_NEXT_PERIOD);
        }
    }

    /**
     * Timer management
     * @param event timer ID
     */
    public void timer(int event) {
        // Only the shared TIMER_NEXT_PERIOD id is handled; notifications for any other id leave
        // the reference time untouched.
        if (event == TIMER_NEXT_PERIOD) {
            DateConfiguration newDateConfig = getDateConfiguration();
            DateTime timeNow = newDateConfig.getDateTime();

            // Each field is compared on its own, so one tick that crosses midnight on 31 December
            // posts year, month, day and hour events, plus week when the ISO week changes too.
            if (timeNow.getYear() != this.timeRef.getYear()) {
                postDateChangeEvent("year", newDateConfig);
            }

            if (timeNow.getMonthOfYear() != this.timeRef.getMonthOfYear()) {
                postDateChangeEvent("month", newDateConfig);
            }

            // Week of weekyear is compared without the weekyear, so a tick that stays in week 1
            // across a year change posts "year" but not "week".
            if (timeNow.getWeekOfWeekyear() != this.timeRef.getWeekOfWeekyear()) {
                postDateChangeEvent("week", newDateConfig);
            }

            // Day of year alone is used, which is enough because a year change would already
            // differ; with a one minute period 23:59 to 00:00 posts both "day" and "hour".
            if (timeNow.getDayOfYear() != this.timeRef.getDayOfYear()) {
                postDateChangeEvent("day", newDateConfig);
            }

            // Only hour of day is checked, so a period of a whole number of days would never post
            // an hour event.
            if (timeNow.getHourOfDay() != this.timeRef.getHourOfDay()) {
                postDateChangeEvent("hour", newDateConfig);
            }

            // The reference moves on every tick, so each boundary is reported once, at the first
            // tick after it is crossed.
            this.timeRef = timeNow;
        }
    }

    /**
     * Send event on modification on date configuration
     *
     * @param granularity
     *            Modification's granularity
     * @param newDateConfig
     *            A <code>DateConfiguration</code> with the new date
     */
    private void postDateChangeEvent(String granularity, DateConfiguration newDateConfig) {
        if (granularity != null) {
            final Map<String, Object> props = new HashMap<String, Object>();
            props.put("message", newDateConfig);
            props.put("granularity", granularity);
            // Every granularity uses this single topic; listeners tell them apart by the
            // "granularity" property.
            Event dateTimeEvent = new Event("com/welvera/osgi/fw/services/datetime/DateEvent/CHANGED", props);
            // postEvent is asynchronous, so listeners may run after the reference time has already
            // moved on.
            eventAdmin.postEvent(dateTimeEvent);
        }
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#setDateConfiguration(com.hg.osgi.fwk.services.datetime.DateConfiguration)
     */
    public void setDateConfiguration(DateConfiguration dateConfig) throws DateTimeException {
        // A null configuration or null time zone falls back to "Europe/Paris" rather than failing.
        String timeZoneId = getTimeZoneId(dateConfig);
        // Joda and Java defaults are both switched so DateTime.now() and TimeZone-based code
        // agree; getDateConfiguration reads the Joda default.
        setJodaDefaultTimeZoneWithId(timeZoneId);
        setJavaDefaultTimeZoneWithId(timeZoneId);
        // Only the time zone id is stored; the date and time in dateConfig are never applied or
        // persisted.
        this.datetimeConfiguration.setTimeZoneId(timeZoneId);
        this.dateTimeConfigurationDAO.updateConfiguration(this.datetimeConfiguration);
    }

    /**
     * @param dateConfig input date configuration
     * @return time zone id
     */
    private String getTimeZoneId(DateConfiguration dateConfig) {
        // Check the input. If we receive a null input it's because the passed date time instance is null
        if ((dateConfig == null) || (dateConfig.getTimeZone() == null)) {
            // Set Time zone as default
            return "Europe/Paris";
        }
        return dateConfig.getTimeZone().getID();
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#getDateConfiguration()
     */
    public DateConfiguration getDateConfiguration() {
        // The time zone comes from the Joda process default, so it reflects the last
        // setDateConfiguration call, not the stored configuration.
        DateTime dateTime = DateTime.now();
        DateTimeZone timeZone = DateTimeZone.getDefault();
        return (new DateConfiguration(dateTime, timeZone));
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#getAvailableTimeZones()
     */
    public Collection<CustomerTimeZone> getAvailableTimeZones() throws DateTimeException {

        // 1) Get a list containing the available time zones in java format
        String[] listJava = TimeZone.getAvailableIDs();

        // 2) Get a list containing the available time zones in joda format
        String[] listJoda = getJodaTimeZones();

        // Both arrays must be non-null and non-empty, otherwise the intersection below would be
        // meaningless.
        if ((listJava == null) || (listJoda == null)) {
            throw new DateTimeException("Unable to get Java/Joda time zones");
        }

        if ((listJava.length == 0) || (listJoda.length == 0)) {
            throw new DateTimeException("Unable to get Java/Joda time zones");
        }

        // Replaces the list returned by getTimeZones, so callers holding the old list keep the
        // previous contents.
        this.timeZones = buildJodaJavaList(listJava, listJoda);

        if (this.timeZones.isEmpty()) {
            throw new DateTimeException("Common time zone list between Java and Joda is empty !!");
        }

        // 3) Reset the user friendly collection
        this.customerTimeZones.clear();
        // The collection is cleared and returned empty; nothing here fills it from the intersected
        // zones.
        return this.customerTimeZones;
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#setUserNtpServer(java.lang.String)
     */
    public void setUserNtpServer(String userNtpServer) throws DateTimeException {
        // check if the host address is no more than 255 char
        preconditions.checkMaxLength(USER_NTP_SERVER, userNtpServer, 255);
        // Length was checked against 255 characters before the value is stored and persisted.
        datetimeConfiguration.setUserNtpServer(userNtpServer);
        this.dateTimeConfigurationDAO.updateConfiguration(datetimeConfiguration);
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#getUserNtpServer()
     */
    public String getUserNtpServer() {
        return this.datetimeConfiguration.getUserNtpServer();
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#setNtpServerState(boolean)
     */
    public void setNtpServerState(boolean newState) throws DateTimeException {
        this.datetimeConfiguration.setUseNtp(newState);
        this.dateTimeConfigurationDAO.updateConfiguration(datetimeConfiguration);
    }

    /* (non-Javadoc)
     * @see com.hg.osgi.fwk.services.datetime.DateTimeManager#getNtpServerState()
     */
    public boolean getNtpServerState() {
        return this.datetimeConfiguration.getUseNtp();
    }

    /**
     * Set the new default time zone for the Joda API
     *
     * @param newId
     *            The new default time zone's ID
     */
    private void setJodaDefaultTimeZoneWithId(String newId) {

        // Switch the time zone for the Joda API
        DateTimeZone.setDefault(DateTimeZone.forID(newId));
    }

    /**
     * Set the new default time zone for the Java API
     *
     * @param newId The new default time zone's ID
     */
    private void setJavaDefaultTimeZoneWithId(String newId) {

        // System properties' key related to time zone
        String userTimeZone = "user.timezone";

        // Switch the time zone for Java API
        TimeZone.setDefault(TimeZone.getTimeZone(newId));

        // synchronize system properties
        System.setProperty(userTimeZone, newId);
    }

    /**
     * Private method to get installed time zone in Joda Api
     *
     * @return an array containing string about installed time zones
     */
    private String[] getJodaTimeZones() {
        Set<String> setZoneIds = DateTimeZone.getAvailableIDs();
        // Copies the Joda id set into an array so it can be checked and sorted like the Java list.
        String[] listTZ = setZoneIds.toArray(new String[0]);
        return listTZ;
    }

    /**
     * Private method to build a list which contains only the mutual time zones between Java and Joda
     *
     * @return a list containing mutual time zones between Java and Joda
     */
    private final List<TimeZone> buildJodaJavaList(String[] listJava, String[] listJoda) {

        // 1) Initialize an empty list
        List<TimeZone> listTZ = new ArrayList<TimeZone>();

        // 2) Sort the Joda list for the future binary search algorithm
        List<String> sortedListJoda = Arrays.asList(listJoda);
        // Sorting is required for the binarySearch below; an unsorted list would silently miss
        // matches.
        Collections.sort(sortedListJoda);

        // 3) Verify if Java time zones are contained in the Joda list
        for (String zoneJava : listJava) {
            // A non-negative index means the Java id also exists in Joda, for example
            // "Europe/Paris" in both lists.
            if (Collections.binarySearch(sortedListJoda, zoneJava) >= 0) {

                // Mutual time zone found --> add it to the list
                TimeZone timeZone = TimeZone.getTimeZone(zoneJava);

                // Check it's not already added
                if (!listTZ.contains(timeZone)) {
                    listTZ.add(timeZone);
                }
            }
        }

        return listTZ;
    }

    /**
     * Bind timer
     *
     * @param timer timer
     */

    protected void bindTimer(Timer timer) {
        this.timer = timer;
    }

    /**
     * Unbind timer
     *
     * @param timer timer to unbind
     */
    protected void unbindTimer(Timer timer) {
        // Clears the field only when the outgoing service is the one held, so a newer binding is
        // not lost.
        if (this.timer == timer) {
            this.timer = null;
        }
    }

    /**
     * Bind Event Admin
     *
     * @param eventAdmin eventAdmin
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Unbind Event Admin
     *
     * @param admin Event Admin to unbind
     */
    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    /**
     * Bind DateTimeConfigurationDAO
     *
     * @param dateTimeConfigurationDAO dateTimeConfigurationDAO
     */
    protected void bindDateTimeConfigurationDAO(DateTimeConfigurationDAO dateTimeConfigurationDAO) {
        this.dateTimeConfigurationDAO = dateTimeConfigurationDAO;
    }

    /**
     * UnbindDateTimeConfigurationDAO
     *
     * @param dao DateTimeConfigurationDAO to unbind
     */
    protected void unbindDateTimeConfigurationDAO(DateTimeConfigurationDAO dao) {
        if (this.dateTimeConfigurationDAO == dao) {
            this.dateTimeConfigurationDAO = null;
        }
    }
}
