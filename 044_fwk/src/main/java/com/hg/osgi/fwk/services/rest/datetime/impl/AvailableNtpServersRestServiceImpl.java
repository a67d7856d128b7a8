/*
 * Serves a read-only JSON list of NTP server URLs taken from the date/time manager. The manager
 * arrives through the OSGi bind method or the second constructor and is cleared by unbind.
 * getAvailableNtpServers reads it on each request, so it must be bound before the first call. A
 * DateTimeException from the manager passes through unchanged, and DateTimeExceptionMapper builds
 * a 400 response for it.
 */
package com.hg.osgi.fwk.services.rest.datetime.impl;

import com.hg.osgi.fwk.services.datetime.DateTimeManager;
import com.hg.osgi.fwk.services.datetime.NtpServer;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;
import com.hg.osgi.fwk.services.rest.datetime.AvailableNtpServersRestService;

import java.util.ArrayList;
import java.util.List;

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
 * Available NTP servers rest service implementation
 */
@Path("/v1/system/availablentpservers")
@Service(value = {Object.class})
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "ntpservers"),
        @Property(name = "WebAppConfig.Name", value = "NTPServers REST Web Service")
})
public class AvailableNtpServersRestServiceImpl implements AvailableNtpServersRestService {

    // Set by bindDateTimeManager or the second constructor; null before binding and again after
    // the held instance is unbound.
    @Reference
    private DateTimeManager dateTimeManager;

    public AvailableNtpServersRestServiceImpl() {
    }

    public AvailableNtpServersRestServiceImpl(final DateTimeManager dateTimeManager) {
        this.dateTimeManager = dateTimeManager;
    }

    @Override
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public List<String> getAvailableNtpServers() throws DateTimeException {
        // Each server contributes its URL in list order; duplicates are kept, and an empty manager
        // list gives an empty JSON array.
        List<NtpServer> ntpServers = dateTimeManager.getNtpServers();
        List<String> ntpServerUrls = new ArrayList<String>();
        for (NtpServer ntpServer : ntpServers) {
            ntpServerUrls.add(ntpServer.getUrl());
        }
        return ntpServerUrls;
    }

    protected void bindDateTimeManager(final DateTimeManager dateTimeManager) {
        this.dateTimeManager = dateTimeManager;
    }

    protected void unbindDateTimeManager(final DateTimeManager manager) {
        // Clears only when the departing instance is the one held, so a replacement bound before
        // the old one is unbound stays in place.
        if (dateTimeManager == manager) {
            dateTimeManager = null;
        }
    }
}
