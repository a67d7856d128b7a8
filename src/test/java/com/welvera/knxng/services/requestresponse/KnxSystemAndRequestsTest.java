/*
 * Exercises the KNX request/response services and the KNX system resources by reflection and
 * through the OSGi event admin. Services are looked up by name with polling. Events are posted,
 * and a temporary EventHandler registration collects them on a blocking queue to be asserted by
 * order or by content. The monitor tests post request STARTED and END events and expect the
 * download start and finish events in return. Other tests build requests with the RequestBuilder
 * to check the stored requests, the product filters and the localization queue, and call the media
 * and configuration resources directly rather than over HTTP. Every registration is undone in a
 * finally block.
 */
package com.welvera.knxng.services.requestresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The KNX request/response services (193) and the KNX system REST part (175) as the start joins
 * them: the monitor that turns request events into download events, the error handler of failed
 * requests, the stored requests, and the KNX media and configuration resources with their event
 * dispatcher, on a plain stand-in KNX data link.
 */
public class KnxSystemAndRequestsTest {

	private static Object await(final String service) throws Exception {
		Object found = null;
		// Tries up to 100 times, 100 ms apart, about 10 s in all; because the sleep is in the
		// loop's update part, it also runs once after the service is found, before the condition
		// ends the loop.
		for (int i = 0; i < 100 && found == null; i++, Thread.sleep(100)) {
			found = Program.service(service);
		}
		assertNotNull(service + " not registered", found);
		return found;
	}

	/** Events posted under the topic, while the returned registration lasts. */
	private static ServiceRegistration<?> listen(final String topic, final BlockingQueue<Object> received) throws Exception {
		// hashCode and equals are answered by identity so the registry can handle the proxy; every
		// other method returns null.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				received.add(args[0]);
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		// The topic may end in "*", as with the download prefix, to receive every topic below it.
		props.put("event.topics", topic);
		return Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
	}

