package com.welvera.txa100.product.capacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import bundle.Program;

/**
 * The TXA100 installer's capacity check, ready mode and installation download (parts 218, 242, 243
 * and the installation services) as the start joins them, on a plain stand-in KNX data link at
 * 1.1.1 that records the frames it is asked to send; no KNX RF coupler is known.
 */
public class ProductCapacityAndReadyModeTest {

	/**
	 * Copy-on-write, so a test can iterate the frames while the link adds more.
	 */
	private static final List<Object> FRAMES = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void dataLink() throws Exception {
		// Every frame is recorded and reported as accepted; no product answers.
		Program.knxDataLink((proxy, m, args) -> {
			switch (m.getName()) {
				case "dataRequest": FRAMES.add(args[0]); return true;
				default: return Program.UNANSWERED;
			}
		});
	}

	private static Object service(final String name) throws Exception {
		Object service = null;
		// Up to 200 lookups 100 ms apart, about 20 s.
		for (int i = 0; i < 200 && service == null; i++, Thread.sleep(100)) {
			service = Program.service(name);
		}
		assertNotNull(name + " not registered", service);
		return service;
	}

	/** A group link request as the link request factory builds it. */
	private static Object link(final String type, final long productId, final long datapointId, final String address) throws Exception {
		Object builder = Program.type("com.welvera.txa100.requestresponse.common.entity.RequestBuilder").getConstructor(String.class).newInstance(type);
		Program.call(builder, "withProperty", "productId", productId);
		Program.call(builder, "withProperty", "datapointId", datapointId);
		Program.call(builder, "withProperty", "groupAddress", address);
		Program.call(builder, "withProperty", "groupAddressType", "LINK");
		return Program.call(builder, "build");
	}

	@Test
	public void groupLinksFitUnlessAProductHasNoRoomForSerialNumbers() throws Exception {
		final Object capacity = service("com.welvera.txa100.product.capacity.ProductCapacityService");
		// null means every product has room; otherwise the id of the first product that has none
		// comes back as a long, so the expected value must stay 4243L for assertEquals to match.
		assertNull(Program.call(capacity, "hasEnoughSpace", Arrays.asList(link("addGroupAddress", 4242L, 7L, "0A01"))));
		// a product unknown to the catalog holds no serial numbers, so an extended address overflows it
		assertEquals(4243L, Program.call(capacity, "hasEnoughSpace", Arrays.asList(link("addGroupAddress", 4242L, 7L, "0A01"),
				link("addGroupAddress", 4243L, 8L, "112233445566:0A02"))));
		// removing the same extended address in the same batch leaves it uncounted
		assertNull(Program.call(capacity, "hasEnoughSpace", Arrays.asList(link("addGroupAddress", 4243L, 8L, "112233445566:0A02"),
				link("removeGroupAddress", 4243L, 8L, "112233445566:0A02"))));
	}

	@Test
	public void readyModeOfAnRfProductWithoutCouplerIsRefusedWithoutStoppingTheCaller() throws Exception {
		final Object readyMode = service("com.welvera.knxng.services.installation.ReadyMultiModeService");
		final Object rf = Program.type("com.welvera.easy.product.model.MediaType").getField("RF").get(null);
		// A bare product given only RF media and the address 1.1.42.
		final Object product = Program.type("com.welvera.easy.product.model.ProductImpl").getConstructor().newInstance();
		Program.call(product, "setMedia", rf);
		Program.call(product, "setIndividualAddress", Program.type("com.welvera.easy.address.model.IndividualAddress")
				.getConstructor(int.class, int.class, int.class).newInstance(1, 1, 42));
		// the RF service cannot open the coupler's filters (no coupler yet): nothing goes on the bus
		// and the download or discovery that asked goes on
		Program.call(readyMode, "convertToReadyMode", product);
		// 1.1.42 is 0x112A as an integer (42 = 0x2A); FRAMES is never cleared, so frames from
		// other tests may be present, but none may go to this product.
		for (final Object frame : FRAMES) {
			assertNotEquals(0x112A, Program.call(frame, "getDestination"));
		}
	}

	@Test
	public void downloadOfTheInstallationRunsToTheEnd() throws Exception {
		// Waits for ready mode to be registered before the download starts, since FINISHED needs
		// the run to pass through ready mode.
		service("com.welvera.knxng.services.installation.ReadyMultiModeService");
		final CountDownLatch finished = new CountDownLatch(1);
		// hashCode and equals give identity answers; returning null for their primitive results
		// would throw NullPointerException when the framework calls them.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			switch (m.getName()) {
				case "handleEvent": finished.countDown(); return null;
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				default: return null;
			}
		});
		final Hashtable<String, Object> props = new Hashtable<>();
		// Only the FINISHED download event counts the latch down.
		props.put("event.topics", "com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED");
		// Registered before the download starts so the event cannot be missed.
		Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		Program.call(service("com.welvera.txa100.easy.installation.download.DownloadInstallationManager"), "startDownloadInstallationProcess");
		assertTrue("the download did not finish", finished.await(60, TimeUnit.SECONDS));
		// FINISHED is the state only a run that went through its last steps (ready mode included) sets
		assertEquals("FINISHED", Program.call(service("com.welvera.txa100.easy.installation.download.DownloadInstallationRunnable"), "getState").toString());
	}

	@Test
	public void linkWithoutItsDatapointIsRefused() throws Exception {
		final Object factory = service("com.welvera.txa100.link.session.LinkRequestManagerFactory");
		final Object manager = Program.call(factory, "getLinkRequestManagerWithChannelPersistence");
		try {
			// Group address, channel and datapoint are all null.
			Program.call(manager, "removeAddressFromDatapoint", null, null, null);
			fail("a link without group address, channel and datapoint was taken");
		} catch (final InvocationTargetException e) {
			assertEquals("com.welvera.easy.address.exception.AddressingException", e.getCause().getClass().getName());
		}
	}
}
