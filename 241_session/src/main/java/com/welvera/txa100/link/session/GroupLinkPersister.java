/*
 * Persister that also takes a collection of mappable channels, builds group links from them and
 * persists those links.
 */
package com.welvera.txa100.link.session;

import com.welvera.easy.channel.model.MappableChannel;

import java.util.Collection;

public interface GroupLinkPersister extends Persister {

    public void createGroupLinksAndPersist(Collection<MappableChannel> channels);

}
