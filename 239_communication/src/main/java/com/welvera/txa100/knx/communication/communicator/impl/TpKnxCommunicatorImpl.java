/*
 * Exposes the TP KNX communicator as an OSGi Declarative Services component and forwards each call
 * to one of four helper communicators. The container injects the media and request-response
 * services, and activate then builds the helpers around them. Address, domain-address and
 * broadcast network-parameter work goes to the broadcast helper, which shares an address-reply
 * handler; point-to-point device work goes to the P2P helper; group values go to the multicast
 * helper; and connected-mode restart goes to the connected helper. deactivate unregisters the
 * handler and drops every helper, so calls are valid only between activation and deactivation.
 */
package com.welvera.txa100.knx.communication.communicator.impl;

import com.welvera.easy.address.model.DD0;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.LinkCommand;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.knx.communication.communicator.BroadcastCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.communicator.MulticastCommunicator;
import com.welvera.txa100.knx.communication.communicator.P2PCommunicator;
import com.welvera.txa100.knx.communication.communicator.P2PConnectedCommunicator;
import com.welvera.txa100.knx.communication.eventhandler.impl.IndividualAddressApciEventHandler;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.Txa100RequestResponseService;

import java.util.Collection;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;

@Component
@Service
public class TpKnxCommunicatorImpl implements KnxCommunicator {

	/**
	 * Injected by SCR before activate runs, and the value present at activation is the one handed
	 * to the helpers.
	 */
	@Reference
	private KnxMediaService knxMediaService;
	@Reference
	private Txa100RequestResponseService requestResponseService;
	/**
	 * Lives from activate to deactivate, is shared with the broadcast helper, and must be
	 * unregistered before it is dropped.
	 */
	private IndividualAddressApciEventHandler handler;
	private BroadcastCommunicator broadcastCommunicator;
	private P2PCommunicator p2pCommunicator;
	private MulticastCommunicator multicastCommunicator;
	private P2PConnectedCommunicator p2pConnectedCommunicator;
	
	/**
	 * Set to TP in activate and null before activation.
	 */
	protected MediaType mediaType;

	@Activate
	protected void activate(BundleContext bundleContext) {
		mediaType= MediaType.TP;
		
		// Direct call to specified TP Ia Handler
		handler = new IndividualAddressApciEventHandler(bundleContext);
		
		// Must follow the handler's creation, because the broadcast helper keeps the handler
		// reference it receives here.
		broadcastCommunicator = new TpBroadcastCommunicatorImpl(knxMediaService,handler);
		// Only the P2P helper receives the request-response service and the bundle context.
		p2pCommunicator = new TpP2PCommunicatorImpl(knxMediaService, requestResponseService, bundleContext);
		multicastCommunicator = new TpMulticastCommunicatorImpl(knxMediaService);
		p2pConnectedCommunicator = new TpP2PConnectedCommunicatorImpl(knxMediaService);
	}

	@Deactivate
	protected void deactivate() {
		// Unregistered before the field is cleared. After this, any forwarded call finds a null
		// helper.
		handler.unregister();
		handler = null;
		
		broadcastCommunicator = null;
		p2pCommunicator = null;
		multicastCommunicator  = null;
		p2pConnectedCommunicator = null;		
	}
	
	@Override
	public Collection<IndividualAddress> individualAddressesRead()
			throws KnxCommunicatorException {
		// Blocks for the broadcast helper's fixed collection window before returning.
		return broadcastCommunicator.individualAddressesRead();
	}

	@Override
	public Collection<SerialNumber> readProductSerialNumbers(IndividualAddress addr)
			throws KnxCommunicatorException {
		return p2pCommunicator.readSerialNumbers(addr);
	}

	@Override
	public void individualAddressWrite(IndividualAddress newAddress)
			throws KnxCommunicatorException {
		broadcastCommunicator.individualAddressWrite(newAddress);
	}

	@Override
	public void individualAddressSerialNumberWrite(SerialNumber sn,
			IndividualAddress newAddress) throws KnxCommunicatorException {
		broadcastCommunicator.individualAddressSerialNumberWrite(sn,newAddress);
	}

	@Override
	public IndividualAddress individualAddressSerialNumberRead(SerialNumber sn)
			throws KnxCommunicatorException {
		return broadcastCommunicator.individualAddressSerialNumberRead(sn);
	}

	/**
	 * Delegates without a timeout, while the overload below passes confirmTimeout through
	 * unchanged.
	 */
	public DD0 readDD0(IndividualAddress individualAddress) throws KnxCommunicatorException {
		return p2pCommunicator.readDD0(individualAddress);
	}

	@Override
	public DD0 readDD0(IndividualAddress individualAddress, long confirmTimeout) throws KnxCommunicatorException {
		return p2pCommunicator.readDD0(individualAddress,confirmTimeout); 
	}
	@Override
	public byte[] readDD2(IndividualAddress individualAddress) throws KnxCommunicatorException {
		return p2pCommunicator.readDD2(individualAddress);
	}
	@Override
	public void functionPropertyCommand(IndividualAddress individualAddress, int objectIndex, int propId, byte[] data) throws KnxCommunicatorException {
		p2pCommunicator.functionPropertyCommand(individualAddress, objectIndex, propId, data);
	}
	
	@Override
	public byte[] functionPropertyStateRead(
			IndividualAddress individualAddress, int objectIndex,
			int propertyId, byte[] data) throws KnxCommunicatorException {
		return p2pCommunicator.functionPropertyStateRead(individualAddress, objectIndex, propertyId, data);
	}
	
