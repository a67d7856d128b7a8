/*
 * Sends point-to-point KNX application requests to a single individual address through a
 * KnxMediaService, including device descriptor, property, function property, link and network
 * parameter requests, plus restart, master reset and serial number discovery. P2PService builds
 * each request as an L_Data_cEMI frame. The frame is then sent one of two ways: through the
 * request/response path, which waits for a reply and returns it, or straight onto the data link,
 * which only reports a boolean confirmation. Media exceptions are rewrapped as
 * KnxCommunicatorException carrying the same exception code, and missing or too-short replies
 * become ERROR_PRODUCT or ERROR_MEDIA failures. Serial number discovery works differently: it
 * registers an event handler, sends the frame, sleeps for a fixed time and then returns whatever
 * replies the handler collected.
 */
package com.welvera.txa100.knx.communication.communicator.impl;

import com.google.common.primitives.Bytes;
import com.welvera.easy.address.model.DD0;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.LinkCommand;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.communicator.P2PCommunicator;
import com.welvera.txa100.knx.communication.eventhandler.impl.SerialNumberByAddressApciEventHandler;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.txa100.knx.system.KnxMediaServiceException;
import com.welvera.txa100.knx.system.Txa100RequestResponseService;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TpP2PCommunicatorImpl implements P2PCommunicator {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Milliseconds that readSerialNumbers sleeps while its handler collects replies (Thread.sleep
	 * takes milliseconds), so replies arriving after this window are not returned.
	 */
	private static final long SN_READ_WAITING_TIME = 240;
	/**
	 * Index of the return code byte in a function property reply; isCorrectResponse requires the
	 * data to be longer than this before that byte is read.
	 */
	private static final int POSITION_RETURN_CODE_FP = 2;
	/**
	 * For link reads the reply data only has to be longer than one byte to be accepted.
	 */
	private static final int POSITION_RETURN_CODE_LINK_READ = 1;

	private KnxMediaService knxMediaService;
	private Txa100RequestResponseService requestResponseService;

	private BundleContext bundleContext;

	public TpP2PCommunicatorImpl(KnxMediaService knxMediaService, Txa100RequestResponseService requestResponseService,
			BundleContext bundleContext) {
		this.knxMediaService = knxMediaService;
		this.requestResponseService = requestResponseService;
		this.bundleContext = bundleContext;
	}

	/**
	 * Reads device descriptor type 0 with the caller's timeout. A null frame from P2PService and
	 * an absent reply both end in ERROR_MEDIA, and the reply data is wrapped in DD0 unchanged.
	 */
	@Override
	public DD0 readDD0(IndividualAddress individualAddress, long timeout) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_DeviceDescriptor_Read(individualAddress.getAddress(), 1, 0,
					true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame, timeout);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading DD0 from product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get DD0 from Product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		return new DD0(response.getDataLong());
	}

	/**
	 * Delegates using the response timeout configured on the request/response service.
	 */
	@Override
	public DD0 readDD0(IndividualAddress individualAddress) throws KnxCommunicatorException {
		return readDD0(individualAddress, requestResponseService.getWaitForResponseTimeout());
	}

	/**
	 * Reads device descriptor type 2 with a fixed 1000 timeout and returns the raw reply data;
	 * unlike readDD0, no reply is reported as ERROR_PRODUCT.
	 */
	@Override
	public byte[] readDD2(IndividualAddress individualAddress) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_DeviceDescriptor_Read(individualAddress.getAddress(), 1, 2,
					true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame, 1000);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading DD2 from product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get DD2 from Product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		return response.getDataLong();
	}

	/**
	 * Waits for the reply and hands it to analyzeFPCResponse, so a null frame or a missing reply
	 * also ends in an exception there.
	 */
	@Override
	public void functionPropertyCommand(IndividualAddress individualAddress, int objectIndex, int propertyId,
			byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_FunctionPropertyCommand(individualAddress.getAddress(), 1, objectIndex,
					propertyId, data, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while function property command to product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					e, e.getExceptionCode());
		}

		analyzeFPCResponse(individualAddress, response);
	}

	/**
	 * Returns normally only when the reply data has a byte at index 2 and that byte is zero. For
	 * example, 0xFF gives ERROR_PRODUCT_FULL, while 0x05 gives ERROR_PRODUCT with the message
	 * "Error Code 5"; because the byte is signed, a value such as 0x81 appears in the message as
	 * -127.
	 */
	private void analyzeFPCResponse(IndividualAddress individualAddress, L_Data_cEMI response)
			throws KnxCommunicatorException {
		if (!isCorrectResponse(response, POSITION_RETURN_CODE_FP)) {
			throw new KnxCommunicatorException(
					"Unable to get property function response from Product :"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		byte returnCode = response.getDataLong()[2];
		if (returnCode != 0) {
			// The mask is needed because the signed byte 0xFF holds -1, so comparing it directly
			// with 0xFF would never match.
			if ((returnCode & 0xFF) == 0xFF) {
				// Special for FPC return MemFull - Must be mapped to ERROR_PRODUCT_FULL
				throw new KnxCommunicatorException(
						"Unable to add more group addresses to Product :"
								+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
						KnxCommunicationExceptionCode.ERROR_PRODUCT_FULL);
			}
			throw new KnxCommunicatorException(
					"Error Code " + returnCode + " on  get property function response from Product :"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
	}

	/**
	 * True only when the data array has more than positionReturnCode bytes, which makes the index
	 * positionReturnCode readable.
	 */
	private boolean isCorrectResponse(L_Data_cEMI response, int positionReturnCode) {
		return response != null && response.getDataLong() != null && response.getDataLong().length > positionReturnCode;
	}

	/**
	 * Returns the whole reply data, not just the state bytes, once it holds at least three bytes.
	 * A null frame, a null reply or a short reply all fall through to the ERROR_PRODUCT throw at
	 * the end.
	 */
	@Override
	public byte[] functionPropertyStateRead(IndividualAddress individualAddress, int objectIndex, int propertyId,
			byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI frame = null;
		frame = P2PService.A_FunctionPropertyState_Read(individualAddress.getAddress(), 1, objectIndex, propertyId, data,
				true);
		if (frame != null) {
			L_Data_cEMI response;
			try {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
				if (isCorrectResponse(response, POSITION_RETURN_CODE_FP)) {
					return response.getDataLong();
				}
			} catch (KnxMediaServiceException e) {
				throw new KnxCommunicatorException(
						"Datalink exception while function property state read command to product with IndividualAddress:"
								+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
						e, e.getExceptionCode());
			}
		}
		throw new KnxCommunicatorException(
				"Unable to get property function property state read :"
						+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
				KnxCommunicationExceptionCode.ERROR_PRODUCT);
	}

	/**
	 * A reply only has to be present for the write to count as successful; its content is not
	 * inspected.
	 */
	@Override
	public void propertyWrite(IndividualAddress individualAddress, int objectIndex, int propertyId, int count,
			int startIndex, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_PropertyValue_Write(individualAddress.getAddress(), 1, objectIndex,
					propertyId, count, startIndex, data, true);
			if (frame != null) {
				response = this.knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while writing property from product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get response property from Product :"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
	}

	/**
	 * Does not wait for a device reply; it fails only if the data link refuses the frame or
	 * throws.
	 */
	@Override
	public void propertyWriteWithoutResponse(IndividualAddress individualAddress, int objectIndex, int propertyId,
			int count, int startIndex, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI frame = P2PService.A_PropertyValue_Write(individualAddress.getAddress(), 1, objectIndex, propertyId,
				count, startIndex, data, true);
		dataRequestFailed(frame, "Unable to write property.");
	}

	/**
	 * Returns the raw reply data including its header; propertyReadStandardFrame relies on this
	 * and skips the first four bytes.
	 */
	@Override
	public byte[] propertyRead(IndividualAddress individualAddress, int objectIndex, int propertyId, int count,
			int startIndex) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_PropertyValue_Read(individualAddress.getAddress(), 1, objectIndex,
					propertyId, count, startIndex, true);
			if (frame != null) {
				response = this.knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading property from product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to read property from Product :"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		return response.getDataLong();
	}

	/**
	 * The delete flag is true only for LinkCommand.DELETE, so every other command is sent as an
	 * add.
	 */
	@Override
	public void linkWrite(IndividualAddress individualAddress, int dptNumber, GroupAddress groupAddress,
			LinkCommand cmd, boolean transmit) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_Link_Write(individualAddress.getAddress(), 1, dptNumber,
					cmd == LinkCommand.DELETE, transmit, groupAddress.getAddress(), true);

			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Exception while writing link to product with IndividualAddress:"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException(
					"Unable to get response property from Product :"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		// This check applies only to ADD, and a reply whose byte 1 has zero in its low four bits
		// is mapped to ERROR_PRODUCT_FULL; replies to DELETE are not inspected.
		if (response.getDataLong() != null && (response.getDataLong()[1] & 0xF) == 0
				&& LinkCommand.ADD.equals(cmd)) {
			throw new KnxCommunicatorException(
					"Unable to add more group addresses to Product :"
							+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
					KnxCommunicationExceptionCode.ERROR_PRODUCT_FULL);
		}
	}

	/**
	 * Returns the reply data when it is longer than one byte. A null frame, a null reply or a
	 * short reply ends in ERROR_PRODUCT.
	 */
	@Override
	public byte[] linkRead(IndividualAddress individualAddress, int dptNumber, int startIndex)
			throws KnxCommunicatorException {
		L_Data_cEMI frame = P2PService.A_Link_Read(individualAddress.getAddress(), 1, dptNumber, startIndex, true);
		if (frame != null) {
			L_Data_cEMI response;
			try {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
				if (isCorrectResponse(response, POSITION_RETURN_CODE_LINK_READ)) {
					return response.getDataLong();
				}
			} catch (KnxMediaServiceException e) {
				throw new KnxCommunicatorException(
						"Exception while writing link to product with IndividualAddress:"
								+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
						e, e.getExceptionCode());
			}
		}
		throw new KnxCommunicatorException(
				"Unable to get link read :"
						+ KnxUtil.toString(individualAddress.getAddress(), 3, '.', false),
				KnxCommunicationExceptionCode.ERROR_PRODUCT);
	}

	/**
	 * Sent on the data link without waiting for a reply, so success only means the request was
	 * confirmed locally.
	 */
	@Override
	public void factoryReset(IndividualAddress addr) throws KnxCommunicatorException {

		L_Data_cEMI request = null;
		request = P2PService.A_Master_Reset(addr.getAddress(), 1, true, (byte) 2, (byte) 0);
		dataRequestFailed(request, "Unable to Factory Reset Local confirmation of frame request ");
	}

	/**
	 * Like factoryReset, success only reflects the local data link confirmation, not that the
	 * device actually restarted.
	 */
	@Override
	public void restart(IndividualAddress addr) throws KnxCommunicatorException {

		L_Data_cEMI request = null;

		request = P2PService.A_Restart(addr.getAddress(), 1, true);
		dataRequestFailed(request, "Unable to Restart Local confirmation of frame request ");
	}

	/**
	 * Sent without waiting for a reply, so only local send failures are reported.
	 */
	@Override
	public void networkParameterWrite(IndividualAddress address, int objectType, int pID, byte[] testInfo)
			throws KnxCommunicatorException {
		L_Data_cEMI request = null;
		request = P2PService.A_NetworkParameter_Write(address.getAddress(), 1, objectType, pID, testInfo, true);
		dataRequestFailed(request, "Unable to write network parameter");
	}

	/**
	 * Unlike the other reads, both a media exception and a missing reply map to ERROR_MEDIA, and
	 * the original exception code is not kept.
	 */
	@Override
	public byte[] networkParameterRead(IndividualAddress address, int objectType, int pID, byte[] data)
			throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_NetworkParameter_Read(address.getAddress(), 1, objectType, pID, data, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading network parameter with individual address" + address.toString(),
					e, KnxCommunicationExceptionCode.ERROR_MEDIA);
		}

		if (response == null) {
			throw new KnxCommunicatorException("Unable to get network parameter",
					KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		return response.getDataLong();
	}

	/**
	 * Returns normally when the data link accepts the frame. A false result throws ERROR_MEDIA,
	 * and a media exception is rethrown with its own code; in both cases the frame's text is
	 * appended to the message.
	 */
	private void dataRequestFailed(L_Data_cEMI request, String message) throws KnxCommunicatorException {

		try {

			if (!this.knxMediaService.dataRequestOnDataLink(request)) {
				throw new KnxCommunicatorException(message + request.toString(),
						KnxCommunicationExceptionCode.ERROR_MEDIA);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(message + request.toString(), e, e.getExceptionCode());
		}
	}

	/**
	 * Concatenates only the element bytes from each chunk, copying one byte per element. For
	 * example, count 23 with startIndex 5 reads 10 elements at 5, 10 at 15 and 3 at 25, and
	 * returns 23 bytes.
	 */
	@Override
	public byte[] propertyReadStandardFrame(IndividualAddress individualAddress, int objectIndex, int propertyId,
			int count, int startIndex) throws KnxCommunicatorException {
		List<Byte> byteArray = new ArrayList<>();
		// Read in chunks of at most 10 elements; the values follow a 4-byte header in each response
		for (int i = 0; i < (count / 10); i++) {
			int length = 10;
			byte[] results = propertyRead(individualAddress, objectIndex, propertyId, length, startIndex);
			byteArray.addAll(Bytes.asList(Arrays.copyOfRange(results, 4, 4 + length)));
			// Advances by the number of elements just read so the next chunk continues where this
			// one ended.
			startIndex = startIndex + length;
		}
		// Reads the remainder chunk; startIndex needs no further advance because this is the last
		// read. A count of 0 sends no request and returns an empty array.
		if ((count % 10) > 0) {
			int length = (count % 10);
			byte[] results = propertyRead(individualAddress, objectIndex, propertyId, length, startIndex);
			byteArray.addAll(Bytes.asList(Arrays.copyOfRange(results, 4, 4 + length)));
		}
		return Bytes.toArray(byteArray);
	}

	/**
	 * Reads property 11 of object 0 with a raw data request and returns every serial number the
	 * handler received within SN_READ_WAITING_TIME, so the result may be empty.
	 */
	@Override
	public Collection<SerialNumber> readSerialNumbers(IndividualAddress individualAddress)
			throws KnxCommunicatorException {

		L_Data_cEMI frame = P2PService.A_PropertyValue_Read(individualAddress.getAddress(), 1, /* objectIndex = */ 0,
				/* propertyId = */ 11, /* count = */ 1, /* startIndex = */ 1, /* acknowledge = */ true);
		SerialNumberByAddressApciEventHandler handler = new SerialNumberByAddressApciEventHandler(bundleContext,
				individualAddress);
		// The handler is registered before sending so that a fast reply is not missed.
		handler.register();
		try {
			// The instanceof check also skips sending when P2PService returned null.
			if (frame instanceof L_Data_cEMI) {
				// A refused send is only logged; the method still waits and returns whatever the
				// handler collected.
				if (!this.knxMediaService.rawDataRequestOnDataLink(frame)) {
					logger.error("Could not send the frame {}, dataRequest returned false", frame);
				}
			}
			Thread.sleep(SN_READ_WAITING_TIME);
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while reading IA from product in Prog Mode", e,
					e.getExceptionCode());
		} catch (InterruptedException e) {
			throw new KnxCommunicatorException(
					"Datalink exception while waitingg IA from product in Prog Mode", e,
					KnxCommunicationExceptionCode.OTHER_ERROR);
		} finally {
			// Runs in finally so the handler is unregistered on every path, including the
			// exception paths.
			handler.unregister();
		}
		return handler.getSerialNumbers();
	}

}
