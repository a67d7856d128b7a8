/*
 * Converts between the service-side date and time model and the REST DTOs in both directions,
 * through static methods on a class that cannot be instantiated and keeps no state. Each object
 * mapper returns null for null input and copies only the parts that are present, leaving the other
 * DTO fields null. Dates travel as strings produced and parsed by DateTimeMapper, and zones travel
 * as identifiers that are turned back into Joda zones with DateTimeZone.forID.
 */
package com.hg.osgi.fwk.rest.datetime.mapper;

import com.hg.osgi.fwk.rest.datetime.dto.CustomerTimeZoneDTO;
import com.hg.osgi.fwk.rest.datetime.dto.DateConfigurationDTO;
import com.hg.osgi.fwk.rest.datetime.dto.NtpServerDTO;
import com.hg.osgi.fwk.services.datetime.CustomerTimeZone;
import com.hg.osgi.fwk.services.datetime.DateConfiguration;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Converter for the DateConfiguration class.
 *
 */
public class DateConfigurationConverter {

    /**
     * Private constructor of class.
     */
    private DateConfigurationConverter() {
        // avoid instantiation
    }

    /**
     * DateConfiguration to DateConfigurationDTO mapper.
     *
     * @param dateConfiguration
     *            DateConfiguration
     * @return DateConfigurationDTO
     */
    public static DateConfigurationDTO dateConfigurationToDateConfigurationDTO(DateConfiguration dateConfiguration) {
        if (dateConfiguration == null) {
            return null;
        }
        DateConfigurationDTO dateConfigurationDTO = new DateConfigurationDTO();
        // An unset date leaves userDate null instead of handing null to DateTimeMapper.
        if (dateConfiguration.getDateTime() != null) {
            dateConfigurationDTO.setUserDate(DateTimeMapper.asString(dateConfiguration.getDateTime()));
        }
        if (dateConfiguration.getTimeZone() != null) {
            // Only the zone's identifier is sent, for example "Europe/Paris";
            // dateConfigurationDTOToDateConfiguration rebuilds the zone from it.
            dateConfigurationDTO.setSystemID(dateConfiguration.getTimeZone().getID());
        }
        return dateConfigurationDTO;
    }

    /**
     * DateTimeZone to CustomerTimeZoneDTO mapper.
     *
     * @param dateTimeZone
     *            DateTimeZone
     * @return CustomerTimeZoneDTO
     */
    public static CustomerTimeZoneDTO dateTimeZoneToCustomTimeZone(DateTimeZone dateTimeZone) {
        if (dateTimeZone == null) {
            return null;
        }
        CustomerTimeZoneDTO customerTimeZoneDTO = new CustomerTimeZoneDTO();
        // Converting to java.util.TimeZone gives a localised display name, which follows the JVM
        // default locale, so servers with different locales can show different text for one zone
        // while systemID stays the same.
        TimeZone timeZone = dateTimeZone.toTimeZone();
        customerTimeZoneDTO.setDisplayID(timeZone.getDisplayName(Locale.getDefault()));
        customerTimeZoneDTO.setSystemID(timeZone.getID());
        return customerTimeZoneDTO;
    }

    /**
     * DateConfigurationDTO to DateConfiguration mapper.
     *
     * @param dateConfigurationDTO
     *            DateConfigurationDTO
     * @return DateConfiguration
     */
    public static DateConfiguration dateConfigurationDTOToDateConfiguration(DateConfigurationDTO dateConfigurationDTO) {
        if (dateConfigurationDTO == null) {
            return null;
        }
        // The user date is passed on without a null check, so an absent date is handled entirely
        // by DateTimeMapper.
        DateTime dateTime = DateTimeMapper.asDateTime(dateConfigurationDTO.getUserDate());
        DateTimeZone timeZone = null;
        if (dateConfigurationDTO.getSystemID() != null) {
            // The guard matters because Joda's forID(null) returns the default zone; an unknown
            // identifier makes forID throw IllegalArgumentException, which this method does not
            // catch.
            timeZone = DateTimeZone.forID(dateConfigurationDTO.getSystemID());
        }
        // A DTO without systemid yields a configuration whose zone is null.
        DateConfiguration dateConfiguration = new DateConfiguration(dateTime, timeZone);
        return dateConfiguration;
    }
    
    /**
     * CurrentNtpServer to NtpServerDTO mapper.
     *
     * @param currentNtpServer
     *            String
     * @param isNtpActivated
     *            boolean
     * @return NtpServerDTO
     */
    public static NtpServerDTO ntpServerToNtpServerDTO(String currentNtpServer, boolean isNtpActivated) {
        NtpServerDTO ntpServerDTO = new NtpServerDTO();
        // The boolean becomes the DTO's numeric flag: true gives 1, false gives 0.
        ntpServerDTO.setIsNtpEnabled(isNtpActivated ? 1 : 0);
        ntpServerDTO.setCurrentNtpServer(currentNtpServer);
        return ntpServerDTO;
    }

    /**
     * CustomerTimeZone to CustomerTimeZoneDTO mapper.
     *
     * @param customerTZ
     *            CustomerTimeZone
     * @return CustomerTimeZoneDTO
     */
    public static CustomerTimeZoneDTO customerTimeZoneToCustomerTimeZoneDTO(CustomerTimeZone customerTZ) {
        if (customerTZ == null) {
            return null;
        }
        CustomerTimeZoneDTO customerTimeZoneDTO = new CustomerTimeZoneDTO();
        // Both values are copied as stored, unlike dateTimeZoneToCustomTimeZone, which derives the
        // display name from the JVM locale.
        customerTimeZoneDTO.setDisplayID(customerTZ.getDisplayID());
        customerTimeZoneDTO.setSystemID(customerTZ.getSystemID());
        return customerTimeZoneDTO;
    }
}
