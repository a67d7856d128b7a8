/*
 * Converts between the Media domain object and MediaDTO, turning its enum type and state into
 * integer codes and back, and maps lists of media one item at a time.
 */
package com.welvera.knx.system.rest.entities.mapper;

import com.welvera.easy.installation.model.MediaState;
import com.welvera.easy.product.model.MediaType;
import com.welvera.knx.system.api.Media;
import com.welvera.knx.system.rest.entities.dto.MediaDTO;

import java.util.ArrayList;
import java.util.List;

public class MediaMapperImpl {

    public MediaDTO knxEntityToKnxEntityDTO(Media knxEntity) {
        if (knxEntity == null) {
            return null;
        }
  
        MediaDTO mediaDTO = new MediaDTO();
  
        mediaDTO.setId( knxEntity.getId() );
        // Both enums are reduced through getIntValue to the int codes that the DTO carries.
        mediaDTO.setMediaType( knxEntity.getMediaType().getIntValue() );
        mediaDTO.setMediaState( knxEntity.getMediaState().getIntValue() );
  
        return mediaDTO;
    }

    public Media knxEntityDTOToKnxEntity(MediaDTO knxEntityDTO) {
        if ( knxEntityDTO == null ) {
            return null;
        }
  
        Media media = new Media();
  
        media.setId( knxEntityDTO.getId() );
        // Integer codes are turned back into enums through the lookup methods of MediaState and
        // MediaType.
        media.setMediaState( MediaState.fromIntValue( knxEntityDTO.getMediaState() ) );
        media.setMediaType( MediaType.getEnum( knxEntityDTO.getMediaType() ) );
  
        return media;
    }

    public List<MediaDTO> knxEntitiesToKnxEntitiesDTO(List<Media> knxEntities) {
        if ( knxEntities == null ) {
            // A null input list yields an empty list rather than null; null elements inside a list
            // become null entries, since the single-item mapper returns null for them.
            return new ArrayList<>();
        }
  
        List<MediaDTO> list = new ArrayList<>();
        for ( Media media : knxEntities ) {
            list.add( knxEntityToKnxEntityDTO( media ) );
        }
  
        return list;
    }
}
