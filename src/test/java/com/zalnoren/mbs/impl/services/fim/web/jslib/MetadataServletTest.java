package com.zalnoren.mbs.impl.services.fim.web.jslib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Program;
import com.zalnoren.mbs.impl.services.http.HttpServiceTest;

/** The metadata servlet of the functional items, on the program's HTTP service at 127.0.0.1. */
public class MetadataServletTest {

	@Test
	public void itemMetadataIsServedAsJson() throws Exception {
		final String url = "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port")
				+ "/fim/metadata.json";
		String body = "";
		for (int i = 0; i < 100 && !body.contains("GroupAdmin"); i++, Thread.sleep(100)) {
			body = HttpServiceTest.get(url);
		}
		assertTrue(body, body.startsWith("200 {\"metadata\":{\"itemMetadata\":["));
		assertTrue(body, body.contains("\"objectClass\":\"com.zalnoren.mbs.services.fim.groups.GroupAdmin\""));
		assertTrue(body, body.contains("\"name\":\"Group Admin\""));
	}
}