	private static Object event(final String topic, final Map<String, Object> props) throws Exception {
		return Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class).newInstance(topic, props);
	}

	private static void post(final String topic, final Map<String, Object> props) throws Exception {
		// EventAdmin.postEvent delivers asynchronously, so every test waits on its queue with a
		// timeout instead of checking right after posting.
		Program.call(await("org.osgi.service.event.EventAdmin"), "postEvent", event(topic, props));
	}

	/** A connected KNX data link at individual address 1.1.1, standing in for the KNX board. */
	private static ServiceRegistration<?> dataLink() throws Exception {
		return Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
	}

	/**
	 * Suffixes STARTED, END, FAILED and ERROR are appended to this prefix.
	 */
	private static final String REQUEST = "com/welvera/knxng/services/requestEvent/Request/";
	private static final String DOWNLOAD = "com/welvera/knxng/services/downloadManagerEvent/";

	@Test
	public void aBurstOfRequestsIsOneDownloadStartedThenOneFinished() throws Exception {
		// The monitor must be registered before posting, or the events pass without reaching it.
		await("com.welvera.knxng.services.requestresponse.RequestProcessingMonitor");
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> reg = listen(DOWNLOAD + "*", received);
		try {
			// Two requests overlap here (1 starts, 2 starts, 1 ends, 2 ends), yet only one
			// download is expected for the whole burst.
			post(REQUEST + "STARTED", Collections.<String, Object>singletonMap("id", 1L));
			post(REQUEST + "STARTED", Collections.<String, Object>singletonMap("id", 2L));
			post(REQUEST + "END", Collections.<String, Object>singletonMap("id", 1L));
			post(REQUEST + "END", Collections.<String, Object>singletonMap("id", 2L));
			final List<Object> topics = new ArrayList<Object>();
			// the download ends once no request came for 2 s
			for (Object e; !topics.contains(DOWNLOAD + "DOWNLOAD_FINISHED") && (e = received.poll(10, TimeUnit.SECONDS)) != null;) {
				// Collects topics until DOWNLOAD_FINISHED appears or the queue stays silent for 10
				// s.
				topics.add(Program.call(e, "getTopic"));
			}
			// An exact list, so a second DOWNLOAD_STARTED or any extra event before the finish
			// fails the test.
			assertEquals(java.util.Arrays.asList(DOWNLOAD + "DOWNLOAD_STARTED", DOWNLOAD + "DOWNLOAD_FINISHED"), topics);
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void anUnmonitoredRequestStartsNoDownload() throws Exception {
		await("com.welvera.knxng.services.requestresponse.RequestProcessingMonitor");
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> reg = listen(DOWNLOAD + "*", received);
		try {
			final Map<String, Object> unmonitored = new HashMap<String, Object>();
			unmonitored.put("id", 3L);
			// With "monitored" set to false, this STARTED event must cause no download start.
			unmonitored.put("monitored", false);
			post(REQUEST + "STARTED", unmonitored);
			// The END carries an id that never started, so it is the only monitored event.
			post(REQUEST + "END", Collections.<String, Object>singletonMap("id", 4L));
			// only the monitored end is seen: the download finishes without having started
			final Object first = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("no download event", first);
			assertEquals(DOWNLOAD + "DOWNLOAD_FINISHED", Program.call(first, "getTopic"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void aFailedRequestOfNoProductIsPassedOnAsARequestError() throws Exception {
		final Object handler = await("com.welvera.knxng.services.requestresponse.ErrorRequestHandler");
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> reg = listen(REQUEST + "ERROR", received);
		try {
			final Map<String, Object> props = new HashMap<String, Object>();
			props.put("id", 5L);
			props.put("group", "installation");
			// The FAILED event is built but not posted; it is handed to the handler directly. The
			// group "installation" has no product in it, so nothing is blacklisted and the call
			// must return false.
			assertFalse((Boolean) Program.call(handler, "blacklistProduct", event(REQUEST + "FAILED", props)));
			final Object error = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("no request error", error);
			// The ERROR event carries the id of the failed request on.
			assertEquals(5L, Program.call(error, "getProperty", "id"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void storedRequestsAreReadBackAndOnlyWaitingOnesAreWaiting() throws Exception {
		final Object configuration = await("com.welvera.knxng.services.requestresponse.configurable.RequestsConfiguration");
		final Class<?> state = Program.type("com.welvera.txa100.requestresponse.common.constants.MessageState");
		final Class<?> builderType = Program.type("com.welvera.txa100.requestresponse.common.entity.RequestBuilder");
		final Object waiting = builderType.getConstructor(String.class).newInstance("addGroupAddress");
		Program.call(waiting, "withId", 901L);
		// The enum class is known only at run time, so asSubclass makes it usable with
		// Enum.valueOf to get WAIT.
		Program.call(waiting, "withState", Enum.valueOf(state.asSubclass(Enum.class), "WAIT"));
		final Object idle = builderType.getConstructor(String.class).newInstance("addGroupAddress");
		Program.call(idle, "withId", 902L);
		Program.call(configuration, "add", Program.call(waiting, "build"));
		Program.call(configuration, "add", Program.call(idle, "build"));

		final List<Object> all = new ArrayList<Object>();
		for (final Object r : (List<?>) Program.call(configuration, "getRequests")) {
			all.add(Program.call(r, "getId"));
		}
		// Checked with contains, because the configuration may still hold requests added by other
		// tests.
		assertTrue(all.toString(), all.contains(901L) && all.contains(902L));
		final List<Object> waitingIds = new ArrayList<Object>();
		for (final Object r : (List<?>) Program.call(configuration, "getWaitingRequests")) {
			waitingIds.add(Program.call(r, "getId"));
		}
		assertTrue(waitingIds.toString(), waitingIds.contains(901L));
		// Request 902 got no withState call and must not be counted as waiting.
		assertFalse(waitingIds.toString(), waitingIds.contains(902L));
	}

	@Test
	public void theKnxLinkStateIsRepublishedForTheRestClients() throws Exception {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final ServiceRegistration<?> reg = listen("com/hager/txa100/knxmedia/*", received);
		try {
			Object republished = null;
			// Reposts up to 50 times, waiting 200 ms each, about 10 s in all, since the dispatcher
			// may not yet listen when the first event goes out.
			for (int i = 0; i < 50 && republished == null; i++) {
				post("com/zalnoren/mbs/services/knx/layerData/DisconnectEvent", Collections.<String, Object>singletonMap("reason", "test"));
				republished = received.poll(200, TimeUnit.MILLISECONDS);
			}
			assertNotNull("not republished", republished);
			// The topic is republished under the media prefix with the same last segment, and the
			// "reason" property is copied across.
			assertEquals("com/hager/txa100/knxmedia/DisconnectEvent", Program.call(republished, "getTopic"));
			assertEquals("test", Program.call(republished, "getProperty", "reason"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void theKnxMediaAndConfigurationResourcesTellTheLinkStateAndAddress() throws Exception {
		final ServiceRegistration<?> link = dataLink();
		try {
			// the resources the JAX-RS publisher takes up, as they answer GET /v1/knx/media and /v1/knx/configuration
			final Object media = await("com.welvera.knx.system.rest.services.MediaRestService");
			// The cast makes the null a single argument of the varargs call rather than the
			// argument array itself.
			final List<?> medias = (List<?>) Program.call(media, "getMedias", (Object) null);
			assertEquals(1, medias.size());
			assertEquals(1L, Program.call(medias.get(0), "getId"));
			// Expects media state 1 while the data link registered above is present.
			assertEquals(1, Program.call(medias.get(0), "getMediaState"));
			final Object configuration = await("com.welvera.knx.system.rest.services.ConfigurationRestService");
			// The physical address is the data link's individual address, 1.1.1.
			assertEquals("1.1.1", Program.call(Program.call(configuration, "getConfiguration"), "getPhysicalAddress"));
		} finally {
			link.unregister();
		}
	}

	@Test
	public void theRequestsOfProductOneAreFoundWithoutThoseOfProductTwelve() throws Exception {
		final Class<?> builderType = Program.type("com.welvera.txa100.requestresponse.common.entity.RequestBuilder");
		final Object ofOne = builderType.getConstructor(String.class).newInstance("addGroupAddress");
		Program.call(ofOne, "withId", 911L);
		Program.call(ofOne, "withGroup", "media/TP/product/1/channel/3");
		final Object ofTwelve = builderType.getConstructor(String.class).newInstance("addGroupAddress");
		Program.call(ofTwelve, "withId", 912L);
		Program.call(ofTwelve, "withGroup", "media/TP/product/12/channel/4");
		final List<Object> requests = Arrays.asList(Program.call(ofOne, "build"), Program.call(ofTwelve, "build"));
		// the filters product removal (removeRequests) and a product's flush hand to the queue and the stored requests
		final Class<?> filterType = Program.type("com.welvera.knxng.services.requestresponse.filtering.ResourceFilterRequest");
		// Both keys are given product 1 and must match only request 911. Group
		// "media/TP/product/12/channel/4" also contains the text "product/1", so a plain substring
		// test would wrongly take 912 too.
		for (final String key : Arrays.asList("group_contains_product_and_linked", "group_contains_product_only")) {
			final Collection<?> matched = (Collection<?>) filterType.getMethod("filter", Collection.class, Map.class)
					.invoke(filterType.newInstance(), requests, Collections.<String, Object>singletonMap(key, 1L));
			final List<Object> ids = new ArrayList<Object>();
			for (final Object r : matched) {
				ids.add(Program.call(r, "getId"));
			}
			assertEquals(key, Arrays.asList((Object) 911L), ids);
		}
	}

	@Test
	public void aWriteThatComesWhileTheProductQueueWaitsIsPrecededByTheLocalizationStart() throws Exception {
		final Class<?> media = Program.type("com.welvera.easy.product.model.MediaType");
		final Object product = Program.type("com.welvera.easy.product.model.ProductImpl")
				.getConstructor(Program.type("com.welvera.easy.product.model.SerialNumber"), media).newInstance(null, media.getField("TP").get(null));
		final Object queue = Program.type("com.welvera.knxng.services.requestresponse.queue.LocalizationRequestQueue")
				.getConstructor(Program.type("com.welvera.easy.product.model.Product"), boolean.class).newInstance(product, false);
		final BlockingQueue<Object> polled = new LinkedBlockingQueue<Object>();
		// Waits up to 10 s on the queue; the result, or the exception it meets, is put into
		// polled, so the test thread sees what happened.
		final Thread consumer = new Thread(() -> {
			try {
				polled.add(Program.call(queue, "poll", 10L, TimeUnit.SECONDS));
			} catch (final Exception e) {
				polled.add(e);
			}
		});
		consumer.start();
		// the consumer waits on the empty queue when the write comes
		Thread.sleep(500);
		// Offered while the consumer is already blocked on the empty queue.
		Program.call(queue, "offer", Program.call(Program.type("com.welvera.txa100.requestresponse.common.entity.RequestBuilder")
				.getConstructor(String.class).newInstance("writeParameter"), "build"));
		final Object first = polled.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing polled", first);
		// The queue hands out a localization start request ahead of the offered write.
		assertEquals("startProductLocalizationMode", Program.call(first, "getType"));
		// The write itself follows, within 1 s.
		assertEquals("writeParameter", Program.call(Program.call(queue, "poll", 1L, TimeUnit.SECONDS), "getType"));
	}
}
