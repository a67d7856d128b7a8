/*
 * An OSGi declarative-services component that answers questions about channels, datapoints and
 * group addresses. Most methods are checks on a Channel, DataPoint or GroupAddress passed in. The
 * others read data through ChannelDAO, through KnxCouplerDAO (coupler serial number and address
 * translations) or through CatalogService (catalog input, output and generic flags). The three
 * references are set and cleared by the bind/unbind methods at the end, so any method that uses
 * one needs it bound first. getController combines the catalog flags of two channels to choose
 * which channel id acts as master.
 */
package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.common.model.Range;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.knx.communication.coupler.TranslationUtils;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(ChannelUtils.class)
public class ChannelUtilsImpl implements ChannelUtils {

    @Reference
    private ChannelDAO channelDao;

    @Reference
    private CatalogService catalogService;

    @Reference
    private KnxCouplerDAO knxCouplerDAO;

    /**
     * True only when the channel is both supervisable and exportable; a null channel gives false.
     */
    public boolean isDomovea(Channel channel) {
        return (channel != null) ? channel.isSupervisable() && channel.isExportable() : false;
    }

    @Override
    public boolean isSameMedia(Channel inputChannel, Channel outputChannel) {
        // A null channel on either side gives false. The input channel's media type must be
        // non-null, because equals is called on it.
        if ((inputChannel != null) && (outputChannel != null) && inputChannel.getMediaType().equals(outputChannel.getMediaType())) {
            return true;
        }

        return false;
    }

    public boolean isRfSec(Channel channel) {
        if (channel == null) {
            return false;
        }

        // The constants are compared first, so a null media type or product profile yields false
        // instead of throwing.
        return MediaType.RF.equals(channel.getMediaType()) && ProductProfile.SEC.equals(channel.getProductProfile());
    }

    /**
     * The result is the channel's base offset plus the datapoint's DPT number, or 0 when either is
     * null. For example, base 10 and DPT 3 give 13. A null channel from getChannel, or a datapoint
     * id not found on the channel, throws NullPointerException.
     */
    public int getDatapointOffset(Long channelId, Long dataPointId) {
        int dptOffset = 0;
        Integer dptNumber = null;
        Channel channel = channelDao.getChannel(channelId);
        Integer baseOffset = channel.getBaseOffset();
        DataPoint dataPoint = channel.getDataPoint(dataPointId);
        dptNumber = dataPoint.getDptNumber();
        if ((baseOffset != null) && (dptNumber != null)) {
            dptOffset = baseOffset.intValue() + dptNumber.intValue();
        }
        return dptOffset;
    }

