/*
 * Contract for reading the KNX configuration as a DTO.
 */
package com.welvera.knx.system.rest.services;

import com.welvera.knx.system.rest.entities.dto.ConfigurationDTO;

public interface ConfigurationRestService {

    ConfigurationDTO getConfiguration();

}
