/*
 * Keeps group-link data in step with installation lifecycle events. Before opening, and after a
 * failed open or close, it deletes stored links, clears the group address repository and stops the
 * link manager. After opening it reloads links from persistence and then stops the link manager.
 * Before closing it blocks until the link session manager reports finished. SCR injects the
 * dependencies through the bind and unbind methods.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.link.session.LinkSessionManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class LinkInstallationSwitcherImpl extends AbstractInstallationSwitcherListener implements
		InstallationSwitcherListener {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private GroupAddressRepository groupAddressRepository;

	@Reference
	private LinkManager linkManager;

	@Reference
	private GroupLinkDAO linkDao;

	@Reference
	private ConsumerManager consumerManager;

    @Reference
    private LinkSessionManager linkSessionManager;

	@Override
	public void onAfterOpening(Long installationId) {
		super.onAfterOpening(installationId);
		// Links are reloaded from persistence first; the link manager is stopped only afterwards.
		linkDao.loadFromPersistence();
		linkManager.stop();
	}

	@Override
	public void onBeforeOpening(Long installationId) {
		super.onBeforeOpening(installationId);
		clearLinks();
		linkManager.stop();
	}

	@Override
	public void onOpenFailed(Long installationId) {
		super.onOpenFailed(installationId);
		clearLinks();
		linkManager.stop();
	}

	@Override
	public void onCloseFailed(Long installationId) {
		super.onCloseFailed(installationId);
		clearLinks();
		linkManager.stop();
	}

	/**
	 * A DAOException from deleteAll is only logged, and the repository is cleared either way, so
	 * the two stores can diverge if deletion fails.
	 */
	private void clearLinks() {
		try {
			linkDao.deleteAll();
		} catch (DAOException e) {
			logger.error("error while clearing group links", e);
		}
		groupAddressRepository.clear();
	}

	@Override
	public void onBeforeClosing(Long installationId) {
		super.onBeforeClosing(installationId);
        // The close waits until the link session manager reports it has finished before
        // continuing.
        linkSessionManager.waitUntilFinished();
    }

    protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
        this.groupAddressRepository = groupAddressRepository;
    }

    /**
     * Unbind nulls the field only when the departing instance is the one currently held. The
     * unbind methods below follow the same rule, so a replacement bound first is not lost.
     */
    protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
        if (groupAddressRepository == repository) {
            groupAddressRepository = null;
        }
    }

    protected void bindLinkManager(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    protected void unbindLinkManager(LinkManager manager) {
        if (linkManager == manager) {
            linkManager = null;
        }
    }

    protected void bindLinkDao(GroupLinkDAO linkDao) {
        this.linkDao = linkDao;
    }

    protected void unbindLinkDao(GroupLinkDAO dao) {
        if (linkDao == dao) {
            linkDao = null;
        }
    }

    protected void bindConsumerManager(ConsumerManager consumerManager) {
        this.consumerManager = consumerManager;
    }

    protected void unbindConsumerManager(ConsumerManager manager) {
        if (consumerManager == manager) {
            consumerManager = null;
        }
    }

    protected void bindLinkSessionManager(LinkSessionManager linkSessionManager) {
        this.linkSessionManager = linkSessionManager;
    }

    protected void unbindLinkSessionManager(LinkSessionManager manager) {
        if (linkSessionManager == manager) {
            linkSessionManager = null;
        }
    }

}
