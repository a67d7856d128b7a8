package com.welvera.txa100.easy.link;

import com.welvera.easy.groupaddress.model.GroupAddress;

import java.util.Collection;

/**
 * Frees group addresses once a change operation is done. Passing only the addresses touched by
 * that operation keeps the check limited to them.
 */
public interface GroupAddressUtils
{
	/**
	 * Releases the unused group addresses
	 * This method should be used only at the end of a change operation :
	 * it finds the GroupAddress that have no more links and removes
	 * all of their links and components.
	 *
	 * The GroupAddress parameters should only include addresses that have been removed or modified directly by the
	 * operation : as it is taken into account by this method
	 *
	 * @param ga
	 *
	 */
	public void releaseUnusedGroupAddresses(Collection<GroupAddress> ga);
}
