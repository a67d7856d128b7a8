/*
 * Tests the resource provider's console commands in two ways. In one, a proxy provider with a
 * service ranking of 100 answers getTypeInfo with a fixed map of two types. In the other, the
 * started provider is given resources through setResources. Each test undoes its registration or
 * resources in a finally block, so later tests find the provider as it was.
 */
package com.zalnoren.mbs.impl.services.util.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/** The console commands of the resource provider (436_commands), typed at the console. */
public class ResourceProviderCommandsTest {

	@Test
	public void lsListsTheResourceTypesOfTheGivenTypes() throws Exception {
		// The insertion order is kept, so the proxy hands the types back in the order they were
		// put.
		final Map<String, Long> types = new LinkedHashMap<String, Long>();
		types.put("images", 0L);
		types.put("texts", 0L);
		// Every method other than getTypeInfo gets null from this proxy.
		final Object provider = Program.implement("com.zalnoren.util.resprovider.ResourceProvider",
				(proxy, m, args) -> m.getName().equals("getTypeInfo") ? types : null);
		final ServiceRegistration<?> reg = Program.context()
				.registerService("com.zalnoren.util.resprovider.ResourceProvider", provider,
						new Hashtable<String, Object>(java.util.Collections.singletonMap("service.ranking", 100)));
		try {
			final String all = Program.command("rp.ls");
			assertTrue(all, all.contains("images") && all.contains("texts"));
			// The listing is filtered with "-t ima". The assertions expect "images" to match and
			// "texts" to be dropped.
			final String images = Program.command("rp.ls -t ima");
			// The (?s) flag lets .* run across line breaks, so the match can sit anywhere in the
			// multi-line output.
			assertTrue(images, images.matches("(?s).*images +org.apache.felix.framework \\[0\\].*"));
			assertFalse(images, images.contains("texts"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void lsListsTheResourcesSetAtTheStartedProvider() throws Exception {
		// The filter matches only a provider registered with a component.name property, not the
		// proxy of the first test.
		final Object provider = Program.service("com.zalnoren.util.resprovider.ResourceProvider", "(component.name=*)");
		Program.call(provider, "setResources", "rp-test.texts", "hello=Hello {0}\n");
		try {
			final String out = Program.command("rp.ls -t rp-test");
			assertTrue(out, out.contains("rp-test.texts"));
			// The method is looked up with its exact parameter types String[], String and
			// Object[]. The argument "you" fills {0} of "Hello {0}", which gives "Hello you".
			final Method get = provider.getClass().getMethod("getString", String[].class, String.class, Object[].class);
			final String[] types = { "rp-test.texts" };
			assertEquals("Hello you", get.invoke(provider, types, "hello", new Object[] { "you" }));
			// a name the resources do not hold comes back as it is
			assertEquals("bye", get.invoke(provider, types, "bye", null));
		} finally {
			// Removing the type keeps "rp-test.texts" out of later listings.
			Program.call(provider, "removeResources", "rp-test.texts");
		}
	}
}
