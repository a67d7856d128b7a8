/*
 * Exercises the installer's capacity check, ready mode, installation download, link request
 * handling, group link persisting and link session flushing, partly through registered services
 * and partly on fresh instances wired by reflection to handler-answered implementations. A
 * class-wide setup installs a KNX data link whose requested frames collect in one shared list,
 * which the ready-mode test reads afterwards. Registered services are awaited by polling, since
 * they may appear after the tests start. The unit-level tests build one invocation handler that
 * answers by method name, bind it through each component's bind methods, then check what the
 * handler recorded or the exception type that reflection wraps.
 */
package com.welvera.txa100.product.capacity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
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
	 * Shared across tests and possibly across the stack's threads, so a copy-on-write list lets a
	 * test iterate while frames are still being added; it is never cleared, so it holds every
	 * frame any test caused.
	 */
	private static final List<Object> FRAMES = new CopyOnWriteArrayList<>();

	/**
	 * Runs once before any test, so every frame requested during the class lands in FRAMES.
	 */
	@BeforeClass
	public static void dataLink() throws Exception {
		// Only dataRequest is answered here: the frame is recorded and true is returned; every
		// other data link method gets Program.UNANSWERED, and what that means is left to Program.
		Program.knxDataLink((proxy, m, args) -> {
			switch (m.getName()) {
				case "dataRequest": FRAMES.add(args[0]); return true;
				default: return Program.UNANSWERED;
			}
		});
	}

	/**
	 * Polls up to 200 times with a 100 ms sleep after each try, so a missing service fails after
	 * about 20 seconds; the sleep sits in the loop update, so it also runs once after the lookup
	 * that succeeds.
	 */
	private static Object service(final String name) throws Exception {
		Object service = null;
		for (int i = 0; i < 200 && service == null; i++, Thread.sleep(100)) {
			service = Program.service(name);
		}
		assertNotNull(name + " not registered", service);
		return service;
	}

	/** Binds to the target, through each named bind method, a stand-in of the named type that answers through the handler. */
	private static void bind(final Object target, final InvocationHandler standIn, final String[][] binds) throws Exception {
		// Each pair is a bind method name and its parameter's class name; the method is looked up
		// with exactly that parameter type, and setAccessible lets it be called even when it is
		// not public. Every bound implementation shares the one handler, so a method name is
		// answered the same way for all of them.
		for (final String[] bind : binds) {
			final Method m = target.getClass().getDeclaredMethod(bind[0], Program.type(bind[1]));
			m.setAccessible(true);
			m.invoke(target, Program.implement(bind[1], standIn));
		}
	}

	/** A group link request as the link request factory builds it. */
	private static Object link(final String type, final long productId, final long datapointId, final String address) throws Exception {
		// The address is a plain string; a serial-number prefix before a colon, as in
		// 112233445566:0A02, gives the extended form the capacity test counts against
		// serial-number room.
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
		// hasEnoughSpace gives null when every request fits and otherwise the id of a product that
		// does not fit; here one plain address on product 4242 fits.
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
		// Fetched first, so the test fails with a clear message if the service never registers.
		final Object readyMode = service("com.welvera.knxng.services.installation.ReadyMultiModeService");
		// The product is RF with individual address 1.1.42; the check below looks for that address
		// packed as area<<12 | line<<8 | device, 0x1000 + 0x100 + 0x2A = 0x112A.
		final Object rf = Program.type("com.welvera.easy.product.model.MediaType").getField("RF").get(null);
		final Object product = Program.type("com.welvera.easy.product.model.ProductImpl").getConstructor().newInstance();
		Program.call(product, "setMedia", rf);
		Program.call(product, "setIndividualAddress", Program.type("com.welvera.easy.address.model.IndividualAddress")
				.getConstructor(int.class, int.class, int.class).newInstance(1, 1, 42));
		// the RF service cannot open the coupler's filters (no coupler yet): nothing goes on the bus
		// and the download or discovery that asked goes on
		Program.call(readyMode, "convertToReadyMode", product);
		// FRAMES also holds frames from other tests, so only frames addressed to this product are
		// looked for, rather than requiring the list to be empty.
		for (final Object frame : FRAMES) {
			assertNotEquals(0x112A, Program.call(frame, "getDestination"));
		}
	}

	@Test
	public void downloadOfTheInstallationRunsToTheEnd() throws Exception {
		// Waits for the ready-mode service before starting, as the run's last steps include ready
		// mode.
		service("com.welvera.knxng.services.installation.ReadyMultiModeService");
		final CountDownLatch finished = new CountDownLatch(1);
		// Any event delivered counts the latch down; hashCode and equals answer by identity, so
		// the handler hashes and compares as one distinct object when registered.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			switch (m.getName()) {
				case "handleEvent": finished.countDown(); return null;
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				default: return null;
			}
		});
		final Hashtable<String, Object> props = new Hashtable<>();
		// Subscribes only to the FINISHED topic of the installation download, so any delivered
		// event means the run ended.
		props.put("event.topics", "com/welvera/knxng/services/product/ProductEvent/DOWNLOAD_INSTALLATION/FINISHED");
		Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
		// Completion is awaited through the event rather than through this call's return, with a
		// 60 second limit.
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
			// Reflection wraps the thrown exception in InvocationTargetException, and the cause's
			// class is compared by name because it is loaded through Program and not known when
			// compiling.
			Program.call(manager, "removeAddressFromDatapoint", null, null, null);
			fail("a link without group address, channel and datapoint was taken");
		} catch (final InvocationTargetException e) {
			assertEquals("com.welvera.easy.address.exception.AddressingException", e.getCause().getClass().getName());
		}
	}

	/** The group link persister (242) does not save a stored group link it could not map the new one into. */
	@Test
	public void aGroupLinkThatCannotTakeItsNewLinksIsNotSaved() throws Exception {
		final Class<?> groupLink = Program.type("com.welvera.easy.link.model.GroupLink");
		final Class<?> address = Program.type("com.welvera.easy.groupaddress.model.GroupAddress");
		// Stored link 10 and renewed link 20 share 1 in their first collection and differ in the
		// second (2 against 3), so the persister has to map the renewed link onto the stored one.
		final Object old = groupLink.getConstructor(Long.class, Collection.class, Collection.class).newInstance(10L, Arrays.asList(1L), Arrays.asList(2L));
		final Object renewed = groupLink.getConstructor(Long.class, Collection.class, Collection.class).newInstance(20L, Arrays.asList(1L), Arrays.asList(3L));
		// the new link has group address 0, which a stored link refuses
		final Class<?> state = Program.type("com.welvera.easy.link.model.LinkState");
		// Link 30 maps 1 to 5 and 3 to 6, matching both links' entries, is in state OK, and
		// carries group address 0 with no second address.
		final Object link = Program.type("com.welvera.easy.link.model.Link").getConstructor(Long.class, Map.class, Map.class, state, address, address)
				.newInstance(30L, Collections.singletonMap(1L, 5L), Collections.singletonMap(3L, 6L), state.getField("OK").get(null),
						address.getConstructor(int.class).newInstance(0), null);
		((Collection<Object>) Program.call(renewed, "getLinks")).add(link);
		// Collects every argument given to updateWithoutNotification; the test expects none.
		final List<Object> saved = new ArrayList<>();
		final InvocationHandler standIn = (proxy, m, args) -> {
			switch (m.getName()) {
				// A fresh mutable list on each call, so the persister may change what it gets
				// without touching a fixed-size Arrays.asList.
				case "findAll": return new ArrayList<>(Arrays.asList(old));
				case "getChannels": return new ArrayList<Object>();
				case "createLinks": return Arrays.asList(renewed);
				case "updateWithoutNotification": saved.add(args[0]); return null;
				default: return null;
			}
		};
		// Built directly, so only the three bound implementations serve it and activate is never
		// invoked on it.
		final Object persister = Program.type("com.welvera.txa100.link.session.impl.GroupLinkPersisterImpl").newInstance();
		bind(persister, standIn, new String[][] { { "bindLinkDao", "com.welvera.txa100.easy.dao.GroupLinkDAO" },
				{ "bindChannelDao", "com.welvera.txa100.easy.dao.ChannelDAO" },
				{ "bindGroupLinkHelper", "com.welvera.txa100.easy.dao.utils.GroupLinkHelper" } });
		// Only getId is answered, with 1, the id the stored and renewed links both hold.
		final Object channel = Program.implement("com.welvera.easy.channel.model.MappableChannel", (proxy, m, args) -> "getId".equals(m.getName()) ? 1L : null);
		Program.call(persister, "createGroupLinksAndPersist", new ArrayList<>(Arrays.asList(channel)));
		assertTrue("a partly cleared group link was saved: " + saved, saved.isEmpty());
	}

	/** The group link persister (242) throws a failure to create the group links of a batch to the caller, instead of returning as if they were saved. */
	@Test
	public void aGroupLinkCreationFailureWhilePersistingABatchIsThrown() throws Exception {
		// The exception carries GROUPLINK_NOT_ADDED and is thrown from createLinks below; the
		// persister is expected to pass the failure on as an AddressingException.
		final Object refused = Program.type("com.welvera.easy.link.exception.GroupLinkException")
				.getConstructor(String.class, Program.type("com.hg.osgi.fwk.utils.exception.ExceptionCode"))
				.newInstance("no link", Program.type("com.welvera.easy.link.exception.GroupLinkExceptionCode").getField("GROUPLINK_NOT_ADDED").get(null));
		// Unlike the channel in the previous test, this one answers hashCode and equals by
		// identity, so it hashes and compares as one distinct object.
		final Object channel = Program.implement("com.welvera.easy.channel.model.MappableChannel", (proxy, m, args) -> "getId".equals(m.getName()) ? 1L
				: "hashCode".equals(m.getName()) ? System.identityHashCode(proxy) : "equals".equals(m.getName()) ? proxy == args[0] : null);
		// one channel is impacted, no link is stored, and the links of the channel cannot be created
		final InvocationHandler standIn = (proxy, m, args) -> {
			switch (m.getName()) {
				case "getChannelsByAddress": return new ArrayList<>(Arrays.asList(channel));
				case "getChannels": case "findAll": return new ArrayList<Object>();
				case "createLinks": throw (Throwable) refused;
				default: return null;
			}
		};
		final Object persister = Program.type("com.welvera.txa100.link.session.impl.GroupLinkPersisterImpl").newInstance();
		bind(persister, standIn, new String[][] { { "bindLinkDao", "com.welvera.txa100.easy.dao.GroupLinkDAO" },
				{ "bindChannelDao", "com.welvera.txa100.easy.dao.ChannelDAO" },
				{ "bindKnxCouplerDAO", "com.welvera.txa100.easy.dao.KnxCouplerDAO" },
				{ "bindGroupLinkHelper", "com.welvera.txa100.easy.dao.utils.GroupLinkHelper" } });
		// activate is invoked before persist, in the order the component's lifecycle would use.
		final Method activate = persister.getClass().getDeclaredMethod("activate");
		activate.setAccessible(true);
		activate.invoke(persister);
		try {
			// An empty batch is enough, since the impacted channel comes from
			// getChannelsByAddress, not from the batch.
			Program.call(persister, "persist", new ArrayList<Object>());
			fail("a batch whose group links could not be created was persisted without error");
		} catch (final InvocationTargetException e) {
			assertEquals("com.welvera.easy.address.exception.AddressingException", e.getCause().getClass().getName());
		}
	}

	/** A link session (242) whose persisting of the polled requests fails reports the flush as failed. */
	@Test
	public void aFlushWhoseRequestsCannotBePersistedReportsFailure() throws Exception {
		final Object request = link("addGroupAddress", 4242L, 7L, "0A01");
		final Object failed = Program.type("com.welvera.easy.address.exception.AddressingException").getConstructor(String.class).newInstance("not persisted");
		// the session's manager hands over one request, which fits and is sent, and the group link persister fails
		final Object[] manager = new Object[1];
		final InvocationHandler standIn = (proxy, m, args) -> {
			switch (m.getName()) {
				case "optimize": return new ArrayList<>(Arrays.asList(request));
				case "getLinkRequestManagerWithPersistence": return manager[0];
				// A nested implementation whose every method returns null.
				case "getChannelAddressPersister": return Program.implement("com.welvera.txa100.link.session.ChannelAddressPersister", (p, pm, pa) -> null);
				case "getChannels": return new ArrayList<Object>();
				case "getTranslations": return new HashMap<Object, Object>();
				// persist belongs to the group link persister; its failure is what flush must
				// report. hasEnoughSpace falls to the default null, which means every request
				// fits.
				case "persist": throw (Throwable) failed;
				default: return null;
			}
		};
		final String[][] binds = { { "bindLinkRequestManagerFactory", "com.welvera.txa100.link.session.LinkRequestManagerFactory" },
				{ "bindGroupLinkPersister", "com.welvera.txa100.link.session.GroupLinkPersister" },
				{ "bindEventAdmin", "org.osgi.service.event.EventAdmin" },
				{ "bindProductCapacityService", "com.welvera.txa100.product.capacity.ProductCapacityService" },
				{ "bindRequestManager", "com.welvera.knxng.services.requestresponse.RequestManager" } };
		final Class<?> couplers = Program.type("com.welvera.txa100.easy.dao.KnxCouplerDAO");
		final Class<?> addresses = Program.type("com.welvera.txa100.easy.repository.GroupAddressRepository");
		final Class<?> links = Program.type("com.welvera.txa100.easy.dao.utils.LinkUtils");
		final Class<?> channels = Program.type("com.welvera.txa100.easy.dao.ChannelDAO");
		final Class<?> optimizer = Program.type("com.welvera.txa100.easy.requestresponse.optimize.LinkRequestsOptimizerService");
		// The manager gets the coupler DAO, channel DAO and optimizer implementations, all backed
		// by standIn, and null for the repository and link utilities; storing it in manager[0]
		// makes getLinkRequestManagerWithPersistence return it.
		manager[0] = Program.type("com.welvera.txa100.link.session.impl.LinkRequestManagerWithPersistenceImpl")
				.getConstructor(couplers, addresses, links, channels, optimizer)
				.newInstance(Program.implement(couplers.getName(), standIn), null, null, Program.implement(channels.getName(), standIn),
						Program.implement(optimizer.getName(), standIn));
		final Object session = Program.type("com.welvera.txa100.link.session.impl.LinkSessionManagerImpl").newInstance();
		bind(session, standIn, binds);
		Program.call(session, "open", "persist failure");
		// flush reports its outcome as a boolean, so the persister's exception has to come back as
		// false rather than propagating.
		assertEquals(false, Program.call(session, "flush"));
	}
}
