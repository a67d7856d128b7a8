/*
 * Builds the link request managers for the rest of the program as an OSGi Declarative Services
 * component whose services arrive through the @Reference fields and their bind/unbind methods.
 * activate runs once those services are bound and creates one shared direct-request manager and
 * one shared manager that checks capacity and persists channel addresses. Both shared instances
 * capture the services bound at activation, so a later rebind updates only this factory's fields.
 * The manager with full persistence and the channel address persister are instead built anew on
 * every call from whatever services are bound at that moment.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.easy.requestresponse.optimize.LinkRequestsOptimizerService;
import com.welvera.txa100.link.session.ChannelAddressPersister;
import com.welvera.txa100.link.session.LinkRequestManager;
import com.welvera.txa100.link.session.LinkRequestManagerFactory;
import com.welvera.txa100.link.session.LinkRequestManagerWithChannelPersistence;
import com.welvera.txa100.link.session.LinkRequestManagerWithPersistence;
import com.welvera.txa100.product.capacity.ProductCapacityService;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class LinkRequestManagerFactoryImpl implements LinkRequestManagerFactory {
	
	@Reference
	private KnxCouplerDAO knxCouplerDAO;
	@Reference
	private GroupAddressRepository groupAddressRepository;
	@Reference
	private RequestManager requestManager;
	@Reference
	private ProductCapacityService productCapacityService;
	@Reference
	private LinkUtils linkUtils;
	@Reference
	private ChannelDAO channelDao;
	@Reference
	private LinkRequestsOptimizerService linkRequestsOptimizerService;
	
	/**
	 * Created once in activate and handed to every caller of getLinkRequestManager, so all callers
	 * share the same instance.
	 */
	private LinkRequestManager linkRequestManager;
	/**
	 * Also created once in activate and shared. It gets its own ChannelAddressPersisterImpl,
	 * separate from the ones returned by getChannelAddressPersister.
	 */
	private LinkRequestManagerWithChannelPersistence linkRequestManagerWithChannelPersistence;

	
	@Activate
	protected void activate(){
		// The service references are passed by value here, so unbinding or rebinding a service
		// later does not change the instances built in this method.
		linkRequestManager=new LinkRequestManagerImpl(requestManager);
		linkRequestManagerWithChannelPersistence=new LinkRequestManagerWithChannelPersistenceImpl(knxCouplerDAO, groupAddressRepository, requestManager, new ChannelAddressPersisterImpl(knxCouplerDAO, channelDao), productCapacityService);
	}
	
	public LinkRequestManager getLinkRequestManager() {
		return linkRequestManager;
	}

	public LinkRequestManagerWithChannelPersistence getLinkRequestManagerWithChannelPersistence() {
		return linkRequestManagerWithChannelPersistence;
	}

	@Override
	public LinkRequestManagerWithPersistence getLinkRequestManagerWithPersistence() {
		// A fresh instance is built on each call because every instance keeps its own request set
		// and address cache, which callers must not share.
		return new LinkRequestManagerWithPersistenceImpl(knxCouplerDAO, groupAddressRepository, linkUtils, channelDao, linkRequestsOptimizerService);
	}

	@Override
	public ChannelAddressPersister getChannelAddressPersister() {
		// Returns a new persister on each call; it is not the one held inside the shared
		// channel-persistence manager.
		return new ChannelAddressPersisterImpl(knxCouplerDAO, channelDao);
	}
	
	protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		this.knxCouplerDAO = knxCouplerDAO;
	}

	/**
	 * The field is cleared only when the service being unbound is the one currently held. A late
	 * unbind of a service that was already replaced therefore leaves the newer binding in place.
	 */
	protected void unbindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		if (this.knxCouplerDAO == knxCouplerDAO) {
			this.knxCouplerDAO = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	/**
	 * Uses the same identity check as unbindKnxCouplerDAO; each unbind method below follows the
	 * same pattern.
	 */
	protected void unbindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		if (this.groupAddressRepository == groupAddressRepository) {
			this.groupAddressRepository = null;
		}
	}

	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager requestManager) {
		if (this.requestManager == requestManager) {
			this.requestManager = null;
		}
	}
	
	protected void bindProductCapacityService(ProductCapacityService productCapacityService) {
		this.productCapacityService = productCapacityService;
	}

	protected void unbindProductCapacityService(ProductCapacityService productCapacityService) {
		if (this.productCapacityService == productCapacityService) {
			this.productCapacityService = null;
		}
	}
	
	protected void bindLinkUtils(LinkUtils linkUtils) {
		this.linkUtils = linkUtils;
	}

	protected void unbindLinkUtils(LinkUtils linkUtils) {
		if (this.linkUtils == linkUtils) {
			this.linkUtils = null;
		}
	}
	
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO channelDao) {
		if (this.channelDao == channelDao) {
			this.channelDao = null;
		}
	}
	
	protected void bindLinkRequestsOptimizerService(LinkRequestsOptimizerService linkRequestsOptimizerService) {
		this.linkRequestsOptimizerService = linkRequestsOptimizerService;
	}

	protected void unbindLinkRequestsOptimizerService(LinkRequestsOptimizerService linkRequestsOptimizerService) {
		// If this optimizer is cleared, managers later built by
		// getLinkRequestManagerWithPersistence receive null; instances built earlier keep their
		// own reference.
		if (this.linkRequestsOptimizerService == linkRequestsOptimizerService) {
			this.linkRequestsOptimizerService = null;
		}
	}
}
