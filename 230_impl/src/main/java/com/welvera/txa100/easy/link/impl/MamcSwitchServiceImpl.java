/*
 * Switches which catalog channels of a product exist when a MAMC parameter changes value.
 * switchMamcChannels reads the product's channel list from the catalog and compares the old and
 * new values with each linked channel's allowed values to sort channels into ones to remove and
 * ones to add. It then removes the stale stored channels, writes the new parameter value unless
 * relearning, and creates the new channels. Each created channel goes through linking, labelling,
 * supervision export, persistence and parameter frames, and two events are posted for it. The
 * collaborators are OSGi services bound by SCR through the bind and unbind methods.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.product.model.PropertyId;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.AutomaticLinkService;
import com.welvera.txa100.easy.link.ChannelCleanerService;
import com.welvera.txa100.easy.link.InitParameterFramesService;
import com.welvera.txa100.easy.link.MamcSwitchService;
import com.welvera.txa100.easy.link.SupervisionLinkService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(MamcSwitchService.class)
public class MamcSwitchServiceImpl implements MamcSwitchService {

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  @Reference
  CatalogService catalogService;
  @Reference
  ChannelDAO channelDAO;
  @Reference
  AutomaticLinkService automaticLinkService;
  @Reference
  SupervisionLinkService supervisionService;
  @Reference
  InitParameterFramesService initParameterFramesService;
  @Reference
  ChannelKnxService channelKnxService;
  @Reference
  EventAdmin eventAdmin;
  @Reference
  ChannelCleanerService channelCleanerService;

  /**
   * Returns false without changing anything when the parameter is null or not MAMC. Otherwise it
   * returns true, even if nothing was added or a removal failed. Worked case for a switch from 1
   * to 2: a catalog channel allowing [1] is removed, one allowing [2] is added, and one allowing
   * [1, 2] is left as it is. The BigDecimal values are compared through intValue, so 2.7 is
   * matched as 2.
   */
  public boolean switchMamcChannels(Channel channel, Parameter parameter, BigDecimal newValue, BigDecimal oldValue, boolean isRelearning)
      throws ChannelException {
    if (parameter == null || !parameter.isMamc()) {
      return false;
    }

    // get channels from catalog
    ProductCatalog productFromCatalog = catalogService.getProductFromCatalog(channel.getContext());
    // Every channel of the product in the catalog is examined, not just the one passed in.
    List<ChannelOfProduct> list = productFromCatalog.getChannels().getChannel();

    boolean added = false;
    List<ChannelOfProduct> channelsToAdd = new ArrayList<>();
    List<ChannelOfProduct> channelsToRemove = new ArrayList<>();
    for (ChannelOfProduct theChannel : list) {
      // Channels without a MAMC reference, or tied to another parameter by name, are neither added
      // nor removed.
      if (isNotMamcChannel(parameter, theChannel)) {
        continue;
      }

      // Removal is tested first, so a channel whose values hold neither the old nor the new value
      // is removed and never added.
      if (isOldChannelToRemove(theChannel, newValue)) {
        channelsToRemove.add(theChannel);
        continue;
      }

      // Reached only when the new value is allowed; the channel is added only if the old value was
      // not also allowed.
      if (isNewChannelToAdd(theChannel, oldValue)) {
        channelsToAdd.add(theChannel);
        added = true;
      }
    }

    // An empty add list is only logged. Removal and the parameter update still go ahead.
    if (!added) {
      logger.error("no channels added during switch mamc !");
    }

    removeOldChannels(channel.getProductId(), channelsToRemove);

    // During relearning the value is neither set on the parameter nor sent through the channel KNX
    // service; only the set of channels changes.
    if (!isRelearning) {
      parameter.setValue(newValue);
      channelKnxService.setParameter(channel, parameter);
    }

    createNewChannels(channel, isRelearning, channelsToAdd);

    return true;
  }

  private boolean isNewChannelToAdd(ChannelOfProduct theChannel, BigDecimal oldValue) {
    // getMAMCParameterRef is dereferenced without a check here and in isOldChannelToRemove, so
    // both must run only after isNotMamcChannel has returned false.
    return !theChannel.getMAMCParameterRef().getValue().contains(oldValue.intValue());
  }

  private boolean isOldChannelToRemove(ChannelOfProduct theChannel, BigDecimal newValue) {
    return !theChannel.getMAMCParameterRef().getValue().contains(newValue.intValue());
  }

  private boolean isNotMamcChannel(Parameter parameter, ChannelOfProduct theChannel) {
    return theChannel.getMAMCParameterRef() == null || !theChannel.getMAMCParameterRef().getName().equals(parameter.getName());
  }

  private void createNewChannels(Channel channel, boolean isRelearning, List<ChannelOfProduct> channelsToAdd) {
    for (ChannelOfProduct channelOfProduct : channelsToAdd) {
      createNewChannel(channelOfProduct, channel.getContext(), isRelearning);
    }
  }

  /**
   * Looks up the stored channels that match the catalog entries and hands them all to the cleaner
   * in one call. A ChannelException is logged, and the switch carries on.
   */
  private void removeOldChannels(Long productId, List<ChannelOfProduct> channelsToRemove) {
    List<Channel> channels = getChannels(productId, channelsToRemove);
    try {
      channelCleanerService.cleanAndRemove(channels);
    } catch (ChannelException e) {
      logger.error("Could not remove channels", e);

    }
  }

  /**
   * Runs one DAO query per catalog entry, filtering by channel index, product id and channel type,
   * and gathers every match. The single filter map is cleared before each entry so no filter
   * carries over.
   */
  private List<Channel> getChannels(Long productId, List<ChannelOfProduct> channelsToRemove) {
    List<Channel> channels = new ArrayList<>();
    Map<String, Object> filters = new HashMap<>();
    for (ChannelOfProduct theChannel : channelsToRemove) {
      filters.clear();
      filters.put("Index", Arrays.asList(theChannel.getIndex()));
      filters.put("product.id", Arrays.asList(productId));
      filters.put("channeltype", new ChannelCatalogReference(theChannel.getChannelref()));
      channels.addAll(channelDAO.getChannels(filters));
    }
    return channels;
  }

  /**
   * Creates and persists one channel. Outside relearning it also gets autolinks, a label update,
   * supervision export and initial parameter frames. The events are posted in both cases.
   */
  private void createNewChannel(ChannelOfProduct channelOfProduct, Map<String, Object> context, boolean isRelearning) {
    Channel newChannel = channelDAO.createChannel(channelOfProduct, context);
    try {
      if (!isRelearning) {
        this.automaticLinkService.createOrUpdateAutolinks(newChannel);
        Map<String, Object> modifiedLabels = new HashMap<>();
        modifiedLabels.put(PropertyId.NAME.getName(), "");
        this.channelKnxService.updateChannelLabels(newChannel, modifiedLabels, true);
        this.supervisionService.addOrRemoveExportableInfos(newChannel);
      }
    } catch (AddressingException e) {
      logger.error("No more free groupAddresses. Can't export channel.", e);
      // A missing group address does not stop creation. It skips whatever remained of the three
      // calls above and marks the channel not exportable, before the configuration update below
      // runs.
      newChannel.setExportable(false);
    }
    try {
      // Runs after the export step, so the exportable flag set above is part of the update. A
      // failure is only logged, and the frames and events still follow.
      this.channelDAO.updateChannelInConfiguration(newChannel);
    } catch (ChannelException e) {
      logger.error("Error when trying to add the channel", e);
    }
    if (!isRelearning) {
      this.initParameterFramesService.sendFrames(newChannel);
    }
    postEvent("com/welvera/knxng/services/channel/ChannelEvent/ADDED", newChannel);
    postEvent("com/welvera/knxng/services/channel/ChannelEvent/MAMCUPDATED", newChannel);
  }

  /**
   * Posts asynchronously through EventAdmin with the channel id, type and state. Type and state
   * are sent as strings, or as null when absent.
   */
  private void postEvent(String topic, Channel channel) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("channel.id", channel.getId());
    params.put("channeltype", (channel.getChannelCatalogReference() == null ? null : channel.getChannelCatalogReference().toString()));
    params.put("State", (channel.getState() == null ? null : channel.getState().toString()));
    eventAdmin.postEvent(new Event(topic, params));
  }

  /**
   * Called by the SCR to bind the catalog service.
   * 
   * @param catalogService
   */
  protected void bindCatalogService(CatalogService catalogService) {
    this.catalogService = catalogService;
  }

  /**
   * Clears the field only if it still holds the service being unbound, so a replacement bound in
   * the meantime is kept. Every other unbind method follows the same rule.
   */
  protected void unbindCatalogService(CatalogService service) {
    if (this.catalogService == service) {
      this.catalogService = null;
    }
  }

  protected void bindChannelDAO(ChannelDAO channelDAO) {
    this.channelDAO = channelDAO;
  }

  protected void unbindChannelDAO(ChannelDAO dao) {
    if (this.channelDAO == dao) {
      this.channelDAO = null;
    }
  }

  protected void bindAutomaticLinkService(AutomaticLinkService automaticLinkService) {
    this.automaticLinkService = automaticLinkService;
  }

  protected void unbindAutomaticLinkService(AutomaticLinkService service) {
    if (this.automaticLinkService == service) {
      this.automaticLinkService = null;
    }
  }

  protected void bindSupervisionService(SupervisionLinkService supervisionService) {
    this.supervisionService = supervisionService;
  }

  protected void unbindSupervisionService(SupervisionLinkService service) {
    if (this.supervisionService == service) {
      this.supervisionService = null;
    }
  }

  protected void bindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
    this.initParameterFramesService = initParameterFramesService;
  }

  protected void unbindInitParameterFramesService(InitParameterFramesService service) {
    if (this.initParameterFramesService == service) {
      this.initParameterFramesService = null;
    }
  }

  protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
    this.channelKnxService = channelKnxService;
  }

  protected void unbindChannelKnxService(ChannelKnxService service) {
    if (this.channelKnxService == service) {
      this.channelKnxService = null;
    }
  }

  protected void bindEventAdmin(EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  protected void unbindEventAdmin(EventAdmin admin) {
    if (this.eventAdmin == admin) {
      this.eventAdmin = null;
    }
  }

  protected void bindChannelCleanerService(ChannelCleanerService channelCleanerService) {
    this.channelCleanerService = channelCleanerService;
  }

  protected void unbindChannelCleanerService(ChannelCleanerService service) {
    if (this.channelCleanerService == service) {
      this.channelCleanerService = null;
    }
  }
}
