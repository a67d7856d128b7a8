package com.hg.osgi.fwk.services.rest.datetime;

import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

import java.util.List;

/**
 * AvailableNtpServers RestService interface.
 *
 */
public interface AvailableNtpServersRestService {

    /**
     * Get available NTP Servers List.
     *
     * @return List<String>
     * @throws DateTimeException
     *             DateTimeException
     */
    List<String> getAvailableNtpServers() throws DateTimeException;

}