	@Override
	public void propertyWrite(IndividualAddress individualAddress,
			int objectIndex, int propertyId, int numberOfElements,
			int startIndex, byte[] data) throws KnxCommunicatorException {
		p2pCommunicator.propertyWrite(individualAddress, objectIndex, propertyId, numberOfElements, startIndex, data);
	}
	
	public void propertyWriteWithoutResponse(IndividualAddress individualAddress, int objectIndex, int propertyId,
			int numberOfElements, int startIndex, byte[] data) throws KnxCommunicatorException {
		p2pCommunicator.propertyWriteWithoutResponse(individualAddress, objectIndex, propertyId, numberOfElements, startIndex, data);
	}
	
	@Override
	public byte[] propertyRead(IndividualAddress individualAddress,
			int objectIndex, int propertyId, int numberOfElements,
			int startIndex) throws KnxCommunicatorException {
		return p2pCommunicator.propertyRead(individualAddress, objectIndex, propertyId, numberOfElements, startIndex);
	}

	@Override
	public byte[] propertyReadStandardFrame(IndividualAddress individualAddress, int objectIndex,
			int propertyId, int numberOfElements, int startIndex) throws KnxCommunicatorException {
		return p2pCommunicator.propertyReadStandardFrame(individualAddress, objectIndex, propertyId, numberOfElements, startIndex);
	}

	public void linkWrite(IndividualAddress individualAddress, int absoluteDptNumber, GroupAddress groupAddress, LinkCommand cmd, boolean transmit) throws KnxCommunicatorException {
		p2pCommunicator.linkWrite(individualAddress, absoluteDptNumber, groupAddress, cmd, transmit);
	}

	public void factoryReset(IndividualAddress addr) throws KnxCommunicatorException {
		p2pCommunicator.factoryReset(addr);
	}
	
	public void restart(IndividualAddress addr) throws KnxCommunicatorException {
		p2pCommunicator.restart(addr);
	}

	/**
	 * The only call routed to the connected-mode helper, whereas restart above uses the P2P
	 * helper.
	 */
	public void restartInConnectedMode(IndividualAddress addr) throws KnxCommunicatorException {
		 p2pConnectedCommunicator.restart(addr);
	}

	/**
	 * The P2P and broadcast variants differ only in which helper builds and sends the frame, and
	 * the broadcast one cannot name a device.
	 */
	public void networkParameterWriteP2P(IndividualAddress address, int pOT,	int pID, byte[] data)
			throws KnxCommunicatorException {
		p2pCommunicator.networkParameterWrite(address, pOT, pID, data);
	}

	public void networkParameterWriteBroadcast(int pOT, int pID, byte[] data) throws KnxCommunicatorException {
		broadcastCommunicator.networkParameterWrite(pOT, pID, data);
	}

	public void networkParameterReadP2P(IndividualAddress address, int pOT, int pID, byte[] data)
			throws KnxCommunicatorException {
		p2pCommunicator.networkParameterRead(address, pOT, pID, data);
	}

	@Override
	public void networkParameterReadBroadcast(int pOT, int pID, byte[] data) throws KnxCommunicatorException {
		broadcastCommunicator.networkParameterRead(pOT, pID, data);
	}

	/**
	 * Both groupValueWrite overloads go to the multicast helper, which sends without waiting for a
	 * reply, while groupValueRead waits for a response frame.
	 */
	public void groupValueWrite(GroupAddress groupAddress, int data) throws KnxCommunicatorException {
		multicastCommunicator.groupValueWrite(groupAddress, data);
	}

	public void groupValueWrite(GroupAddress groupAddress, byte[] data) throws KnxCommunicatorException {
		multicastCommunicator.groupValueWrite(groupAddress, data);
	}

	public byte[] groupValueRead(GroupAddress groupAddress)	throws KnxCommunicatorException {
		return multicastCommunicator.groupValueRead(groupAddress);
	}

	@Override
	public void domainAddressSerialNumberWrite(SerialNumber sn, byte[] domainAddress) throws KnxCommunicatorException {
		broadcastCommunicator.domainAddressSerialNumberWrite(sn, domainAddress);
	}

	public byte[] domainAddressSerialNumberRead(SerialNumber sn) throws KnxCommunicatorException {
		return broadcastCommunicator.domainAddressSerialNumberRead(sn);
	}

	public byte[] linkRead(IndividualAddress individualAddress, int absoluteDptNumber, int startIndex)
			throws KnxCommunicatorException {
		return p2pCommunicator.linkRead(individualAddress, absoluteDptNumber, startIndex);
	}

	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}
	
	protected void unbindKnxMediaService(KnxMediaService service) {
		// Clears the field only when the departing service is the one currently held, so an unbind
		// that arrives after a newer bind leaves the newer instance in place.
		if(this.knxMediaService == service){
			this.knxMediaService = null;
		}
	}

	protected void bindRequestResponseService(Txa100RequestResponseService requestResponseService) {
		this.requestResponseService = requestResponseService;
	}
	
	/**
	 * Same identity check as unbindKnxMediaService, so an older instance's unbind cannot wipe a
	 * newer one.
	 */
	protected void unbindRequestResponseService(Txa100RequestResponseService service) {
		if(this.requestResponseService == service){
			this.requestResponseService = null;
		}
	}	
}
