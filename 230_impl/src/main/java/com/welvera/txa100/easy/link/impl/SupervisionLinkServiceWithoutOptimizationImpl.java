/*
 * Gives a channel's supervisable datapoints supervision group addresses through a request manager
 * with channel persistence, without a link session. A datapoint with no supervision address gets a
 * newly generated one with its translation. One that already has an address only gets its
 * translation added, and only on RF channels. Unlike the optimizing service, no address is made
 * unique, no links are optimized, nothing is opened or flushed here, and existing addresses are
 * read from the channel DAO.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.SupervisionLinkServiceWithoutOptimization;
import com.welvera.txa100.link.session.LinkRequestManagerFactory;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(SupervisionLinkServiceWithoutOptimization.class)
public class SupervisionLinkServiceWithoutOptimizationImpl extends AbstractSupervisionAddressService
    implements SupervisionLinkServiceWithoutOptimization {

  @Reference
  private LinkRequestManagerFactory linkRequestManagerFactory;

  @Reference
  private ChannelDAO channelDao;

  /**
   * A null channel is ignored. Datapoints that are not supervisable are skipped.
   */
  public void addSupervisionAddresses(Channel channel) {
    if (channel != null) {

      for (DataPoint dp : channel.getDatapointList()) {
        if (dp.isSupervisable()) {
          addSupervisionAddressToDatapoint(channel, dp, extractSupervisionAddress(dp));
        }
      }
    }
  }

  private void addSupervisionAddressToDatapoint(Channel channel, DataPoint dp, GroupAddress supervisionAddress) {
    if (supervisionAddress == null) {
      addSupervisionAddressAndTranslation(channel, dp);
    } else {
      if (MediaType.RF.equals(channel.getMediaType())) {
        try {
          // A failure to add the translation is only logged. The channel keeps its exportable
          // flag, unlike after a failed generation below.
          this.linkRequestManagerFactory.getLinkRequestManagerWithChannelPersistence().addTranslation(channel, dp, supervisionAddress);
        } catch (AddressingException e) {
          logger.error("Error when setting supervision group address in the translation for the channel {0}",
              new Object[] {channel.getId()}, e);
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.txa100.easy.link.impl.AbstractSupervisionAddressService#getAddresses(java.lang
   * .Long)
   */
  @Override
  protected Collection<GroupAddress> getAddresses(Long datapointId) {
    return this.channelDao.getGroupAddresses(datapointId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.txa100.easy.link.impl.AbstractSupervisionAddressService#
   * addSupervisionAddressAndTranslation(com.welvera.easy.channel.model.Channel,
   * com.welvera.easy.channel.model.DataPoint)
   */
  @Override
  protected void addSupervisionAddressAndTranslation(Channel channel, DataPoint dp) {
    try {
      // First generate the group address then add it with its translation
      GroupAddress generatedSupervisionGroupAddress = generateGroupAddressForSupervision(channel, dp);
      // An AddressingException from either generating or adding the address marks the channel as
      // not exportable.
      this.linkRequestManagerFactory.getLinkRequestManagerWithChannelPersistence().addAddressToDatapointWithTranslation(channel, dp,
          generatedSupervisionGroupAddress, "addGroupAddressSupervision");
    } catch (AddressingException e1) {
      logger.error("Impossible to add supervision groupaddress to the requestManager", e1);
      channel.setExportable(false);
    }
  }

  /**
   * Bindings & unbindings.
   *
   * @param linkRequestManagerFactory
   */
  protected void bindLinkRequestManagerFactory(LinkRequestManagerFactory linkRequestManagerFactory) {
    this.linkRequestManagerFactory = linkRequestManagerFactory;
  }

  protected void unbindLinkRequestManagerFactory(LinkRequestManagerFactory factory) {
    if (this.linkRequestManagerFactory == factory) {
      this.linkRequestManagerFactory = null;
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

}
