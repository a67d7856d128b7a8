/*
 * Finds links whose input and output datapoints share no connection code, and removes them.
 * cleanGhostLinks opens a link session named "cleanGhostLinks" and loads every link from the group
 * link DAO. It resolves each link's two datapoints through the channel DAO and hands the
 * incompatible links to the link manager in a single removeLinks call. The session is flushed in a
 * finally block, whether or not the removal succeeds.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.Link;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.link.GhostLinksFinder;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.link.session.LinkSessionManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see GhostLinksFinder
 */
@Service
@Component
public class GhostLinksFinderImpl implements GhostLinksFinder {
    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private GroupLinkDAO groupLinkDAO;

    @Reference
    private ChannelDAO channelDao;

    @Reference
    private LinkManager linkManager;

    @Reference
    private LinkSessionManager linkRequestManagerFactory;


    /**
     * Only GroupLinkException is caught and logged; any other exception propagates after the
     * flush.
     */
    public void cleanGhostLinks() {
        try {
            linkRequestManagerFactory.open("cleanGhostLinks");
            linkManager.removeLinks(findLinksBetweenIncompatibleCC());
        } catch (GroupLinkException e) {
            logger.error("error while cleaning ghost links", e);
        } finally {
            linkRequestManagerFactory.flush();
        }
    }

    /**
     * Both datapoints must exist, since the DAO result is dereferenced directly. A datapoint with
     * no connection codes makes its link a ghost. Results go into a HashSet, so links equal under
     * Link.equals are removed once.
     */
    private Set<Link> findLinksBetweenIncompatibleCC() {
        Set<Link> ghostLinks = new HashSet<Link>();
        Collection<Link> allLinks = groupLinkDAO.getAllLinks();
        for (Link link : allLinks) {
            DataPoint inputDatapoint = channelDao.getDatapointById(link.getInputDatapointId());
            DataPoint outputDatapoint = channelDao.getDatapointById(link.getOutputDatapointId());
            if(!checkCC(inputDatapoint.getConnectionCodes(), outputDatapoint.getConnectionCodes())) {
                ghostLinks.add(link);
            }
        }
        return ghostLinks;
    }

    /**
     * Returns true on the first code present on both sides under equals. For example, input {A, B}
     * against output {B} gives true. An empty collection on either side gives false.
     */
    private boolean checkCC(Collection<ConnectionCode> inputCodes, Collection<ConnectionCode> outputsCodes) {
        for (ConnectionCode code : inputCodes) {
            for (ConnectionCode codeToCompare : outputsCodes) {
                if(code.equals(codeToCompare)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void bindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
        this.groupLinkDAO = groupLinkDAO;
    }

    /**
     * The field is cleared only if the departing DAO is the one currently held.
     */
    protected void unbindGroupLinkDAO(GroupLinkDAO dao) {
        if (this.groupLinkDAO == dao) {
            this.groupLinkDAO = null;
        }
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao) {
        if (this.channelDao == dao) {
            this.channelDao = null;
        }
    }

    protected void bindLinkManager(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    protected void unbindLinkManager(LinkManager manager) {
        if (this.linkManager == manager) {
            this.linkManager = null;
        }
    }

    protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
        if (this.linkRequestManagerFactory == manager) {
            this.linkRequestManagerFactory = null;
        }
    }

}
