package com.welvera.txa100.link.session;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Collection;

/**
 * Base contract for objects that write requests into the EAZ configuration; failures surface as
 * AddressingException.
 */
public interface Persister {

    /**
     * Enregistre des requêtes dans EAZ
     * @param requests
     * @throws AddressingException
     */
    public void persist(Collection<Request> requests) throws AddressingException;


}
