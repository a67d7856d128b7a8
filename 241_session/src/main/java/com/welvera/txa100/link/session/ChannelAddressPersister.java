/*
 * Marker subtype of Persister that adds no members; it offers only persist(Collection<Request>).
 */
package com.welvera.txa100.link.session;

public interface ChannelAddressPersister extends Persister {

}
