package com.welvera.txa100.easy.link.rest;

import com.welvera.txa100.easy.link.rest.dto.GroupLinkDTO;

import java.util.List;

/**
 * Link REST service
 * 
 * 
 */
public interface LinksRestService {

	/**
	 * Get existing group links
	 * 
	 * @param ids
	 *            id filter
	 * @return list of group links
	 */
	List<GroupLinkDTO> getGroupLinks(List<Long> ids);

	/**
	 * Get an existing group link
	 * 
	 * @param id
	 *            id of the group link
	 * @return One group link
	 */
	GroupLinkDTO getGroupLink(Long id);

}
