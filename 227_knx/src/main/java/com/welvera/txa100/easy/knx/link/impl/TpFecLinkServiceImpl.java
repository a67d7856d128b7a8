package com.welvera.txa100.easy.knx.link.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.exception.ReadGroupAddressException;
import com.welvera.easy.link.model.LinkCommand;
import com.welvera.easy.link.model.LinkServiceContext;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.easy.knx.link.LinkService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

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
 * The Class TpFecLinkServiceImpl.
 * 
 */
public class TpFecLinkServiceImpl extends AbstractTpLinkService  implements LinkService {

	/** Logger. */
	private final Logger logger = LoggerFactory
			.getLogger(this.getClass());

	/**
	 * Instantiates a new fec link service impl.
	 * 
	 * @param communicator
	 *            the communicator
	 */
	public TpFecLinkServiceImpl(final KnxCommunicator communicator) {
		super(communicator);
	}

	/**
	 * Add or delete group address.
	 *
	 * @param context the context
	 * @param groupAddress
	 *            the group address
	 * @param cmd
	 *            the cmd
	 * @throws GroupLinkException
	 *             the group link exception
	 */
	@Override
	protected void addOrDeleteGroupAddress(final LinkServiceContext context,
                                           final GroupAddress groupAddress, final LinkCommand cmd)
			throws GroupLinkException {

		// Starts as the add code and is swapped for the delete code below, so a failure reports
		// which command was attempted.
		GroupLinkExceptionCode groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_ADD_GROUP_ADDRESS;
		checkArguments(context.getIndividualAddress(), groupAddress);
		// The command byte is built from bits: base 0x04, plus 0x02 for delete and 0x01 when the
		// context transmits. Example: delete with transmit gives 0x07, and a plain add gives 0x04.
		byte knxCommand = 4;
		if (cmd == LinkCommand.DELETE) {
			knxCommand |= 2;
			groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_DELETE_GROUP_ADDRESS;
		}
		if(context.isTransmit()) {
			knxCommand |= 1;
		}
		// 0x04 is the knxCommand for Fec products
		byte[] data = generateDataForAddOrDeleteGroupAddress(context.getDptNumber(), groupAddress, knxCommand);
		try {
			logger.info(cmd.name() + " A LINK: try to " + cmd.name().toLowerCase() + " a link with parameter "
					+ context.getIndividualAddress().toString() + " " + context.getObjectIndex());
			// Written to property 63 of the object at the context's object index. The read path
			// queries the same property number.
			communicator.functionPropertyCommand(context.getIndividualAddress(),
					context.getObjectIndex(), 63, data);
		} catch (final KnxCommunicatorException e) {
			// Only media, product and product-full errors are attached as the cause. Any other
			// code, or none, leaves the cause untouched.
			if (e.getExceptionCode() != null) {
				// add cause exception code
				switch (e.getExceptionCode()) {
					case ERROR_MEDIA:
					case ERROR_PRODUCT_FULL:
					case ERROR_PRODUCT:
						groupLinkExceptionCode.setCauseExceptionCode(e.getExceptionCode());
						break;
					default:
						break;
				}
			}
			// Every communicator failure ends up here, wrapped with the add or delete code chosen
			// above.
			throw new GroupLinkException(
					MessageFormat
							.format("Could not {0} group address {1} to Datapoint {2} in Channel ",
									cmd,
									groupAddress, context.getDptNumber()), e, groupLinkExceptionCode);
		}
	}

	/**
	 * Generate data for add or delete group address.
	 * 
	 * @param datapointNumber
	 *            the datapoint number
	 * @param groupAddress
	 *            the group address
	 * @param knxCommand
	 *            the knx command
	 * @return the byte[]
	 */
	private byte[] generateDataForAddOrDeleteGroupAddress(
			final int datapointNumber, final GroupAddress groupAddress,
			final byte knxCommand) {
		// Twelve-byte payload: command, one reserved byte, six reserved bytes, group address,
		// datapoint number. A freshly allocated buffer is zero-filled, so the reserved bytes are
		// 0.
		final ByteBuffer data = ByteBuffer.allocate(12);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put(knxCommand);			// offset 0 : KNX Command
		data.put((byte) 0);				// offset 1 : Reserved
		data.put(new byte[6]);			// offset 2 : Reserved
		// The cast keeps the low 16 bits. Big-endian order puts the high byte at offset 8.
		data.putShort((short) groupAddress.getAddress());	// offset 8 : Group Address
		data.putShort((short) datapointNumber);			// offset 10 : Absolute Datapoint Number
		return data.array();
	}

