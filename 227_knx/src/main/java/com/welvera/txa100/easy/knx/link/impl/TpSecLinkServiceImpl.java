package com.welvera.txa100.easy.knx.link.impl;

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
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TpSecLinkServiceImpl allows to add, read or delete a link.
 * 
 */
public class TpSecLinkServiceImpl extends AbstractTpLinkService implements LinkService {

	/** Logger. */
	private final Logger logger = LoggerFactory
			.getLogger(this.getClass());

	/**
	 * Instantiates a new tp link service impl.
	 * 
	 * @param communicator
	 *            the communicator
	 */
	public TpSecLinkServiceImpl(final KnxCommunicator communicator) {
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

		checkArguments(context.getIndividualAddress(), groupAddress);
		// Converts the context's datapoint number into the absolute number the device uses.
		// Example: base offset 10 and datapoint 3 give 12.
		final int datapointNumber = getDataPointNumber(context);
        try {
			logger.info(cmd.name() + " A LINK: try to " + cmd.name().toLowerCase() + " a link with parameter "
					+ context.getIndividualAddress().toString() + " " + context.getObjectIndex());
			communicator.linkWrite(context.getIndividualAddress(),
					datapointNumber, groupAddress, cmd, context.isTransmit());
		} catch (final KnxCommunicatorException e) {
            // The code is chosen from the command. Anything other than ADD reports as a delete
            // failure.
            GroupLinkExceptionCode exceptionCode;
            if(cmd == LinkCommand.ADD) {
		         exceptionCode = GroupLinkExceptionCode.COULD_NOT_ADD_GROUP_ADDRESS;
		    }
		     else {
		         exceptionCode = GroupLinkExceptionCode.COULD_NOT_DELETE_GROUP_ADDRESS;
		    }
			if (e.getExceptionCode() != null) {
				switch (e.getExceptionCode()) {
				case ERROR_MEDIA:
				case ERROR_PRODUCT_FULL:
				case ERROR_PRODUCT:
					// add cause exception code
					exceptionCode.setCauseExceptionCode(e.getExceptionCode());
					break;
				default:
					break;
				}
			}
			throw new GroupLinkException(
					MessageFormat
							.format("Could not {0} group address {1} to Datapoint {2} in Channel ",
									cmd,
									groupAddress, context.getDptNumber()), e,exceptionCode);
		}
	}

	/**
	 * Read group addresses.
	 * 
	 * @param context the context
	 * @param channelId
	 *            the channel id
	 * @param dptNumbers
	 *            the datapoint number array
	 * @return the map
	 * @throws GroupLinkException
	 *             the group link exception
	 */
	@Override
	public Map<Integer, Set<GroupAddress>> readGroupAddresses(
			final LinkServiceContext context, final Long channelId, int[] dptNumbers)
			throws GroupLinkException {

        // all or nothing behaviour in case of failure
		GroupLinkExceptionCode groupLinkExceptionCode = GroupLinkExceptionCode.COULD_NOT_READ_GROUP_ADDRESS;

		logger.debug("READ ALL LINKS: try to read all group addresses with parameter "
				+ context.getIndividualAddress().toString() + " " + context.getObjectIndex() + " " + channelId);

		final Map<Integer, Set<GroupAddress>> groupAddressMap = new HashMap<>();
		try {
			// The context's datapoint number is overwritten for each entry. After the loop, it
			// holds the last one read.
			for(int dpNumber:dptNumbers) {
				context.setDptNumber(dpNumber);
				readGroupAddressByDptNumber(context, groupAddressMap);
			}
		} catch (final KnxCommunicatorException e) {
			handleException(channelId, groupLinkExceptionCode, e);
		}

		return groupAddressMap;
	}

