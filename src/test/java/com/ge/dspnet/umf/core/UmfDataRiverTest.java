package com.ge.dspnet.umf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assume;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The UMF core, the UMF endpoint configuration and the data river sender as the start joins them: the core's
 * activator marks the UMF code as running in OSGi, the endpoint component serves its configuration once configured
 * (and refuses an unknown transport), the sender's ping route answers a ping (and refuses one it cannot answer), and,
 * with the DDS transport (010) in, a configured sender river takes a transfer, which no receiving river answers
 * (and refuses a transfer without content).
 */
public class UmfDataRiverTest {

	private static final String ENDPOINT_PID = "com.ge.dspnet.umf.endpoint";
	private static final String SEND_PID = "com.ge.dspnet.datariver.send";

	private static Object awaitService(final String iface) throws Exception {
		Object service = null;
		for (int i = 0; i < 200 && service == null; i++) {
			service = Program.service(iface);
			if (service == null) {
				Thread.sleep(100);
			}
		}
		assertNotNull(iface + " not registered", service);
		return service;
	}

	private static boolean ddsTransportIn() {
		try {
			Program.type("com.ge.dspnet.umf.core.dds.EntityFactoryServiceDDS");
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/** The configuration of that pid (a new one of that factory pid when factory is set). */
	private static Object configuration(final String pid, final boolean factory) throws Exception {
		final Object admin = awaitService("org.osgi.service.cm.ConfigurationAdmin");
		return Program.call(admin, factory ? "createFactoryConfiguration" : "getConfiguration", pid, null);
	}

	/** The endpoint component, configured here (FCS off, domain 3) if not yet. */
	@SuppressWarnings("unchecked")
	private static Object endpoint() throws Exception {
		if (!ddsTransportIn() && Program.service("com.ge.dspnet.umf.core.api.IEntityFactory") == null) {
			// without the DDS transport (010) an entity factory that binds nothing stands in for it
			final Object factory = Program.implement("com.ge.dspnet.umf.core.api.IEntityFactory",
					(proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
			Program.context().registerService("com.ge.dspnet.umf.core.api.IEntityFactory", factory, null);
		}
		final Object conf = configuration(ENDPOINT_PID, false);
		final Dictionary<String, Object> old = (Dictionary<String, Object>) Program.call(conf, "getProperties");
		if (old == null || !"3".equals(String.valueOf(old.get(ENDPOINT_PID + ".fcsDomainId")))) {
			// the start may have configured the endpoint from its defaults already: keep those, set ours
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			for (final Enumeration<String> keys = old == null ? null : old.keys(); keys != null && keys.hasMoreElements();) {
				final String key = keys.nextElement();
				props.put(key, old.get(key));
			}
			props.put(ENDPOINT_PID + ".useFcs", "false");
			props.put(ENDPOINT_PID + ".fcsDomainId", "3");
			props.put(ENDPOINT_PID + ".friendlyName", "test gateway");
			props.put(ENDPOINT_PID + ".fcsDiscoveryTransports", "udpv4 | tcp");
			Program.call(conf, "update", (Dictionary<String, Object>) props);
		}
		final Object umfconfig = awaitService("com.ge.dspnet.umf.config.api.IUmfconfig");
		for (int i = 0; i < 200; i++) {
			final Object endpoint = Program.call(umfconfig, "getEndpointConfig");
			if (endpoint != null && Integer.valueOf(3).equals(Program.call(endpoint, "getFcsDomainId"))) {
				break;
			}
			Thread.sleep(100);
		}
		return umfconfig;
	}

	/**
	 * The sender river "river1", configured here if not yet (small chunks; a 16 s timeout, just past the 15 s the
	 * DDS transport waits for a receiving reader before it sends a handshake).
	 */
	private static Object sender() throws Exception {
		endpoint();
		Object river = river1();
		if (river == null) {
			final Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put(SEND_PID + ".river.name", "river1");
			props.put(SEND_PID + ".river.uuid", UUID.randomUUID().toString());
			props.put(SEND_PID + ".timeout", "16");
			props.put(SEND_PID + ".secure.transfer", "false");
			props.put(SEND_PID + ".chunksize", "SMALL");
			Program.call(configuration(SEND_PID, true), "update", (Dictionary<String, Object>) props);
		}
		for (int i = 0; i < 300 && river == null; i++) {
			Thread.sleep(100);
			river = river1();
		}
		assertNotNull("the sender river river1 is not registered", river);
		return river;
	}

	/** The sender river named river1 (other senders, such as one configured from the defaults, may be there). */
	private static Object river1() throws Exception {
		final ServiceReference<?>[] refs = Program.context()
				.getAllServiceReferences("com.ge.dspnet.datariver.send.api.IDataSend", null);
		for (int j = 0; refs != null && j < refs.length; j++) {
			final Object river = Program.context().getService(refs[j]);
			if (river != null && "river1".equals(Program.call(river, "getDataRiverName"))) {
				return river;
			}
		}
		return null;
	}

	/** Registers a status callback of data transfers that keeps the status codes it is told. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ServiceRegistration<?> statusCallback(final List<Integer> codes) throws Exception {
		final Object data = Enum.valueOf((Class) Program.type("com.ge.dspmicro.river.api.IRiverStatusCallback$ContentCategory"), "DATA");
		final Object callback = Program.implement("com.ge.dspmicro.river.api.IRiverStatusCallback", (proxy, method, args) -> {
			if ("transferStatusChange".equals(method.getName())) {
				codes.add((Integer) Program.call(args[0], "getStatusCode"));
			}
			return "getContentCategory".equals(method.getName()) ? data : null;
		});
		return Program.context().registerService("com.ge.dspmicro.river.api.IRiverStatusCallback", callback, null);
	}

	private static Object senderRoute() throws Exception {
		for (int i = 0; i < 150; i++) {
			final ServiceReference<?>[] refs = Program.context()
					.getAllServiceReferences("com.ge.dspmicro.validateroute.api.IValidateRoute", null);
			for (int j = 0; refs != null && j < refs.length; j++) {
				final Object route = Program.context().getService(refs[j]);
				if (route != null && "Sender Data River Route".equals(Program.call(route, "getRouteName"))) {
					return route;
				}
			}
			Thread.sleep(100);
		}
		fail("the data river's ping route is not registered");
		return null;
	}

	@Test
	public void theCoreMarksTheUmfCodeAsRunningInOsgi() throws Exception {
		assertEquals(Boolean.TRUE, Program.type("com.ge.dspnet.umf.core.shared.UmfcoreUtil").getMethod("isOsgi").invoke(null));
	}

	@Test
	public void theEndpointComponentServesItsConfiguration() throws Exception {
		final Object endpoint = Program.call(endpoint(), "getEndpointConfig");
		assertEquals(3, Program.call(endpoint, "getFcsDomainId"));
		assertEquals("test gateway", Program.call(endpoint, "getFriendlyName"));
		assertEquals("[udpv4, tcp]", Program.call(endpoint, "getPropertyString", "fcsDiscoveryTransports"));
		assertEquals(Boolean.TRUE, Program.call(endpoint, "isMulticastDiscovery"));
	}

	@Test
	public void anEndpointWithAnUnknownTransportIsRefused() throws Exception {
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(ENDPOINT_PID + ".useFcs", "false");
		props.put(ENDPOINT_PID + ".discoveryTransports", "udpv4|pigeon");
		try {
			Program.type("com.ge.dspnet.umf.config.api.UmfconfigFactory")
					.getMethod("createEndpointConfig", String.class, Dictionary.class).invoke(null, ENDPOINT_PID, props);
			fail("an unknown transport was taken");
		} catch (final InvocationTargetException e) {
			assertEquals("com.ge.dspnet.umf.core.api.CoreException", e.getCause().getClass().getName());
		}
	}

	@Test
	public void thePingRouteAnswersForARiverThatDoesNotRun() throws Exception {
		final Object route = senderRoute();
		final AtomicReference<Object> pong = new AtomicReference<Object>();
		final Object notification = Program.implement("com.ge.dspmicro.validateroute.api.IPongNotification",
				(proxy, method, args) -> {
					if ("notify".equals(method.getName())) {
						pong.set(args[1]);
					}
					return null;
				});
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("river", "no-such-river");
		Program.call(route, "ping", Program.call(route, "createPingMessage", params, notification));
		assertNotNull("no pong", pong.get());
		assertEquals("FAILED", Program.call(pong.get(), "getPongStatus").toString());
		assertEquals("DATA_RIVER_SEND", Program.call(pong.get(), "getHopName"));
	}

	@Test
	public void aPingWithoutPongNotificationIsRefused() throws Exception {
		final Object route = senderRoute();
		final Object ping = Program.call(route, "createPingMessage", new HashMap<String, Object>(), null);
		try {
			Program.call(route, "ping", ping);
			fail("a ping without pong notification was taken");
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getClass().getName().endsWith("DataRiverException"));
		}
	}

	@Test
	public void theSenderRiverTakesATransferThatNoReceiverAnswers() throws Exception {
		Assume.assumeTrue("the DDS transport (010) is not in the build", ddsTransportIn());
		final Object river = sender();
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		final ServiceRegistration<?> reg = statusCallback(codes);
		try {
			final Object id = Program.call(river, "transfer", (InputStream) new ByteArrayInputStream("hello".getBytes()),
					Collections.singletonMap("name", "hello.txt"));
			assertNotNull(id);
			// continue at once, then failed once the timeout has passed with no receiving river
			for (int i = 0; i < 300 && !codes.contains(500); i++) {
				Thread.sleep(100);
			}
			assertEquals(Integer.valueOf(100), codes.get(0));
			assertTrue("status codes " + codes, codes.contains(500));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void aSessionSendsOnAfterARefusedRequest() throws Exception {
		Assume.assumeTrue("the DDS transport (010) is not in the build", ddsTransportIn());
		final Object river = sender();
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		final ServiceRegistration<?> reg = statusCallback(codes);
		final Object session = Program.call(river, "createSession");
		try {
			final Class<?> request = Program.type("com.ge.dspnet.datariver.common.util.DataRiverRequest");
			// refused at once: the river is done with it before the session waits for it
			Program.call(session, "send", request.newInstance());
			final Object hello = request.newInstance();
			Program.call(hello, "setStream", new ByteArrayInputStream("hello".getBytes()));
			Program.call(session, "send", hello);
			for (int i = 0; i < 100 && !codes.contains(100); i++) {
				Thread.sleep(100);
			}
			assertTrue("status codes " + codes, codes.contains(400) && codes.contains(100));
		} finally {
			Program.call(session, "destroySession");
			reg.unregister();
		}
	}

	@Test
	public void aTransferWithoutContentIsRefused() throws Exception {
		Assume.assumeTrue("the DDS transport (010) is not in the build", ddsTransportIn());
		final Object river = sender();
		final List<Integer> codes = new CopyOnWriteArrayList<Integer>();
		final ServiceRegistration<?> reg = statusCallback(codes);
		try {
			assertNull(Program.call(river, "transfer", (InputStream) null, (Map<?, ?>) null));
			assertEquals(Collections.singletonList(400), codes);
		} finally {
			reg.unregister();
		}
	}
}
