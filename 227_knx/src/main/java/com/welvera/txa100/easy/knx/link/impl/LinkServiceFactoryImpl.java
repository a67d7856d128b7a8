/*
 * Builds a fixed list of link services when the component activates: RF SEC, TP FEC and TP SEC, in
 * that order. Each one is built from the communicator and coupler filter service that the
 * framework injected. The TP SEC instance is also kept in its own field. Deactivation empties and
 * drops the list, so both getters return null until the next activation.
 */
package com.welvera.txa100.easy.knx.link.impl;

import com.welvera.txa100.easy.knx.link.LinkService;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Factory providing the available LinkService implementations (RF SEC, TP FEC and TP SEC).
 */
@Component
@Service
public class LinkServiceFactoryImpl implements LinkServiceFactory {

	@Reference
	private KnxCommunicator communicator;

	@Reference
	private CouplerFiltersControllerService couplerFiltersControllerService;

	private TpSecLinkServiceImpl tpSecLinkService;

	private Collection<LinkService> linkServices;

	@Activate
	protected void activate() {
		init();
	}

	private void init() {
		linkServices = new ArrayList<LinkService>();
		// Only the RF service gets the coupler filter service. Each service keeps the references
		// it was given here, so a later rebind does not reach it.
		linkServices.add(new RfSecLinkServiceImpl(communicator, couplerFiltersControllerService));
		linkServices.add(new TpFecLinkServiceImpl(communicator));
		// The same instance goes into the list, so getTpSecLinkService returns one of the listed
		// services.
		tpSecLinkService = new TpSecLinkServiceImpl(communicator);
		linkServices.add(tpSecLinkService);
	}

	@Deactivate
	protected void deactivate() {
		linkServices.clear();
		linkServices = null;
		tpSecLinkService = null;
	}

	@Override
	public synchronized Collection<LinkService> getLinkservices() {
		// Returns the live list, not a copy.
		return linkServices;
	}
	
	@Override
	public synchronized LinkService getTpSecLinkService() {
		return tpSecLinkService;
	}
	
	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	protected void unbindCommunicator(KnxCommunicator communicator) {
		// Clears the field only for the same instance, so unbinding an old service does not wipe a
		// newer one already bound.
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

	protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
		if (this.couplerFiltersControllerService == service) {
			this.couplerFiltersControllerService = null;
		}
	}



}
