/*
 * Duplicates one product's configuration onto another product's channels: it removes the targets'
 * links, copies device channel parameters, copies normal channel properties and parameters, and
 * recreates group links with addresses. The exception messages label these as steps 1 to 3.
 * Channels are paired by device flag and index, parameters by name, and datapoints by catalog id.
 * Each channel update posts a channel UPDATED event. Link duplication runs in a session on the
 * link session manager, which is opened first and flushed at the end; addresses and translations
 * are queued through that session's link request manager.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.channel.ParameterChannelManager;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.link.ChannelCleanerService;
import com.welvera.txa100.easy.product.DuplicateProductHelper;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

/***
 * {@link DuplicateProductHelper} implementation
 */
@Component
@Service(DuplicateProductHelper.class)
public class DuplicateProductHelperImpl implements DuplicateProductHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private ChannelManager channelManager;
    @Reference
    private ParameterChannelManager parameterChannelManager;
    @Reference
    private EventAdmin eventAdminService;
    @Reference
    private GroupLinkDAO linkDAO;
    @Reference
    private LinkSessionManager linkRequestManagerFactory;
    @Reference
    private GroupLinkHelper groupLinkHelper;
    @Reference
    ChannelCleanerService channelCleanerService; 
    @Reference
    private ChannelUtils channelUtils;
    @Reference
    private LinkUtils linkUtils;
    @Reference
    private KnxCouplerDAO knxCouplerDAO;
  



    /**
     * Every device source is tried against every target, and copyDeviceChannel keeps only
     * same-index device targets. For example, source device 0 with targets {device 0, normal 0,
     * device 1} updates only the first target.
     */
    @Override
    public void copyDeviceChannels(Collection<Channel> sourceChannels, Collection<Channel> targetChannels) throws ProductException {
        for (Channel c : sourceChannels) {
            if (c.isDevice()) {
                for (Channel c2 : targetChannels) {
                    copyDeviceChannel(c, c2);
                }
            }
        }
    }

    private void copyDeviceChannel(Channel source, Channel target) throws ProductException {
        // The event is posted only after all parameters were copied, and a ChannelException
        // becomes a step 2 DUPLICATION_ERROR.
        if (target.isDevice() && target.getIndex().equals(source.getIndex())) {
            try {
                copyChannelParameters(source, target);
            } catch (ChannelException e) {
                logger.error("Error while copy of device channels parameters", e);
                throw new ProductException("Duplicate - Step 2 : Error while copy of device channels parameters",e,ProductExceptionCode.DUPLICATION_ERROR);
            }
            postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", target);
        }
    }


    /**
     * Mirror of copyDeviceChannels for non-device sources, paired with non-device targets of equal
     * index.
     */
    @Override
    public void copyNormalChannels(Collection<Channel> sourceChannels, Collection<Channel> targetChannels) throws ProductException {
        for (Channel c : sourceChannels) {
            if (!c.isDevice()) {
                for (Channel c2 : targetChannels) {
                    copyNormalChannel(c, c2);
                }
            }
        }
    }

    private void copyNormalChannel(Channel source, Channel target) throws ProductException {
        // Properties are updated before parameters, and the UPDATED event follows only when both
        // succeed; a failure in either step raises a step 3 DUPLICATION_ERROR.
        if (!target.isDevice() && target.getIndex().equals(source.getIndex())) {

            // Update channel properties
            Map<String, Object> attributesMap = new HashMap<String, Object>();
            // These keys are the attribute names passed to channelManager.updateChannel; the
            // target keeps its own id.
            attributesMap.put("Description", source.getDescription());
            attributesMap.put("Landmark", source.getLandmark());
            attributesMap.put("Location", source.getLocation());
            attributesMap.put("Name", source.getName());
            attributesMap.put("SelectedFunction", source.getUserFunctionId());
            attributesMap.put("isExportable", source.isExportable());
            try {
                channelManager.updateChannel(target.getId(), attributesMap);
            } catch (ChannelException e) {
                logger.error("Error while copy of channels properties", e);
                throw new ProductException("Duplicate - Step 3 : Error while copy of channels properties",e,ProductExceptionCode.DUPLICATION_ERROR);
            }
            // Copy channel parameters
            try {
                copyChannelParameters(source, target);
            } catch (ChannelException e) {
                logger.error("Error while copy of channels paramters", e);
                throw new ProductException("Duplicate - Step 3 : Error while copy of channels parameters",e,ProductExceptionCode.DUPLICATION_ERROR);
            }
            postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", target);
        }
    }

    private void copyChannelParameters(Channel sourceChannel, Channel targetChannel) throws ChannelException {
        // A source parameter whose name has no counterpart on the target is skipped without error.
        for (Parameter p : sourceChannel.getParameterList()) {
            copyChannelParameter(p, targetChannel);
        }
    }

    private void copyChannelParameter(Parameter parameter, Channel targetChannel) throws ChannelException {
        // Linear search by name; the break means only the first target parameter with that name is
        // updated.
        for (Parameter p2 : targetChannel.getParameterList()) {
            if (p2.getName().equals(parameter.getName())) {
                // Update parameter value
                Map<String, Object> properties = new HashMap<String, Object>();
                // The target parameter's id is sent both as a one-element list and as a single
                // value, with the source value converted to a string.
                properties.put("channel.parameters.id", Arrays.asList(p2.getId()));
                properties.put("id", p2.getId());
                properties.put("value", parameter.getValue().toString());
                properties.put("name", p2.getNameRef());
                parameterChannelManager.updateParameter(targetChannel.getId(), properties);
                break;
            }
        }
    }

    /**
     * Unlike the copy methods, each source is paired with the first target of the same device flag
     * and index, and then the inner loop stops.
     */
    @Override
    public void duplicateLinksForChannels(Collection<Channel> sourceChannels, Collection<Channel> targetChannels) throws ProductException {
        try {
            // The session must be open before duplicateGroupLinks queues addresses through
            // getLinkRequestManager().
            linkRequestManagerFactory.open("duplicateLinksForChannels");

            for (Channel c : sourceChannels) {
                for (Channel c2 : targetChannels) {
                    if ((c.isDevice() == c2.isDevice()) && (c2.getIndex().equals(c.getIndex()))) {
                        duplicateGroupLinks(c, c2);
                        break;
                    }
                }
            }
        } finally {
            // Flushing in finally sends whatever was queued even when a ProductException leaves
            // the loop.
            linkRequestManagerFactory.flush();
        }
    }

    private void duplicateGroupLinks(Channel source, Channel target) throws ProductException {

        // Loads every group link that references the source channel, whether as input or as
        // output.
        Map<String, Object> filter = FilterFactory.getFilter("channel.id", Arrays.asList(source.getId()));
        List<GroupLink> groupLinks = linkDAO.find(filter);

        for (GroupLink groupLink : groupLinks) {
            // A copy, because the output list may get the target id appended.
            List<Long> outputChannelIds = new ArrayList<Long>(groupLink.getOutputChannelIds());
            List<Long> inputChannelIds = null;
            // If the source is an input, the new link has the target as its sole input and the
            // same outputs. If the source is an output, the target is added as an extra output.
            // Example: inputs [10], outputs [20]; source 10 to target 11 gives inputs [11],
            // outputs [20], and source 20 to target 21 gives inputs [10], outputs [20, 21].
            if (groupLink.getInputChannelIds().contains(source.getId())) {
                inputChannelIds = Arrays.asList(target.getId());
            } else if (outputChannelIds.contains(source.getId())) {
                outputChannelIds.add(target.getId());
               
                inputChannelIds = new ArrayList<Long>(groupLink.getInputChannelIds());
                
            }
            // inputChannelIds stays null when the source appears in neither list, and that group
            // link is then skipped.
            if (!CollectionUtils.isNullOrEmpty(inputChannelIds)) {
                try {

                    // Links are built without addresses, and processingGroupAddressInLinks assigns
                    // them afterwards.
                    List<Link> links = groupLinkHelper.initLinksWithoutAddress(inputChannelIds, outputChannelIds);
                    processingGroupAddressInLinks(links, target, source);
                } catch (GroupLinkException | AddressingException e) {
                    // GroupLinkException and AddressingException are both wrapped as
                    // DUPLICATION_ERROR, which ends the duplication of the remaining group links.
                    throw new ProductException("error while duplicating group links of product",e,ProductExceptionCode.DUPLICATION_ERROR);
                } 
            }

        }
       

    }

    private void processingGroupAddressInLinks(List<Link> links, Channel targetChannel, Channel sourceChannel) throws AddressingException {
        for (Link link : links) {
            DataPoint datapointOfTargetChannel = channelUtils.getDatapoint(link, targetChannel);
            // Links in which the target channel has no datapoint get no address.
            if (datapointOfTargetChannel != null){
                    DataPoint matchedDatapointOfSourceChannel = getMatchedSourceDatapoint(datapointOfTargetChannel, sourceChannel.getDatapointList());
                    Channel linkedChannel = linkUtils.getLinkedChannel(link, datapointOfTargetChannel);  
                    DataPoint linkedDataPoint = linkUtils.getLinkedDatapoint(link, datapointOfTargetChannel);
                    GroupAddress groupAddress = null;
                // On an output datapoint the address comes from the matched source datapoint. On
                // the same medium it is also added to the linked datapoint; across media a
                // translation is registered instead.
                if(datapointOfTargetChannel.isOutput()){
                    groupAddress = getGroupAddressAccordingDomovea(targetChannel, sourceChannel, datapointOfTargetChannel, matchedDatapointOfSourceChannel);
                    linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(targetChannel, datapointOfTargetChannel, groupAddress);
                    
                    if(!channelUtils.isSameMedia(targetChannel, linkedChannel)){
                        addTranslation(groupAddress, targetChannel, linkedChannel, matchedDatapointOfSourceChannel);
                    } else{
                        linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(linkedChannel, linkedDataPoint, groupAddress);
                    }                    
                } else {
                    // On an input datapoint the address already held by the linked datapoint is
                    // reused. Across media it is replaced by that address's first translation.
                    GroupAddress groupAddressOfOutputDatapoint= linkRequestManagerFactory.getLinkRequestManager().getUniqueAddress(linkedDataPoint.getId());
                                groupAddress = groupAddressOfOutputDatapoint;
                    
                    if(!channelUtils.isSameMedia(targetChannel, linkedChannel)){
                        groupAddress = linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(groupAddressOfOutputDatapoint);
                    }
                    linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(targetChannel, datapointOfTargetChannel, groupAddress);
                }                
        }
           
        }
    }

    /**
     * The checks run in order. For an RF target, the given address is the RF side, the source
     * address's first translation is the TP side, and the target's product is used. Otherwise, if
     * the address values differ, an extended address is built from the given value and the coupler
     * serial number. If they are equal, the given address's first translation is the RF side. In
     * both of these cases the given address is the TP side and the linked channel's product is
     * used.
     */
    private void addTranslation(GroupAddress groupAddress, Channel targetChannel, Channel linkedChannel, DataPoint matchedDatapointOfSourceChannel) throws AddressingException {
        ExtendedGroupAddress rfAddress = null;
        GroupAddress tpAddress = null;
        GroupAddress groupAddressOfSourceChannel = linkRequestManagerFactory.getLinkRequestManager().getUniqueAddress(matchedDatapointOfSourceChannel.getId());
        Long productId = null;
        if(channelUtils.isRf(targetChannel)){
            rfAddress = (ExtendedGroupAddress) groupAddress;
            tpAddress = linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(groupAddressOfSourceChannel);
            productId = targetChannel.getProductId();
        } else if(groupAddressOfSourceChannel.getAddress() != groupAddress.getAddress()){
            rfAddress = new ExtendedGroupAddress(groupAddress.getAddress(), getCouplerSN());
            tpAddress = groupAddress;
            productId = linkedChannel.getProductId();
        }else {
            rfAddress =  (ExtendedGroupAddress) linkRequestManagerFactory.getLinkRequestManager().getFirstTranslation(groupAddress);
            tpAddress = groupAddress;
            productId = linkedChannel.getProductId();
        }
            linkRequestManagerFactory.getLinkRequestManager().addTranslation(rfAddress, tpAddress, productId);
    }

    private SerialNumber getCouplerSN() {
        // Yields a null serial number when no coupler is stored; the getter is called again to
        // read the serial.
        if(knxCouplerDAO.getCoupler() == null){ 
            return null;
        }else{
            return knxCouplerDAO.getCoupler().getSerialNumber();
        }
    }

    private GroupAddress getGroupAddressAccordingDomovea(Channel targetChannel, Channel sourceChannel, DataPoint datapointOfTargetChannel,
                                                         DataPoint matchedDatapointOfSourceChannel) throws AddressingException {

        // Defaults to the matched source datapoint's address, which is used unchanged for a
        // non-supervised TP target.
        GroupAddress groupAddress = linkRequestManagerFactory.getLinkRequestManager().getUniqueAddress(matchedDatapointOfSourceChannel.getId()); 
        
        // A supervised source datapoint makes the target use its own unique address. Otherwise an
        // RF target gets the source address value paired with the target product's serial number.
        if(isDatapointSupervised(sourceChannel, matchedDatapointOfSourceChannel)){
            groupAddress = linkRequestManagerFactory.getLinkRequestManager().getUniqueAddress(datapointOfTargetChannel.getId()); 
        } else if(channelUtils.isRf(targetChannel)){                             
            groupAddress = new ExtendedGroupAddress(groupAddress.getAddress(),targetChannel.getProductSerialNumber());
        }
        return groupAddress;
    }
  
    private boolean isDatapointSupervised(Channel target, DataPoint targetDatapoint) {
        // Callers pass the source channel and its matched datapoint; true only when the channel is
        // exportable and the datapoint is supervisable.
        return target.isExportable() && targetDatapoint.isSupervisable();
    }


    /**
     * Returns the first datapoint with an equal catalog id, or null when none matches or the list
     * is empty.
     */
    private  DataPoint getMatchedSourceDatapoint(DataPoint targetDatapoint, List<DataPoint> sourceDatapointList) {
        for (DataPoint sourceDatapoint : sourceDatapointList) {
            if (targetDatapoint.getCatalogId().equals(sourceDatapoint.getCatalogId())) {
                return sourceDatapoint;
            }
        }
        return null;
    }

    private void postEvent(String topic, Channel channel) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("channel.id", channel.getId());
        // The catalog reference and the state are sent as strings, or as null when absent.
        params.put("channeltype", channel.getChannelCatalogReference() == null ? null : channel.getChannelCatalogReference().toString());
        params.put("State", channel.getState() == null ? null : channel.getState().toString() );
        eventAdminService.postEvent(new Event(topic, params));
    }

    /**
     * All target ids are gathered so their links are removed in a single call; a
     * GroupLinkException becomes a step 1 DUPLICATION_ERROR.
     */
    @Override
    public void removeLinkFromTarget(List<Channel> targetChannels) throws ProductException {
            Collection<Long> targetChannelIds = new ArrayList<Long>();
            for (Channel c : targetChannels) {
                targetChannelIds.add(c.getId());
            }
            try {
                channelCleanerService.removeLinks(targetChannelIds);
            } catch (GroupLinkException e) {
                logger.error("Error while deletion of links", e);
                throw new ProductException("Duplicate - Step 1 : Error while deletion of links",e,ProductExceptionCode.DUPLICATION_ERROR);
            }
    }

    protected void bindChannelManager(ChannelManager channelManager) {
        this.channelManager = channelManager;
    }

    /**
     * Each unbind method clears its field only when it still holds the departing instance, so a
     * replacement bound first is kept.
     */
    protected void unbindChannelManager(ChannelManager manager) {
        if (channelManager == manager) {
            channelManager = null;
        }
    }


    protected void bindParameterChannelManager(ParameterChannelManager parameterChannelManager) {
        this.parameterChannelManager = parameterChannelManager;
    }

    protected void unbindParameterChannelManager(ParameterChannelManager manager) {
        if (parameterChannelManager == manager) {
            parameterChannelManager = null;
        }
    }


    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin admin) {
        if (eventAdminService == admin) {
            eventAdminService = null;
        }
    }


    protected void bindLinkDAO(GroupLinkDAO linkDAO) {
        this.linkDAO = linkDAO;
    }

    protected void unbindLinkDAO(GroupLinkDAO dao) {
        if (linkDAO == dao) {
            linkDAO = null;
        }
    }

    protected void bindLinkRequestManagerFactory(LinkSessionManager linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    protected void unbindLinkRequestManagerFactory(LinkSessionManager manager) {
        if (linkRequestManagerFactory == manager) {
            linkRequestManagerFactory = null;
        }
    }

    protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
        this.groupLinkHelper = groupLinkHelper;
    }

    protected void unbindGroupLinkHelper(GroupLinkHelper helper) {
        if (groupLinkHelper == helper) {
            groupLinkHelper = null;
        }
    }
 
    protected void bindChannelCleanerService(ChannelCleanerService channelCleanerService) {
        this.channelCleanerService = channelCleanerService;
    }

    protected void unbindChannelCleanerService(ChannelCleanerService service) {
        if (channelCleanerService == service) {
           channelCleanerService = null;
        }             
    }
    
    
    protected void bindChannelUtils(ChannelUtils channelUtils) {
        this.channelUtils = channelUtils;
    }

    protected void unbindChannelUtils(ChannelUtils utils) {
        if (channelUtils == utils) {
           channelUtils = null;
        }             
    }     
    
    protected void bindLinkUtils(LinkUtils linkUtils) {
        this.linkUtils = linkUtils;
    }

    protected void unbindLinkUtils(LinkUtils utils) {
        if (linkUtils == utils) {
           linkUtils = null;
        }             
    }

    protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
        this.knxCouplerDAO = knxCouplerDAO;
    }

    protected void unbindKnxCouplerDAO(KnxCouplerDAO dao) {
        if (knxCouplerDAO == dao) {
            knxCouplerDAO = null;
        }
    }

}
