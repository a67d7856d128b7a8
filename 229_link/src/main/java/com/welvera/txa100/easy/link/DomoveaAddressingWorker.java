/*
 * Declares ways to add or remove RfRf links supervision, either from a transmitter channel and its
 * source datapoint or from a collection of links; each one may throw AddressingException.
 */
package com.welvera.txa100.easy.link;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.link.model.Link;

import java.util.Collection;

public interface DomoveaAddressingWorker
{
	public void removeRfRfLinksSupervision(Channel transmitter,
			DataPoint sourceDataPoint) throws AddressingException;

	public void addRfRfLinksSupervision(Channel transmitter,
			DataPoint sourceDataPoint) throws AddressingException;

	/**
	 * This overload works from links that already exist instead of from a channel and datapoint.
	 */
	public void addRfRfLinksSupervision(Collection<Link> links)
			throws AddressingException;

	public void removeRfRfLinksSupervision(Collection<Link> links)
			throws AddressingException;

}
