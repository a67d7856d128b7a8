package com.ge.dspnet.umf.core.api;

import java.util.UUID;

/**
 * The configuration of one UMF service: its id and its UMF identity.
 */
public interface IServiceConfig {
    /**
     * Property keys of the service come after this id, as IEndpointConfig's key lists show.
     */
    String getServiceId();

    UUID getUmfId();
}
