/*
 * Reads link requests: it pulls typed properties out of each Request and turns them into group
 * addresses, channel ids and filtered request lists. The address getters build a GroupAddress or
 * ExtendedGroupAddress from a string property and give each a type through setTypeGroupAddress,
 * which defaults to LINK. The collection methods switch on LinkRequestTypeEnum. Translation
 * requests carry a TP and an RF address, while group-address requests carry one address plus
 * channel and datapoint direction flags. ChannelDAO resolves addresses to channels and datapoints,
 * and KnxCouplerDAO expands addresses to their translations; the two DAOs set by the constructor
 * are the only state.
 */
package com.welvera.txa100.link.session.impl;

import com.google.common.base.Strings;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.TypeGroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.requestresponse.model.LinkRequestTypeEnum;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.link.session.LinkRequestUtils;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkRequestUtilsImpl implements LinkRequestUtils {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private ChannelDAO channelDao;

	@Reference
	private KnxCouplerDAO couplerDAO;

	public LinkRequestUtilsImpl(ChannelDAO channelDao, KnxCouplerDAO knxCouplerDAO) {
		this.channelDao = channelDao;
		this.couplerDAO = knxCouplerDAO;
	}

	@Override
	public Long getChannelId(Request request) {
		// The property must hold a Long or be null; any other type makes this cast throw
		// ClassCastException.
		return (Long) request.getProperty("channelid");
	}

	@Override
	public GroupAddress getTpAddress(Request request) {
		// Only a String property yields an address. Any other value gives null, and no type is
		// set.
		Object address = request.getProperty("tpGroupAddress");
		if (address instanceof String) {
			GroupAddress groupAddress = new GroupAddress((String) address);
			setTypeGroupAddress(request, groupAddress);
			return groupAddress;
		} else {
			return null;
		}
	}

	@Override
	public ExtendedGroupAddress getRfAddress(Request request) {
		// Same rule as the TP getter, but it builds an ExtendedGroupAddress from the
		// "rfGroupAddress" string.
		Object address = request.getProperty("rfGroupAddress");
		if (address instanceof String) {
			ExtendedGroupAddress groupAddress = new ExtendedGroupAddress((String) address);
			setTypeGroupAddress(request, groupAddress);
			return groupAddress;
		} else {
			return null;
		}
	}

	private MediaType getMediaType(Request request) {
		String mediaType = (String) request.getProperty("mediaType");
		// The cast above already requires a String, so this check only filters out null. valueOf
		// throws IllegalArgumentException for a name that is no MediaType constant.
		if (mediaType instanceof String) {
			return MediaType.valueOf(mediaType);
		}
		return null;
	}

	@Override
	public GroupAddress getAddress(Request request) {

		GroupAddress address = null;

		MediaType mediaType = getMediaType(request);
		// Without a media type the address stays null and setTypeGroupAddress leaves it alone. RF
		// builds an ExtendedGroupAddress; every other media type builds a plain GroupAddress. Both
		// come from the same "groupAddress" property.
		if (mediaType != null) {
			switch (mediaType) {
			case RF:
				address = new ExtendedGroupAddress((String) request.getProperty("groupAddress"));
				break;
			default:
				address = new GroupAddress((String) request.getProperty("groupAddress"));
			}
		}
		setTypeGroupAddress(request, address);
		return address;
	}

	private void setTypeGroupAddress(Request request, GroupAddress address) {
		if (address != null) {
			TypeGroupAddress typeGroupAddress = TypeGroupAddress.LINK;
			// A null or empty "groupAddressType" keeps LINK. Any other value must match a
			// TypeGroupAddress constant exactly, or valueOf throws IllegalArgumentException.
			String groupAddressType = (String) request.getProperty("groupAddressType");
			if (!Strings.isNullOrEmpty(groupAddressType)) {
				typeGroupAddress = TypeGroupAddress.valueOf(groupAddressType);
			}
			address.setType(typeGroupAddress);
		}
	}

	public Channel getTransmitterRfChannel(Request translationRequest) {
		GroupAddress rfAddress = getRfAddress(translationRequest);
		// The DAO receives the RF address even when it is null. When several transmitter
		// datapoints match, only the first in list order decides the channel.
		List<DataPoint> rfDatapoints = channelDao.getTransmittersByAddress(rfAddress);
		if (!CollectionUtils.isNullOrEmpty(rfDatapoints)) {
			return channelDao.getChannelOfDatapoint(rfDatapoints.iterator().next().getId());
		}
		return null;
	}

	public Map<GroupAddress, GroupAddress> getTranslationsFromRequests(Collection<Request> requests) {
		Map<GroupAddress, GroupAddress> requestsTranslations = new HashMap<>();

		for (Request request : requests) {
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			if (linkRequestTypeEnum != null) {
				switch (linkRequestTypeEnum) {
				case REMOVE_TRANSLATION:
				case WRITE_TRANSLATION:
					GroupAddress tpAddress = getTpAddress(request);
					GroupAddress rfAddress = getRfAddress(request);
					// Each translation is stored both ways so it can be looked up from either
					// side. For example, TP 1/1/1 with RF address X gives the entries 1/1/1→X and
					// X→1/1/1. A later request sharing an address overwrites the earlier entry,
					// and null addresses can become keys.
					requestsTranslations.put(tpAddress, rfAddress);
					requestsTranslations.put(rfAddress, tpAddress);
					break;
				default:
					logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
					break;
				}
			}
		}

		return requestsTranslations;
	}

	/**
	 * Like the other loops, a request type that LinkRequestTypeEnum does not recognise is
	 * skipped.
	 */
	public Collection<Long> getInputChannelIds(Collection<Request> requests) {
		Set<Long> inputChannels = new HashSet<>();
		for (Request request : requests) {
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			if (linkRequestTypeEnum == null) {
				continue;
			}
			// Translation requests find input channels through ChannelDAO by address.
			// Group-address requests rely on the request's own flag and channel id. The Set
			// collapses ids reported by several requests.
			switch (linkRequestTypeEnum) {
			case WRITE_TRANSLATION:
			case REMOVE_TRANSLATION:
				inputChannels.addAll(getInputChannelsOnTranslationOperation(request));
				break;

			case ADD_GROUPADDRESS:
			case REMOVE_GROUPADDRESS:
				inputChannels.addAll(getInputChannelsOnGroupAddressOperation(request));
				break;
			default:
				logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
				break;
			}
		}
		return inputChannels;
	}

	private Collection<? extends Long> getInputChannelsOnTranslationOperation(Request request) {
		Set<Long> inputChannels = new HashSet<>();
		List<Channel> translationChannels = channelDao.getChannelsByAddress(getTpAddress(request));
		// addAll writes into the list the DAO returned for the TP address, so that list must be
		// modifiable. Channels of both addresses are gathered before only the input ones are kept.
		translationChannels.addAll(channelDao.getChannelsByAddress(getRfAddress(request)));
		if (!CollectionUtils.isNullOrEmpty(translationChannels)) {
			for (Channel translationChannel : translationChannels) {
				if (translationChannel.isInput()) {
					inputChannels.add(translationChannel.getId());
				}
			}
		}
		return inputChannels;
	}

	private Collection<? extends Long> getInputChannelsOnGroupAddressOperation(Request request) {
		Set<Long> inputChannels = new HashSet<>();
		Boolean isInputChannel = getIsInputChannel(request);
		Long channelIdFromRequest = getChannelId(request);
		// Only an explicit TRUE flag counts; null or FALSE gives an empty set. The channel id is
		// added as read, even if it is null.
		if (Boolean.TRUE.equals(isInputChannel)) {
			inputChannels.add(channelIdFromRequest);
		}
		return inputChannels;
	}

	public Set<GroupAddress> getAddresses(List<Request> requests) {
		Set<GroupAddress> addresses = new HashSet<>();

		for (Request request : requests) {
			// Requests without a media type contribute a null entry. Equal addresses collapse to
			// one entry in the Set.
			addresses.add(getAddress(request));
		}

		return addresses;
	}

	@Override
	public Set<Long> getChannelIds(List<Request> requests) {
		Set<Long> channelIds = new HashSet<>();
		for (Request request : requests) {
			Long channelId = getChannelId(request);
			channelIds.add(channelId);
		}
		return channelIds;
	}

	public Collection<Request> getRequestByChannelAndType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType) {
		Collection<Request> requestsWithChannelAndType = new ArrayList<>();
		for (Request request : requests) {
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			Long channelIdFromRequest = getChannelId(request);
			// Unknown types map to a null enum, which matches only a null requestType. A request
			// without "channelid" makes equals throw NullPointerException.
			if (linkRequestTypeEnum == requestType && channelIdFromRequest.equals(channelId)) {
				requestsWithChannelAndType.add(request);
			}
		}
		return requestsWithChannelAndType;
	}

	public List<Request> filterLinkFromInputToOutputRequests(Collection<Request> requests) {
		List<Request> linksFromInputToOutputRequests = new ArrayList<>();
		if (!CollectionUtils.isNullOrEmpty(requests)) {
			for (Request request : requests) {
				if (isLinkFromInputToOutputRequest(request)) {
					linksFromInputToOutputRequests.add(request);
				}
			}
		}
		return linksFromInputToOutputRequests;
	}

	private boolean isLinkFromInputToOutputRequest(Request request) {
		boolean isLinkFromInputToOutputRequest = false;
		LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
		if (linkRequestTypeEnum != null) {
			// Only ADD_GROUPADDRESS and REMOVE_GROUPADDRESS can qualify. Other known types are
			// logged and yield false.
			switch (linkRequestTypeEnum) {
			case ADD_GROUPADDRESS:
			case REMOVE_GROUPADDRESS:
				isLinkFromInputToOutputRequest = isInputToOutputLinkRequest(request);
				break;
			default:
				logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
			}
		}
		return isLinkFromInputToOutputRequest;
	}

	public List<Request> filterTranslationsFromInputRfChannelRequests(Collection<Request> requests) {
		List<Request> translationsFromInputRfChannel = new ArrayList<>();
		if (!CollectionUtils.isNullOrEmpty(requests)) {
			for (Request request : requests) {
				if (isTranslationFromInputRfChannel(request)) {
					translationsFromInputRfChannel.add(request);
				}
			}
		}
		return translationsFromInputRfChannel;
	}

	private boolean isTranslationFromInputRfChannel(Request request) {
		boolean isTranslationFromInputRfChannel = false;
		LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
		if (linkRequestTypeEnum != null) {
			// Only translation requests can qualify. They do so when the first transmitter
			// datapoint on the RF address belongs to an input channel.
			switch (linkRequestTypeEnum) {
			case WRITE_TRANSLATION:
			case REMOVE_TRANSLATION:
				isTranslationFromInputRfChannel = isRfInputChannel(request);
				break;
			default:
				logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
			}
		}
		return isTranslationFromInputRfChannel;
	}

	/**
	 * Needs a non-null enum; every caller checks for null first.
	 */
	private void logDebugNoActionForRequestTypeEnum(LinkRequestTypeEnum linkRequestTypeEnum) {
		logger.debug("no action for enum value {}", linkRequestTypeEnum.toString());
	}

	private boolean isRfInputChannel(Request request) {
		Channel rfChannel = getTransmitterRfChannel(request);
		return rfChannel != null && rfChannel.isInput();
	}

	private boolean isInputToOutputLinkRequest(Request request) {
		Boolean isInputChannel = getIsInputChannel(request);
		Boolean isOutputChannel = getIOutputChannel(request);
		Boolean isInputDatapoint = getIsInputDatapoint(request);
		Boolean isOutputDatapoint = getIOutputDatapoint(request);

		// A missing flag counts as false. For example, input channel with output datapoint gives
		// true, output channel with input datapoint gives true, and input channel with input
		// datapoint gives false.
		if (Boolean.TRUE.equals(isInputChannel) && Boolean.TRUE.equals(isOutputDatapoint)) {
			return true;
		} else if (Boolean.TRUE.equals(isOutputChannel) && Boolean.TRUE.equals(isInputDatapoint)) {
			return true;
		}

		return false;
	}

	private Boolean getIOutputDatapoint(Request request) {
		return (Boolean) request.getProperty("isOutputDataPoint");
	}

	private Boolean getIsInputDatapoint(Request request) {
		return (Boolean) request.getProperty("isInputDataPoint");
	}

	private Boolean getIOutputChannel(Request request) {
		return (Boolean) request.getProperty("isOutputChannel");
	}

	private Boolean getIsInputChannel(Request request) {
		return (Boolean) request.getProperty("isInputChannel");
	}

	public List<Request> getRequestsOnReceiverWithAddress(List<Request> requests, GroupAddress address) {
		List<Request> requestsWithAddress = new ArrayList<>();
		for (Request request : requests) {
			GroupAddress requestAddress = getAddress(request);
			Boolean isInputDatapoint = getIsInputDatapoint(request);
			// address must be non-null. A request matches only when it is flagged as an input
			// datapoint and its rebuilt address equals the given one.
			if (Boolean.TRUE.equals(isInputDatapoint) && address.equals(requestAddress)) {
				requestsWithAddress.add(request);
			}
		}

		return requestsWithAddress;
	}

	public Collection<GroupAddress> getAddressByChannelAndRequestType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType) {
		Collection<GroupAddress> addresses = new HashSet<>();

		// Uses the same channel and type filter, so a request lacking "channelid" throws here too.
		Collection<Request> requestsBychannelAndType = getRequestByChannelAndType(requests, channelId, requestType);

		for (Request request : requestsBychannelAndType) {
			addresses.add(getAddress(request));
		}

		return addresses;
	}

	@Override
	public Integer getDataPointCatalogId(Request request) {
		// The property must hold an Integer or be null, otherwise the cast throws.
		return (Integer) request.getProperty("datapointCatalogId");
	}

	@Override
	public Set<GroupAddress> getAllGroupAddressesFromRequests(Collection<Request> requests) {
		Set<GroupAddress> groupAddresses = new HashSet<>();
		for (Request request : requests) {
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			if (linkRequestTypeEnum != null) {
				switch (linkRequestTypeEnum) {
				case WRITE_TRANSLATION:
				case REMOVE_TRANSLATION:
					groupAddresses.add(getTpAddress(request));
					groupAddresses.add(getRfAddress(request));
					break;
				case ADD_GROUPADDRESS:
				case REMOVE_GROUPADDRESS:
					groupAddresses.add(getAddress(request));
					break;
				// Other request types add nothing and, unlike the other switches, are not logged.
				default:
				}
			}
		}
		// Starts from a copy so the loop can iterate the original set while the copy grows. Only
		// the collected addresses are expanded, one level deep. For example, for TP A with RF B,
		// the result is A, B and whatever the coupler DAO lists for A and for B.
		Set<GroupAddress> allGroupAddresses = new HashSet<>(groupAddresses);
		for (GroupAddress ga : groupAddresses) {
			allGroupAddresses.addAll(couplerDAO.getAllTranslation(ga));
		}

		return allGroupAddresses;
	}

}
