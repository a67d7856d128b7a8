package com.welvera.easy.requestresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import bundle.Program;

/**
 * The easy configuration's request/response part (165) as the start joins it: the link requests
 * optimizer it hands to the request queue drops repeated and cancelled link requests and sends the
 * removals first.
 */
public class RequestResponseTest {

	private static Object optimizer() throws Exception {
		Object optimizer = null;
		for (int i = 0; i < 100 && optimizer == null; i++, Thread.sleep(100)) {
			optimizer = Program.service("com.welvera.txa100.easy.requestresponse.optimize.LinkRequestsOptimizerService");
		}
		assertNotNull("optimizer not registered", optimizer);
		return optimizer;
	}

	/** A link request of the given type between object 1 of 1.1.1 and the group address (in hex). */
	private static Object link(final long id, final String type, final String groupAddress) throws Exception {
		final Object builder = Program.type("com.welvera.txa100.requestresponse.common.entity.RequestBuilder")
				.getConstructor(String.class).newInstance(type);
		Program.call(builder, "withId", id);
		Program.call(builder, "withProperty", "individualAddress", "1.1.1");
		Program.call(builder, "withProperty", "objectIndex", 1);
		Program.call(builder, "withProperty", "propertyId", 51);
		Program.call(builder, "withProperty", "datapoint", 1);
		Program.call(builder, "withProperty", "datapointCatalogId", 1);
		Program.call(builder, "withProperty", "groupAddress", groupAddress);
		return Program.call(builder, "build");
	}

	private static List<Object> ids(final Object requests) throws Exception {
		final List<Object> ids = new ArrayList<Object>();
		for (final Object r : (Collection<?>) requests) {
			ids.add(Program.call(r, "getId"));
		}
		return ids;
	}

	@Test
	public void linkRequestsOptimizerDropsRepeatedAndCancelledLinksAndRemovesFirst() throws Exception {
		final List<Object> requests = Arrays.asList(
				link(1, "addGroupAddress", "0A03"),
				link(2, "addGroupAddress", "0A04"),
				link(3, "removeGroupAddress", "0A03"),
				link(4, "addGroupAddress", "0A04"),
				link(5, "removeGroupAddress", "0A05"));
		// 1 and 3 cancel each other, 4 repeats 2 and is kept, the removal 5 goes first
		assertEquals(Arrays.asList((Object) 5L, 4L), ids(Program.call(optimizer(), "optimize", requests)));
	}

	@Test
	public void aPlainAndASupervisionAddOfTheSameLinkDoNotCancelEachOther() throws Exception {
		final List<Object> requests = Arrays.asList(
				link(1, "addGroupAddress", "0A03"),
				link(2, "addGroupAddressSupervision", "0A03"));
		// both make the same link: the later is kept
		assertEquals(Arrays.asList((Object) 2L), ids(Program.call(optimizer(), "optimize", requests)));
	}

	@Test
	public void requestsOtherThanLinksPassUntouchedAfterTheLinks() throws Exception {
		final Object read = Program.call(Program.type("com.welvera.txa100.requestresponse.common.entity.RequestBuilder")
				.getConstructor(String.class).newInstance("readDeviceDescriptor"), "build");
		final List<Object> requests = Arrays.asList(read, link(7, "addGroupAddress", "0A03"));
		assertEquals(Arrays.asList((Object) 7L, Program.call(read, "getId")), ids(Program.call(optimizer(), "optimize", requests)));
	}

	@Test
	public void aChannelRequestsChannelGetsTheChannelIdOfTheRequest() throws Exception {
		final Object builder = Program.type("com.welvera.txa100.requestresponse.common.entity.RequestBuilder")
				.getConstructor(String.class).newInstance("addLocalizationGroupAddress");
		Program.call(builder, "withProperty", "channel.id", 42L);
		Program.call(builder, "withProperty", "channel", Collections.<String, Object>singletonMap("isDevice", true));
		final Object request = Program.call(builder, "build");
		// as the channel requests provider does before it acts on the request
		Program.call(Program.type("com.welvera.easy.requestresponse.properties.ChannelRequestPropertiesProcessor").newInstance(),
				"process", request);
		final Object channel = ((Map<?, ?>) Program.call(request, "getProperties")).get("channel");
		assertEquals(42L, Program.call(channel, "getId"));
	}
}
