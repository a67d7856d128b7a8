package com.hg.osgi.fwk.mdns.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/**
 * The mDNS exporter gathers the TXT records that services announce in their "txtRecord" property, and its REST
 * resource serves them. Here too the cache feature of the REST resources (067_header): the ETag of a resource
 * method marked for ETag caching, and the 304 its request filter answers to a client's matching tag.
 */
public class MdnsExporterTest {

	@Test
	public void gathersTheTxtRecordsOfTheServices() throws Exception {
		final Object exporter = DatabaseServices.await("com.hg.osgi.fwk.mdns.exporter.impl.MdnsExporter");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// A record is written as key=value; the exporter maps the key "model" to the value
		// "TJA450".
		props.put("txtRecord", "model=TJA450");
		// Any service type will do, because the exporter goes by the txtRecord property.
		final ServiceRegistration<?> announced = Program.context().registerService(Runnable.class, () -> { }, props);
		// a service without a record is not one the exporter tracks
		final ServiceRegistration<?> silent = Program.context().registerService(Runnable.class, () -> { },
				new Hashtable<String, Object>());
		try {
			final Map<?, ?> records = (Map<?, ?>) Program.call(exporter, "getTxtRecords");
			assertEquals("TJA450", records.get("model"));
			// A size of 1 holds only while no other running service carries a txtRecord.
			assertEquals(1, records.size());
		} finally {
			announced.unregister();
			silent.unregister();
		}
		// Once the announcing service is unregistered, its key must be gone from the records.
		assertFalse(((Map<?, ?>) Program.call(exporter, "getTxtRecords")).containsKey("model"));
	}

	@Test
	public void servesTheTxtRecordsAtTheManifest() throws Exception {
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("txtRecord", "firmware=2.1");
		final ServiceRegistration<?> announced = Program.context().registerService(Runnable.class, () -> { }, props);
		try {
			// r[0] is the status and r[1] the body; the login cookie authenticates the request.
			final Object[] r = Program.http("GET", "/API/manifest", null, Program.login());
			// The body is passed as the message, so a failing status shows what the server
			// answered.
			assertEquals(r[1].toString(), 200, r[0]);
			assertTrue(r[1].toString(), r[1].toString().contains("\"firmware\":\"2.1\""));
		} finally {
			announced.unregister();
		}
	}

	@Test
	public void theCacheFeatureTagsAnETagCachedResourceAndAnswers304ToItsTag() throws Exception {
		// An installation is created so that the resource has a stored row to tag.
		final Object admin = DatabaseServices.await("com.welvera.knxng.services.installation.InstallationManagerAdmin");
		final Object installation = Program.type("com.welvera.knxng.services.installation.entity.Installation")
				.getConstructor(String.class).newInstance("ETag house");
		Program.call(admin, "addInstallation", installation);
		// The id as a string, the form it takes among the path parameters.
		final String id = String.valueOf(Program.call(installation, "getId"));
		try {
			// the filters that the feature the JAX-RS publisher takes gives the installation resource's GET by id
			final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("javax.ws.rs.container.DynamicFeature",
					"(component.name=com.hg.osgi.fwk.jaxrsconnector.header.CacheFilterFactory)");
			// The resource method handed to the feature; how that method is marked decides which
			// filters the feature registers.
			final Method get = Program.type("com.welvera.knxng.services.rest.installation.impl.InstallationRestServiceImpl")
					.getMethod("getInstallation", Long.class);
			// This ResourceInfo answers only getResourceMethod; every other method returns null.
			final Object info = Program.implement("javax.ws.rs.container.ResourceInfo",
					(proxy, m, args) -> m.getName().equals("getResourceMethod") ? get : null);
			final Map<String, Object> filters = new HashMap<String, Object>();
			// Keeps each registered filter under its simple class name. It returns the proxy
			// itself, so that chained register calls keep working.
			final Object features = Program.implement("javax.ws.rs.core.FeatureContext", (proxy, m, args) -> {
				filters.put(args[0].getClass().getSimpleName(), args[0]);
				return proxy;
			});
			// Configuring the feature fills filters with the filter instances it registers.
			Program.call(Program.context().getService(refs[0]), "configure", info, features);

			// the response gets the tag of the installation's last change
			final Object headers = Program.type("javax.ws.rs.core.MultivaluedHashMap").newInstance();
			final Object dto = Program.type("com.welvera.knxng.rest.installation.dto.InstallationDTO").newInstance();
			// A response with an InstallationDTO entity. Its headers are the map that the filters
			// write to.
			final Object response = Program.implement("javax.ws.rs.container.ContainerResponseContext",
					(proxy, m, args) -> m.getName().equals("getHeaders") ? headers
							: m.getName().equals("hasEntity") ? Boolean.TRUE : m.getName().equals("getEntity") ? dto : null);
			// A request without If-None-Match, so the filter only sets the tag.
			Program.call(filters.get("ETagCacheResponseFilter"), "filter", request(id, null, null), response);
			final Object persistence = DatabaseServices.await("com.hg.osgi.fwk.persistence.service.PersistenceService");
			// The expected ETag is the quoted last-modified value of the installation in
			// "Installations": a value v gives the header "\"v\"".
			final String etag = "\"" + Program.call(persistence, "getLastModified", "Installations", id) + "\"";
			assertEquals(etag, Program.call(headers, "getFirst", "ETag"));
			// The cache filter marks the same response as no-cache, so clients revalidate with the
			// tag.
			Program.call(filters.get("CacheResponseFilter"), "filter", request(id, null, null), response);
			assertEquals("no-cache", Program.call(headers, "getFirst", "Cache-Control"));

			// a client sending that tag back gets 304; one sending the tag of an older state gets the resource
			final Object[] aborted = new Object[1];
			Program.call(filters.get("ETagCacheRequestFilter"), "filter", request(id, etag, aborted));
			assertEquals(304, Program.call(aborted[0], "getStatus"));
			aborted[0] = null;
			// A tag that differs from the current one lets the request through: nothing is
			// aborted.
			Program.call(filters.get("ETagCacheRequestFilter"), "filter", request(id, "\"1500000000000\"", aborted));
			assertNull(aborted[0]);
		} finally {
			// The installation is deleted even when an assertion fails.
			Program.call(admin, "deleteInstallationById", Long.valueOf(id));
		}
	}

	/** A request for the path parameter id, sending If-None-Match when given; what it is aborted with goes to aborted[0]. */
	private static Object request(final String id, final String ifNoneMatch, final Object[] aborted) throws Exception {
		// aborted may be null only when the request is not expected to be aborted.
		final Class<?> map = Program.type("javax.ws.rs.core.MultivaluedHashMap");
		final Object headers = map.newInstance();
		final Object path = map.newInstance();
		if (ifNoneMatch != null) {
			Program.call(headers, "putSingle", "If-None-Match", ifNoneMatch);
		}
		Program.call(path, "putSingle", "id", id);
		final Object uri = Program.implement("javax.ws.rs.core.UriInfo",
				(proxy, m, args) -> m.getName().equals("getPathParameters") ? path : null);
		// Methods other than these three return null.
		return Program.implement("javax.ws.rs.container.ContainerRequestContext", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getHeaders": return headers;
				case "getUriInfo": return uri;
				case "abortWith": aborted[0] = args[0]; return null;
				default: return null;
			}
		});
	}
}
