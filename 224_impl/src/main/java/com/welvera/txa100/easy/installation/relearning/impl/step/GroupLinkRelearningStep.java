/*
 * Rebuilds all group links from scratch once per relearning: it deletes every stored link, derives
 * new links from the channels the DAO returns for a null filter, and stores the result. The
 * per-product hook is unused. beforeProcess marks the step as FINALIZING and zeroes the scanned
 * and relearned counters.
 */
package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RelearningStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

@Component(factory = "GroupLinkRelearningStepFactory")
public class GroupLinkRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {

	@Reference
	private GroupLinkHelper groupLinkHelper;

	@Reference
	private GroupLinkDAO groupLinkDAO;

	@Reference
	private ChannelDAO channelDAO;

	@Override
	protected String getServiceDescription() {
		return "Product Relearning Process - GroupLink relearning";
	}

	/**
	 * Left empty because the step works once on the whole list in processList.
	 */
	@Override
	protected void process(ListIterator<Product> productIterator) {
	}

	@Override
	protected void processList(List<Product> list) {
		// The product list is not used; the links come from the stored channels.
		try {
			// Existing links are deleted before the new ones are created, so the stored set
			// matches what the helper derives. If creation or update then throws, the exception is
			// logged and the deleted links stay deleted.
			groupLinkDAO.deleteAll();
			// The channels are copied into a MappableChannel collection to match the helper's
			// parameter type.
			Collection<MappableChannel> channelsToLink = new ArrayList<MappableChannel>(channelDAO.getChannels(null));
			Collection<GroupLink> groupLinks = groupLinkHelper.createLinks(channelsToLink);
			groupLinkDAO.update(groupLinks);
		} catch (GroupLinkException | DAOException e) {
			logger.error("An error occurs during groupLinks relearning", e);
		}
	}
	
	@Override
	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningGroupLinksEvent/";
	}

	@Override
	public RelearningProgressInfo getProgressInfo() {
		return relearningProgressInfo;
	}

	@Override
	protected void beforeProcess() {
		super.beforeProcess();
		// Counters reset to zero so this step's progress starts fresh; skipped when no progress
		// object is attached.
		if (relearningProgressInfo != null) {
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.FINALIZING);
			relearningProgressInfo.setScannedProductsCount(0);
			relearningProgressInfo.setRelearnedProductsCount(0);
		}
	}
	protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
		this.groupLinkHelper = groupLinkHelper;
	}

	/**
	 * Clears the reference only if the unbound instance is the one held, keeping a replacement
	 * bound earlier.
	 */
	protected void unbindGroupLinkHelper(GroupLinkHelper helper) {
		if (this.groupLinkHelper == helper) {
			this.groupLinkHelper = null;
		}
	}

	protected void bindGroupLinkDAO(GroupLinkDAO groupLinkDAO) {
		this.groupLinkDAO = groupLinkDAO;
	}

	protected void unbindGroupLinkDAO(GroupLinkDAO dao) {
		if (this.groupLinkDAO == dao) {
			this.groupLinkDAO = null;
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

	

}
