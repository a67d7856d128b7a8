/*
 * Serves the time zones known to the date/time manager as a JSON collection of CustomerTimeZoneDTO
 * objects. Each request reads the manager injected by bind or the second constructor, so the
 * manager must be bound before requests arrive. Every CustomerTimeZone is converted with the
 * shared DateConfigurationConverter. Errors from the manager surface as DateTimeException, for
 * which DateTimeExceptionMapper builds a 400 response carrying a logged identifier.
 */
package com.hg.osgi.fwk.services.rest.datetime.impl;

import com.hg.osgi.fwk.rest.datetime.dto.CustomerTimeZoneDTO;
import com.hg.osgi.fwk.rest.datetime.mapper.DateConfigurationConverter;
import com.hg.osgi.fwk.services.datetime.CustomerTimeZone;
import com.hg.osgi.fwk.services.datetime.DateTimeManager;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;
import com.hg.osgi.fwk.services.rest.datetime.AvailableTimeZonesRestService;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Available time zones rest service implementation
 */
@Path("/v1/system/availabletimezones")
@Service(value = {Object.class})
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "timezones"),
        @Property(name = "WebAppConfig.Name", value = "TimeZones REST Web Service")
})
public class AvailableTimeZonesRestServiceImpl implements AvailableTimeZonesRestService {

    // Null until bound and again after the held instance is unbound; every request dereferences
    // it.
    @Reference
    private DateTimeManager dateTimeManager;

    public AvailableTimeZonesRestServiceImpl() {
    }

    public AvailableTimeZonesRestServiceImpl(final DateTimeManager dateTimeManager) {
        this.dateTimeManager = dateTimeManager;
    }

    @Override
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Collection<CustomerTimeZoneDTO> getAvailableTimeZones() throws DateTimeException {
        // The result is filled in the iteration order of the manager's collection, and an empty
        // collection yields an empty JSON array.
        Collection<CustomerTimeZoneDTO> customerTimeZoneDTOs = new ArrayList<CustomerTimeZoneDTO>();
        Collection<CustomerTimeZone> availableTimeZones = dateTimeManager.getAvailableTimeZones();
        for(CustomerTimeZone timeZone : availableTimeZones) {
            // Conversion happens per element, so the wire format of each zone is decided by
            // DateConfigurationConverter, not by this class.
            CustomerTimeZoneDTO customerTimeZoneDTO = DateConfigurationConverter.customerTimeZoneToCustomerTimeZoneDTO(timeZone);
            customerTimeZoneDTOs.add(customerTimeZoneDTO);
        }
        return customerTimeZoneDTOs;
    }

    protected void bindDateTimeManager(final DateTimeManager dateTimeManager) {
        this.dateTimeManager = dateTimeManager;
    }

    protected void unbindDateTimeManager(final DateTimeManager manager) {
        // The identity check keeps a newer manager that was bound before the old one is released.
        if (dateTimeManager == manager) {
            dateTimeManager = null;
        }
    }
}