	/**
	 * Read group addresses.
	 *
	 * @param context the context
	 *
	 * @param channelId the channel id
	 * @param dptNumbers the datapoint number array
	 * @return the map
	 * @throws GroupLinkException
	 *             the group link exception
	 */
	@Override
	public Map<Integer, Set<GroupAddress>> readGroupAddresses(
			final LinkServiceContext context, final Long channelId, int[] dptNumbers)
			throws GroupLinkException {

		GroupLinkExceptionCode groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_READ_GROUP_ADDRESS;

		logger.debug("READ ALL LINKS: try to read all group addresses with parameter "
				+ context.getIndividualAddress().toString() + " " + context.getObjectIndex() + " " + channelId);


		// Holds one set of group addresses per datapoint number, filled across all requested
		// numbers. An empty array returns an empty map.
		final Map<Integer, Set<GroupAddress>> groupAddressMap = new HashMap<>();
		try {
			// A communicator failure on any datapoint stops the loop. handleException always
			// throws, so no partial map is returned.
			for(int dpNumber:dptNumbers)
				functionPropertyReadByDptNumber(context.getIndividualAddress(),
					context.getObjectIndex(), groupAddressMap, dpNumber);
		} catch (final KnxCommunicatorException e) {
			handleException(channelId, groupLinkExceptionCode, e);
		}
		return groupAddressMap;
	}

