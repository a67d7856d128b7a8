package com.welvera.txa100.easy.installation.relearning.impl.utils;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.link.SupervisionLinkService;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has method to feed up {@link Channel}.
 * 
 * 
 */
public class RelearningChannelUtils {

    /** LOGGER. */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private ChannelKnxService channelKnxService;

    private GroupAddressRepository groupAddressRepository;

    private SupervisionLinkService supervisionService;

    private ChannelDAO channelDAO;

    private BundleContext bc;

    /**
     * Constructor.
     * 
     * @param channelKnxService
     * @param groupAddressRepository
     * @param supervisionService
     * @param channelDAO
     * @param bc
     */
    public RelearningChannelUtils(ChannelKnxService channelKnxService,
            GroupAddressRepository groupAddressRepository, SupervisionLinkService supervisionService, ChannelDAO channelDAO,
            BundleContext bc) {
        this.channelKnxService = channelKnxService;
        this.groupAddressRepository = groupAddressRepository;
        this.supervisionService = supervisionService;
        this.channelDAO = channelDAO;
        this.bc = bc;
    }

    /**
     * Read group addresses within GV device and assigned on Channel's
     * Datapoint.
     * 
     * @param channel
     *            Channel
     * @throws ChannelException
     *             If the group addresses cannot be read.
     */
    public void readGroupAddresses(Channel channel) throws ChannelException {

        Map<Integer, Set<GroupAddress>> mapOfGroupAddressList = this.channelKnxService.readGroupAddress(channel);

        if (!CollectionUtils.isMapNullOrEmpty(mapOfGroupAddressList)) {
            // Reassign group address to channel.
            for (DataPoint datapoint : channel.getDatapointList()) {

                // A datapoint whose DPT number has no entry gets a null set, which the reassign
                // step treats as nothing to add.
                reassignGroupAddressesOnDatapoint(channel, mapOfGroupAddressList.get(datapoint.getDptNumber()),
                        datapoint);
            }
        }

        // Reload channel supervision according to group address list
        setChannelSupervision(channel);
    }

    /**
     * Scan the GroupAddress list of a channel according is supervision state
     * with the service.
     * 
     * @param channel
     *            Channel
     */
    private void setChannelSupervision(Channel channel) {

        Boolean supervisedAccordingToGroupAddress = this.supervisionService.isSupervisedAccordingToGroupAddress(channel);
        // A null answer means the supervision state is unknown; the exportable flag then keeps its
        // previous value.
        if (supervisedAccordingToGroupAddress != null) {
            channel.setExportable(supervisedAccordingToGroupAddress);
        }
    }

    /**
     * This method reassign group address to a datapoint according the type
     * of the group address and the channel.
     * 
     * @param channel
     * @param listOfGroupAddress
     * @param datapoint
     */
    private void reassignGroupAddressesOnDatapoint(Channel channel, Set<GroupAddress> listOfGroupAddress,
            DataPoint datapoint) {

        if (!CollectionUtils.isNullOrEmpty(listOfGroupAddress)) {

            for (GroupAddress addr : listOfGroupAddress) {

                // Check if the group address is a auto link and set the
                // type if it is the case.
                if (this.groupAddressRepository.isInAutoLinksRange(addr)) {
                    addr.setType(TypeGroupAddress.AUTO_LINK);
                }

                // Feed group address specific on SEC RF product
                if (isChannelSECRFAndDptOutput(channel, datapoint, addr)) {
                    // On SEC RF output datapoints a new extended address carrying the product
                    // serial number is added instead of the read one, so the type set just above
                    // is not carried over.
                    datapoint.add(new ExtendedGroupAddress((addr).getAddress(), channel
                            .getProductSerialNumber()));
                }
                // Others group address
                else {
                    datapoint.add(addr);
                }
            }
        }

    }

    /**
     * @param channel
     *            Channel
     * @param dataPoint
     *            DataPoint
     * @param addr
     *            GroupAddress
     * @return true if channel is a SEC RF and the datapoint is an output.
     */
    private boolean isChannelSECRFAndDptOutput(Channel channel, DataPoint dataPoint, GroupAddress addr) {
        // All four conditions must hold; an ordinary GroupAddress never qualifies even on an SEC
        // RF output.
        return addr instanceof ExtendedGroupAddress && dataPoint.isOutput()
                && ProductProfile.SEC.equals(channel.getProductProfile())
                && MediaType.RF.equals(channel.getMediaType());
    }

    /**
     * Read the function parameter value of the channel on the bus.
     * 
     * @throws ChannelException
     */
    public BigDecimal readAjsValueOnBus(GenericChannel channelAsGenericChannel) throws ChannelException {

        this.logger.debug("read ajs on bus");

        // Read the new Ajs value.
        return this.channelKnxService.readParameterValueFromBus(channelAsGenericChannel,
                channelAsGenericChannel.getFunctionParameter(), this.bc);

    }

    /**
     * Create parameter according the new ajs.
     * 
     * @param channelCatalog
     * @param ajs
     * @param functionObjectIndex
     * @param channel
     * @return {@link Parameter} list of the new FB.
     * @throws ChannelException
     *             Exception.
     */
    public Map<Long, Parameter> createParametersByAjsAndReadValuesOnBus(ChannelCatalog channelCatalog, int ajs,
            int functionObjectIndex, GenericChannel channel) throws ChannelException {

        // Find parameters list according to ajs & objectEtsIndex.
        Map<Long, Parameter> parameters = this.channelDAO.createParameters(channelCatalog, ajs,
                functionObjectIndex, channel.getPropertyId());

        // read parameters according func parameter.
        for (Parameter parameter : parameters.values()) {

            // Only parameters with a start index are read from the bus; the others keep the value
            // given by createParameters.
            if (parameter.getStartIndex() != null) {

                // Read value of this parameter.
                parameter.setValue(this.channelKnxService.readParameterValueFromBus(
                        channel, parameter, this.bc));
            }
        }

        // The returned map holds the same Parameter objects that were updated in the loop.
        return parameters;
    }
}
