/*
 * Reads and writes properties on RF products, wrapping every exchange between a locked start of
 * the coupler filters and their release in a finally block. The repeater flag is written and read
 * as one byte through the communicator. convertToReady sends an object-type property read straight
 * to the data link and waits up to five seconds for the answer. Answers arrive through
 * doHandleEvent, whose topic and filter come from the component properties. A matching answer
 * writes ready mode to the product. pendingRequests links the handler thread to the waiting caller
 * by product address, and a Response object carries the flag and data between them.
 */
package com.welvera.txa100.easy.knx.rf.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.constants.ProductConstants;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.txa100.easy.knx.rf.ProductRfService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
		@Property(name = "event.topics", value = "com/zalnoren/mbs/services/knx/layerData/FrameEvent"),
		@Property(name = "event.filter", value = "(apci=982)") })
public class ProductRfServiceImpl extends AbstractAsyncEventHandler implements ProductRfService {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	// Total wait for an object-type answer; waitForResponse wakes at least once a second, so this
	// means at most about five waits.
	private static final long RESPONSE_TIMEOUT_MS = 5000;
	// In the answers read here, the property value starts at byte 4 of the frame data.
	private static final int READ_BLOCK_DATA_START_INDEX = 4;
	@Reference
	KnxCommunicator communicator;

	@Reference
	CouplerFiltersControllerService couplerFiltersControllerService;

	@Reference
	private KnxMediaService knxMediaService;

	// One waiting request per product address; the answer is matched by its source address, and a
	// second put for the same address replaces the first.
	private Map<IndividualAddress, Response> pendingRequests = new ConcurrentHashMap<>();

	@Override
	public void writeProductRepeater(final IndividualAddress address, final boolean repeater) throws ProductException {
		try {
			// Filters stay locked for the whole exchange, and the finally block always releases
			// them, even when the write throws.
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
					.withLocalizationMode().build());
			// The flag is sent as a single byte, 1 for true and 0 for false.
			byte[] data = { 0 };
			if (repeater) {
				data = new byte[] { 1 };
			}
			communicator.propertyWrite(address, 0, 201, 1, 1, data);
		} catch (final AbstractKnxException e) {
			throw new ProductException("Error while writing Repeater Value on product " + address.toString(), e,
					ProductExceptionCode.REPEATER_ERROR);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	@Override
	public boolean readProductRepeater(final IndividualAddress address) throws ProductException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
					.withLocalizationMode().build());
			final byte[] rawValue = communicator.propertyRead(address, 0, 201, 1, 1);
			// Drops the first four bytes and is true only if exactly {1} remains. For example,
			// five bytes ending in 1 give true, and a trailing 0 or extra bytes give false. Fewer
			// than four bytes make copyOfRange throw.
			final byte[] readValue = Arrays.copyOfRange(rawValue, READ_BLOCK_DATA_START_INDEX, rawValue.length);
			return Arrays.equals(readValue, new byte[] { 1 });
		} catch (final AbstractKnxException e) {
			throw new ProductException("Error while writing Repeater Value on product " + address.toString(), e,
					ProductExceptionCode.REPEATER_ERROR);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	@Override
	public synchronized void convertToReady(final IndividualAddress address) throws ProductException {
		final Response response = readObjectType(address);
		// No answer means no write and no exception, only a log entry.
		if (response.hasResponded) {
			if (Arrays.equals(response.data, ProductConstants.RF_MULTI_OBJECT_TYPE)) {
				setReadyModeOnObject(address);
			} else {
				logger.info("product of address {} is not MULTI", address);
			}
		} else {
			logger.error("product of address {} did not respond in time ({} s) to object type request", address,
					RESPONSE_TIMEOUT_MS / 1000);
		}
	}

	private Response readObjectType(final IndividualAddress address) throws ProductException {
		Response response;
		// The lock is taken on the new Response before it is registered. The handler's
		// synchronized block can then only run once this thread is inside wait, so a fast answer
		// cannot be missed.
		synchronized (response = new Response()) {
			try {
				couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
						.withLocalizationMode().build());
				// Registration comes before the request is sent, so an immediate answer already
				// finds its entry.
				pendingRequests.put(address, response);
				knxMediaService.dataRequestOnDataLink(P2PService.A_PropertyValue_Read(address.getAddress(), 1, 2, 1, 1,
						1, true));
				// On a timeout this returns normally with hasResponded still false.
				waitForResponse(response);
				return response;
			} catch (final AbstractKnxException | InterruptedException e) {
				throw new ProductException("Error while writing ready mode to product " + address.toString(), e,
						ProductExceptionCode.REQUEST_ERROR);
			} finally {
				// Removing the entry in finally makes answers that arrive after the wait ignored.
				pendingRequests.remove(address);
				couplerFiltersControllerService.unlockAndStopFilters();
			}
		}
	}

	private void waitForResponse(final Response response) throws InterruptedException {
		final DateTime timeoutEnd = DateTime.now().plusMillis((int) RESPONSE_TIMEOUT_MS);
		// The flag is rechecked after every wake, so spurious or early wakeups do not end the wait
		// before the deadline.
		while (!response.hasResponded && DateTime.now().isBefore(timeoutEnd)) {
			response.wait(1000);
		}
	}

	private void setReadyModeOnObject(final IndividualAddress address) throws ProductException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
					.withLocalizationMode().build());
			communicator.propertyWrite(address, 2, 51, 1, 1, new byte[] { 0 });
		} catch (final AbstractKnxException e) {
			throw new ProductException("Error while writing ready mode to product " + address.toString(), e,
					ProductExceptionCode.REQUEST_ERROR);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	@Override
	public void doHandleEvent(final org.osgi.service.event.Event event) {
		final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");
		final IndividualAddress address = new IndividualAddress(frame.getSource());
		final Response response = pendingRequests.get(address);
		if (response != null) {
			synchronized (response) {
				response.hasResponded = true;
				// Copies bytes 4 and 5 only when the data is long enough; a shorter answer still
				// counts as a reply but leaves data at {0, 0}, which is then compared with
				// RF_MULTI_OBJECT_TYPE.
				if (frame.getDataLong().length >= (READ_BLOCK_DATA_START_INDEX + 2)) {
					System.arraycopy(frame.getDataLong(), READ_BLOCK_DATA_START_INDEX, response.data, 0, 2);
				}
				response.notifyAll();
			}
		}
	}

	// Each unbind clears its field only when it still holds the instance being removed.
	protected void bindCommunicator(final KnxCommunicator communicator) {
		this.communicator = communicator;
	}

	protected void unbindCommunicator(final KnxCommunicator communicator) {
		if (this.communicator == communicator) {
			this.communicator = null;
		}
	}

	protected void bindCouplerFiltersControllerService(
			final CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	protected void unbindCouplerFiltersControllerService(final CouplerFiltersControllerService service) {
		if (this.couplerFiltersControllerService == service) {
			this.couplerFiltersControllerService = null;
		}
	}

	protected void bindKnxMediaService(final KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
	}

	protected void unbindKnxMediaService(final KnxMediaService service) {
		if (this.knxMediaService == service) {
			this.knxMediaService = null;
		}
	}

	// Shared between the waiting caller and the event thread, and guarded by its own monitor on
	// both sides.
	private class Response {
		protected boolean hasResponded = false;
		protected byte[] data = new byte[2];

		protected Response() {
		}
	}
}
