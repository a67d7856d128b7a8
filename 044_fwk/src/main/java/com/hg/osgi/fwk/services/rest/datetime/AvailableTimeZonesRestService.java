package com.hg.osgi.fwk.services.rest.datetime;

import com.hg.osgi.fwk.rest.datetime.dto.CustomerTimeZoneDTO;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

import java.util.Collection;

/**
 * AvailableTimeZones RestService interface.
 *
 */
public interface AvailableTimeZonesRestService {

    /**
     * Get Available Time Zones.
     *
     * @return Collection<CustomerTimeZoneDTO>
     * @throws DateTimeException
     *             DateTimeException
     */
    Collection<CustomerTimeZoneDTO> getAvailableTimeZones() throws DateTimeException;
}
