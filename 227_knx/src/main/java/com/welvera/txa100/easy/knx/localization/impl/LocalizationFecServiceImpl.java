/*
 * Drives localization of FEC-profile devices over the bus using network parameter writes of one
 * object type. Localization mode is switched on and off by broadcast. Effects go point-to-point to
 * a product's address, or by broadcast when neither product nor channel is given. Each effect
 * command is three bytes: a flag byte, then the channel's localization index as two bytes.
 * Incoming report frames, selected by the apci filter in getEventDictionnary, are decoded in
 * doHandleEvent into DETECTED events carrying the channel index and sender address.
 */
package com.welvera.txa100.easy.knx.localization.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.knx.localization.LocalizationService;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.utils.events.EventConsumerManager;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class LocalizationFecServiceImpl extends AbstractLocalizationService implements LocalizationService, EventHandler {

	/**
	 * Object type and property ids used in every network parameter write; the report id is matched
	 * against incoming frames.
	 */
	private static final int OBJECT_TYPE = 0x12;

	private static final int PID_LOCALISATION_MODE = 0x3C;

	private static final int PID_LOCALISATION_REPORT = 0x3D;

	private static final int PID_LOCALISATION_COMMAND = 0x3E;

	public LocalizationFecServiceImpl(EventConsumerManager eventConsumerManager, KnxCommunicator knxCommunicator, EventAdmin eventAdmin,
			GroupAddressRepository groupAddressRepository, ChannelDAO channelDao) {
		super(eventConsumerManager, knxCommunicator, eventAdmin, groupAddressRepository, channelDao);
	}

	@Override
	public void startLocalizationMode() throws LocalizationException {
		try {
			this.knxCommunicator.networkParameterWriteBroadcast(OBJECT_TYPE, PID_LOCALISATION_MODE, new byte[] { 0x01 });
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException("Unable to start localization mode on installation", e, LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
	}

	/**
	 * Refreshing just resends the start broadcast.
	 */
	@Override
	public void refreshLocalizationMode() throws LocalizationException {
		this.startLocalizationMode();
	}

	/**
	 * If the broadcast throws, switchOffEveryChannel is skipped and the tracked channels stay
	 * recorded for a later stop.
	 */
	@Override
	public void stopLocalizationMode() throws LocalizationException {
		try {
			this.knxCommunicator.networkParameterWriteBroadcast(OBJECT_TYPE, PID_LOCALISATION_MODE, new byte[] { 0x00 });
			switchOffEveryChannel();
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException("Unable to stop localization mode on the installation", e, LocalizationExceptionCode.COMMUNICATION_ERROR);
		}

	}

	/**
	 * A null channel is rejected before anything is sent or recorded.
	 */
	@Override
	public void startEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
		if (channel == null) {
			throw new LocalizationException("Channel is null", LocalizationExceptionCode.BAD_REQUEST);
		}
		this.startStopEffect(true, physicalEffect, null, channel);
	}

	@Override
	public void stopEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
		if (channel == null) {
			throw new LocalizationException("Channel is null", LocalizationExceptionCode.BAD_REQUEST);
		}
		this.startStopEffect(false, physicalEffect, null, channel);
	}

	@Override
	public void startEffect(Product product, boolean physicalEffect) throws LocalizationException {
		if (product == null) {
			throw new LocalizationException("Product is null", LocalizationExceptionCode.BAD_REQUEST);
		}
		this.startStopEffect(true, physicalEffect, product, null);
	}

	@Override
	public void stopEffect(Product product, boolean physicalEffect) throws LocalizationException {
		if (product == null) {
			throw new LocalizationException("Product is null", LocalizationExceptionCode.BAD_REQUEST);
		}
		this.startStopEffect(false, physicalEffect, product, null);
	}

	/**
	 * Neither product nor channel given, so the stop command is broadcast.
	 */
	@Override
	public void stopEffect(boolean physicalEffect) throws LocalizationException {
		this.startStopEffect(false, physicalEffect, null, null);
	}

	/**
	 * Expects the "frame" property to be set and the data to hold at least six bytes. Only a
	 * report for this object type with byte 3 equal to 0 is turned into an event.
	 */
	@Override
	public void doHandleEvent(Event event) {
		if (event != null) {
			L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			byte[] dataLong = frame.getDataLong();
			byte objectType = dataLong[1];
			byte propertyId = dataLong[2];
			byte payload = dataLong[3];
			if (objectType == OBJECT_TYPE && propertyId == PID_LOCALISATION_REPORT && payload == 0) {
				// Big-endian 16-bit index: bytes 0x01 and 0x02 give 258.
				int channelIndex = (dataLong[4] & 0xFF) << 8 | (dataLong[5] & 0xFF);
				int individualAddress = frame.getSource();
				this.postEvent(channelIndex, individualAddress, "com/welvera/knxng/services/localizationitem/DETECTED");
			}
		}
	}

	@Override
	public Dictionary<String, Object> getEventDictionnary() {
		Dictionary<String, Object> dict = new Hashtable<>();
		String[] topics = { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
		dict.put("event.topics", topics);
		String eventFilter = "(apci=" + 0x3DB + ")";
		dict.put("event.filter", eventFilter);
		return dict;
	}

	/**
	 * The payload is built and channels are recorded before sending, so channels are tracked even
	 * when the write then fails.
	 */
	private void startStopEffect(boolean start, boolean physicalEffect, Product product, Channel channel) throws LocalizationException {
		byte[] data = getData(start, physicalEffect, product, channel);
		updateChannelsWithPhysicalEffect(start, physicalEffect, product, channel);
		try {
			// With neither target the command is broadcast; otherwise it goes to the product's
			// address, or to the channel's product address when only a channel is given.
			if ((product == null) && (channel == null)) {
				this.knxCommunicator.networkParameterWriteBroadcast(OBJECT_TYPE, PID_LOCALISATION_COMMAND, data);
			} else {
				IndividualAddress productIndividualAddress = getProductIndividualAddress(product, channel);
				this.knxCommunicator.networkParameterWriteP2P(productIndividualAddress, OBJECT_TYPE, PID_LOCALISATION_COMMAND, data);
			}
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException(getExceptionMessage(channel, product), e, LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
	}

	/**
	 * Only starting a physical effect adds channels; stopping removes none, so the list is emptied
	 * only by switchOffEveryChannel.
	 */
	private void updateChannelsWithPhysicalEffect(boolean start, boolean physicalEffect, Product product, Channel channel) {
		if (physicalEffect) {
			List<Channel> channels = getChannels(product, channel);
			if (start) {
				this.channelsPhysicallyLocalizedOnce.addAll(channels);
			}
		}
	}

	/**
	 * A given channel takes precedence over the product; for a product, its non-device channels
	 * come from the DAO; with neither, the list is empty.
	 */
	private List<Channel> getChannels(Product product, Channel channel) {
		List<Channel> productChannels = new ArrayList<>();
		if (channel != null) {
			productChannels.add(channel);
		} else if (product != null) {
			productChannels.addAll(channelDao.getChannels(new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).withIsDevice(false).build()));
		}
		return productChannels;
	}

	/**
	 * When both product and channel are non-null no suffix is added.
	 */
	private String getExceptionMessage(Channel channel, Product product) {
		String message = "Unable to start or stop effect on the bus";
		if ((product != null) && (channel == null))
			message = message + " on product " + product.getId();
		else if ((product == null) && (channel != null))
			message = message + " on channel " + channel.getId();
		else if (product == null) {
			message = message + " with broadcast.";
		}
		return message;
	}

	private IndividualAddress getProductIndividualAddress(Product product, Channel channel) {
		IndividualAddress productIndividualAddress = null;
		if (product != null) {
			productIndividualAddress = product.getIndividualAddress();
		} else if (channel != null) {
			productIndividualAddress = channel.getProductIndividualAddress();
		}
		return productIndividualAddress;
	}

	/**
	 * Three bytes: flags, then the channel's localization index high and low; index 300 gives
	 * 0x01, 0x2C. Product, broadcast and both-set cases leave the index bytes 0.
	 */
	private byte[] getData(boolean start, boolean physicalEffect, Product product, Channel channel) {
		byte firstByte = getFirstByte(start, physicalEffect);
		byte secondByte = 0;
		byte thirdByte = 0;
		if ((channel == null) && (product != null)) {
			secondByte = 0;
			thirdByte = 0;
		} else if ((channel != null) && (product == null)) {
			int index = channel.getLocalizationIndex();
			secondByte = (byte) (index >> 8 & 0xFF);
			thirdByte = (byte) (index & 0xFF);
		} else if (channel == null) {
			secondByte = 0;
			thirdByte = 0;
		}
		return new byte[] { firstByte, secondByte, thirdByte };
	}

	/**
	 * Bit 0 set on start, bit 1 set when no physical effect is wanted: start with physical gives
	 * 0x01, start without gives 0x03, stop with physical gives 0x00, stop without gives 0x02.
	 */
	private byte getFirstByte(boolean start, boolean physicalEffect) {
		int visualByte = start ? 0x01 : 0x00;
		int physicalByte = physicalEffect ? 0x00 : 0x01;
		byte firstByte = (byte) (visualByte | physicalByte << 0x01);
		return firstByte;
	}

	public ProductProfile getProductProfileProperty() {
		return ProductProfile.FEC;
	}

	public MediaType getMediaProperty() {
		return MediaType.TP;
	}
}
