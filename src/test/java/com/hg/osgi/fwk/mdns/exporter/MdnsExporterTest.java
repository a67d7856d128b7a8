package com.hg.osgi.fwk.mdns.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/** The mDNS exporter gathers the TXT records that services announce in their "txtRecord" property. */
public class MdnsExporterTest {

	@Test
	public void gathersTheTxtRecordsOfTheServices() throws Exception {
		final Object exporter = DatabaseServices.await("com.hg.osgi.fwk.mdns.exporter.impl.MdnsExporter");
		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("txtRecord", "model=TJA450");
		final ServiceRegistration<?> announced = Program.context().registerService(Runnable.class, () -> { }, props);
		// a service without a record is not one the exporter tracks
		final ServiceRegistration<?> silent = Program.context().registerService(Runnable.class, () -> { },
				new Hashtable<String, Object>());
		try {
			final Map<?, ?> records = (Map<?, ?>) Program.call(exporter, "getTxtRecords");
			assertEquals("TJA450", records.get("model"));
			assertEquals(1, records.size());
		} finally {
			announced.unregister();
			silent.unregister();
		}
		assertFalse(((Map<?, ?>) Program.call(exporter, "getTxtRecords")).containsKey("model"));
	}
}