	/**
	 * Handle exception.
	 *
	 * @param channelId            the channel id
	 * @param groupLinkExceptionCode
	 * @param e            the exception
	 * @throws GroupLinkException the group link exception
	 */
	private void handleException(final Long channelId, GroupLinkExceptionCode groupLinkExceptionCode, final KnxCommunicatorException e)
			throws GroupLinkException {
		if (e.getExceptionCode() != null) {
			switch (e.getExceptionCode()) {
				case ERROR_MEDIA:
					groupLinkExceptionCode
							.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_MEDIA);
					throw new GroupLinkException(
							MessageFormat
									.format("Could not read GroupAddress on Channel {0} {1}",
											channelId, " of a SecProduct - Error Media exception"),
							e, groupLinkExceptionCode);
				case ERROR_PRODUCT:
					groupLinkExceptionCode
							.setCauseExceptionCode(KnxCommunicationExceptionCode.ERROR_PRODUCT);
					throw new GroupLinkException(
							MessageFormat
									.format("Could not read GroupAddress on Channel {0} {1}",
											channelId, " of a SecProduct - Error Product exception"),
							e, groupLinkExceptionCode);
				default:
					break;
			}
		}
		throw new GroupLinkException(MessageFormat.format(
				"Could not read GroupAddress on Channel {0} {1}", channelId, ""), e, groupLinkExceptionCode);
	}

	/**
	 * Read group addresses by datapoint
	 *
	 * @param context
	 * @param groupAddressMap
	 * @throws KnxCommunicatorException
	 */
	private void readGroupAddressByDptNumber(final LinkServiceContext context,
											 final Map<Integer, Set<GroupAddress>> groupAddressMap) throws KnxCommunicatorException{

		// Read datapoint (by Datapoint)
		// reads by blocks of 6 addresses and starts by index 1
		context.setStartIndex(1);

		int returnCode = 0;
		// Reads blocks of six entries at start indexes 1, 7 and 13, covering up to 18 addresses.
		// The loop stops earlier once a block is short or empty, which makes the return code 255.
		while (returnCode == 0 && context.getStartIndex() <= 13) {
			try {
				sleep();
				returnCode = readGroupAddressByDptNumberAndStartIndex(context, groupAddressMap, null);
				context.setStartIndex(context.getStartIndex() + 6);
			} catch (final ReadGroupAddressException e) {
				logger.error("An error occurs during GroupAddress reading "
						+ context.getIndividualAddress().toString() + " - Object Index : "+ context.getObjectIndex()
						+ " - DataPoint :" + context.getDptNumber()
						+ " . Retry request.",e);
				final int startIndexBeforeRetry = context.getStartIndex();
				returnCode = retryReadGroupAddress(context, groupAddressMap, returnCode);
				if (context.getStartIndex() == startIndexBeforeRetry) {
					context.setStartIndex(context.getStartIndex() + 6);
				}
			}

		}
		// if the last attempt was successful: check that there is no addresses
		// group in the remaining address
		if (returnCode == 0) {
			// Reached only when every block up to index 13 came back full, so the datapoint may
			// hold more than 18 addresses.
			Set<GroupAddress> groupAddressToReAdd = new HashSet<>();
			// go back to the last block that was read
			context.setStartIndex(context.getStartIndex() - 6);
			// Each read in this pass deletes the addresses it returns from the device and
			// remembers them. Re-reading the same start index then exposes further entries, until
			// a short or empty reply ends the pass.
			while (returnCode == 0) {
				try {
					sleep();
					final int reAddSizeBefore = groupAddressToReAdd.size();
					returnCode = readGroupAddressByDptNumberAndStartIndex(context, groupAddressMap, groupAddressToReAdd);
					if (returnCode == 0 && groupAddressToReAdd.size() == reAddSizeBefore) {
						break;
					}
				} catch (final ReadGroupAddressException e) {
					logger.error("An error occurs when reading groupAddress on "
							+ context.getIndividualAddress().toString() + " "
							+ context.getDptNumber(),e);
					break;
				}
			}
			// Writes back every address removed during the extra pass. A failed write is only
			// logged, so that address stays removed from the device.
			for(GroupAddress g:groupAddressToReAdd) {
				try {
					addGroupAddress(context, g);
				} catch (GroupLinkException e) {
					logger.error("An error occurs when rewriting groupAddress on "
							+ context.getIndividualAddress().toString() + " "
							+ context.getDptNumber(),e);
				}
			}

		}

		logger.debug(CollectionUtils.isNullOrEmpty(groupAddressMap.get(context.getDptNumber()))? "READ A LINK: no groupAddress found on "
				+ context.getIndividualAddress().toString() + " " + context.getDptNumber():"READ A LINK: groupAddress found on "
				+ context.getIndividualAddress().toString() + " " + context.getDptNumber());


	}


	/**
	 * retry read group address when small errors (IO) occurs in
	 * @param context
	 * @param groupAddressMap
	 * @param inputReturnCode
	 * @return
	 * @throws KnxCommunicatorException
	 */
	private int retryReadGroupAddress(final LinkServiceContext context,
									  final Map<Integer, Set<GroupAddress>> groupAddressMap,
									  final int inputReturnCode) throws KnxCommunicatorException {
		return retryReadGroupAddress(context, groupAddressMap, inputReturnCode, null);
	}

	/**
	 * retry read group address when small errors (IO) occurs in
	 * @param context
	 * @param groupAddressMap
	 * @param inputReturnCode
	 * @param groupAddressToReAdd
	 * @return
	 * @throws KnxCommunicatorException
	 */
	private int retryReadGroupAddress(final LinkServiceContext context,
			final Map<Integer, Set<GroupAddress>> groupAddressMap,
			final int inputReturnCode, Set<GroupAddress> groupAddressToReAdd) throws KnxCommunicatorException {
		int returnCode = inputReturnCode;
		final int maxAttempts = 5;
		int attempt = 0;
		// Up to five attempts. The first success advances the start index by 6 and stops retrying.
		while (attempt < maxAttempts) {
			if(attempt > 0) {
				logger.error("An error occurs during GroupAddress reading "
						+ context.getIndividualAddress().toString()
						+ " - Object Index : "+ context.getObjectIndex()
						+ " - DataPoint :" + context.getDptNumber()
						+ " Attempt :" + attempt);
			}

			attempt++;
			try {
				sleep();
				returnCode = readGroupAddressByDptNumberAndStartIndex(context, groupAddressMap, groupAddressToReAdd);
				context.setStartIndex(context.getStartIndex() + 6);
				break;
			} catch (final ReadGroupAddressException ex) {
				logger.error("An error occurs during GroupAddress reading on "
						+ context.getIndividualAddress().toString()
						+ " channel "
						+ context.getObjectIndex()
						+ " datapoint "
						+ context.getDptNumber() + " : Attempt " + attempt + " failed ",
						ex);

			}

		}

		return returnCode;
	}

	/**
	 * Read group address by datapoint number
	 * @param context
	 * @param groupAddressMap
	 * @return
	 * @throws ReadGroupAddressException
	 * @throws KnxCommunicatorException
	 */
	private int readGroupAddressByDptNumberAndStartIndex(final LinkServiceContext context,
			final Map<Integer, Set<GroupAddress>> groupAddressMap, Set<GroupAddress> groupAddressToReAdd)
			throws ReadGroupAddressException, KnxCommunicatorException {

		int returnCode;
		final int absoluteDptNumber = getDataPointNumber(context);
		final byte[] result = communicator.linkRead(
				context.getIndividualAddress(), absoluteDptNumber,
				context.getStartIndex());
		returnCode = readReadLinkResponse(context, result,	groupAddressMap, groupAddressToReAdd);
		return returnCode;
	}

	/**
	 * get datapoint number (corresponding for address)
	 * 
	 * @param context
	 * @return
	 */
	private int getDataPointNumber(LinkServiceContext context) {
		// The inverse of getDptNumberFromReadLinkResponse. Example: base 10 and datapoint 3 give
		// 12, and reply byte 12 maps back to 3.
		final int absoluteDptNumber = context.getBaseOffset() + context.getDptNumber() - 1;
		return absoluteDptNumber;
	}

	/**
	 * Hook for a delay between requests; currently does nothing.
	 */
	private void sleep() {
	}

	/**
	 * Add group address to map.
	 *
	 * @param groupAddressMap the groups address map
	 * @param dtpNumber the datapoint number
	 * @param groupAddress the group address
	 */
	private void addGroupAddressToMap(final Map<Integer, Set<GroupAddress>> groupAddressMap, final int dtpNumber,
			final GroupAddress groupAddress) {
		Set<GroupAddress> groupAddressList = groupAddressMap.get(dtpNumber);
		if (groupAddressList == null) {
			groupAddressList = new HashSet<>();
		}
		groupAddressList.add(groupAddress);
		groupAddressMap.put(dtpNumber, groupAddressList);

	}

	/**
	 * get information from readLink response
	 *
	 * @param context
	 * @param result
	 * @param groupAddressMap
	 * @param groupAddressToReAdd
	 * @return
	 * @throws ReadGroupAddressException
	 */
	private int readReadLinkResponse(LinkServiceContext context, final byte[] result, final Map<Integer, Set<GroupAddress>> groupAddressMap,
			Set<GroupAddress> groupAddressToReAdd)
			throws ReadGroupAddressException {
		// A two-byte reply carries no addresses, and 255 ends the caller's loops. Any longer reply
		// starts as code 0.
		int returnCode = result.length == 2 ? 255 : 0;

		// Both values are computed and discarded, so they have no effect on the result.
		getSendingAddressFromReadLinkResponse(result);
		getStartAddressFromReadLinkResponse(result);

		if (returnCode == 0) {
			GroupAddress[] groupAddress = getGroupAddressFromReadLinkResponse(result);
			int readDpNumber = getDptNumberFromReadLinkResponse(result, context.getBaseOffset());
			for(GroupAddress grpAddress:groupAddress) {
				addGroupAddressToMap(groupAddressMap, readDpNumber, grpAddress);
			}

			// Runs before the datapoint check, so addresses are removed even when the reply turns
			// out to be for another datapoint.
			deleteGroupAddressFromDataPoint(context, groupAddressToReAdd, groupAddress);

			if(readDpNumber != context.getDptNumber()) {
				throw new ReadGroupAddressException("GroupAddress reading : bad datapoint number " + readDpNumber + " ("
						+ context.getDptNumber() + ")");
			}
			// Fewer than six addresses marks the last block and ends reading.
			if(groupAddress.length < 6) {
				returnCode = 255;
			}
		}

		return returnCode;
	}

	/**
	 * delete some groupAddress from datapoint and store it as set to readd them later
	 * @param context
	 * @param groupAddressToReAdd
	 * @param groupAddress
	 */
	private void deleteGroupAddressFromDataPoint(final LinkServiceContext context, Set<GroupAddress> groupAddressToReAdd, final GroupAddress[] groupAddress) {
		// A null set is passed in the first pass and the retries, so nothing is deleted there.
		if(groupAddressToReAdd != null) {
			// remove address and remember it for re-adding later
			groupAddressToReAdd.addAll(Arrays.asList(groupAddress));

			for(GroupAddress g:groupAddress) {
				try {
					removeGroupAddress(context, g);
				} catch (GroupLinkException e) {
					logger.error("An error occurs during groupAddress deleting",e);
				}
			}
		}
	}


	/**
	 * Gets the sending address from readLink response
	 *
	 * @param result
	 *            the result
	 * @return the sending address from readLink  response
	 */
	private int getSendingAddressFromReadLinkResponse(final byte[] result) {
		final byte[] extract = Arrays.copyOfRange(result, 1, 2);
		final BigInteger extractAsBigInteger = new BigInteger(1, extract);
		// A negative shiftLeft distance shifts right, which yields the high nibble of byte 1.
		// Example: 0x37 gives 3.
		final BigInteger sendingAddress = extractAsBigInteger.shiftLeft(-4);
		return sendingAddress.intValue();
	}

	/**
	 * Gets the start address from readLink response
	 *
	 * @param result
	 *            the result
	 * @return the start address from readLink response
	 */
	private int getStartAddressFromReadLinkResponse(final byte[] result) {
		final byte[] extract = Arrays.copyOfRange(result, 1, 2);
		final BigInteger extractAsBigInteger = new BigInteger(1, extract);
		// Masks with 15 to keep the low nibble of byte 1. Example: 0x37 gives 7.
		final BigInteger startAddress = extractAsBigInteger.and(new BigInteger(
				"15"));
		return startAddress.intValue();
	}

	/**
	 * Gets the dpt number from readLink response
	 *
	 * @param result the result
	 * @param baseOffset the datapoint offset used in products
	 * @return the dpt number from readLink response
	 */
	private int getDptNumberFromReadLinkResponse(final byte[] result, int baseOffset) {
		final byte[] dpNumberPart = Arrays.copyOfRange(result, 0, 1);
		final BigInteger dpNumberPartAsInt = new BigInteger(1, dpNumberPart);
		// Byte 0 is read as unsigned, then the base offset is subtracted and 1 added. Example:
		// byte 12 with base 10 gives datapoint 3.
		return dpNumberPartAsInt.intValue() - baseOffset + 1;
	}

	/**
	 * Gets the group addresses from readLink response
	 *
	 * @param result
	 *            the result
	 * @return the group addresses from readLink response
	 */
	private GroupAddress[] getGroupAddressFromReadLinkResponse(
			final byte[] result) {
		// Addresses follow from offset 2 as big-endian byte pairs. An odd trailing byte is ignored
		// by the integer division.
		final byte[] groupAddressesPart = Arrays.copyOfRange(result, 2, result.length);
		final GroupAddress[] groupAddress = new GroupAddress[groupAddressesPart.length/2];
		for(int i=0; i<groupAddress.length; i++) {
			final byte[] groupAddressPart = Arrays.copyOfRange(groupAddressesPart, 2*i, 2*(i+1));
			final BigInteger groupAddressAsInt = new BigInteger(1, groupAddressPart);
			groupAddress[i] = new GroupAddress(groupAddressAsInt.intValue());
		}
		return groupAddress;
	}


	
	/**
	 * Gets the product profile property.
	 * 
	 * @return the product profile property
	 */
	@Override
	public ProductProfile getProductProfileProperty() {
		return ProductProfile.SEC;
	}
	

}
