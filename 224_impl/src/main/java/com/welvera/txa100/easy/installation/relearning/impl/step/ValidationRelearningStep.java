/*
 * Looks for group addresses that may link channels with no connection code in common, as a
 * validation stage of relearning. For each input datapoint that has addresses, across all
 * channels, each group address not yet flagged is checked against the other channels whose input
 * datapoints use it. If no connection code is shared, the address goes into a sorted conflict set.
 * When that set is not empty, one WARNING event lists all the flagged addresses joined by
 * semicolons; the product list handed to processList is not read.
 */
package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.google.common.base.Predicate;
import com.welvera.easy.channel.filter.ChannelGroupAddressPredicate;
import com.welvera.easy.channel.filter.ResourceFilterChannel;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RelearningStep;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(factory="ValidationRelearningStepFactory")
public class ValidationRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	@Reference private ChannelDAO channelDao;
	/**
	 * A TreeSet, so it needs ordered GroupAddress values and lists addresses in sorted order; it
	 * is never cleared here, so addresses flagged in an earlier run of this instance stay in it.
	 */
	private Set<GroupAddress> groupAddressConflict = new TreeSet<>();

	protected String getServiceDescription() {
		return "Product Relearning Process - Validating relearning";
	}

	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningValidatingEvent/";
	}

	/**
	 * Left empty because all the work is in processList.
	 */
	protected void process(ListIterator<Product> productIterator) {
	}

	@Override
	protected void processList(List<Product> products) {
		List<Channel> channels = channelDao.getChannels(null);
		for (Channel c : channels) {
			for (DataPoint datapoint : c.getDatapointList()) {
				// Only input datapoints with at least one group address are checked.
				if (datapoint.isInput() && !CollectionUtils.isNullOrEmpty(datapoint.getAddressSet())) {
					lookForPossibleGhostLink(c, datapoint);
				}
			}
		}
		if (!groupAddressConflict.isEmpty()) {
			Map<String, Object> params = new HashMap<>();
			String addressesAsString = "";
			for (GroupAddress groupAddress : groupAddressConflict) {
				// Two flagged addresses a and b give "a;b;", with a trailing semicolon.
				addressesAsString += groupAddress.toString() + ";";
			}
			params.put("groupAddresses", addressesAsString);
			eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/WARNING", params));
		}
	}

	private void lookForPossibleGhostLink(Channel channelRef, DataPoint datapoint) {
		Long channelRefId = channelRef.getId();
		for (GroupAddress groupAddress : datapoint.getAddressSet()) {
			// An address already flagged is not checked again, which avoids reloading channels for
			// it.
			if (!groupAddressConflict.contains(groupAddress))
				lookForPossibleGhostLink(groupAddress, datapoint.getConnectionCodes(), channelRefId);
		}
	}

	private void lookForPossibleGhostLink(GroupAddress groupAddress, Collection<ConnectionCode> connectionCodes,
			Long channelRefId) {
		List<Predicate<MappableChannel>> predicates = new ArrayList<>();
		predicates.add(new ChannelGroupAddressPredicate(groupAddress, true));

		// All channels are loaded again from the DAO for each address checked.
		Collection<Channel> channelsWithSameAddress = new ResourceFilterChannel().filter(
				channelDao.getChannels(null), predicates);
		for (Channel c : channelsWithSameAddress) {
			// The reference channel is excluded by id, so a channel never conflicts with itself.
			if ((!c.getId().equals(channelRefId))
					&& existChannelWithNonCompatibleCC(c, groupAddress, connectionCodes)) {
				logger.error("Possible GroupAddress conflict on " + groupAddress.toString());
				groupAddressConflict.add(groupAddress);
			}
		}
	}

	private boolean existChannelWithNonCompatibleCC(Channel channel, GroupAddress groupAddress,
			Collection<ConnectionCode> connectionCodes) {
		boolean exist = false;
		for (DataPoint datapoint : channel.getDatapointList()) {
			if (datapoint.isInput() && !CollectionUtils.isNullOrEmpty(datapoint.getAddressSet())
					&& datapoint.getAddressSet().contains(groupAddress)) {
				// Conflict when the codes share nothing: inputs {A,B} against {C} make checkCC
				// false, so the result is true; an empty collection on either side also counts as
				// a conflict.
				if (!checkCC(connectionCodes, datapoint.getConnectionCodes()))
					return true;
			}
		}
		// exist is never changed, so reaching this line always returns false.
		return exist;
	}

	private boolean checkCC(Collection<ConnectionCode> inputCodes, Collection<ConnectionCode> outputsCodes) {
		for (ConnectionCode cc : inputCodes) {
			// Any single equal pair is enough to call the two sets compatible.
			for (ConnectionCode ccToCompare : outputsCodes) {
				if (cc.equals(ccToCompare))
					return true;
			}
		}
		return false;
	}

	@Override
	public RelearningProgressInfo getProgressInfo() {
		return relearningProgressInfo;
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		if(relearningProgressInfo != null){
			// Progress info, when present, reports this stage as FINALIZING.
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.FINALIZING);
		}
	}

	// ================== References Bindings
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (this.channelDao == dao) {
			this.channelDao = null;
		}
	}
}
