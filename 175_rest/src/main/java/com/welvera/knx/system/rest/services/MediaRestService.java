/*
 * Contract for listing and reading KNX media, and for connecting or disconnecting one by id.
 */
package com.welvera.knx.system.rest.services;

import com.welvera.knx.system.api.exceptions.MediaException;
import com.welvera.knx.system.rest.entities.dto.MediaDTO;

import java.util.List;

public interface MediaRestService {

    List<MediaDTO> getMedias(List<Long>ids);

    MediaDTO getMedia(Long id) throws MediaException;

    void connectMedia(Long id) throws MediaException;

    void disconnectMedia(Long id) throws MediaException;

}
