/*
 * Tests that the factory registered as the IEntityFactory service connects a writer and a reader
 * on one topic, and that it refuses a data topic named with the metadata suffix. All types come
 * from the program by name through Program, and methods are called by reflection, so nothing here
 * is bound to the factory at compile time. The topic helper fetches the factory on each call,
 * waiting for it if needed, and builds a reliable DATA topic that both tests share.
 */
package com.ge.dspnet.umf.core.dds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import bundle.Program;

/**
 * The DDS entity factory as the start joins it (SCR registers it as the IEntityFactory service):
 * a sample written on a topic reaches a reader of that topic, and a data topic may not take the
 * name suffix kept for metadata topics.
 */
public class EntityFactoryDDSTest {

	/**
	 * Package prefixes joined with simple names, including nested types such as ITopic$TopicType.
	 */
	private static final String API = "com.ge.dspnet.umf.core.api.";
	private static final String IDL = "com.ge.dspnet.umf.core.dds.idl.endpointregistration.";

	/**
	 * Polls up to 100 times with 100 ms pauses, so the test waits about 10 s for the service
	 * before failing.
	 */
	private static Object factory() throws Exception {
		for (int i = 0; i < 100; i++) {
			final Object f = Program.service(API + "IEntityFactory");
			if (f != null) {
				return f;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("IEntityFactory not registered");
	}

	/**
	 * Raw Enum classes let Enum.valueOf resolve constants of enum types that are known only by
	 * name.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object topic(final String name) throws Exception {
		final Class<Enum> topicType = (Class<Enum>) Program.type(API + "ITopic$TopicType");
		final Class<Enum> qosType = (Class<Enum>) Program.type(API + "QualityOfServiceType");
		final Object qos = Program.type("com.ge.dspnet.umf.core.shared.QualityOfService").getConstructor(qosType)
				.newInstance(Enum.valueOf(qosType, "RELIABLE"));
		return Program.call(factory(), "createTopic", Enum.valueOf(topicType, "DATA"), 0, name, qos,
				IDL + "EndpointRegistrationTypeSupport");
	}

	@Test
	public void aWrittenSampleReachesTheTopicsReader() throws Exception {
		final Object topic = topic("ddsTestTopic");
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		// The proxy queues the first argument of each dataAvailable call; hashCode and equals go
		// by identity so the proxy is consistent if it is stored or compared, and any other method
		// returns null.
		final Object callback = Program.implement(API + "ITopicReaderCallback", (proxy, m, args) -> {
			if (m.getName().equals("dataAvailable")) {
				received.add(args[0]);
			} else if (m.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			} else if (m.getName().equals("equals")) {
				return proxy == args[0];
			}
			return null;
		});
		// The reader is made before the writer and before the write, so the sample written below
		// has a reader to reach.
		final Object reader = Program.call(topic, "createTopicReader", callback, false, IDL + "EndpointRegistration",
				null, null, null);
		final Object writer = Program.call(topic, "createTopicWriter");
		// The finally block deletes the writer and the reader even when an assertion fails, so the
		// next test starts without them on the topic.
		try {
			final Object sample = Program.type(IDL + "EndpointRegistration").newInstance();
			final String umfId = UUID.randomUUID().toString();
			sample.getClass().getField("umfId").set(sample, umfId);
			sample.getClass().getField("friendlyName").set(sample, "boiler room");
			final Object criterion = Program.type(IDL + "EndpointProperty").newInstance();
			criterion.getClass().getField("name").set(criterion, "site");
			criterion.getClass().getField("value").set(criterion, "north");
			((List<Object>) sample.getClass().getField("matchCriteria").get(sample)).add(criterion);
			Program.call(writer, "write", sample);

			// Waits at most 10 s; null means no dataAvailable call came.
			final Object got = received.poll(10, TimeUnit.SECONDS);
			assertTrue("no sample arrived", got != null);
			assertTrue("the reader gets its own copy", got != sample);
			assertEquals(umfId, got.getClass().getField("umfId").get(got));
			assertEquals("boiler room", got.getClass().getField("friendlyName").get(got));
			// The received sample is a different object yet equal to the one written, criterion
			// included.
			assertEquals(sample, got);
		} finally {
			Program.call(topic, "deleteTopicWriter", writer);
			Program.call(topic, "deleteTopicReader", reader);
		}
	}

	@Test
	public void aDataTopicMayNotUseTheMetadataSuffix() throws Exception {
		try {
			// The name ends in _metadata, so creation must fail.
			topic("alarms_metadata");
			fail("a data topic named like a metadata topic was made");
		} catch (final InvocationTargetException e) {
			// The reflective call wraps the factory's exception, so the check reads the cause for
			// its class name and message.
			assertEquals(API + "CoreException", e.getCause().getClass().getName());
			assertEquals("Topic name using reserved extension _metadata", e.getCause().getMessage());
		}
	}
}
