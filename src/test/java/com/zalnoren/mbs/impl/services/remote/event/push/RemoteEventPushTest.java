/*
 * Checks that the remote event push application is served: its path must appear in the output of
 * the ws.apps console command. It also checks that the push serializer turns an OSGi event into
 * JSON. The serializer is built on a MarshallerTracker, which is closed again in finally. The JSON
 * carries the event topic and its properties, plus a sequence number and a subscription id. Any
 * property value that cannot be sent is left out.
 */
package com.zalnoren.mbs.impl.services.remote.event.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import bundle.Program;

/**
 * Remote events pushed over websockets (408_push): the application is served at /remote/events, and its
 * serializer turns an OSGi event into the JSON the clients get.
 */
public class RemoteEventPushTest {

	@Test
	public void theApplicationIsServed() throws Exception {
		String out = Program.command("ws.apps");
		assertTrue(out, out.contains("/remote/events"));
	}

	@Test
	public void anEventBecomesJsonWithoutWhatCannotBeSent() throws Exception {
		// Built with the test bundle's context and a null Log.
		Object tracker = Program.type("com.zalnoren.mbs.services.remote.event.util.MarshallerTracker")
				.getConstructor(Program.type("org.osgi.framework.BundleContext"), Program.type("com.zalnoren.util.ref.Log"))
				.newInstance(Program.bundle().getBundleContext(), null);
		try {
			Object serializer = Program.type("com.zalnoren.mbs.impl.services.remote.event.push.RemoteEventPushSerializer")
					.getConstructor(tracker.getClass()).newInstance(tracker);
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("value", 21.5);
			// A Thread value has no JSON form, so the serializer must drop the 'thread' key rather
			// than fail.
			props.put("thread", new Thread());
			Object event = Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class)
					.newInstance("test/push/CHANGED", props);
			// The sequence 7 and subscription id sub-1 are added to the event's properties in the
			// JSON.
			JSONObject json = new JSONObject((String) Program.call(serializer, "serializeEvent", event, 7, "sub-1"));
			assertEquals("test/push/CHANGED", json.getString("topic"));
			JSONObject p = json.getJSONObject("properties");
			assertEquals(21.5, p.getDouble("value"), 0);
			assertEquals(7, p.getInt("sequence"));
			assertEquals("sub-1", p.getString("subscription.id"));
			assertFalse(json.toString(), p.has("thread"));
		} finally {
			Program.call(tracker, "close");
		}
	}
}