	/**
	 * Handle exception.
	 *
	 * @param channelId
	 *            the channel id
	 * @param exceptionCode
	 *            the exception code
	 * @param exception
	 *            the exception
	 * @throws GroupLinkException
	 *             the group link exception
	 */
	private void handleException(final Long channelId,
			final GroupLinkExceptionCode exceptionCode, final KnxCommunicatorException exception)
			throws GroupLinkException {
		// Media and product errors get their own message and cause. Each branch throws, so nothing
		// falls through to the generic throw.
		if (exception.getExceptionCode() != null) {
			// Specific exception.
			switch (exception.getExceptionCode()) {
				case ERROR_MEDIA:
					exceptionCode
							.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_MEDIA);
					throw new GroupLinkException(
							MessageFormat
									.format("Could not read GroupAddress on Channel {0} {1}",
											channelId, " of a FecProduct - Error Media exception"),
							exception, exceptionCode);
				case ERROR_PRODUCT:
					exceptionCode
							.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_PRODUCT);
					throw new GroupLinkException(
							MessageFormat
									.format("Could not read GroupAddress on Channel {0} {1}",
											channelId, " of a FecProduct- Error Product exception"),
							exception, exceptionCode);
				default:
					break;
			}
		}
		// Reached for a null code and for every code other than media or product, including
		// product-full.
		throw new GroupLinkException(MessageFormat.format(
				"Could not read GroupAddress on Channel {0} {1}", channelId, ""),
				exception, exceptionCode);
	}

	/**
	 * Function property read with iterator.
	 * 
	 * @param individualAddress
	 *            the individual address
	 * @param objectIndex
	 *            the object index
	 * @param groupAddressMap
	 *            the group address map
	 * @param dpNumber
	 *            the datapoint number to read
	 * @param iterator
	 *            the iterator
	 * @return the int
	 * @throws KnxCommunicatorException
	 *             the knx communicator exception
	 */
	private int functionPropertyReadWithIterator(
			final IndividualAddress individualAddress, final int objectIndex,
			final Map<Integer, Set<GroupAddress>> groupAddressMap,
			final int dpNumber, final int iterator)
			throws KnxCommunicatorException, ReadGroupAddressException {

		int returnCode;
		final byte[] data = generateDataForFunctionPropertyStateRead(dpNumber,
				iterator);
		// Each request asks the device for a single entry, selected by datapoint number and
		// iterator index.
		final byte[] result = communicator.functionPropertyStateRead(
				individualAddress, objectIndex, 63, data);
		returnCode = readFunctionPropertyReadResponse(dpNumber, result,
				groupAddressMap);

		return returnCode;

	}


	/**
	 * Read group addresses by datapoint
	 * @param individualAddress
	 * @param objectIndex
	 * @param groupAddressMap
	 * @throws KnxCommunicatorException
	 */
	private void functionPropertyReadByDptNumber(final IndividualAddress individualAddress,
												 final int objectIndex, final Map<Integer, Set<GroupAddress>> groupAddressMap, int dptNumber) throws KnxCommunicatorException{
		// The iterator indexes entries from 0. The device answers code 0 while an entry exists,
		// and any non-zero code ends the loop.
		int iterator = 0;
		int returnCode = 0;

		while (returnCode == 0) {
			try {
				sleep();
				returnCode = functionPropertyReadWithIterator(
						individualAddress, objectIndex, groupAddressMap, dptNumber,
						iterator);
				iterator++;
			} catch (final ReadGroupAddressException e) {
				// The retry helper re-reads the same iterator index. It only advances its own
				// copy, so this increment is what moves the loop to the next entry.
				returnCode = retryFunctionPropertyRead(individualAddress,
						objectIndex, dptNumber, groupAddressMap, returnCode,
						iterator, e);
				iterator++;
			}
		}

		logger.debug(CollectionUtils.isNullOrEmpty(groupAddressMap.get(dptNumber))? "READ A LINK: no groupAddress found on "
				+ individualAddress.toString() + " " + dptNumber:"READ A LINK: groupAddress found on "
				+ individualAddress.toString() + " " + dptNumber);

	}

	
	
	/**
	 * retry function property read in
	 * @param individualAddress
	 * @param objectIndex
	 * @param dpNumber
	 * @param groupAddressMap
	 * @param inputReturnCode
	 * @param iterator
	 * @param e
	 * @return
	 * @throws KnxCommunicatorException
	 */
	private int retryFunctionPropertyRead(final IndividualAddress individualAddress,
										  final int objectIndex, int dpNumber, final Map<Integer, Set<GroupAddress>> groupAddressMap,
										  final int inputReturnCode, int iterator, final ReadGroupAddressException e)
			throws KnxCommunicatorException {
		int returnCode = inputReturnCode;
		int attempt = 0;
		// Up to five further tries, and the first successful read stops them. If all five fail,
		// the code passed in is returned unchanged.
		while (attempt < 5) {
			attempt++;
			logger.error("An error occurs during GroupAddress reading "
					+ individualAddress.toString() + " - Object Index : "+ objectIndex 
					+ " - DataPoint :" + dpNumber + " Attempt :" + attempt,e);
			try {
				sleep();
				returnCode = functionPropertyReadWithIterator(
						individualAddress, objectIndex, groupAddressMap, dpNumber,
						iterator);
				iterator++;
				break;
			} catch (final ReadGroupAddressException ex) {
				logger.error("An error occurs during GroupAddress reading on "
						+ individualAddress.toString()
						+ " channel "
						+ objectIndex
						+ " datapoint "
						+ dpNumber + " : Attempt " + attempt + " failed ",
						ex);
			}

		}
		
		return returnCode;
	}

	/**
	 * Hook for a delay between requests; currently does nothing.
	 */
	private void sleep() {
	}

	/**
	 * Read function property read response.
	 *
	 * @param groupAddressMap the group address map
	 * @return the int
	 * @throws ReadGroupAddressException
	 */
	private int readFunctionPropertyReadResponse(final Integer expectedDpNumber,
			final byte[] result,
			final Map<Integer, Set<GroupAddress>> groupAddressMap)
			throws ReadGroupAddressException {
		// Only code 0 carries an entry. Any other code is passed up unchanged and ends the
		// caller's loop.
		final int returnCode = getReturnCodeFromFunctionPropertyReadResponse(result);
		if (returnCode == 0) {
			final GroupAddress groupAddress = getGroupAddressFromFunctionPropertyStateReadResponse(result);
			final int readDpNumber = getDptNumberFromFunctionPropertyReadResponse(result);

			// The address is stored under the datapoint number the device reported, before the
			// check below. A mismatching reply therefore still lands in the map under that number.
			addGroupAddressToMap(groupAddressMap, readDpNumber, groupAddress);
			if(readDpNumber != expectedDpNumber) {
				throw new ReadGroupAddressException("GroupAddress reading : bad datapoint number " + readDpNumber + " ("
						+ expectedDpNumber + ")");
			}

		}

		return returnCode;
	}

	/**
	 * Add group address to map.
	 *
	 * @param groupAddressMap the groups address map
	 * @param dptNumber the datapoint number
	 * @param groupAddress the group address
	 */
	private void addGroupAddressToMap(final Map<Integer, Set<GroupAddress>> groupAddressMap, final int dptNumber,
			final GroupAddress groupAddress) {
		// The set is created on the first address for a datapoint. The HashSet collapses duplicate
		// addresses.
		Set<GroupAddress> groupAddressList = groupAddressMap.get(dptNumber);
		if (groupAddressList == null) {
			groupAddressList = new HashSet<>();
		}
		groupAddressList.add(groupAddress);
		groupAddressMap.put(dptNumber, groupAddressList);
	}

	/**
	 * Gets the return code from function property read response.
	 *
	 * @param result
	 *            the result
	 * @return the return code from function property read response
	 */
	private int getReturnCodeFromFunctionPropertyReadResponse(byte[] result) {
		// The byte is signed: values above 127 come back negative, but still non-zero, so they
		// still end the read loop.
		return result[2];       // offset 2 : Return Code
	}

	/**
	 * Gets the dpt number from function property read response.
	 * 
	 * @param result
	 *            the result
	 * @return the dpt number from function property read response
	 */
	private int getDptNumberFromFunctionPropertyReadResponse(
			final byte[] result) {
		// Bytes 12–13 are read as an unsigned big-endian number. Example: 0x01 0x2C gives 300.
		final byte[] dpNumberPart = Arrays.copyOfRange(result, 12, 14);
		final BigInteger dpNumberPartAsInt = new BigInteger(1, dpNumberPart);
		return dpNumberPartAsInt.intValue();
	}

	/**
	 * Gets the group address from function property state read response.
	 * 
	 * @param result
	 *            the result
	 * @return the group address from function property state read response
	 */
	private GroupAddress getGroupAddressFromFunctionPropertyStateReadResponse(
			final byte[] result) {
		// Bytes 10–11 are read as an unsigned big-endian number. Example: 0x0A 0x03 gives 2563.
		final byte[] groupAddressPart = Arrays.copyOfRange(result, 10, 12);
		final BigInteger groupAddressAsInt = new BigInteger(1, groupAddressPart);
		return new GroupAddress(groupAddressAsInt.intValue());
	}

	/**
	 * Generate data for function property state read.
	 * 
	 * @param dpNumber
	 *            the datapoint number
	 * @param iteratorValue
	 *            the iterator value
	 * @return the data for function property state iterator read
	 */
	private byte[] generateDataForFunctionPropertyStateRead(
			final Integer dpNumber, final int iteratorValue) {
		// Four-byte request: a reserved byte, the datapoint number in two bytes, and the iterator
		// in one byte.
		final ByteBuffer data = ByteBuffer.allocate(4);
		data.clear();
		data.order(ByteOrder.BIG_ENDIAN);
		data.put((byte) 0);					// offset 0 : Reserved
		data.putShort(dpNumber.shortValue());		// offset 1 : Absolute Datapoint Number
		// The cast keeps only the low 8 bits, so iterator 256 would be sent as 0.
		data.put((byte) iteratorValue);		 // offset 3 : Iterator
		return data.array();
	}

	/**
	 * Gets the product profile property.
	 * 
	 * @return the product profile property
	 */
	@Override
	public ProductProfile getProductProfileProperty() {
		return ProductProfile.FEC;
	}


}
