/*
 * Converts remote access configuration between the service model and the REST DTO in both
 * directions, returning null for null input. Going to the DTO also fills hostname and protocol,
 * but coming back only login, password and the active flag are copied, so the built model gets no
 * hostname or protocol.
 */
package com.hg.osgi.fwk.rest.remoteaccess.mapper;

import com.hg.osgi.fwk.rest.remoteaccess.dto.RemoteAccessConfigurationDTO;
import com.hg.osgi.fwk.services.remoteaccess.RemoteAccessConfiguration;

public class RemoteAccessConfigurationMapper {

    public RemoteAccessConfigurationDTO remoteAccessConfigurationToRemoteAccessConfigurationDTO(final RemoteAccessConfiguration input) {
        if (input == null) { return null; } else {
            RemoteAccessConfigurationDTO output = new RemoteAccessConfigurationDTO();
            output.setLogin(input.getLogin());
            output.setPassword(input.getPassword());
            // The DTO's hostname and protocol come from the model's public variants of those
            // values.
            output.setRemoteHostname(input.getPublicRemoteHostname());
            output.setProtocol(input.getPublicProtocol());
            output.setActive(input.isActive());
            return output;
        }
    }

    public RemoteAccessConfiguration remoteAccessConfigurationDTOToRemoteAccessConfiguration(final RemoteAccessConfigurationDTO input) {
        if (input == null) { return null; } else {
            RemoteAccessConfiguration output = new RemoteAccessConfiguration();
            output.setLogin(input.getLogin());
            output.setPassword(input.getPassword());
            output.setActive(input.isActive());
            return output;
        }
    }

}
