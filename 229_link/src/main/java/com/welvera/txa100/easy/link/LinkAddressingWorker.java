/*
 * Declares how to create or remove a given collection of links.
 */
package com.welvera.txa100.easy.link;

import com.welvera.easy.link.model.Link;

import java.util.Collection;

public interface LinkAddressingWorker
{
	public void createLinks(Collection<Link> links);

	public void removeLinks(Collection<Link> links);
}
