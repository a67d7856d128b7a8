/*
 * Releases group addresses that nothing references any more, using three injected services for
 * that. The release path checks the channel store and the coupler's translation map, then hands
 * the unused addresses to the repository in a single call; the bind and unbind methods keep the
 * references in step with the services the component framework supplies.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.link.GroupAddressUtils;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(GroupAddressUtils.class)
public class GroupAddressUtilsImpl implements GroupAddressUtils {
	@Reference
	protected ChannelDAO channelDAO;
	@Reference
	protected KnxCouplerDAO knxCouplerDAO;
	@Reference
	private GroupAddressRepository groupAddressRepository;

	/** {@inheritDoc} */
	@Override
	public void releaseUnusedGroupAddresses(Collection<GroupAddress> groupAddresses) {
		if (!CollectionUtils.isNullOrEmpty(groupAddresses)) {
			// A set, so an address passed twice in the input is released only once.
			final Set<GroupAddress> unusedGroupAddresses = new HashSet<>();
			for (GroupAddress groupAddress : groupAddresses) {
				// An address counts as unused only if no channel holds it and it appears on
				// neither side of any coupler translation, whether as the key or as the value.
				if (CollectionUtils.isNullOrEmpty(channelDAO.getChannelsByAddress(groupAddress))
						&& !knxCouplerDAO.getTranslations().keySet().contains(groupAddress)
						&& !knxCouplerDAO.getTranslations().values().contains(groupAddress)) {
					unusedGroupAddresses.add(groupAddress);
				}
			}
			// The repository is not called at all when every address is still in use.
			if (!CollectionUtils.isNullOrEmpty(unusedGroupAddresses)) {
				groupAddressRepository.releaseGroupAddresses(unusedGroupAddresses.toArray(new GroupAddress[0]));
			}
		}
	}

	protected void bindChannelDAO(final ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(final ChannelDAO dao) {
		// Clears only when the departing service is the one held, so a replacement bound before
		// the old one is unbound is kept.
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}

	protected void bindKnxCouplerDAO(final KnxCouplerDAO knxCouplerDAO) {
		this.knxCouplerDAO = knxCouplerDAO;
	}

	protected void unbindKnxCouplerDAO(final KnxCouplerDAO dao) {
		if (knxCouplerDAO == dao) {
			knxCouplerDAO = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (groupAddressRepository == repository) {
			groupAddressRepository = null;
		}
	}
}
