/*
 * Keeps the channel DAO in step with installation switches by reacting to lifecycle callbacks.
 * Before an installation opens, and after an open or close fails, the DAO is reset through
 * initialize(). Only after a successful opening is it filled again with loadFromPersistence().
 * Each callback first runs the base class behaviour and then acts on the DAO, which the component
 * framework injects through the bind and unbind methods.
 */
package com.welvera.txa100.easy.channel.impl;

import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.txa100.easy.dao.ChannelDAO;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * receives callbacks from the installation switcher, in order to reset or reload the channels held by the channel DAO
 * 
 */
@Component(immediate = true)
@Service(InstallationSwitcherListener.class)
public class ChannelInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener {

    @Reference
    private ChannelDAO channelDao;

    @Reference
    ConsumerManager consumerManager;

    @Override
    public void onAfterOpening(final Long installationId) {
        super.onAfterOpening(installationId);
        // Runs after the superclass call, so the reload follows whatever the base class does on
        // opening.
        channelDao.loadFromPersistence();
    }

    @Override
    public void onBeforeOpening(final Long installationId) {
        super.onBeforeOpening(installationId);
        channelDao.initialize();
    }

    @Override
    public void onOpenFailed(final Long installationId) {
        super.onOpenFailed(installationId);
        channelDao.initialize();
    }

    @Override
    public void onCloseFailed(final Long installationId) {
        super.onCloseFailed(installationId);
        channelDao.initialize();
    }

    /* bindings of injected services */

    /**
     * @param channelDao
     *            the channelDao to set
     */
    protected void bindChannelDao(final ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    /**
     * Clears the field only if the departing service is the one held, so an unbind that arrives
     * after a newer bind keeps the replacement.
     */
    protected void unbindChannelDao(final ChannelDAO dao) {
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }

    /**
     * @param consumerManager
     *            the consumerManager to set
     */
    protected void bindConsumerManager(final ConsumerManager consumerManager) {
        this.consumerManager = consumerManager;
    }

    protected void unbindConsumerManager(final ConsumerManager manager) {
        if (consumerManager == manager) {
            consumerManager = null;
        }
    }
}
