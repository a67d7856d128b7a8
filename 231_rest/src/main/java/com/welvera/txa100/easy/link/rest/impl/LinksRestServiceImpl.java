/*
 * Serves read-only JSON access to group links under /v1/easy/links, either as a list filtered by
 * repeated id query parameters or as a single link by path id. Both endpoints go through
 * getGroupLinksDTO, which builds an optional DAO filter, loads GroupLink entities and maps them to
 * DTOs with the shared mapper. The DAO, link manager and persistence service arrive through the
 * OSGi bind methods.
 */
package com.welvera.txa100.easy.link.rest.impl;

import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.link.rest.LinksRestService;
import com.welvera.txa100.easy.link.rest.dto.GroupLinkDTO;
import com.welvera.txa100.easy.link.rest.mapper.GroupLinkMapper;
import com.hg.osgi.fwk.jaxrsconnector.header.ETagCache;
import com.hg.osgi.fwk.persistence.service.PersistenceService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Links REST service implementation
 * 
 * 
 */
@Path("/v1/easy/links")
@Component(immediate = true)
@Properties({
		@Property(name = "javax.ws.rs", boolValue = true),
		@Property(name = "WebAppConfig.Category", value = "REST"),
		@Property(name = "WebAppConfig.FrontAlias", value = "/v1/easy/links"),
		@Property(name = "WebAppConfig.Name", value = "REST locations") })
@Service
public class LinksRestServiceImpl implements LinksRestService {

	@Reference
	LinkManager linkManager;

	@Reference
	GroupLinkDAO linkDao;

	@Reference
	private PersistenceService persistenceService;

	private final GroupLinkMapper groupLinkMapper = new GroupLinkMapper();

	// A null or empty id list leaves the filter null, so the DAO is called with no filter.
	// Otherwise all ids go under the GROUP_LINK_ID key as one list, so ?id=3&id=5 yields that key
	// mapped to [3, 5]. The mapper drops links that map to null, so fewer DTOs than ids can come
	// back.
	private List<GroupLinkDTO> getGroupLinksDTO(List<Long> ids) {
		Map<String, Object> filter = null;
		if (ids != null && !ids.isEmpty()) {
			filter = new HashMap<String, Object>();
			filter.put(LinkConstants.GROUP_LINK_ID.getValue(), ids);
		}

		List<GroupLink> groupLinks = linkDao.find(filter);
		return groupLinkMapper.groupLinksToGroupLinkDTOs(groupLinks);
	}

	@Override
	@GET
	@ETagCache
	@Produces(MediaType.APPLICATION_JSON)
	public List<GroupLinkDTO> getGroupLinks(@QueryParam("id") List<Long> ids) {
		return getGroupLinksDTO(ids);
	}

	@Override
	@GET
	@ETagCache
	@javax.ws.rs.Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public GroupLinkDTO getGroupLink(@PathParam("id") Long id) {
		// The single id goes through the same filtered lookup. An empty result returns null, which
		// JAX-RS answers with 204 No Content rather than 404. When several links match, the first
		// is kept.
		List<GroupLinkDTO> linkDTOs = getGroupLinksDTO(Arrays.asList(id));
		if (linkDTOs.isEmpty()) {
			return null;
		} else {
			return linkDTOs.get(0);
		}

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

	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}

	protected void unbindLinkDao(GroupLinkDAO linkDao) {
		if (this.linkDao == linkDao) {
			this.linkDao = null;
		}
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(
			PersistenceService persistenceService) {
		if (this.persistenceService == persistenceService) {
			this.persistenceService = null;
		}
	}
}
