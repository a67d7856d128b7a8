package com.hg.osgi.fwk.services.rest.datetime;

import com.hg.osgi.fwk.rest.datetime.dto.NtpServerDTO;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

/**
 * NtpServers RestService interface.
 *
 */
public interface NtpServersRestService {

    /**
     * Get Current Ntp Server.
     *
     * @return NtpServerDTO
     * @throws DateTimeException
     *             DateTimeException
     */
    NtpServerDTO getNtpServer() throws DateTimeException;

    /**
     * Update currentNtpServer by this NtpServerDTO.
     *
     * @param currentNtpServerDTO
     *            NtpServerDTO
     * @throws DateTimeException
     *             Can not update CurrentNtpServer
     */
    void updateNtpServer(final NtpServerDTO currentNtpServerDTO) throws DateTimeException;

}
