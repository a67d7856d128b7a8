/*
 * Accepts a JSON array of group links posted to /v1/easy/linksset and hands them to the link
 * manager as one batch. The DTOs are converted through GroupLinkMapper, and the request body is
 * echoed back as the response. An empty body fails fast with a GroupLinkException, which
 * GroupLinkExceptionMapper answers with 400.
 */
package com.welvera.txa100.easy.link.rest.impl;

import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.link.rest.LinksSetRestService;
import com.welvera.txa100.easy.link.rest.dto.GroupLinkDTO;
import com.welvera.txa100.easy.link.rest.mapper.GroupLinkMapper;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Links set REST services implementation for push operations
 * 
 * 
 */
@Path("/v1/easy/linksset")
@Component(immediate = true)
@Properties({
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/linksset"),
		@Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class LinksSetRestServiceImpl implements LinksSetRestService {

	@Reference
	LinkManager linkManager;

	private final GroupLinkMapper groupLinkMapper = new GroupLinkMapper();

	@Override
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<GroupLinkDTO> postGroupLinkSet(List<GroupLinkDTO> linkSetDTOs)
			throws GroupLinkException {
		// Null and empty lists are both rejected before any conversion, so updateGroupLinks is
		// never called with nothing to apply.
		if (CollectionUtils.isNullOrEmpty(linkSetDTOs)) {
			throw new GroupLinkException(
					"Links set is empty. No link to create.",
					GroupLinkExceptionCode.GROUPLINK_NOT_ADDED);
		}
		// The mapper gathers the links into a set, so DTOs that map to equal GroupLink objects
		// reach the manager once. A DTO with no input channels or with a non-numeric id throws
		// from the mapper before the manager is called.
		linkManager.updateGroupLinks(groupLinkMapper
				.groupLinkDTOsToGroupLinks(linkSetDTOs));
		// The response is the request's own DTOs, not links read back from the manager.
		return linkSetDTOs;
	}

	// -------------------------OSGI RELATED METHQODS------------------------

	protected void bindLinkManager(LinkManager linkManager) {
		this.linkManager = linkManager;
	}

	protected void unbindLinkManager(LinkManager linkManager) {
		if (this.linkManager == linkManager) {
			this.linkManager = null;
		}
	}

}
