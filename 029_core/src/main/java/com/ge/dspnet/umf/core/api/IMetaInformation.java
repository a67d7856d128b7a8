package com.ge.dspnet.umf.core.api;

import java.util.UUID;

/**
 * The UMF meta information (stream, metadata version, endpoint) held by a data object.
 */
public interface IMetaInformation {
    /**
     * Every accessor except getDataObject may throw the unchecked CoreException.
     */
    Object getDataObject();

    UUID getStreamId() throws CoreException;

    void setStreamId(UUID streamId) throws CoreException;

    int getMetadataVersion() throws CoreException;

    void setMetadataVersion(int metadataVersion) throws CoreException;

    UUID getEndpointId() throws CoreException;

    void setEndpointId(UUID endpointId) throws CoreException;
}
