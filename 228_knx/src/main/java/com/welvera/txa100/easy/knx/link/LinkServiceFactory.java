/*
 * Hands out a collection of LinkService instances and, separately, one TP secure LinkService.
 */
package com.welvera.txa100.easy.knx.link;

import java.util.Collection;

public interface LinkServiceFactory {

	public Collection<LinkService> getLinkservices();
	
	public LinkService getTpSecLinkService();
	
}