    public boolean isAutoLink(DataPoint outputDatapoint) {
        // A null or empty address set gives false. The datapoint itself must be non-null.
        if (!CollectionUtils.isNullOrEmpty(outputDatapoint.getAddressSet())) {
            for (GroupAddress addr : outputDatapoint.getAddressSet()) {
                // Check if the grp address is in auto link range
                if ((new Range(0xF000, 0xF0FF)).contains(addr.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRf(Channel channel) {
        // Unlike isRfSec, this method has no null check, so the channel must be non-null.
        return MediaType.RF.equals(channel.getMediaType());
    }

    public Channel getChannel(Long datapointId) {
        return channelDao.getChannelOfDatapoint(datapointId);
    }

    @Override
    public List<Channel> filterChannels(Collection<Long> channelids) {
        // The ids are copied into an ArrayList for the filter builder. A null collection makes the
        // ArrayList constructor throw NullPointerException.
        return channelDao.getChannels(new ChannelFilterBuilder().withChannelIds(new ArrayList<Long>(channelids)).build());
    }

    @Override
    public DataPoint getDatapoint(Link link, Channel channel) {
        // Walks the link's datapoint ids in the map's iteration order and returns the first one
        // that belongs to the channel. It returns null when none does.
        for (Long datapointId : link.getAllDatapoints().values()) {
            if (channel.getDataPoint(datapointId) != null) {
                return channel.getDataPoint(datapointId);
            }
        }
        return null;
    }

    public boolean isTransmitter(Long datapointId) {
        if (datapointId == null) {
            return false;
        }

        DataPoint datapoint = channelDao.getDatapointById(datapointId);

        // A null id, or an id with no stored datapoint, gives false. Only output datapoints count
        // as transmitters.
        return (datapoint != null) && datapoint.isOutput();
    }

    public boolean isTpRfLink(GroupAddress address, Channel linkedChannel) {
        // True when the address kind does not match the channel's medium: an RF channel with a
        // plain GroupAddress, or a TP channel with an ExtendedGroupAddress. A null channel gives
        // false.
        return (linkedChannel != null) && ((MediaType.RF.equals(linkedChannel.getMediaType()) && !(address instanceof ExtendedGroupAddress))
                || (MediaType.TP.equals(linkedChannel.getMediaType()) && address instanceof ExtendedGroupAddress));
    }

    public boolean isAddressUsedByOneUniqueTransmitter(GroupAddress groupAddress) {
        if (groupAddress == null) {
            return false;
        }

        // get tp address
        GroupAddress tpAddress = (groupAddress instanceof ExtendedGroupAddress) ? knxCouplerDAO.getFirstTranslation(groupAddress) : groupAddress;

        // An extended address with no TP translation counts as unique.
        if (tpAddress == null) {
            return true;
        }

        // Get Datapoints linked to the tpAddress
        List<DataPoint> tpTransmittersWithAddress = channelDao.getTransmittersByAddress(tpAddress);

        // Get RFDatapoints linked to the tpAddress
        Collection<ExtendedGroupAddress> rfTransmittersWithAddress = TranslationUtils.getRfToTpTranslations(knxCouplerDAO.getTranslations(), tpAddress, knxCouplerDAO.getCouplerSn());

        // TP transmitters on the address are added to RF translations that point to it for this
        // coupler. For example, 1 + 0 gives true, 1 + 1 gives false, and 0 + 0 gives true.
        return (rfTransmittersWithAddress.size() + tpTransmittersWithAddress.size() <= 1);
    }

    @Override
    public Long getController(MappableChannel oneChannel, MappableChannel otherChannel, Long transmitterChannelId) {
        // Each catalog is looked up by the byte form of the channel's catalog reference string,
        // which uses the platform default charset.
        ChannelCatalog oneChannelCatalog = catalogService.getChannelCatalog(oneChannel.getChannelCatalogReference().getBytes());
        ChannelCatalog otherChannelCatalog = catalogService.getChannelCatalog(otherChannel.getChannelCatalogReference().getBytes());

        Long masterChannelId = null;
        // Trace of the choice. If neither channel is input-only, the transmitter id is used. If
        // both are input-only, both basic gives the transmitter id; otherwise the basic one wins,
        // with otherChannel checked first; both generic gives null. In the mixed case, an
        // input-only otherChannel wins; otherwise oneChannel wins.
        if (areOutput(oneChannelCatalog, otherChannelCatalog)) {
            masterChannelId = transmitterChannelId;
        } else if (areInput(oneChannelCatalog, otherChannelCatalog)) {
            if (areBasic(oneChannelCatalog, otherChannelCatalog)) {
                masterChannelId = transmitterChannelId;
            } else if (isBasic(otherChannelCatalog)) {
                masterChannelId = otherChannel.getId();
            } else if (isBasic(oneChannelCatalog)) {
                masterChannelId = oneChannel.getId();
            }
        } else if (isInput(otherChannelCatalog)) {
            masterChannelId = otherChannel.getId();
        } else {
            masterChannelId = oneChannel.getId();
        }

        return masterChannelId;
    }

    private boolean areBasic(ChannelCatalog oneChannelCatalog, ChannelCatalog otherChannelCatalog) {
        return isBasic(oneChannelCatalog) && isBasic(otherChannelCatalog);
    }

    private boolean isBasic(ChannelCatalog channelCatalog) {
        // Basic means the catalog is not flagged as generic.
        return !channelCatalog.isIsGenericChannel();
    }

    private boolean isInput(ChannelCatalog channelCatalog) {
        // Input-only: a catalog flagged as both input and output does not count as input here.
        return !channelCatalog.isIsOutput() && channelCatalog.isIsInput();
    }

    private boolean areInput(ChannelCatalog oneChannelCatalog, ChannelCatalog otherChannelCatalog) {
        return isInput(oneChannelCatalog) && isInput(otherChannelCatalog);
    }

    private boolean areOutput(ChannelCatalog oneChannelCatalog, ChannelCatalog otherChannelCatalog) {
        // This means neither channel is input-only, not that both have the output flag set.
        return !isInput(oneChannelCatalog) && !isInput(otherChannelCatalog);
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao) {
        // Clears the field only when the departing instance is the one held. This keeps an unbind
        // of an old instance from wiping a replacement already bound. The same holds for the other
        // unbind methods.
        if (channelDao == dao) {
            channelDao = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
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
