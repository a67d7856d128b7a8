/*
 * Writes and reads text labels of KNX objects as one property, moved through the communicator in
 * blocks of ten bytes. The channel and product entry points share the same steps: getData turns
 * the value into bytes (a location id becomes the path of location names joined by a separator),
 * sendDataBlock writes each ten-byte slice at its element start index, and sendLastEmptyBlock adds
 * a zero block when the data ends exactly on a block boundary. Reading works the other way:
 * readDataBlock fetches blocks until one stops short at a zero byte, appendBytes joins them, and
 * convertData turns a location path back into a location id.
 */
package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.PropertyId;
import com.welvera.txa100.easy.knx.product.LabelService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class LabelServiceImpl implements LabelService {

	/**
	 * Put between location names when a path is written, and used to split the path when it is
	 * read; a name containing this character would be split in two on reading.
	 */
	private static final char LOCATION_SEPARATOR = (char) 0x001E;

	/**
	 * Bytes per property write or read; one block covers BLOCK_SIZE / elementSize elements, for
	 * example 10 one-byte elements or 5 two-byte elements.
	 */
	private static final int BLOCK_SIZE = 10;

	/**
	 * Offset of the first label byte in a propertyRead response; the bytes before it are dropped.
	 */
	private static final int READ_BLOCK_DATA_INDEX = 4;

	@Reference
	private KnxCommunicator communicator;

	@Reference
	private LocationsService locationsService;

	@Override
	public void writeLabel(IndividualAddress address, Channel channel,
			Map.Entry<String, Object> label) throws ChannelException {
		// Null address, channel or label is rejected before anything is sent.
		checkParams(address, channel, label);
		int objectIndex = getObjectIndex(channel);

		// The label key picks the property, which fixes element size, element count and whether
		// location conversion applies.
		PropertyId propertyId = PropertyId.getEnum(label.getKey());
		try {
			// Elements per block, sent as the write count; with one-byte elements this is 10.
			int count = BLOCK_SIZE / propertyId.getElementSize();
			// The value must be a String or null; any other type fails the cast with
			// ClassCastException.
			byte[] fullData = getData(propertyId, (String)label.getValue());
			// Number of whole blocks the property holds; for example 30 one-byte elements give 3,
			// and integer division drops any remainder smaller than a block.
			int blockCount = (propertyId.getElementCount() * propertyId
					.getElementSize()) / BLOCK_SIZE;
			// Only blocks that hold data and fit the property are sent: an 18-byte label with 3
			// blocks sends block 0 and block 1, padded with two zeros, and stops at block 2
			// because 20 is not below 18.
			for (int blockNumber = 0; blockNumber < blockCount && blockNumber * BLOCK_SIZE < fullData.length; blockNumber++) {
				sendDataBlock(address, objectIndex, count, propertyId,
						fullData, blockNumber);
			}
			// Runs after the data blocks so that a zero block follows data that filled whole
			// blocks.
			sendLastEmptyBlock(address, objectIndex, propertyId, count, fullData, blockCount);
		} catch (KnxCommunicatorException e) {
			throw new ChannelException("Error while writing label for property id "
					+ propertyId, e, ChannelExceptionCode.LABEL_ERROR);
		} catch (TopologyException e) {
			throw new ChannelException("error while converting location id into location path", e, ChannelExceptionCode.LABEL_ERROR);
		}

	}

	private void checkParams(IndividualAddress address, Channel channel,
			Map.Entry<String, Object> label) throws ChannelException {
		if ((address == null) || (label == null) || (channel == null)) {
			throw new ChannelException("bad parameters", ChannelExceptionCode.LABEL_ERROR);
		}
	}

	/**
	 * this method is used to send a block of 10 zeros when the device name's length is multiple of 10
	 * @param address
	 * @param objectIndex
	 * @param propertyId
	 * @param count
	 * @param fullData
	 * @param blockCount
	 * @throws KnxCommunicatorException
	 */
	private void sendLastEmptyBlock(IndividualAddress address,
			int objectIndex, PropertyId propertyId, int count, byte fullData[], int blockCount) throws KnxCommunicatorException {
		// Data ending mid-block already got zero padding from sendDataBlock, so only a length that
		// is a multiple of ten needs an extra block; empty data (length 0) also passes.
		if ((fullData.length % BLOCK_SIZE == 0)){
			// Skipped when the data already fills every block of the property; 20 bytes with 3
			// blocks gives 2 < 3, so zeros go out at start index 21.
			if (fullData.length / BLOCK_SIZE < blockCount) {
				// Element index just past the data, 1-based like the start index in sendDataBlock.
				int startIndex = 1 + fullData.length / propertyId.getElementSize();
				byte[] data = new byte[BLOCK_SIZE];
				Arrays.fill(data, (byte) 0x0);
				communicator.propertyWrite(address, objectIndex, propertyId.getValue(), count, startIndex, data);
			}
		}
	}

	/**
	 * Generic channels take the object index from their function parameter, other channels carry
	 * it themselves.
	 */
	private int getObjectIndex(Channel channel) {
		int objectIndex;
		if (channel.isGenericChannel()) {
			objectIndex = ((GenericChannel)channel).getFunctionParameter().getObjectIndex();
		} else {
			objectIndex = channel.getObjectIndex();
		}
		return objectIndex;
	}

	private byte[] getData(PropertyId propertyId, String labelValue) throws TopologyException {
		byte[] fullData = null;
		if (labelValue != null) {
			switch (propertyId) {
			case LOCATION :
			case PRODUCT_LOCATION :
				if (labelValue.length() != 0) {
					// Location labels carry a numeric location id; a non-numeric value throws
					// NumberFormatException, which neither catch clause of the callers handles.
					Long locationId = Long.valueOf(labelValue);
					List<Location> locationPath = locationsService.getLocationPath(locationId);
					String location = buildPath(locationPath, LOCATION_SEPARATOR);
					// getBytes uses the platform default charset, as does the new String used when
					// reading back.
					fullData = location.getBytes();
				} else {
					// An empty location is sent as one zero byte, which sendDataBlock pads to a
					// full block of zeros.
					fullData = new byte[] {0};
				}
				break;
			default :
				fullData = labelValue.getBytes();
				break;
			}
		} else {
			// With a null value no data block is sent; sendLastEmptyBlock then writes one zero
			// block at index 1 if the property has at least one block.
			fullData = new byte[0];
		}
		return fullData;
	}

	/**
	 * @param locationPath
	 * @param separator
	 */
	private String buildPath(List<Location> locationPath, char separator) {
		// Names are joined in list order with the separator only between them; a null or empty
		// list gives an empty string.
		StringBuilder locationPathString = new StringBuilder();
		boolean first = true;
		if (locationPath != null) {
			for (Location location : locationPath) {
				if (!first) {
					locationPathString.append(separator);
				} else {
					first = false;
				}
				locationPathString.append(location.getName());
			}
		}
		return locationPathString.toString();
	}

	/**
	 * @param address
	 * @param objectIndex
	 * @param count
	 * @param propertyId
	 * @param fullData
	 * @param blockNumber
	 * @throws KnxCommunicatorException
	 */
	private void sendDataBlock(IndividualAddress address, int objectIndex,
			int count, PropertyId propertyId, byte[] fullData, int blockNumber)
			throws KnxCommunicatorException {
		// 1-based index of the block's first element: block 2 starts at 21 with one-byte elements
		// and at 11 with two-byte elements.
		int startIndex = 1 + (blockNumber * BLOCK_SIZE)/ propertyId.getElementSize();

		// copyOfRange fills positions past the end of fullData with zeros, so every block sent is
		// exactly BLOCK_SIZE long and a partial last block ends in zeros.
		byte[] data = java.util.Arrays.copyOfRange(fullData, blockNumber * BLOCK_SIZE, (blockNumber + 1) * BLOCK_SIZE);
		communicator.propertyWrite(address, objectIndex, propertyId.getValue(), count, startIndex, data);
	}

	@Override
	public void writeProductLabel(IndividualAddress address,
			String value, String type, int objectIndex) throws ProductException {
		// Unlike writeLabel, the object index comes from the caller and the value itself may be
		// null.
		if (address != null && type != null) {
			PropertyId propertyId = PropertyId.getEnum(type);
			try {
				int count = BLOCK_SIZE / propertyId.getElementSize();
				int blockCount = (propertyId.getElementCount() * propertyId
						.getElementSize()) / BLOCK_SIZE;
				byte[] fullData = getData(propertyId, value);
				for (int blockNumber = 0; blockNumber < blockCount && blockNumber * BLOCK_SIZE < fullData.length; blockNumber++) {
					sendDataBlock(address, objectIndex, count, propertyId,
							fullData, blockNumber);
				}
				sendLastEmptyBlock(address, objectIndex, propertyId, count, fullData, blockCount);
			} catch (KnxCommunicatorException e) {
				throw new ProductException("Error while writing label for property id "
						+ propertyId, e, ProductExceptionCode.LABEL_ERROR);
			} catch (TopologyException e) {
				throw new ProductException("error while converting location id into location path", e, ProductExceptionCode.LABEL_ERROR);
			}
		} else {
			throw new ProductException("Bad parameters", ProductExceptionCode.LABEL_ERROR);
		}
	}

	@Override
	public String readProductLabel(IndividualAddress address, String type, int objectIndex) throws ProductException {
		String readLabel = null;
		PropertyId propertyId = PropertyId.getEnum(type);
		// Same block arithmetic as writing, so reads ask for the same start indexes the writes
		// used.
		int count = BLOCK_SIZE / propertyId.getElementSize();
		int blockCount = (propertyId.getElementCount() * propertyId.getElementSize()) / BLOCK_SIZE;
		byte[] dataBlock = null;
		byte[] fullDataAsByte = new byte[0];
		try {
			// Reading goes on while the previous block came back full; for an 18-byte label, block
			// 0 returns 10 bytes and block 1 returns the 8 bytes before the zero, which ends the
			// loop.
			for (int blockNumber = 0; (blockNumber < blockCount) && ((dataBlock == null) || (dataBlock.length == BLOCK_SIZE)); blockNumber++) {
				dataBlock = readDataBlock(address, objectIndex, count, propertyId, blockNumber);
				fullDataAsByte = appendBytes(fullDataAsByte, dataBlock);
			}
		} catch (KnxCommunicatorException e) {
			throw new ProductException("Error while reading label for property id "
					+ propertyId, e, ProductExceptionCode.LABEL_ERROR);
		}
		try {
			// Bytes are decoded with the platform default charset, matching getBytes in getData.
			readLabel = convertData(propertyId, new String(fullDataAsByte));
		} catch (TopologyException e) {
			throw new ProductException("Error while creating locations from path ", e, ProductExceptionCode.LABEL_ERROR);
		}
		return readLabel;
	}

	/* (non-Javadoc)
	 * @see com.welvera.txa100.easy.knx.product.LabelService#readLabel(com.welvera.easy.address.model.IndividualAddress, com.welvera.easy.channel.model.Channel, com.welvera.easy.product.model.PropertyId)
	 */
	@Override
	public String readLabel(IndividualAddress address, Channel channel, PropertyId propertyId)
			throws ChannelException {
		String readLabel = null;
		int objectIndex = getObjectIndex(channel);
		int count = BLOCK_SIZE / propertyId.getElementSize();
		int blockCount = (propertyId.getElementCount() * propertyId.getElementSize()) / BLOCK_SIZE;
		byte[] dataBlock = null;
		byte[] fullDataAsByte = new byte[0];
		try {
			// Same stop rule as readProductLabel: a block shorter than BLOCK_SIZE marks the end of
			// the label.
			for (int blockNumber = 0; (blockNumber < blockCount) && ((dataBlock == null) || (dataBlock.length == BLOCK_SIZE)); blockNumber++) {
				dataBlock = readDataBlock(address, objectIndex, count, propertyId, blockNumber);
				fullDataAsByte = appendBytes(fullDataAsByte, dataBlock);
			}
		} catch (KnxCommunicatorException e) {
			throw new ChannelException("Error while reading label for property id "
					+ propertyId, e, ChannelExceptionCode.LABEL_ERROR);
		}
		try {
			readLabel = convertData(propertyId, new String(fullDataAsByte));
		} catch (TopologyException e) {
			throw new ChannelException("Error while creating locations from path ", e, ChannelExceptionCode.LABEL_ERROR);
		}
		return readLabel;
	}

	/**
	 * If either side is null the other array itself is returned, not a copy; otherwise both are
	 * joined into a new array.
	 */
	private byte[] appendBytes(byte[] fullDataAsByte, byte[] dataBlock) {
		if (fullDataAsByte == null) {
			return dataBlock;
		} else if (dataBlock == null) {
			return fullDataAsByte;
		} else {
			byte[] outputByteArray = new byte[fullDataAsByte.length
					+ dataBlock.length];
			System.arraycopy(fullDataAsByte, 0, outputByteArray, 0,
					fullDataAsByte.length);
			System.arraycopy(dataBlock, 0, outputByteArray,
					fullDataAsByte.length, dataBlock.length);
			return outputByteArray;
		}
	}

	/**
	 * @param propertyId
	 * @param data
	 * @return
	 * @throws TopologyException
	 */
	private String convertData(PropertyId propertyId,
			String data) throws TopologyException {
		if (propertyId != null) {
			switch (propertyId) {
				case LOCATION :
				case PRODUCT_LOCATION :
				{
					// The names are resolved through getOrCreateLocation, so reading may create
					// locations; the result is the location id as text, the same form getData
					// expects when writing.
					List<String> locationNamePath = getLocationNamePath(data, LOCATION_SEPARATOR);
					Location location = locationsService.getOrCreateLocation(locationNamePath);
					return String.valueOf(location.getId());
				}
				default :
					return data;
			}
		} else {
			return null;
		}
	}

	/**
	 * @param data
	 * @return
	 */
	private List<String> getLocationNamePath(String data, char locationSeparator) {
		// String.split drops trailing empty strings, so separators at the end of the path add no
		// names.
		String[] splittedPath = data.split(String.valueOf(locationSeparator));
		return Arrays.asList(splittedPath);
	}

	/**
	 * @param address
	 * @param configurationObjectIndex
	 * @param count
	 * @param propertyId
	 * @param blockNumber
	 * @return
	 * @throws KnxCommunicatorException
	 */
	private byte[] readDataBlock(IndividualAddress address,
			int configurationObjectIndex, int count, PropertyId propertyId,
			int blockNumber) throws KnxCommunicatorException {
		// Same start index formula as sendDataBlock, so block n reads back what block n wrote.
		int startIndex = 1 + (blockNumber * BLOCK_SIZE)/ propertyId.getElementSize();
		byte[] rawValue = communicator.propertyRead(address,
				configurationObjectIndex, propertyId.getValue(), count,
				startIndex);
		// Drops the leading bytes of the response before the label data.
		byte[] readValue = Arrays.copyOfRange(rawValue, READ_BLOCK_DATA_INDEX,
				rawValue.length);
		int nullAsciiIndex = indexOfByte(readValue, (byte) 0x00);
		// Without a zero byte the block is cut or zero-padded to exactly BLOCK_SIZE and reading
		// continues; with one, only the bytes before it are returned, which may be none.
		if (nullAsciiIndex < 0) {
			// no null Ascii, return whole array
			return Arrays.copyOfRange(readValue, 0, BLOCK_SIZE);
		} else {
			// return array until null Ascii
			return Arrays.copyOfRange(readValue, 0, nullAsciiIndex);
		}
	}

	/**
	 * @param byteArray
	 * @param value
	 * @return
	 */
	private int indexOfByte(byte[] byteArray, byte value) {
		int pos = 0;
		for (byte asciiByte : byteArray) {
			if (asciiByte == value) {
				return pos;
			}
			pos++;
		}
		return -1;
	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	protected void unbindCommunicator(KnxCommunicator communicator) {
		// Clears the field only if the departing instance is the one held, so an unbind that
		// arrives after a replacement bind keeps the new service.
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	protected void unbindLocationsService(LocationsService locationsService) {
		// Same identity check as unbindCommunicator.
		if (this.locationsService == locationsService) {
			this.locationsService = null;
		}
	}
}
