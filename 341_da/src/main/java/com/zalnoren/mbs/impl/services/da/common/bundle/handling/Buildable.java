package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * Generic build step shared by the staged builders; each stage interface that extends this one can
 * end the chain by calling build.
 */
public interface Buildable <T> {

    ///////////////////
    // public methods
    ///////////////////

    /**
     * Builds object.
     *
     * @return Built object.
     */
    public T build();
}
