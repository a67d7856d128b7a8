/*
 * Runs localization of RF SEC products over a KNX coupler. The start, refresh and stop methods
 * switch the coupler's filter sets. The effect methods edit the channel lists kept in
 * AbstractLocalizationSecService, and localizeChannel writes a property to a product so that one
 * of its channels shows its effect. Every coupler call is skipped when couplerDAO reports no
 * coupler, and an AbstractKnxException is logged rather than thrown. Incoming frames reach this
 * handler through the topic and filter from getEventDictionnary: filterFrame tests their source
 * against the RF address range, and getChannelIndexFromFrameData turns a data byte into a channel
 * number.
 */
package com.welvera.txa100.easy.knx.localization.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.knx.localization.LocalizationService;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;
import com.welvera.utils.events.EventConsumerManager;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.timer.Timer;

import java.math.BigInteger;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class LocalizationRfSecServiceImpl extends AbstractLocalizationSecService implements LocalizationService, EventHandler {

	private KnxCouplerDAO couplerDAO;

	private CouplerFiltersControllerService couplerFiltersControllerService;

	public LocalizationRfSecServiceImpl(EventConsumerManager eventConsumerManager, KnxCommunicator knxCommunicator, EventAdmin eventAdmin,
			GroupAddressRepository groupAddressRepository, ChannelDAO channelDao, Timer timer, KnxCouplerDAO couplerDAO,
			CouplerFiltersControllerService couplerFiltersControllerService) {
		super(eventConsumerManager, knxCommunicator, eventAdmin, groupAddressRepository, channelDao, timer);
		this.couplerDAO = couplerDAO;
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	/**
	 * Without a coupler nothing happens, not even the timer start; the timer is started only after
	 * the filters start without an exception.
	 */
	@Override
	public void startLocalizationMode() throws LocalizationException {
		if (couplerDAO.isCouplerAvailable()) {
			try {
				couplerFiltersControllerService.startLocalizationFilters();
				startPhysicalEffectTimer();
			} catch (AbstractKnxException e) {
				LOGGER.error("Unable to start localization mode on RF SEC products", e);
			}
		}
	}

	/**
	 * Reapplies the localization filters without touching the timer; every stopEffect variant
	 * calls it after changing the effect list.
	 */
	@Override
	public void refreshLocalizationMode() throws LocalizationException {
		if (couplerDAO.isCouplerAvailable()) {
			try {
				couplerFiltersControllerService.startLocalizationFilters();
			} catch (AbstractKnxException e) {
				LOGGER.error("Unable to start localization mode on RF SEC products", e);
			}
		}
	}

	/**
	 * The timer is stopped before the coupler check, so it stops even when no coupler is present;
	 * switching channels off and clearing the list run only if stopping the filters succeeds.
	 */
	@Override
	public void stopLocalizationMode() throws LocalizationException {
		stopPhysicalEffectTimer();
		if (couplerDAO.isCouplerAvailable()) {
			try {
				couplerFiltersControllerService.stopLocalizationFilters();
				switchOffEveryChannel();
				stopPhysicalEffectOnAllChannels();
			} catch (AbstractKnxException e) {
				LOGGER.error("Unable to stop localization mode on RF SEC products", e);
			}
		}
	}

	/**
	 * The physicalEffect flag is ignored here and in every other startEffect and stopEffect
	 * method.
	 */
	@Override
	public void startEffect(Product product, boolean physicalEffect) throws LocalizationException {
		startPhysicalEffectOfProduct(product);
	}

	@Override
	public void startEffect(Channel channel, boolean physicalEffect) {
		// Coupler filters are not touched here; only the effect lists are updated
		this.channelsWithPhysicalEffect.add(channel);
		this.channelsPhysicallyLocalizedOnce.add(channel);
	}

	@Override
	public void stopEffect(Product product, boolean physicalEffect) throws LocalizationException {
		stopPhysicalEffectOfProduct(product);
		refreshLocalizationMode();
	}

	/**
	 * remove returns false when the channel was not in the list, which only leads to a warning;
	 * channelsPhysicallyLocalizedOnce keeps the channel either way.
	 */
	@Override
	public void stopEffect(Channel channel, boolean physicalEffect) throws LocalizationException {
		boolean physicalEffectListContainsChannel = channelsWithPhysicalEffect.remove(channel);

		if (!physicalEffectListContainsChannel) {
			LOGGER.warn("Channel {} has no more physical effect", channel.getId());
		}
		refreshLocalizationMode();
	}

	@Override
	public void stopEffect(boolean physicalEffect) throws LocalizationException {
		stopPhysicalEffectOnAllChannels();
		refreshLocalizationMode();
	}

	/**
	 * getData receives the channel index minus one, so channel 3 gives 2. The finally block
	 * unlocks and stops the filters whether the property write fails or the filter start itself
	 * fails.
	 */
	@Override
	protected void localizeChannel(Channel channelToLocalize) {
		IndividualAddress productIndividualAddress = channelToLocalize.getProductIndividualAddress();
		Integer index = channelToLocalize.getIndex() - 1;
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());

			knxCommunicator.propertyWriteWithoutResponse(productIndividualAddress, 1, 251, 1, 1, getData(index));

		} catch (AbstractKnxException e) {
			LOGGER.error("Error occurs when doing the physical effect to the channel " + index + " of product " + productIndividualAddress.getAddress(), e);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	/**
	 * A zero byte is prepended so that BigInteger reads dataLong[1] as unsigned, 0 to 255. Values
	 * 201 to 232 map to channels 1 to 32, so 203 gives 3; anything else gives -1. The array needs
	 * at least two bytes.
	 */
	@Override
	protected int getChannelIndexFromFrameData(byte[] dataLong) {
		int rawIndex = new BigInteger(new byte[] {
				(byte) 0, dataLong[1]
		}).intValue();
		if (rawIndex >= 201 && rawIndex <= 232) {
			return rawIndex - 201 + 1;
		} else {
			return -1;
		}
	}

	/**
	 * Returns true only when the source lies within the RF bounds of IndividualAddressConstants,
	 * both ends included.
	 */
	@Override
	protected boolean filterFrame(L_Data_cEMI frame) {
		boolean filter = false;

		int source = frame.getSource();

		filter = source >= IndividualAddressConstants.LOWER_BOUND_RF && source <= IndividualAddressConstants.UPPER_BOUND_RF;

		return filter;
	}

	/**
	 * Builds the properties the factory passes when it registers this object as an EventHandler,
	 * so delivery is limited to the one frame-event topic and to events whose apci property equals
	 * 983.
	 */
	@Override
	public Dictionary<String, Object> getEventDictionnary() {
		Dictionary<String, Object> dict = new Hashtable<String, Object>();

		String topics[] = {
				"com/zalnoren/mbs/services/knx/layerData/FrameEvent"
		};
		dict.put(EventConstants.EVENT_TOPIC, topics);

		String eventFilter = "(apci=983)";
		dict.put(EventConstants.EVENT_FILTER, eventFilter);

		return dict;
	}

	/**
	 * Clears only the active-effect list; channelsPhysicallyLocalizedOnce is left unchanged.
	 */
	protected void stopPhysicalEffectOnAllChannels() {
		channelsWithPhysicalEffect.clear();
	}

	@Override
	public ProductProfile getProductProfileProperty() {
		return ProductProfile.SEC;
	}

	@Override
	public MediaType getMediaProperty() {
		return MediaType.RF;
	}

}
