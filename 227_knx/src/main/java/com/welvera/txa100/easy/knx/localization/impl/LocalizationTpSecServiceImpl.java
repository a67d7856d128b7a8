/*
 * Runs localization of SEC products on KNX twisted pair. It writes 1 or 0 to a fixed group address
 * to switch localization mode on or off. It lights the visual effect by writing a channel bitmask
 * to each product's individual group address. It queues channels in the inherited
 * channelsWithPhysicalEffect and channelsPhysicallyLocalizedOnce sets for the physical effect,
 * which localizeChannel sends as a property write. Each bitmask is built from the target channel's
 * localization index plus the other channels of the same product that still hold a visual item in
 * localizationDAO. Incoming frames are narrowed first by the event dictionary and then by
 * filterFrame.
 */
package com.welvera.txa100.easy.knx.localization.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.LocalizationChannelType;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.localization.model.LocalizationItem;
import com.welvera.easy.localization.model.LocalizationItemTypesEnum;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.LocalizationDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.localization.LocalizationService;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.utils.events.EventConsumerManager;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.timer.Timer;

import java.nio.ByteBuffer;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class LocalizationTpSecServiceImpl extends AbstractLocalizationSecService
		implements LocalizationService, EventHandler {

	/**
	 * Receives 1 to switch localization mode on and 0 to switch it off.
	 */
	private final GroupAddress localizationModeGroupAddress = new GroupAddress(0xC000);
	/**
	 * Receives frames of one to four zero bytes, which clear the visual effect for every channel
	 * byte width.
	 */
	private final GroupAddress channelActivationGroupAddress = new GroupAddress(0xC0FF);
	private ProductDAO productDAO;
	private LocalizationDAO localizationDAO;

	/**
	 * Every byte of a product's activation value takes this value when the whole product is lit.
	 */
	private static final byte ALL_CHANNELS_ACTIVATED_VALUE = (byte) 0xFF;
	/**
	 * START_INDEX, COUNT and PID_PHYSICAL_EFFECT are the start index, count and property id of the
	 * property write in localizeChannel.
	 */
	private static final int START_INDEX = 1;
	private static final int COUNT = 2;
	private static final int PID_PHYSICAL_EFFECT = 251;
	private static final String UNABLE_TO_START_LOCALIZATION_ON_CHANNEL = "Unable to start localization on channel";

	public LocalizationTpSecServiceImpl(EventConsumerManager eventConsumerManager, KnxCommunicator knxCommunicator,
			EventAdmin eventAdmin, GroupAddressRepository groupAddressRepository, ChannelDAO channelDao, Timer timer,
			ProductDAO productDAO, LocalizationDAO localizationDAO) {
		super(eventConsumerManager, knxCommunicator, eventAdmin, groupAddressRepository, channelDao, timer);
		this.productDAO = productDAO;
		this.localizationDAO = localizationDAO;
	}

	/**
	 * If the write throws, the exception skips startPhysicalEffectTimer, so the timer runs only
	 * after a successful write. Failures are logged, not thrown.
	 */
	public void startLocalizationMode() throws LocalizationException {
		try {

			knxCommunicator.groupValueWrite(localizationModeGroupAddress, 1);
			startPhysicalEffectTimer();
		} catch (KnxCommunicatorException e) {
			logErrorUnableToStartLocalizationMode(e);
		}
	}

	private void logErrorUnableToStartLocalizationMode(KnxCommunicatorException e) {
		LOGGER.error("Unable to start localization mode on SEC products", e);
	}

	/**
	 * Sends the same write to the caller's address but starts no timer.
	 */
	@Override
	public void startLocalizationMode(GroupAddress groupAddress) throws LocalizationException {
		try {
			knxCommunicator.groupValueWrite(groupAddress, 1);
		} catch (KnxCommunicatorException e) {
			logErrorUnableToStartLocalizationMode(e);
		}
	}

	/**
	 * Rewrites 1 without touching the physical effect timer.
	 */
	public void refreshLocalizationMode() throws LocalizationException {
		try {
			knxCommunicator.groupValueWrite(localizationModeGroupAddress, 1); // Same
																				// behaviour
			                                                                  // as when
																				// switching
																				// on
		} catch (KnxCommunicatorException e) {
			logErrorUnableToStartLocalizationMode(e);
		}
	}

	/**
	 * The timer stops outside the try, so it stops even when the bus is down. If any later write
	 * fails, the following steps are skipped, including clearing channelsWithPhysicalEffect.
	 */
	public void stopLocalizationMode() throws LocalizationException {
		stopPhysicalEffectTimer();
		try {
			stopVisualEffectOnAllChannelTypes();
			knxCommunicator.groupValueWrite(localizationModeGroupAddress, 0);
			switchOffEveryChannel();
			stopPhysicalEffectOnAllChannels();

		} catch (KnxCommunicatorException e) {
			LOGGER.error("Unable to stop localization mode on SEC products", e);
		}
	}

	@Override
	public void stopLocalizationMode(GroupAddress groupAddress) throws LocalizationException {
		try {
			knxCommunicator.groupValueWrite(groupAddress, 0);
		} catch (KnxCommunicatorException e) {
			LOGGER.error("Unable to stop localization mode on SEC products", e);
		}
	}

	/**
	 * A physical effect goes through the inherited startPhysicalEffectOfProduct. A visual effect
	 * lights every channel of the product with all-ones bytes. Bus failures are rethrown as
	 * COMMUNICATION_ERROR.
	 */
	public void startEffect(Product product, boolean physicalEffect) throws LocalizationException {
		try {
			if (physicalEffect) {
				startPhysicalEffectOfProduct(product);
			} else {
				LocalizationChannel localizationChannel = getLocalizationChannel(product);
				knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
						getChannelActivationValue(localizationChannel, true));
			}
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException(UNABLE_TO_START_LOCALIZATION_ON_CHANNEL, e,
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}

	}

	/**
	 * A physical effect sends nothing on the bus here; it only records the channel in both sets. A
	 * visual effect writes a mask with this channel's bit plus the bits of other visual-effect
	 * channels on the same product.
	 */
	@Override
	public void startEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
		try {
			if (physicalEffect) {

				channelsWithPhysicalEffect.add(channel);
				channelsPhysicallyLocalizedOnce.add(channel);

			} else {
				LocalizationChannel localizationChannel = getLocalizationChannel(getProduct(channel));
				knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
						getChannelActivationValue(channel, localizationChannel, true));
			}
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException(UNABLE_TO_START_LOCALIZATION_ON_CHANNEL, e,
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
	}

	/**
	 * Uses the same exception message as startEffect.
	 */
	public void stopEffect(Product product, boolean physicalEffect) throws LocalizationException {
		try {
			if (!physicalEffect) {
				LocalizationChannel localizationChannel = getLocalizationChannel(product);
				knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
						getChannelActivationValue(localizationChannel, false));
			} else {
				stopPhysicalEffectOfProduct(product);
			}
		} catch (KnxCommunicatorException e) {

			throw new LocalizationException(UNABLE_TO_START_LOCALIZATION_ON_CHANNEL, e,
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}

	}

	/**
	 * The mask for stopping leaves out this channel's bit but keeps the other visual-effect
	 * channels of the product lit. The "no physical effect" exception is not a
	 * KnxCommunicatorException, so it passes the catch and reaches the caller.
	 */
	@Override
	public void stopEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
		try {
			if (physicalEffect) {
				boolean physicalEffectListContainsChannel = channelsWithPhysicalEffect.remove(channel);
				if (!physicalEffectListContainsChannel) {
					throw new LocalizationException("Channel has no physical effect",
							LocalizationExceptionCode.COMMUNICATION_ERROR);
				}
			} else {
				LocalizationChannel localizationChannel = getLocalizationChannel(getProduct(channel));
				knxCommunicator.groupValueWrite(localizationChannel.getIndividualGroupAddress(),
						getChannelActivationValue(channel, localizationChannel, false));
			}
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException("Unable to stop localization on channel", e,
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}

	}

	/**
	 * Acts on the whole installation rather than on one product or channel.
	 */
	public void stopEffect(boolean physicalEffect) throws LocalizationException {
		try {
			if (physicalEffect) {
				stopPhysicalEffectOnAllChannels();
			} else {
				stopVisualEffectOnAllChannelTypes();
			}
		} catch (KnxCommunicatorException e) {
			throw new LocalizationException("Unable to stop localization effect on installation", e,
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
	}

	/**
	 * Localization indexes start at 1, so getData receives the index minus one. Failures are only
	 * logged.
	 */
	@Override
	protected void localizeChannel(Channel channel) {
		IndividualAddress productIndividualAddress = channel.getProductIndividualAddress();
		int configurationObjectIndex = channel.getConfigurationObjectIndex();
		Integer index = channel.getLocalizationIndex() - 1;
		try {
			knxCommunicator.propertyWriteWithoutResponse(productIndividualAddress, configurationObjectIndex,
					PID_PHYSICAL_EFFECT, COUNT, START_INDEX, this.getData(index));
		} catch (KnxCommunicatorException e) {
			LOGGER.error("Error occurs when doing the physical effect to the channel " + index + " of product "
					+ productIndividualAddress.getAddress(), e);
		}
	}

	/**
	 * Scans from byte 0 for the first nonzero byte and returns the 1-based position of its lowest
	 * set bit, counting from the last byte. For {0x00, 0x04}: bytePos 1, 2 trailing zeros + 1 +
	 * 8*0 = 3. For {0x01, 0x00}: 0 + 1 + 8*1 = 9. Returns -1 if the array is empty or all zero.
	 */
	@Override
	protected int getChannelIndexFromFrameData(byte[] dataLong) {

		for (int bytePos = 0; bytePos < dataLong.length; bytePos++) {
			if (dataLong[bytePos] != 0) {
				return Integer.numberOfTrailingZeros(dataLong[bytePos]) + 1 + (8 * (dataLong.length - bytePos - 1));
			}
		}
		return -1;
	}

	/**
	 * Accepts only destinations strictly between the mode address 0xC000 and the activation
	 * address 0xC0FF, and only sources inside the inclusive twisted-pair individual address
	 * bounds.
	 */
	@Override
	protected boolean filterFrame(L_Data_cEMI frame) {
		boolean filter = false;
		int source = frame.getSource();
		int individualGroupAddress = frame.getDestination();

		// Cas des SEC en TP
		filter = individualGroupAddress >= 0xC001 && individualGroupAddress <= 0xC0FE;

		filter = filter && ((source >= IndividualAddressConstants.LOWER_BOUND_TP.intValue())
				&& (source <= IndividualAddressConstants.UPPER_BOUND_TP.intValue()));

		return filter;
	}

	/**
	 * The OSGi EventAdmin subscription keys: frame events on this topic, narrowed by the
	 * LDAP-style filter on apci.
	 */
	@Override
	public Dictionary<String, Object> getEventDictionnary() {
		Dictionary<String, Object> dict = new Hashtable<>();
		String[] topics = new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };
		dict.put("event.topics", topics);
		String eventFilter = "(apci=128)";
		dict.put("event.filter", eventFilter);
		return dict;
	}

	/**
	 * Sends one write for each width, so each product type gets its zero mask without this method
	 * knowing which types are installed.
	 */
	private void stopVisualEffectOnAllChannelTypes() throws KnxCommunicatorException {

		knxCommunicator.groupValueWrite(channelActivationGroupAddress, new byte[] { (byte) 0 }); // 1
																									// channel
		knxCommunicator.groupValueWrite(channelActivationGroupAddress, new byte[] { (byte) 0, (byte) 0 }); // 2
																											// channels
		knxCommunicator.groupValueWrite(channelActivationGroupAddress, new byte[] { (byte) 0, (byte) 0, (byte) 0 }); // 3
																														// channels
		knxCommunicator.groupValueWrite(channelActivationGroupAddress,
				new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0 }); // 4
																			// channels
	}

	/**
	 * Only empties the set; sends no bus write.
	 */
	private void stopPhysicalEffectOnAllChannels() {
		channelsWithPhysicalEffect.clear();
	}

	/**
	 * Example: a channel with index 2 being started, another visual channel with index 1 on the
	 * same product, and a type of one byte give 0b10 | 0b01 = 3, so {0x03}. An unknown catalog
	 * reference makes getEnum's result fail in getLocalizationByteArrayFromInt.
	 */
	private byte[] getChannelActivationValue(Channel effectChannel, LocalizationChannel localizationChannel,
			boolean startedChannel) throws LocalizationException {

		if (effectChannel == null) {
			throw new LocalizationException("Channel is null", LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
		byte[] channelActivationValue = null;

		int activationValueAfterStart = getActivationValue(effectChannel, startedChannel);

		LocalizationChannelType localisationChannelType = LocalizationChannelType
				.getEnum(localizationChannel.getChannelCatalogReference().toString());
		channelActivationValue = getLocalizationByteArrayFromInt(localisationChannelType, activationValueAfterStart);
		return channelActivationValue;
	}

	/**
	 * Ignores individual channels: with a byte count of 2, it yields {0xFF, 0xFF} when starting
	 * and {0x00, 0x00} when stopping.
	 */
	private byte[] getChannelActivationValue(LocalizationChannel localizationChannel, boolean startedChannels)
			throws LocalizationException {

		LocalizationChannelType localisationChannelType = LocalizationChannelType
				.getEnum(localizationChannel.getChannelCatalogReference().toString());
		if (localisationChannelType == null) {
			throw new LocalizationException("Unknown localization channel type",
					LocalizationExceptionCode.BAD_REQUEST);
		}
		byte[] channelActivationValue = new byte[localisationChannelType.getByteCount()];

		for (int byteNumber = 0; byteNumber < localisationChannelType.getByteCount(); byteNumber++) {
			channelActivationValue[byteNumber] = startedChannels ? ALL_CHANNELS_ACTIVATED_VALUE : (byte) 0x00;
		}

		return channelActivationValue;
	}

	/**
	 * Bit n-1 of the result stands for the channel with localization index n.
	 */
	private int getActivationValue(Channel channel, boolean isStarted) throws LocalizationException {

		if (channel == null) {
			throw new LocalizationException("Channel is null ", LocalizationExceptionCode.BAD_REQUEST);
		}
		int activationValue = 0;

		// Activation in regards of channel localization index
		if (isStarted) {
			activationValue |= getShiftedBitValue(channel.getLocalizationIndex());
		}

		// Maintenance of visual effect for all localization items
		for (LocalizationItem li : localizationDAO.getLocalizationItems()) {
			// getChannelWithVisualEffect returns null for product items and physical-effect items,
			// and getShiftedBitValue throws on null. Such items are therefore skipped.
			Channel itemChannel = getChannelWithVisualEffect(li);
			if (itemChannel != null) {
				activationValue |= getShiftedBitValue(channel, itemChannel);
			}
		}
		return activationValue;
	}

	/**
	 * The product is looked up by the channel's product id.
	 */
	private Product getProduct(Channel channel) throws LocalizationException {

		if (channel == null) {
			throw new LocalizationException("Channnel type is null ", LocalizationExceptionCode.BAD_REQUEST);
		}
		Long productId = channel.getProductId();
		// A null result goes to getLocalizationChannel, which throws BAD_REQUEST.
		return productDAO.findById(productId);
	}

	/**
	 * A ProductException from the DAO is mapped to BAD_REQUEST, just as a null channel is.
	 */
	private LocalizationChannel getLocalizationChannel(Product product) throws LocalizationException {

		if (product == null) {
			throw new LocalizationException("Product is null", LocalizationExceptionCode.BAD_REQUEST);
		}

		LocalizationChannel channel;
		try {
			channel = channelDao.getLocalizationChannel(product);
			if (channel == null) {
				throw new LocalizationException("Localization channel is null", LocalizationExceptionCode.BAD_REQUEST);
			}
		} catch (ProductException e) {
			throw new LocalizationException("Localization channel is null", e, LocalizationExceptionCode.BAD_REQUEST);
		}
		return channel;
	}

	/**
	 * Returns a channel only for CHANNEL items whose effect is not physical. channelDao.getChannel
	 * may still return null, and the caller skips that.
	 */
	private Channel getChannelWithVisualEffect(LocalizationItem li) {
		if (li.getItemType() == LocalizationItemTypesEnum.CHANNEL
				&& li.getEffect() != LocalizationEffectsEnum.PHYSICAL_EFFECT) {
			Long itemId = li.getItemId();
			return channelDao.getChannel(itemId);
		}
		return null;
	}

	/**
	 * Fills the buffer in big-endian order. With a byte count of 2 and the value 0x0103, i=0 puts
	 * 0x03 at index 1 and i=1 puts 0x01 at index 0, giving {0x01, 0x03}. Bits above the byte count
	 * are dropped. A byte count of 0 returns null, because the loop never assigns the array.
	 */
	private byte[] getLocalizationByteArrayFromInt(LocalizationChannelType localisationChannelType,
			int newActivationValueInt) throws LocalizationException {

		if (localisationChannelType == null) {
			throw new LocalizationException("Channnel type is null ", LocalizationExceptionCode.BAD_REQUEST);
		}

		byte[] channelActivationValue = null;

		ByteBuffer buffer = ByteBuffer.allocate(localisationChannelType.getByteCount());
		int index = localisationChannelType.getByteCount() - 1; // fill from the
																// last byte so
																// the lowest
																// byte ends up
																// last
		for (int i = 0; i < localisationChannelType.getByteCount(); i++) {
			channelActivationValue = buffer.put(index--, (byte) (newActivationValueInt >> (i * 8))).array();
		}

		return channelActivationValue;
	}

	/**
	 * Returns the bit of the item channel only when it is a different channel on the same product;
	 * otherwise it returns 0. This keeps the effect channel's own bit under the control of
	 * isStarted.
	 */
	private int getShiftedBitValue(Channel effectChannel, Channel localizationItemChannel)
			throws LocalizationException {

		if (localizationItemChannel == null) {
			throw new LocalizationException("Null localization item channel ",
					LocalizationExceptionCode.COMMUNICATION_ERROR);
		}
		int shiftedBitValue = 0;

		if (!localizationItemChannel.getId().equals(effectChannel.getId())
				&& localizationItemChannel.getProductId().equals(effectChannel.getProductId())) {
			shiftedBitValue = getShiftedBitValue(localizationItemChannel.getLocalizationIndex());
		}
		return shiftedBitValue;
	}

	/**
	 * Subtraction binds tighter than shift, so this is 1 << (index - 1): index 1 gives 1, and
	 * index 3 gives 4.
	 */
	private int getShiftedBitValue(int index) {
		return 1 << index - 1;
	}

	/**
	 * Returns the fixed SEC profile and the TP medium that describe this implementation.
	 */
	public ProductProfile getProductProfileProperty() {
		return ProductProfile.SEC;
	}

	public MediaType getMediaProperty() {
		return MediaType.TP;
	}
}
