/*
 * Supplies the list mapping by passing each element, in order, to the inherited single-item
 * conversion.
 */
package com.welvera.txa100.download.mode.rest.mapper;

import com.welvera.txa100.download.mode.rest.dto.DownloadItemDTO;
import com.welvera.txa100.requestresponse.common.entity.DownloadableItem;
import com.hg.osgi.fwk.utils.date.DateTimeMapper;

import java.util.ArrayList;
import java.util.List;

public class AbstractDownloadItemMapperImpl extends AbstractDownloadItemMapper
{
  private final DateTimeMapper dateTimeMapper = new DateTimeMapper();

  @Override
  public List<DownloadItemDTO> downloadItemsToDownloadItemDTOs(List<DownloadableItem> downloadItems)
  {
    // A null list yields null, while an empty list yields a new empty list.
    if (downloadItems == null) {
      return null;
    }

    List<DownloadItemDTO> list = new ArrayList<>();
    for (DownloadableItem downloadItem : downloadItems) {
      // A null element becomes a null entry, because the single-item method returns null for it.
      list.add(downloadItemToDownloadItemDTO(downloadItem));
    }

    return list;
  }
}
