/*
 * Adds or removes the supervision export data of a channel's datapoints by queueing group address
 * and translation changes in a link session and then flushing it. addOrRemoveExportableInfos uses
 * the channel's exportable flag to choose addExportableFlag or removeExportableFlag. Each opens a
 * named session, walks the datapoints and flushes in a finally block, so changes already queued
 * are applied even when a step fails. Adding gives each supervisable datapoint a supervision
 * address, made unique for outputs whose address is not used by one unique transmitter. Removing
 * strips addresses from receivers and translations from transmitters, then releases addresses left
 * unused once the flush succeeds. RF channels also have their RF-RF link supervision added or
 * removed.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.MediaType;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.link.DomoveaAddressingWorker;
import com.welvera.txa100.easy.link.GroupAddressUtils;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.link.SupervisionLinkService;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(SupervisionLinkService.class)
public class SupervisionLinkServiceImpl extends AbstractSupervisionAddressService implements SupervisionLinkService {

  @Reference
  private LinkUtils linkUtils;

  @Reference
  private ChannelUtils channelUtils;

  @Reference
  private LinkManager linkManager;

  @Reference
  private GroupLinkDAO linkDAO;

  @Reference
  private DomoveaAddressingWorker domoveaAddressingWorker;

  /**
   * open starts a named session, getLinkRequestManager returns the manager that queues changes,
   * and flush or flushExcept applies them.
   */
  @Reference
  private LinkSessionManager linkRequestManagerFactory;

  @Reference
  private GroupAddressUtils groupAddressUtils;

  /**
   * Synchronized, so two adds never interleave on this instance. For each supervisable datapoint
   * with no supervision address, one is generated with its translation. An output whose address is
   * not used by one unique transmitter gets a unique address. Otherwise, on RF only, the
   * translation of the existing address is queued. An AddressingException ends the loop early, but
   * what was queued so far is still flushed.
   */
  public synchronized void addExportableFlag(Channel channel) {
    try {
      this.linkRequestManagerFactory.open("addExportableFlag");

      for (DataPoint dp : channel.getDatapointList()) {
        if (!dp.isSupervisable()) {
          continue;
        }

        GroupAddress supervisionAddress = extractSupervisionAddress(dp);
        if (supervisionAddress == null) {
          addSupervisionAddressAndTranslation(channel, dp);
        } else if (dp.isOutput() && !this.channelUtils.isAddressUsedByOneUniqueTransmitter(supervisionAddress)) {
          setUniqueSupervisionGroupAddress(channel, dp, supervisionAddress);
        } else if (MediaType.RF.equals(channel.getMediaType())) {
          this.linkRequestManagerFactory.getLinkRequestManager().addTranslation(channel, dp, supervisionAddress);
        }
        
        // RF-RF link supervision is added for each supervisable datapoint of an RF channel,
        // whichever branch ran above.
        if (MediaType.RF.equals(channel.getMediaType())) {
          this.domoveaAddressingWorker.addRfRfLinksSupervision(channel, dp);
        }
      }

    } catch (AddressingException e) {
      logger.error("Error creating domovea addresses for rf-rf links", e);
      return;
    } finally {
      // The result of flush is not checked here, unlike in removeExportableFlag.
      this.linkRequestManagerFactory.flush();
    }
  }

  @Override
  public void addOrRemoveExportableInfos(Channel channel) throws AddressingException {
    if (channel.isSupervisable()) {
      if (channel.isExportable()) {
        this.addExportableFlag(channel);
      } else {
        // if the removal could not be flushed, the channel stays exportable
        boolean unexportationCompleted = this.removeExportableFlag(channel, true);
        if (!unexportationCompleted) {
          channel.setExportable(true);
        }
      }
    }
  }

  /**
   * If the datapoint has links, the link manager's address optimization handles it. Without links,
   * the shared address is replaced directly.
   */
  private void setUniqueSupervisionGroupAddress(Channel channel, DataPoint dp, GroupAddress groupAddress) {
    Collection<Link> linksOfDatapoint = this.linkUtils.getLinksOfDatapoint(dp.getId());
    if (!CollectionUtils.isNullOrEmpty(linksOfDatapoint)) {

      this.linkManager.optimizeAddresses(linksOfDatapoint);

    } else {
      setUniqueAddressWithNoLink(channel, dp, groupAddress);
    }
  }

  /**
   * A failure to remove the old address or the translation is logged, and each failed step is
   * skipped. A new address is then generated and added with its translation.
   */
  private void setUniqueAddressWithNoLink(Channel channel, DataPoint dp, GroupAddress groupAddress) {
    // replace the shared supervision address and its translation with a newly generated one
    removeSupervisionGroupAddressesUsingRequest(channel, dp, groupAddress);

    try {
      this.linkRequestManagerFactory.getLinkRequestManager().removeTranslation(dp.getId(), channel.getProductId());
    } catch (AddressingException e) {
      logger.error("Error when removing translation of datpoint {}", dp.getId(), e);
    }
    addSupervisionAddressAndTranslation(channel, dp);
  }

  @Override
  public boolean removeExportableFlag(Channel channel, boolean modifyChannel) {
    boolean isFlushed = false;
    Collection<GroupAddress> removedAddresses = new HashSet<>();
    try {
      this.linkRequestManagerFactory.open("removeExportableFlag");

      for (DataPoint dp : channel.getDatapointList()) {

        if (dp.isOutput()) {
          removeFlagFromTransmitter(channel, dp);
        } else {
          GroupAddress removedAddress = removeSupervisionAddressFromReceiver(channel, dp);
          if (removedAddress != null) {
            removedAddresses.add(removedAddress);
          }
        }
      }
    } finally {
      if (modifyChannel) {
        isFlushed = this.linkRequestManagerFactory.flush();
      } else {
        isFlushed = this.linkRequestManagerFactory.flushExcept(Arrays.asList(channel.getId()));
      }
    }

    if (isFlushed) {
      this.groupAddressUtils.releaseUnusedGroupAddresses(removedAddresses);
    }

    return isFlushed;
  }

  /**
   * For RF channels, RF-RF supervision and possibly the translation are removed first. Address
   * optimization of the datapoint's links then runs for every output, RF or not.
   */
  private void removeFlagFromTransmitter(Channel channel, DataPoint dp) {
    Collection<Link> linksOfDatapoint = this.linkUtils.getLinksOfDatapoint(dp.getId());
    if (MediaType.RF.equals(channel.getMediaType())) {
      try {
        this.domoveaAddressingWorker.removeRfRfLinksSupervision(channel, dp);
      } catch (AddressingException e) {
        logger.error("error while removing domovea addresses from RF-RF links", e);
      }

      removeTranslation(channel, dp, linksOfDatapoint);
    }
    this.linkManager.optimizeAddresses(linksOfDatapoint);
  }

  /**
   * Returns the receiver's supervision address, or null if it had none. The address is returned
   * even if the queued removals threw and were logged.
   */
  private GroupAddress removeSupervisionAddressFromReceiver(Channel channel, DataPoint dp) {
    GroupAddress supervisionAddress;
    supervisionAddress = extractSupervisionAddressFromReceiver(dp);
    if (supervisionAddress != null) {
      try {
        this.linkRequestManagerFactory.getLinkRequestManager().removeSupervisionAddressFromDatapoint(supervisionAddress, channel, dp);
        this.linkRequestManagerFactory.getLinkRequestManager().removeTranslation(supervisionAddress, channel.getProductId());
      } catch (AddressingException e) {
        logger.error("error while removing translation", e);
      }
    }
    return supervisionAddress;
  }

  private void removeTranslation(Channel channel, DataPoint outputDatapoint, Collection<Link> linksOfDatapoint) {
    // The translation is removed only when the datapoint has no links or linkUtils reports all of
    // its links as between the same media.
    if (CollectionUtils.isNullOrEmpty(linksOfDatapoint) || this.linkUtils.areAllLinksBetweenSameMedia(linksOfDatapoint)) {
      try {
        this.linkRequestManagerFactory.getLinkRequestManager().removeTranslation(outputDatapoint.getId(), channel.getProductId());
      } catch (AddressingException e) {
        logger.error("error while removing translation", e);
      }
    }
  }

  private void removeSupervisionGroupAddressesUsingRequest(Channel channel, DataPoint inputDatapoint, GroupAddress supervisionAddress) {
    try {
      this.linkRequestManagerFactory.getLinkRequestManager().removeSupervisionAddressFromDatapoint(supervisionAddress, channel, inputDatapoint);
    } catch (AddressingException e1) {
      logger.error("error while removing supervision address", e1);
    }
  }

  public boolean isASupervisionGroupAddress(GroupAddress groupAddress) {
    return this.groupAddressRepository.isASupervisionGroupAddress(groupAddress);
  }

  /**
   * Three-valued result. Only the first datapoint that is both input and supervisable is checked:
   * true if any of its addresses is a supervision address, false if none is, and null if the
   * channel has no such datapoint.
   */
  public Boolean isSupervisedAccordingToGroupAddress(Channel channel) {
    for (DataPoint dp : channel.getDatapointList()) {
      if (dp.isInput() && dp.isSupervisable()) {
        for (GroupAddress groupAddress : dp.getAddressSet()) {
          if (this.groupAddressRepository.isASupervisionGroupAddress(groupAddress)) {
            return true;
          }
        }
        return false;
      }
    }

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.txa100.easy.link.impl.AbstractSupervisionAddressService#getAddresses(java.lang
   * .Long)
   */
  @Override
  protected Collection<GroupAddress> getAddresses(Long datapointId) {
    // Reads the addresses through the current session's request manager.
    return this.linkRequestManagerFactory.getLinkRequestManager().getAddresses(datapointId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welvera.txa100.easy.link.impl.AbstractSupervisionAddressService#
   * addSupervisionAddressAndTranslation(com.welvera.easy.channel.model.Channel,
   * com.welvera.easy.channel.model.DataPoint)
   */
  @Override
  protected void addSupervisionAddressAndTranslation(Channel channel, DataPoint datapoint) {
    // If generating or queuing the address fails, the channel is marked not exportable instead of
    // the exception being thrown.
    try {
      // First generate the group address then add it with its translation

      GroupAddress generatedSupervisionGroupAddress = generateGroupAddressForSupervision(channel, datapoint);
      this.linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapointWithTranslation(channel, datapoint,
          generatedSupervisionGroupAddress, "addGroupAddressSupervision");
    } catch (AddressingException e1) {
      logger.error("Impossible to add supervision groupaddress to the requestManager", e1);
      channel.setExportable(false);
    }
  }

  /**
   * Bindings & unbindings.
   * 
   * @param linkUtils
   */
  protected void bindLinkUtils(LinkUtils linkUtils) {
    this.linkUtils = linkUtils;
  }

  protected void unbindLinkUtils(LinkUtils utils) {
    if (this.linkUtils == utils) {
      this.linkUtils = null;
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

  protected void bindLinkManager(LinkManager linkManager) {
    this.linkManager = linkManager;
  }

  protected void unbindLinkManager(LinkManager manager) {
    if (this.linkManager == manager) {
      this.linkManager = null;
    }
  }

  protected void bindLinkDAO(GroupLinkDAO linkDAO) {
    this.linkDAO = linkDAO;
  }

  protected void unbindLinkDAO(GroupLinkDAO dao) {
    if (this.linkDAO == dao) {
      this.linkDAO = null;
    }
  }

  protected void bindDomoveaAddressingWorker(DomoveaAddressingWorker domoveaAddressingWorker) {
    this.domoveaAddressingWorker = domoveaAddressingWorker;
  }

  protected void unbindDomoveaAddressingWorker(DomoveaAddressingWorker worker) {
    if (this.domoveaAddressingWorker == worker) {
      this.domoveaAddressingWorker = null;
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

  protected void bindGroupAddressUtils(GroupAddressUtils groupAddressUtils) {
    this.groupAddressUtils = groupAddressUtils;
  }

  protected void unbindGroupAddressUtils(GroupAddressUtils utils) {
    if (this.groupAddressUtils == utils) {
      this.groupAddressUtils = null;
    }
  }
}
