/*
 * Converts a downloadable item entity into its REST DTO by copying the product id as text, the
 * creation date formatted by DateTimeMapper and the state as an integer. Mapping a whole list is
 * left abstract for subclasses, which can build on the single-item method.
 */
package com.welvera.txa100.download.mode.rest.mapper;

import com.welvera.txa100.download.mode.rest.dto.DownloadItemDTO;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import java.util.List;

public abstract class AbstractDownloadItemMapper
{
  public DownloadItemDTO downloadItemToDownloadItemDTO(DownloadableItem downloadItem)
  {
    // A null item maps to a null DTO, not to an empty one.
    if (downloadItem == null) {
      return null;
    }

    DownloadItemDTO downloadItemDto = new DownloadItemDTO();

    downloadItemDto.setId(String.valueOf(downloadItem.getProductId()));
    downloadItemDto.setCreationDate(DateTimeMapper.asString(downloadItem.getCreationDate()));

    // If no state is set, the state value defaults to 0.
    if (downloadItem.getState() != null) {
      downloadItemDto.setState(downloadItem.getState().getIntValue());
    } else {
      downloadItemDto.setState(0);
    }

    return downloadItemDto;
  }

  public abstract List<DownloadItemDTO> downloadItemsToDownloadItemDTOs(List<DownloadableItem> downloadItems);
}
