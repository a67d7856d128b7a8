package com.welvera.txa100.easy.coupler.rest;

import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.txa100.easy.coupler.rest.dto.CouplerDTO;

/**
 * Contract for the coupler REST endpoints; the implementation maps it under /v1/system/coupler,
 * and KnxCouplerException thrown here is turned into an HTTP 500 by KnxCouplerExceptionMapper.
 */
public interface KnxCouplerRestService {

    /**
     * Send the action for the current conflict detected by discovery system.
     *
     * @param actionId The user given action
     * @return the conflict id on which the action was done.
     * @throws KnxCouplerException if problem occurred
     */
    int setConflict(int actionId) throws KnxCouplerException;

    /**
     * Reset and discover coupler.
     *
     * @throws KnxCouplerException if problem occurred
     */
    void discover() throws KnxCouplerException;

    /**
     * Gets the current coupler DTO.
     *
     * @return the coupler
     */
    CouplerDTO getCurrentCoupler();

}
