package com.welvera.txa100.easy.link.rest;

import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.txa100.easy.link.rest.dto.GroupLinkDTO;

import java.util.List;

/**
 * Links Set REST service
 * 
 * 
 */
public interface LinksSetRestService {

	/**
	 * add a list of group links
	 * 
	 * @param linkSetDTOs
	 *            list of group links DTO
	 * @return list of group links
	 * @throws GroupLinkException
	 *             throwed when no links are given
	 */
	List<GroupLinkDTO> postGroupLinkSet(List<GroupLinkDTO> linkSetDTOs)
			throws GroupLinkException;
}
