/*
 * Finds RF couplers by collecting matching KNX frames for a while, then checking each sender.
 * startListening registers this object as an OSGi event handler, clears the frame buffer and arms
 * a quiet-period timer, and doHandleEvent buffers each frame and rearms that timer. When the timer
 * fires, finishCouplerDiscovery stops listening and runs every buffered frame through
 * addCouplerFromEvent. That method filters by source address and serial number, settles on a
 * working address for the product and keeps it only if its DD2 passes checkDD2.
 * waitCouplerDiscoveryFinishes blocks callers until finish or stop sets isDiscoveryOver, and reset
 * must clear the results and the flag before a new run.
 */
package com.welvera.txa100.easy.knx.rf.impl;

import com.google.common.collect.Maps;
import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.DD2;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.address.model.IndividualAddressRange;
import com.welvera.easy.dao.coupler.model.Coupler;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.knx.rf.CouplerDiscovererEventHandler;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.knx.communication.service.DD2ReaderService;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class CouplerDiscovererEventHandlerImpl extends AbstractAsyncEventHandler implements
		CouplerDiscovererEventHandler, TimerListener {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Quiet period armed by startListening; doHandleEvent rearms with a third of it, so discovery
	 * ends 3000 ms after start if no frame arrives, otherwise 1000 ms after the last frame.
	 */
	private static final long MAX_WAIT_WHITHOUT_EVENT = 3000;
	/**
	 * Length of each wait step in waitCouplerDiscoveryFinishes, so the deadline is rechecked at
	 * least every 500 ms even without a notifyAll.
	 */
	private static final long WAITING_STEP_MS = 500L;
	/**
	 * Upper bound on how long waitCouplerDiscoveryFinishes blocks; it is protected, static and not
	 * final, so the whole class shares one value that can be changed.
	 */
	protected static int COUPLER_DISCOVERY_TIMEOUT_SEC = 60;

	@Reference
	private KnxMediaService knxMediaService;

	@Reference
	private Timer timer;

	@Reference
	private IndividualAddressRepository individualAddressRepository;

	@Reference
	private DD2ReaderService dd2Service;

	@Reference
	private IndividualAddressService individualAddressService;

	private BundleContext bc;

	private ServiceRegistration<?> servRegistration;

	/**
	 * Frames are only buffered here while listening; all address writing and DD2 reading is
	 * deferred until finishCouplerDiscovery.
	 */
	private final Collection<org.osgi.service.event.Event> eventsReceived = new ArrayList<>();

	/**
	 * Monitor shared by finish, stop and wait: the first two set isDiscoveryOver and call
	 * notifyAll under it, and the waiter sleeps on it.
	 */
	private Object lockCouplerDiscovery = new Object();

	/**
	 * Each entry pairs the accepted coupler (holding its working address) with the source address
	 * of its frame; reset replaces the list.
	 */
	private Collection<Map.Entry<Coupler, IndividualAddress>> discoveredCouplers;

	private volatile boolean isDiscoveryOver;

	@Activate
	protected void activate(final BundleContext bc) {
		this.bc = bc;
		// Calling reset here means getDiscoveredCouplers returns an empty list, not null, before
		// the first run.
		reset();
	}

	@Deactivate
	protected void deactivate() {
		stopListening();
		reset();
	}

	@Override
	public Collection<Map.Entry<Coupler, IndividualAddress>> getDiscoveredCouplers() {
		// Returns the live list rather than a copy, and it is filled only by
		// finishCouplerDiscovery.
		return discoveredCouplers;
	}

	@Override
	public void timer(final int timerID) {
		logger.debug("coupler Discovery Timer End");
		// The timer expires only when no frame arrived during the armed window, and that ends the
		// discovery.
		finishCouplerDiscovery();
	}

	@Override
	public void finishCouplerDiscovery() {
		synchronized (lockCouplerDiscovery) {
			// Listening stops first, so no new frame joins the buffer while buffered frames are
			// processed.
			stopListening();
			// Frames are handled in arrival order, so when a serial number appears again, only its
			// first acceptable frame produces an entry.
			for (final org.osgi.service.event.Event event : getEventsReceived()) {
				addCouplerFromEvent(event, discoveredCouplers);
			}
			isDiscoveryOver = true;
			lockCouplerDiscovery.notifyAll();
		}
	}

	@Override
	public void stopCouplerDiscovery() {
		// Ends discovery without processing buffered frames, so discoveredCouplers keeps only what
		// earlier runs left since the last reset.
		synchronized (lockCouplerDiscovery) {
			stopListening();
			isDiscoveryOver = true;
			lockCouplerDiscovery.notifyAll();
		}
	}

	@Override
	public void waitCouplerDiscoveryFinishes() {
		final DateTime timeout = DateTime.now().plusSeconds(
				COUPLER_DISCOVERY_TIMEOUT_SEC);
		synchronized (lockCouplerDiscovery) {
			// The loop rechecks the flag after each wake, so it returns once the flag is set or
			// the deadline passes; with 60 s and 500 ms steps that is about 120 waits at most.
			while (!isDiscoveryOver && DateTime.now().isBefore(timeout)) {
				try {
					lockCouplerDiscovery.wait(WAITING_STEP_MS);
				} catch (final InterruptedException e) {
					// An interrupt is only logged; the loop goes on until the flag or the deadline
					// stops it.
					logger.error("Error while wait for end coupler Discovery");
				}
			}
			// A timeout throws nothing; the caller just finds whatever discoveredCouplers holds.
			if (!isDiscoveryOver) {
				logger.error(
						"coupler discovery cannot be completed in {} seconds",
						COUPLER_DISCOVERY_TIMEOUT_SEC);
			}
		}
	}

	private void addCouplerFromEvent(
			final org.osgi.service.event.Event event,
			final Collection<Map.Entry<Coupler, IndividualAddress>> couplers) {
		// Each event is expected to carry an L_Data_cEMI under "frame"; any other type fails this
		// cast.
		final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");

		final boolean addressPossible = checkAddressIsOfACoupler(frame
				.getSource());
		// Serial number is the six bytes at indexes 4 to 9; copyOfRange pads with zeros if the
		// data is shorter than 10 bytes and throws if it is shorter than 4.
		final SerialNumber serialNumber = new SerialNumber(Arrays.copyOfRange(
				frame.getDataLong(), 4, 10));
		final boolean couplerAlreadyFound = checkCouplerAlreadyFound(couplers,
				serialNumber);

		// Frames from addresses outside the coupler set, or with a serial already in the list, are
		// skipped.
		if (addressPossible && !couplerAlreadyFound) {
			final IndividualAddress originalAddress = new IndividualAddress(
					frame.getSource());
			IndividualAddress couplerAddress = null;

			// A product that is the only one seen at COUPL_ADDRESS keeps that address with no
			// write; in every other case a temporary RF address is written to it.
			if (isUnique1500(serialNumber)) {
				couplerAddress = IndividualAddressConstants.COUPL_ADDRESS;
			} else {
				couplerAddress = addressCoupler(serialNumber, couplerAddress);
			}

			final boolean isDD2Correct = checkDD2(serialNumber, couplerAddress);

			if (isDD2Correct) {
				final Coupler coupler = new Coupler(couplerAddress,
						serialNumber);
				couplers.add(Maps.immutableEntry(coupler, originalAddress));
				logger.info("Coupler added to the list of possible couplers :"
						+ coupler.getAddress().toString() + " - sn: "
						+ coupler.getSerialNumber().toString());
			} else if (!IndividualAddressConstants.COUPL_ADDRESS.equals(originalAddress)) {
				revertCouplerAddress(serialNumber, originalAddress,
						couplerAddress);
			}
		}
	}

	/**
	 * True when the source is one of the three fixed addresses or lies in the inclusive temporary
	 * RF range.
	 */
	private boolean checkAddressIsOfACoupler(final int source) {
		final IndividualAddress addr = new IndividualAddress(source);
		final Collection<IndividualAddress> possibleSingleAddresses = new HashSet<>();
		possibleSingleAddresses.add(IndividualAddressConstants.RF_FACTORY_ADDRESS);
		possibleSingleAddresses.add(IndividualAddressConstants.TP_FACTORY_ADDRESS);
		possibleSingleAddresses.add(IndividualAddressConstants.COUPL_ADDRESS);

		return possibleSingleAddresses.contains(addr)
				|| (IndividualAddressConstants.LOWER_BOUND_TEMP_RF <= source)
				&& (IndividualAddressConstants.UPPER_BOUND_TEMP_RF >= source);
	}

	/**
	 * Scans all buffered frames, not only accepted ones. For example, frames (COUPL_ADDRESS, A)
	 * and (COUPL_ADDRESS, A) give true for A, but frames from COUPL_ADDRESS with serials A and B
	 * give false for both.
	 */
	private boolean isUnique1500(final SerialNumber serialNumber) {
		boolean isUnique1500 = false;

		for (final org.osgi.service.event.Event event : getEventsReceived()) {
			final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
			final IndividualAddress address = new IndividualAddress(
					frame.getSource());
			final SerialNumber sn = new SerialNumber(Arrays.copyOfRange(
					frame.getDataLong(), 4, 10));

			if (!serialNumber.equals(sn)
					&& IndividualAddressConstants.COUPL_ADDRESS.equals(address)) {
				return false;
			} else if (serialNumber.equals(sn)
					&& IndividualAddressConstants.COUPL_ADDRESS.equals(address)) {
				isUnique1500 = true;
			}
		}
		return isUnique1500;
	}

	/**
	 * A DD2 passes when (manufacturer, device type) equals (9, 8330) or (6, -8191); a failed read
	 * gives null and counts as a failure.
	 */
	private boolean checkDD2(final SerialNumber serialNumber,
			final IndividualAddress couplerAddress) {

		boolean isDD2Correct = false;
		final byte[] dd2ByteArray = readDd2(serialNumber, couplerAddress);

		if (dd2ByteArray != null) {
			final DD2 dd2 = new DD2(dd2ByteArray);
			isDD2Correct = (9 == dd2.getProductCatalogReference()
					.getManufacturer())
					&& (8330 == dd2.getProductCatalogReference()
							.getDeviceType());
			isDD2Correct |= (6 == dd2.getProductCatalogReference()
					.getManufacturer())
					&& (-8191 == dd2.getProductCatalogReference()
							.getDeviceType());
		}
		return isDD2Correct;
	}

	/**
	 * Writes the original address back to the product by serial number, then frees the temporary
	 * address in the repository; if the write throws, the removal is skipped.
	 */
	private void revertCouplerAddress(final SerialNumber serialNumber,
			final IndividualAddress originalAddress,
			final IndividualAddress couplerAddress) {
		try {
			individualAddressService
					.writeAddress(serialNumber, originalAddress);
			individualAddressRepository.removeAddress(IndividualAddressRange.RF_TEMP, couplerAddress);
		} catch (final AddressingException e) {
			logger.error(
					"Could not write the address in a product with SN {}. Aborting.",
					serialNumber, e);
		}
	}

	/**
	 * Converts a DDReaderException into a null result after logging, which checkDD2 treats as a
	 * failed check.
	 */
	private byte[] readDd2(final SerialNumber serialNumber,
			final IndividualAddress couplerAddress) {
		byte[] dd2ByteArray = null;
		try {
			dd2ByteArray = dd2Service.readDD2(couplerAddress);
		} catch (final DDReaderException e) {
			logger.error(
					"Could not read the DD2 of a product with SN {}. Aborting.",
					serialNumber, e);
		}
		return dd2ByteArray;
	}

	/**
	 * Reserves an RF_TEMP address and writes it to the product by serial number. On failure the
	 * reserved address is released but still returned, or null is returned if generation itself
	 * threw. The incoming couplerAddress is only the starting value.
	 */
	private IndividualAddress addressCoupler(
			final SerialNumber serialNumber,
			IndividualAddress couplerAddress) {
		try {
			couplerAddress = individualAddressRepository
					.generateAddress(IndividualAddressRange.RF_TEMP);
			individualAddressService.writeAddress(serialNumber, couplerAddress);
		} catch (final AddressingException e) {
			logger.error(
					"Could not write the address in a product with SN {}. Aborting.",
					serialNumber, e);
			individualAddressRepository.removeAddress(IndividualAddressRange.RF_TEMP, couplerAddress);
		}
		return couplerAddress;
	}

	/**
	 * Linear search by serial number over the entries accepted so far.
	 */
	private boolean checkCouplerAlreadyFound(
			final Collection<Map.Entry<Coupler, IndividualAddress>> couplers,
			final SerialNumber serialNumber) {
		for (final Map.Entry<Coupler, IndividualAddress> entry : couplers) {
			final Coupler couplerToTest = entry.getKey();
			if (couplerToTest.getSerialNumber().equals(serialNumber)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void startListening() {
		final Dictionary<String, Object> dict = new Hashtable<>();
		final String[] topics = new String[] { "com/zalnoren/mbs/services/knx/layerData/FrameEvent" };

		dict.put("event.topics", topics);

		// Only frames sent to this device's physical address with APCI 987
		final String eventFilter = "(&(" + "target" + "="
				+ knxMediaService.getPhysicalAddress().getAddress() + ")" + "("
				+ "apci" + "=" + 987 + ")"
				+ ")";
		dict.put("event.filter", eventFilter);

		// Clearing here stops frames from an earlier run from being processed again.
		eventsReceived.clear();

		// After registration, matching frames reach doHandleEvent until stopListening unregisters.
		servRegistration = bc.registerService(EventHandler.class.getName(),
				this, dict);

		timer.addNotifyListener(this, 1, 0, MAX_WAIT_WHITHOUT_EVENT, 0);
		logger.debug("Start timer of coupler's discovery for : "
				+ MAX_WAIT_WHITHOUT_EVENT);

	}

	public void stopListening() {
		// Can be called more than once: the registration is set to null after unregister, so a
		// second call skips it.
		timer.removeListener(this, 0);

		if (servRegistration != null) {
			servRegistration.unregister();
			servRegistration = null;
		}

		logger.debug("Coupler discovery stop listening...");
	}

	protected Collection<org.osgi.service.event.Event> getEventsReceived() {
		// Returns a snapshot, so callers iterate a copy while doHandleEvent may still add to the
		// buffer.
		return new ArrayList<>(eventsReceived);
	}

	@Override
	public void doHandleEvent(final org.osgi.service.event.Event event) {
		eventsReceived.add(event);
		logger.debug("rearm timer of coupler's discovery for : "
				+ MAX_WAIT_WHITHOUT_EVENT / 3);
		// Removing before adding keeps a single pending timer, so the window restarts from each
		// frame.
		timer.removeListener(this, 0);
		timer.addNotifyListener(this, 1, 0, MAX_WAIT_WHITHOUT_EVENT / 3, 0);
	}

	@Override
	public void reset() {
		// A list handed out earlier by getDiscoveredCouplers keeps its old entries; only new calls
		// see the fresh list.
		discoveredCouplers = new ArrayList<>();
		isDiscoveryOver = false;
	}

	/**
	 * Each bind sets its field; each unbind clears it only if it still holds that same instance,
	 * so unbinding a replaced service leaves the new one in place.
	 */
	protected void bindKnxMediaService(final KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	protected void unbindKnxMediaService(final KnxMediaService service) {
		if (this.knxMediaService == service) {
			this.knxMediaService = null;
		}
	}

	protected void bindTimer(final Timer timer) {
		this.timer = timer;
	}

	protected void unbindTimer(final Timer timer) {
		if (this.timer == timer) {
			this.timer = null;
		}
	}

	protected void bindIndividualAddressRepository(
			final IndividualAddressRepository individualAddressRepository) {
		this.individualAddressRepository = individualAddressRepository;
	}

	protected void unbindIndividualAddressRepository(
			final IndividualAddressRepository repository) {
		if (this.individualAddressRepository == repository) {
			this.individualAddressRepository = null;
		}
	}

	protected void bindDd2Service(final DD2ReaderService dd2Service) {
		this.dd2Service = dd2Service;
	}

	protected void unbindDd2Service(final DD2ReaderService service) {
		if (this.dd2Service == service) {
			this.dd2Service = null;
		}
	}

	protected void bindIndividualAddressService(
			final IndividualAddressService individualAddressService) {
		this.individualAddressService = individualAddressService;
	}

	protected void unbindIndividualAddressService(
			final IndividualAddressService service) {
		if (this.individualAddressService == service) {
			this.individualAddressService = null;
		}
	}
}
