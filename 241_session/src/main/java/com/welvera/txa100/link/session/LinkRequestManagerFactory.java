/*
 * Single access point that hands out the link request managers and the channel address persister.
 */
package com.welvera.txa100.link.session;

public interface LinkRequestManagerFactory {

    /**
     * This result also serves the channel-persistence contract, because its type extends
     * LinkRequestManagerWithChannelPersistence.
     */
    public LinkRequestManagerWithPersistence getLinkRequestManagerWithPersistence();
    public LinkRequestManagerWithChannelPersistence getLinkRequestManagerWithChannelPersistence();
    public LinkRequestManager getLinkRequestManager();
    public ChannelAddressPersister getChannelAddressPersister();

}
