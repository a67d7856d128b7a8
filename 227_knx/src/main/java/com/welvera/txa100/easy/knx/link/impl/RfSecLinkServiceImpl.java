package com.welvera.txa100.easy.knx.link.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.model.LinkCommand;
import com.welvera.easy.link.model.LinkServiceContext;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.easy.knx.link.LinkService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the RfSec implementation of the LinkService interface.
 * 
 */
public class RfSecLinkServiceImpl extends AbstractLinkService implements LinkService {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static final int RETURN_CODE_OK = 0;

	private static final int RETURN_CODE_POSITION = 2;

	private static final String IN_CHANNEL = " in Channel ";

	private static final String TO_DATAPOINT = " to Datapoint ";

	private static final String GROUP_ADDRESS = " group address ";

	private static final String COULDN_T = "Couldn't ";

	private CouplerFiltersControllerService couplerFiltersControllerService;

	/**
	 * Creates the RF SEC link service.
	 * 
	 * @param communicator
	 *           KNX communicator
	 * @param couplerFiltersControllerService
	 *           service controlling the coupler filters
	 */
	public RfSecLinkServiceImpl(KnxCommunicator communicator, CouplerFiltersControllerService couplerFiltersControllerService) {
		super(communicator);
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addOrDeleteGroupAddress(LinkServiceContext context, GroupAddress groupAddr, LinkCommand cmd) throws GroupLinkException {

		// This service only handles extended group addresses, because it needs the serial number
		// they carry.
		ExtendedGroupAddress groupAddress = (ExtendedGroupAddress) groupAddr;

		checkArguments(context.getIndividualAddress(), groupAddress);

		// This enum value is shared, so setting a cause on it later changes it for every other
		// user of the same constant.
		GroupLinkExceptionCode groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_ADD_GROUP_ADDRESS;
		// Bit 0 of the first data byte selects the action: 0 adds, 1 deletes.
		byte knxCommand = (byte) 0x00; // for add
		if (cmd == LinkCommand.DELETE) {
			// for delete set the lowest bit
			knxCommand |= (byte) 0x01;
			groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_DELETE_GROUP_ADDRESS;
		}

		// compute the datapoint number (in device = offset + dp nb)
		int datapointNumber = context.getBaseOffset().intValue() + context.getDptNumber().intValue();

		// generate data
		byte[] data = generateData(datapointNumber, groupAddress, knxCommand);
		// The filters are locked only for the duration of the write; finally always releases them,
		// even when starting them failed.
		try {
			logger.info(cmd.name() + " A LINK: try to " + cmd.name().toLowerCase() + " a link with parameter " + context.getIndividualAddress().toString() + " "
					+ context.getObjectIndex());
			// start and lock the filter
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());

			// call function property command
			communicator.functionPropertyCommand(context.getIndividualAddress(), context.getObjectIndex(), 0x3F, data);
		} catch (AbstractKnxException e) {
			// get exception code
			if (e.getExceptionCode() != null) {
				// pass media and product errors on as cause
				switch (e.getExceptionCode()) {
				case ERROR_MEDIA:
				case ERROR_PRODUCT:
					// Only media and product errors get a cause code; every other failure reaches
					// the caller without one.
					groupLinkExceptionCode.setCauseExceptionCode(e.getExceptionCode());
					throw new GroupLinkException(COULDN_T + cmd + GROUP_ADDRESS + groupAddress + TO_DATAPOINT + context.getDptNumber() + IN_CHANNEL, e, groupLinkExceptionCode);
				default:
					break;
				}
			}
			throw new GroupLinkException(COULDN_T + cmd + GROUP_ADDRESS + groupAddress + TO_DATAPOINT + context.getDptNumber() + IN_CHANNEL, e, groupLinkExceptionCode);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	private void checkArguments(IndividualAddress individualAddress, ExtendedGroupAddress groupAddress) throws GroupLinkException {
		if (groupAddress == null) {
			throw new GroupLinkException("null Argument", GroupLinkExceptionCode.BAD_ARGUMENT);
		}

		if (individualAddress == null) {
			throw new GroupLinkException("Could not retrieve the product address from context", GroupLinkExceptionCode.COULD_NOT_GET_INDIVIDUAL_ADDRESS);
		}
	}

	/**
	 * Layout is flags, a zero byte, the serial number bytes, then the 16-bit group address and
	 * datapoint number, all big-endian. This assumes the serial is six bytes: more overflows the
	 * 12-byte buffer, fewer leaves zero bytes at the end.
	 */
	private byte[] generateData(int datapointNumber, ExtendedGroupAddress groupAddress, byte flags) {

		// generate data
		ByteBuffer data = ByteBuffer.allocate(12);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put(flags); // add or delete
		data.put((byte) 0x00);
		// serial number of the group address, then the group address itself
		data.put(groupAddress.getSerialNumber().getBytes());
		// Both values are cut to their low 16 bits, so numbers of 65536 or more wrap.
		data.putShort((short) groupAddress.getAddress());
		data.putShort((short) datapointNumber);
		return data.array();
	}

	@Override
	public Map<Integer, Set<GroupAddress>> readGroupAddresses(LinkServiceContext context, Long channelId,int[] dptNumbers)
			throws GroupLinkException {

		logger.debug("READ ALL LINKS: try to read all group addresses with parameter " + context.getIndividualAddress().toString() + " "
				+ context.getObjectIndex() + " " + channelId);

		// group addresses group by datapoint to return
		Map<Integer, Set<GroupAddress>> groupAddressMap = new HashMap<Integer, Set<GroupAddress>>();
		// Any exception other than AbstractKnxException still runs finally, but is not turned into
		// a GroupLinkException.
		try {

			// retrieve group addresses linked to the current product
			Map<Integer, Set<GroupAddress>> productGroupAddressMap = readGroupAddressByProduct(context.getIndividualAddress(), context.getObjectIndex());

			int datapointNumber;
			// for each datapoint number
			for (int dpNumber : dptNumbers) {

				// compute the datapoint number
				datapointNumber = context.getBaseOffset() + dpNumber;

				// add entry for the datapoint
				// check if group addresses are retrieved linked to the current datapoint
				if (productGroupAddressMap.containsKey(datapointNumber)) {
					// Keys in the result are the datapoint numbers as the caller passed them, not
					// the device numbers with the offset added; datapoints that have no links get
					// no entry at all.
					groupAddressMap.put(dpNumber, productGroupAddressMap.get(datapointNumber));
				}
			}
		} catch (AbstractKnxException e) {
			handleException(channelId, GroupLinkExceptionCode.COULD_NOT_READ_GROUP_ADDRESS, e);
		} finally {
			// stop KNX media access
			couplerFiltersControllerService.unlockAndStopFilters();
		}
		// Only reached without error; handleException always throws.
		return groupAddressMap;
	}

	/**
	 * Retrieve all group addresses linked to the current product
	 * 
	 * @param individualAddress
	 *           of the current device
	 * @param objectIndex
	 *           interface object index of the functionality
	 * @return all group addresses linked to the current product
	 * @throws AbstractKnxException
	 *            if an error occurs during the processing
	 */
	private Map<Integer, Set<GroupAddress>> readGroupAddressByProduct(IndividualAddress individualAddress, Integer objectIndex) throws AbstractKnxException {

		// The index is sent as one byte, so after 255 reads it wraps to 0 and the device is asked
		// again from the start.
		int iterator = 0;
		int returnCode = RETURN_CODE_OK;

		// group addresses by datapoint to return
		Map<Integer, Set<GroupAddress>> groupAddressMap = new HashMap<Integer, Set<GroupAddress>>();

		try {
			// start and lock the filter
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
			// Reads one entry per request until the device gives a non-zero return code; if it
			// never does, this loop does not end.
			do {
				returnCode = functionPropertyReadWithIterator(individualAddress, objectIndex, groupAddressMap, iterator);
				iterator++;
			} while (returnCode == RETURN_CODE_OK);
			return groupAddressMap;

		} finally {
			// stop KNX media access
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	private int functionPropertyReadWithIterator(IndividualAddress individualAddress, int objectIndex, Map<Integer, Set<GroupAddress>> groupAddressMap, int iterator)
			throws KnxCommunicatorException {
		// generate data for read
		byte[] data = generateDataForFunctionPropertyStateRead(iterator);

		// call functionPropertyRead

		byte[] result = communicator.functionPropertyStateRead(individualAddress, objectIndex, 0x3F, data);

		// retrieve return code and determine next iteration
		int returnCode = readFunctionPropertyReadResponse(result, groupAddressMap);
		return returnCode;
	}

	/**
	 * Handles an exception
	 * 
	 * @param channelId
	 *           of channel the group addresses were read on
	 * @param groupLinkExceptionCode
	 *           exception code in case of error
	 * @param e
	 *           abstract knx exception
	 * @throws GroupLinkException
	 *            always, wrapping the given exception
	 */
	private void handleException(Long channelId, GroupLinkExceptionCode groupLinkExceptionCode, AbstractKnxException e) throws GroupLinkException {

		// check if cause exception code is available
		if (e.getExceptionCode() != null) {
			// pass media and product errors on as cause
			switch (e.getExceptionCode()) {
			// For media and product errors the cause is recorded on the shared enum constant
			// before throwing.
			case ERROR_MEDIA:
				groupLinkExceptionCode.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_MEDIA);
				throw new GroupLinkException(MessageFormat.format(MESSAGE_ERROR_COULDNT_READ, channelId, " of a FecProduct - Error Media exception"), e,
						groupLinkExceptionCode);
			case ERROR_PRODUCT:
				groupLinkExceptionCode.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_PRODUCT);
				throw new GroupLinkException(MessageFormat.format(MESSAGE_ERROR_COULDNT_READ, channelId, " of a FecProduct- Error Product exception"), e,
						groupLinkExceptionCode);
			default:
				break;
			}
		}
		// create exception without exception code from KNX
		throw new GroupLinkException(MessageFormat.format(MESSAGE_ERROR_COULDNT_READ, channelId, ""), e, groupLinkExceptionCode);
	}

	/**
	 * Generates data for function property read
	 * 
	 * @param iteratorValue
	 *           current number of iteration
	 * @return byte array with data to read at gateway
	 */
	private byte[] generateDataForFunctionPropertyStateRead(int iteratorValue) {

		// generate data
		ByteBuffer data = ByteBuffer.allocate(2);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put((byte) 0x00); // read....
		data.put((byte) iteratorValue);

		return data.array();
	}

	/**
	 * Read function property read response.
	 * 
	 * @param result
	 *           byte array to read function property from
	 * @param groupAddressListResult
	 *           map to write any new found group address to
	 * @return zero if a group address was read and more may follow; any other value ends the reading
	 */
	private int readFunctionPropertyReadResponse(byte[] result, Map<Integer, Set<GroupAddress>> groupAddressListResult) {

		// determine return code value
		int returnCode = result[RETURN_CODE_POSITION];

		// check if no error occurs
		if (returnCode == RETURN_CODE_OK) {
			// prepare response object
			GroupAddress groupAddress = getGroupAddressFromFunctionPropertyStateReadResponse(result);

			// read datapoint number
			int readDpNumber = getDptNumberFromFunctionPropertyReadResponse(result);

			// store group address and datapoint number in map
			addGroupAddressToMap(groupAddressListResult, readDpNumber, groupAddress);

		}

		return returnCode;
	}

	/**
	 * Retrieve datapoint number from function property state read response
	 * 
	 * @param result
	 *           byte array returned by the KNX communicator
	 * @return datapoint number
	 */
	private int getDptNumberFromFunctionPropertyReadResponse(byte[] result) {
		// dp number is stored as 16bit value within bytes 12 and 13
		// take this bytes from the string - offset is the end value (non inclusive !!!)
		byte[] dpNumberPart = Arrays.copyOfRange(result, 12, 14);
		// transform bytes into integer (BigInteger is used because of required
		// unsigned 16 bit)
		BigInteger dpNumberPartAsInt = new BigInteger(1, dpNumberPart);
		// get integer value
		return dpNumberPartAsInt.intValue();
	}

	/**
	 * Retrieve group address from function property state read response
	 * 
	 * @param result
	 *           byte array returned by the KNX communicator
	 * @return group address
	 */
	private GroupAddress getGroupAddressFromFunctionPropertyStateReadResponse(byte[] result) {
		// serial is stored as 48bit, take this bytes from the string - offset is the end value (non inclusive !!!)
		byte[] serialNumberPart = Arrays.copyOfRange(result, 4, 10);
		// group address is stored as 16bit, take this bytes from the string - offset is the end value (non inclusive !!!)
		byte[] groupAddressPart = Arrays.copyOfRange(result, 10, 12);
		// transform bytes into integer (BigInteger is used because of required unsigned 16 bit)
		BigInteger b = new BigInteger(1, groupAddressPart);
		// Bytes 4 to 9 hold the serial and bytes 10 to 11 the address, so the response must be at
		// least 14 bytes long or copyOfRange pads it with zeros.
		SerialNumber sn = new SerialNumber(serialNumberPart);
		return new ExtendedGroupAddress(b.intValue(), sn);
	}

	/**
	 * Duplicate addresses under the same datapoint collapse into one entry in the set.
	 */
	private void addGroupAddressToMap(Map<Integer, Set<GroupAddress>> groupAddressMap, int readDpNumber, GroupAddress groupAddress) {
		// get group addresses already stored in map (null if the map doesn't contain an entry)
		Set<GroupAddress> groupAddressList = groupAddressMap.get(readDpNumber);
		// check if there is already an entry for the given datapoint
		if (groupAddressList == null) {
			// create new list
			groupAddressList = new HashSet<GroupAddress>();

		}
		// add the new group address to the list
		groupAddressList.add(groupAddress);

		// write list with group addresses back to map; valid also for initially empty lists
		groupAddressMap.put(readDpNumber, groupAddressList);

	}

	@Override
	public String getMediaProperty() {
		return "RF";
	}

	@Override
	public ProductProfile getProductProfileProperty() {
		return ProductProfile.SEC;
	}

}
