package com.zalnoren.mbs.impl.services.wgui.regbrowser;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.zalnoren.mbs.impl.services.http.HttpServiceTest;

import bundle.Program;

/** The registry browser page (442_regbrowser) lists the components of the web GUI registry. */
public class RegBrowserTest {

	/** A web GUI component of the given type, id and change mask. */
	private static Object component(final String type, final int id, final long mask) throws Exception {
		// hashCode, equals and toString also reach the handler: the id serves as hash, and
		// equality is identity.
		return Program.implement(type, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getComponentId": return id;
				case "getInstanceId": return null;
				case "getChangeMask": return mask;
				case "hashCode": return id;
				case "equals": return proxy == args[0];
				case "toString": return "component " + id;
				default: return null;
			}
		});
	}

	@Test
	public void pageListsTheRegistryAndFiltersIt() throws Exception {
		// two components of the web GUI, registered as services: the started registry holds them
		final List<ServiceRegistration<?>> regs = new ArrayList<ServiceRegistration<?>>();
		// Each entry is type, id and change mask. Id 7 gets mask 0x1, and id 3 gets mask 0.
		for (final Object[] c : new Object[][] { { "org.welnetra.services.wgui.WButton", 7, 0x1L },
				{ "org.welnetra.services.wgui.WLabel", 3, 0L } }) {
			// Registered under its own type and under WComponent.
			regs.add(Program.context().registerService(new String[] { (String) c[0], "org.welnetra.services.wgui.WComponent" },
					component((String) c[0], (Integer) c[1], (Long) c[2]), null));
		}
		try {
			final String base = "http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port") + "/regbrowser";
			String page = HttpServiceTest.get(base);
			assertTrue(page, page.startsWith("200 ") && page.contains("<h2>Components: 2</h2>"));
			// sorted by id: the label (3) comes before the button (7), whose mask shows "visability"
			assertTrue(page, page.indexOf("id:3") < page.indexOf("id:7"));
			assertTrue(page, page.contains("ChangedMask[visability]"));
			// range filter: only ids 5 to 9
			page = HttpServiceTest.get(base + "?a=set&sort_type=0&use_r=on&range_f=5..9");
			assertTrue(page, page.contains("<h2>Components: 1</h2>") && page.contains("id:7"));
			// a range that is not numbers matches nothing, and the page still answers
			page = HttpServiceTest.get(base + "?a=set&sort_type=0&use_r=on&range_f=a..b");
			assertTrue(page, page.startsWith("200 ") && page.contains("<h2>Components: 0</h2>"));
		} finally {
			// the servlet keeps its filters between requests: clear them for later tests
			HttpServiceTest.get("http://127.0.0.1:" + Program.context().getProperty("org.osgi.service.http.port")
					+ "/regbrowser?a=set&sort_type=0&range_f=");
			// Unregistered after the filters are cleared, so the registry is back to its former
			// components.
			for (final ServiceRegistration<?> reg : regs) {
				reg.unregister();
			}
		}
	}
}
