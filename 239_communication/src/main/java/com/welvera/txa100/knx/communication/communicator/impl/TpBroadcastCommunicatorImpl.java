/*
 * Sends KNX broadcast application-layer requests through the media service and turns the replies
 * into addresses or raw bytes. Each operation builds an L_Data_cEMI frame with a BroadcastService
 * factory. Writes go through dataRequestFailed, which sends on the data link and turns a false
 * result or a media exception into a KnxCommunicatorException. Serial-number, network-parameter
 * and domain-address reads instead wait for one reply frame from the request-response path.
 * Reading all individual addresses works differently: it sends a raw frame, sleeps for a fixed
 * window, and then asks the shared IndividualAddressApciEventHandler for what it has gathered.
 */
package com.welvera.txa100.knx.communication.communicator.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.knx.communication.communicator.BroadcastCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.eventhandler.impl.IndividualAddressApciEventHandler;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.KnxMediaServiceException;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.BroadcastService;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TpBroadcastCommunicatorImpl implements BroadcastCommunicator {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private static final String DATA_REQUEST_FAILED_MESSAGE = "Unable to get Local confirmation of frame request";
	/**
	 * Milliseconds that individualAddressesRead sleeps before reading the handler, so every call
	 * that gets past the send blocks at least this long.
	 */
	private static final long INDIVIDUAL_ADDRESS_READ_WAITING_TIME = 520;
	private KnxMediaService knxMediaService;
	/**
	 * Created by TpKnxCommunicatorImpl at activation and unregistered there on deactivation; this
	 * class only reads the addresses it has collected.
	 */
	private IndividualAddressApciEventHandler handler;

	public TpBroadcastCommunicatorImpl(KnxMediaService knxMediaService,
			IndividualAddressApciEventHandler handler) {
		this.knxMediaService = knxMediaService;
		this.handler = handler;
	}

	@Override
	public Collection<IndividualAddress> individualAddressesRead()
			throws KnxCommunicatorException {
		L_Data_cEMI frame = BroadcastService.A_IndividualAddress_Read(
				1, true);
		try {
			// A null frame fails this check, so nothing is sent, but the method still sleeps and
			// returns whatever the handler holds.
			if (frame instanceof L_Data_cEMI) {
				// Uses the raw data-link send rather than dataRequestFailed, and a false result
				// aborts before the wait.
				if (!this.knxMediaService.rawDataRequestOnDataLink(frame)) {
					throw new KnxCommunicatorException(
							"Could not send the frame {0}, dataRequest returned false",
							KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
				}
			}
			// Responses are collected by the handler while waiting
			Thread.sleep(INDIVIDUAL_ADDRESS_READ_WAITING_TIME);

		} catch (KnxMediaServiceException e) {
			// Media failures keep the media service's own exception code, while an interrupted
			// wait is reported as OTHER_ERROR.
			throw new KnxCommunicatorException(
					"Datalink exception while reading IA from product in Prog Mode",
					e, e.getExceptionCode());
		} catch (InterruptedException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while waitingg IA from product in Prog Mode",
					e, KnxCommunicationExceptionCode.OTHER_ERROR);
		}
		// Read only after the wait, so replies that the handler received during the window are
		// included.
		return handler.getIndividualAddresses();
	}

	@Override
	public void individualAddressWrite(IndividualAddress newAddress)
			throws KnxCommunicatorException {
		L_Data_cEMI request = null;

		request = BroadcastService.A_IndividualAddress_Write(
				1, newAddress.getAddress(), true);
		dataRequestFailed(request, DATA_REQUEST_FAILED_MESSAGE);
	}

	@Override
	public IndividualAddress individualAddressSerialNumberRead(SerialNumber sn)
			throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = BroadcastService.A_IndividualAddressSerialNumber_Read(
					1, sn.getBytes(), true);
			// A null frame leaves response null and ends in the "Unable to get" exception below,
			// not in a media error.
			if (frame != null) {
				response = knxMediaService
						.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading IA from product with SN:"
							+ sn.toString(), e,
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get IndividualAddress from Product SN: "
							+ sn.toString(),
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		// The address comes from the reply frame's source, meaning the device that answered, not
		// from the payload.
		return new IndividualAddress(response.getSource());
	}

	@Override
	public void individualAddressSerialNumberWrite(SerialNumber sn,
			IndividualAddress newAddress) throws KnxCommunicatorException {
		L_Data_cEMI request = null;

		request = BroadcastService.A_IndividualAddressSerialNumber_Write(
				1, sn.getBytes(),
				newAddress.getAddress(), true);
		dataRequestFailed(request, DATA_REQUEST_FAILED_MESSAGE);

	}
	@Override
	public void networkParameterWrite(int pOT, int pID, byte[] testInfo) throws KnxCommunicatorException {
		L_Data_cEMI request = null;

		request = BroadcastService.A_NetworkParameter_Write(
				1, pOT, pID,
				testInfo, true);

		dataRequestFailed(request, DATA_REQUEST_FAILED_MESSAGE);
	}

	@Override
	public byte[] networkParameterRead(int pOT, int pID, byte[] testInfo) throws KnxCommunicatorException {
		L_Data_cEMI response = null;

		try {
			L_Data_cEMI frame = BroadcastService.A_NetworkParameter_Read(
					1, pOT, pID,
					testInfo, true);
			if (frame != null) {
				response = knxMediaService
						.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading network parameter", e,
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}

		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get network parameter",
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}

		// Returns the reply frame's raw data from getDataLong, and callers interpret the bytes.
		return response.getDataLong();	
	}

	/**
	 * Maps both failure forms to KnxCommunicatorException. A false return gets ERROR_MEDIA, while
	 * a KnxMediaServiceException is logged with the frame and rethrown with its own code and as
	 * the cause.
	 */
	private void dataRequestFailed(L_Data_cEMI request, String message)
			throws KnxCommunicatorException {
		try {
			if (!knxMediaService.dataRequestOnDataLink(request)) {
				throw new KnxCommunicatorException(message + request.toString(),
						KnxCommunicationExceptionCode.ERROR_MEDIA);
			}
		} catch (KnxMediaServiceException e) {
			logger.error("A frame could not be sent : {}", request, e);
			throw new KnxCommunicatorException(message + request.toString(), e,
					e.getExceptionCode());
		}
	}
	/**
	 * Overload that can target one device. With address 0x0000 the frame keeps the broadcast form
	 * the factory built. Any other value, for example 0x1101, becomes the destination, and the
	 * system-broadcast flag is cleared.
	 */
	public void networkParameterWrite(IndividualAddress address, int pOT, int pID, byte[] testInfo) throws KnxCommunicatorException {
		L_Data_cEMI request = null;

		request = BroadcastService.A_NetworkParameter_Write(
				1, pOT, pID,
				testInfo, true);
		if (address.getAddress() != 0x0000) {
			// not broadcast 
			request.setDestination(address.getAddress());
			request.setSystemBroadcast(false);
		}
		dataRequestFailed(request, DATA_REQUEST_FAILED_MESSAGE);
	}

	@Override
	public void domainAddressSerialNumberWrite(SerialNumber sn, byte[] domainAddress) throws KnxCommunicatorException {
		L_Data_cEMI request = null;

		request = BroadcastService.A_DomainAddressSerialNumber_Write(
				1, sn.getBytes(),
				domainAddress, true);
		dataRequestFailed(request, DATA_REQUEST_FAILED_MESSAGE);
	}

	@Override
	public byte[] domainAddressSerialNumberRead(SerialNumber sn)	throws KnxCommunicatorException {
		L_Data_cEMI response = null;

		try {
			L_Data_cEMI frame = BroadcastService.A_DomainAddressSerialNumber_Read(
					1, sn.getBytes(),
					true);
			if (frame != null) {
				response = knxMediaService
						.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading DomainAddress from product with SN:"
							+ sn.toString(), e,
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}

		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get DomainAddress from Product SN: "
							+ sn.toString(),
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}

		// Like networkParameterRead, returns the raw reply bytes without decoding them.
		return response.getDataLong();	
	}
}
