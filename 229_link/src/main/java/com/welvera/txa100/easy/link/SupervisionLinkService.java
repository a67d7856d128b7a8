/*
 * Declares supervision operations on a channel: adding or removing its exportable flag and its
 * exportable infos, and checking supervision against group addresses.
 */
package com.welvera.txa100.easy.link;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.groupaddress.model.GroupAddress;

public interface SupervisionLinkService
{
	public void addExportableFlag(Channel channel);
	public boolean removeExportableFlag(Channel channel, boolean valid);

	/**
	 * Returns a boxed Boolean, unlike the primitive checks beside it.
	 */
	public Boolean isSupervisedAccordingToGroupAddress(Channel channel);
	public boolean isASupervisionGroupAddress(GroupAddress groupAddress);

	void addOrRemoveExportableInfos(Channel channel) throws AddressingException;
}
