package com.hg.osgi.fwk.services.rest.datetime;

import com.hg.osgi.fwk.rest.datetime.dto.DateConfigurationDTO;
import com.hg.osgi.fwk.services.datetime.exception.DateTimeException;

/**
 * DateTime RestService interface.
 *
 */
public interface DateTimeRestService {

    /**
     * Get related dateConfigurationDTO.
     *
     * @return DateConfigurationDTO
     */
    DateConfigurationDTO getDateconfiguration();

    /**
     * Update dateConfiguration by this dateConfigurationDTO.
     * 
     * @param dto
     *            DateConfigurationDTO
     * @throws DateTimeException
     *             Can not update DateConfiguration
     */
    void updateDateConfiguration(final DateConfigurationDTO dto) throws DateTimeException;

}
