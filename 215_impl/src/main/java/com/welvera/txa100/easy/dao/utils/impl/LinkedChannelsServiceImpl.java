/*
 * Finds the ids of the channels joined by links to one given channel. It loads that channel and
 * its links through GroupLinkHelper, finds which of the channel's datapoints each link uses, and
 * asks LinkUtils for the channel at the other end. The queried id itself is always part of the
 * result.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.Link;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.dao.utils.LinkedChannelsService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(LinkedChannelsService.class)
public class LinkedChannelsServiceImpl implements LinkedChannelsService {

    @Reference
    private ChannelDAO channelDAO ;

    @Reference
    private GroupLinkHelper groupLinkHelper;
    
    @Reference
    private ChannelUtils channelUtils;
    
    @Reference
    private LinkUtils linkUtils;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Long> getChannels(Long idChannel) {

        // Seeded with the queried id, which also serves as the one-element argument for
        // getLinksOfChannels, so the result holds that id even when no links exist.
        ArrayList<Long> ids = new ArrayList<Long>();
        Set<Long> setIds = new HashSet<>();
        
        ids.add(idChannel);
        
        Channel channel = channelDAO.getChannel(idChannel);
        
        try {
            List<Link> links = groupLinkHelper.getLinksOfChannels(ids);

            for (Link link : links) {
                // The datapoint of the queried channel used by this link decides which end counts
                // as the linked one.
                DataPoint dataPoint = channelUtils.getDatapoint(link,channel );
                Channel linkedChannel = linkUtils.getLinkedChannel(link, dataPoint);
                // Skips the link if no linked channel is found, since getLinkedChannel may return null.
                if (linkedChannel != null) {
                    ids.add(linkedChannel.getId());
                }
            }
        } catch (GroupLinkException e) {
            // The error is only logged; the ids gathered before the failure are still returned.
            logger.error("Impossible to get linked channels", e);
        }
        
        // The set merges repeats: channel 5 with two links to channel 9 gives the ids 5 and 9.
        setIds.addAll(ids);
        return setIds;
    }
    
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO dao) {
        if (this.channelDAO == dao) {
            this.channelDAO = null;
        }
    }
    
    protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        this.groupLinkHelper=groupLinkHelper;
    }

    protected void unbindGroupLinkHelper(GroupLinkHelper helper) {
        if (this.groupLinkHelper == helper) {
            this.groupLinkHelper = null;
        }
    }

    protected void bindChannelUtils(ChannelUtils channelUtils) {
        this.channelUtils = channelUtils;
    }

    protected void unbindChannelUtils(ChannelUtils utils) {
        if (this.channelUtils == utils) {
            this.channelUtils = null;
        }
    }

    protected void bindLinkUtils(LinkUtils linkUtils) {
        this.linkUtils = linkUtils;
    }

    protected void unbindLinkUtils(LinkUtils utils) {
        if (this.linkUtils == utils) {
            this.linkUtils = null;
        }
    }
    
}
