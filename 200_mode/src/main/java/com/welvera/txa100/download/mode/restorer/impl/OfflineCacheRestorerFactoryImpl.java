/*
 * Builds and holds the four entity restorers that DownloadManagerImpl.cancel replays. activate
 * creates them from the bound references in a fixed order, and deactivate discards them, so
 * getEntityRestorers returns null before activation and after deactivation. The bind and unbind
 * methods only change this factory's own fields.
 */
package com.welvera.txa100.download.mode.restorer.impl;

import com.welvera.txa100.download.mode.OfflineCacheRestorerFactory;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.product.ProductManagerExposed;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.services.caching.EntityRestorer;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class OfflineCacheRestorerFactoryImpl implements OfflineCacheRestorerFactory {

	@Reference
	private CachingManager cachingManager;

	@Reference
	private ChannelManager channelManager;

	@Reference
	private ChannelDAO channelDao;

	@Reference
	private KnxCouplerDAO couplerDAO;

	@Reference
	private GroupLinkDAO linkDao;

	@Reference
	private ProductManagerExposed productManager;

	/**
	 * Created in activate and set to null in deactivate. getEntityRestorers hands out this list
	 * itself, not a copy.
	 */
	private Collection<EntityRestorer> entityRestorers;

	@Activate
	protected void activate() {
		// The null check stops a second activate from adding a second set of restorers.
		if (this.entityRestorers == null) {
			this.entityRestorers = new ArrayList<>();
			// Callers that iterate the collection run the restorers in this order: channels,
			// coupler, group links, products. Each restorer keeps the references passed here, so a
			// later rebind does not reach restorers that are already built.
			this.entityRestorers.add(new ChannelRestorer(this.cachingManager, this.channelManager, this.channelDao));
			this.entityRestorers.add(new CouplerRestorer(this.cachingManager, this.couplerDAO));
			this.entityRestorers.add(new LinkRestorer(this.cachingManager, this.linkDao));
			this.entityRestorers.add(new ProductRestorer(this.cachingManager, this.productManager));
		}
	}

	@Deactivate
	protected void deactivate() {
		if (this.entityRestorers != null) {
			// The list is cleared before the field is dropped, so a caller still holding it from
			// getEntityRestorers sees it empty.
			this.entityRestorers.clear();
			this.entityRestorers = null;
		}
	}

	@Override
	public Collection<EntityRestorer> getEntityRestorers() {

		return this.entityRestorers;
	}

	protected void bindCachingManager(CachingManager manager) {
		this.cachingManager = manager;
	}

	/**
	 * Clears the field only if it still holds the departing instance.
	 */
	protected void unbindCachingManager(CachingManager manager) {
		if (this.cachingManager == manager) {
			this.cachingManager = null;
		}
	}

	protected void bindChannelManager(ChannelManager manager) {
		this.channelManager = manager;
	}

	protected void unbindChannelManager(ChannelManager manager) {
		if (this.channelManager == manager) {
			this.channelManager = null;
		}
	}

	protected void bindChannelDao(ChannelDAO dao) {
		this.channelDao = dao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (this.channelDao == dao) {
			this.channelDao = null;
		}
	}

	protected void bindCouplerDAO(KnxCouplerDAO dao) {
		this.couplerDAO = dao;
	}

	protected void unbindCouplerDAO(KnxCouplerDAO dao) {
		if (this.couplerDAO == dao) {
			this.couplerDAO = null;
		}
	}

	protected void bindLinkDao(GroupLinkDAO dao) {
		this.linkDao = dao;
	}

	protected void unbindLinkDao(GroupLinkDAO dao) {
		if (this.linkDao == dao) {
			this.linkDao = null;
		}
	}

	protected void bindProductManager(ProductManagerExposed exposed) {
		this.productManager = exposed;
	}

	protected void unbindProductManager(ProductManagerExposed exposed) {
		if (this.productManager == exposed) {
			this.productManager = null;
		}
	}

}
