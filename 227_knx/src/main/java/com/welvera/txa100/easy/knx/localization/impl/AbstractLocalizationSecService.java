/*
 * Base for localization services that run a repeating physical effect on a timer and turn incoming
 * bus frames into detection events. doHandleEvent reads the "frame" property of an event.
 * Subclasses decide through filterFrame and getChannelIndexFromFrameData whether that frame names
 * a channel, and if it does a DETECTED event is posted with the frame's source address. Each timer
 * callback copies the sorted channel set, calls localizeChannel on each copy, flips
 * physicalEffectIsOn and registers for the next callback. getData then encodes the flipped state,
 * so successive passes alternate between on and off.
 */
package com.welvera.txa100.easy.knx.localization.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.utils.events.EventConsumerManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public abstract class AbstractLocalizationSecService extends AbstractLocalizationService implements TimerListener {

	/**
	 * Launch time passed to the timer on every registration; its unit is whatever the Timer
	 * implementation uses.
	 */
	private static final int TIMER_LAUNCH_TIME = 3000;

	private static final int ON = 1;

	private static final int OFF = 0;

	protected Timer timer;

	/**
	 * Read by getData and flipped only after a timer pass that had channels, so consecutive passes
	 * send 1 then 0 then 1.
	 */
	protected boolean physicalEffectIsOn = false;
	
	/**
	 * Refilled at the start of each timer pass, so localizeChannel iterates over a copy rather
	 * than over the sorted set itself.
	 */
	protected final List<Channel> channelsToLocalizeThisTime = new ArrayList<>();

	/**
	 * Kept ordered by product individual address, then channel index; two channels the comparator
	 * ranks equal occupy a single entry.
	 */
	protected SortedSet<Channel> channelsWithPhysicalEffect = new TreeSet<>(new ChannelPhysicalEffectComparator());

	public AbstractLocalizationSecService(final EventConsumerManager eventConsumerManager, final KnxCommunicator knxCommunicator, final EventAdmin eventAdmin,
			final GroupAddressRepository groupAddressRepository, final ChannelDAO channelDao, final Timer timer) {
		super(eventConsumerManager, knxCommunicator, eventAdmin, groupAddressRepository, channelDao);
		this.timer = timer;
	}

	@Override
	public void doHandleEvent(final Event event) {
		// A null event is ignored.
		if (event != null) {
			final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			// The subclass decides whether this frame is a localization report it understands.
			if (filterFrame(frame)) {
				final byte[] dataLong = frame.getDataLong();
				if (dataLong != null) {
					final int channelIndex = getChannelIndexFromFrameData(dataLong);
					// -1 from the subclass means the data names no channel, so no event is posted.
					if (channelIndex != -1) {
						postEvent(channelIndex, frame.getSource(), "com/welvera/knxng/services/localizationitem/DETECTED");
					}
				}
			}
		}
	}

	/**
	 * Called by the timer; when the set is empty or null nothing is sent and the state is not
	 * flipped, but the listener is still registered again so polling continues.
	 */
	@Override
	public void timer(final int timerId) {
		if (!CollectionUtils.isNullOrEmpty(channelsWithPhysicalEffect)) {
			channelsToLocalizeThisTime.clear();
			channelsToLocalizeThisTime.addAll(channelsWithPhysicalEffect);
			for (final Channel channel : channelsToLocalizeThisTime) {
				localizeChannel(channel);
			}
			// Flipped after all channels were sent the current state, so every channel in one pass
			// gets the same on/off value.
			physicalEffectIsOn = !physicalEffectIsOn;
		}
		// Registering again on every pass keeps the loop going; without it the effect would run
		// only once.
		startPhysicalEffectTimer();
	}

	protected abstract void localizeChannel(final Channel channel);

	protected abstract int getChannelIndexFromFrameData(final byte[] dataLong);

	protected abstract boolean filterFrame(final L_Data_cEMI frame);

	/**
	 * Two bytes, channel index then current state; index 5 while on gives {5, 1}, and byteValue
	 * keeps only the low 8 bits, so index 260 becomes 4.
	 */
	protected byte[] getData(final Integer index) {
		if (physicalEffectIsOn) {
			return new byte[] { index.byteValue(), 1 };
		} else {
			return new byte[] { index.byteValue(), 0 };
		}
	}

	/**
	 * With no timer injected nothing is scheduled and the effect loop never runs.
	 */
	protected void startPhysicalEffectTimer() {
		if (timer != null) {
			timer.addNotifyListener(this, 1, 0, TIMER_LAUNCH_TIME, 0);
		}
	}

	/**
	 * Expects a non-null timer; removes this listener so no further timer passes occur.
	 */
	protected void stopPhysicalEffectTimer() {
		timer.removeListener(this, 0);
	}

	/**
	 * Channels of the given product, excluding instances of LocalizationChannel, as returned by
	 * the DAO filter.
	 */
	protected List<Channel> getChannels(final Product product) {
		final ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder()
				.withProductIds(Arrays.asList(product.getId())).withoutInstanceChannel(LocalizationChannel.class);
		return channelDao.getChannels(channelFilterBuilder.build());
	}

	/**
	 * Starts the physical effect channel by channel; an exception from one channel stops the loop,
	 * leaving later channels untouched.
	 */
	protected void startPhysicalEffectOfProduct(final Product product) throws LocalizationException {
		for (final Channel channel : getChannels(product)) {
			startEffect(channel, true);
		}
	}

	public abstract void startEffect(final Channel channel, final boolean physicalEffect) throws LocalizationException;

	/**
	 * Same loop as the start variant; a failure on one channel leaves the remaining channels still
	 * running their effect.
	 */
	protected void stopPhysicalEffectOfProduct(final Product product) throws LocalizationException {
		for (final Channel channel : getChannels(product)) {
			stopEffect(channel, true);
		}
	}

	public abstract void stopEffect(final Channel channel, final boolean physicalEffect) throws LocalizationException;
}
