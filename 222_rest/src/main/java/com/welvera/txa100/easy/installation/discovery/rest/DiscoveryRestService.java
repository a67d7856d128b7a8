/*
 * Declares the REST operations for product discovery: reading the state of a one-off run, starting
 * it in one of two modes, stopping or finishing it, and reading or changing the cyclic discovery
 * settings.
 */
package com.welvera.txa100.easy.installation.discovery.rest;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.txa100.easy.installation.discovery.rest.dto.CyclicDiscoveryDTO;
import com.welvera.txa100.easy.installation.discovery.rest.dto.DiscoveryDTO;

public interface DiscoveryRestService {

	public DiscoveryDTO getDiscovery();

	public void startDiscoveryFactory();

	public void startDiscoveryExisting();

	public void stopDiscovery();

    CyclicDiscoveryDTO getCyclicDiscovery();

    void activateOrExtendAutomaticCyclicDiscoveryPeriod();

    void updateCyclicDiscovery(CyclicDiscoveryDTO cyclicDiscoveryDTO) throws ProductException;

    void finishDiscovery();
}
