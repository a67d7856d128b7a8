/*
 * Reads and updates the NTP server the system uses and whether NTP is switched on, as one JSON
 * object. GET combines three manager queries: the known server list, the user-chosen server and
 * the on/off state. PUT writes the chosen server and, when a state is given, the state as well.
 * The manager is injected through bind or the second constructor and must be bound before either
 * request.
 */
package com.hg.osgi.fwk.services.rest.datetime.impl;

import com.hg.osgi.fwk.rest.datetime.dto.NtpServerDTO;
import com.hg.osgi.fwk.rest.datetime.mapper.DateConfigurationConverter;
import com.hg.osgi.fwk.services.datetime.DateTimeManager;
import com.hg.osgi.fwk.services.datetime.NtpServer;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;
import com.hg.osgi.fwk.services.rest.datetime.NtpServersRestService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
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
 * NTP server rest service implementation
 */
@Path("/v1/system/ntpserver")
@Service(value = {Object.class})
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({
        @Property(name = "javax.ws.rs", boolValue = true),
        @Property(name = "WebAppConfig.Category", value = "REST"),
        @Property(name = "WebAppConfig.FrontAlias", value = "ntpserver"),
        @Property(name = "WebAppConfig.Name", value = "NTPServer REST Web Service")
})
public class NtpServerRestServiceImpl implements NtpServersRestService {

    @Reference
    private DateTimeManager dateTimeManager;

    public NtpServerRestServiceImpl() {
    }

    public NtpServerRestServiceImpl(final DateTimeManager dateTimeManager) {
        this.dateTimeManager = dateTimeManager;
    }

    @Override
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public NtpServerDTO getNtpServer() throws DateTimeException {
        List<NtpServer> ntpServers = dateTimeManager.getNtpServers();
        // An empty list is refused with a DateTimeException because no fallback server would
        // exist; this also keeps the get(0) below in range.
        if (ntpServers.isEmpty()) {
            throw new DateTimeException("System NTP servers list is empty !!!");
        }

        // Example: with known servers [a, b], a user server that is null or an empty string gives
        // a. A user server c is returned as is, even though it is not in the list.
        String currentNtpServer = dateTimeManager.getUserNtpServer();
        if (currentNtpServer == null || currentNtpServer.isEmpty()) {
            // fall back to the first known ntp server
            currentNtpServer = ntpServers.get(0).getUrl();
        }
        boolean isNtpActivated = dateTimeManager.getNtpServerState();
        return DateConfigurationConverter.ntpServerToNtpServerDTO(currentNtpServer, isNtpActivated);
    }

    @Override
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    public void updateNtpServer(final NtpServerDTO userNtpServer) throws DateTimeException {
        // The server value is passed on whatever it is, including null, and it is written before
        // the state.
        dateTimeManager.setUserNtpServer(userNtpServer.getCurrentNtpServer());
        // Only the integer 1 enables NTP; any other number, such as 0 or 2, disables it, and a
        // missing value leaves the current state untouched.
        if (userNtpServer.getIsNtpEnabled() != null) {
            dateTimeManager.setNtpServerState(userNtpServer.getIsNtpEnabled().intValue() == 1);
        }
    }

    protected void bindDateTimeManager(final DateTimeManager dateTimeManager) {
        this.dateTimeManager = dateTimeManager;
    }

    protected void unbindDateTimeManager(final DateTimeManager manager) {
        // Clears only when the departing instance is the one held.
        if (dateTimeManager == manager) {
            dateTimeManager = null;
        }
    }
}
