package com.welvera.txa100.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import bundle.Program;

/**
 * The REST resources of the TXA100 installer application (201, 204, 209, 222, 225, 226, 234) on 127.0.0.1,
 * on a new installation added and opened through the installation resource, with a stand-in KNX
 * data link: each answers for the open installation; an unknown coupler conflict action, channel or
 * product is refused.
 */
public class Txa100RestTest {

	/** A new installation, opened on the stand-in KNX bus; waits until the resources are published. */
	@BeforeClass
	public static void openInstallation() throws Exception {
		Program.knxBus();
		final Object[] added = request("POST", "/v1/system/installations", "{\"name\":\"Txa\"}");
		assertEquals(added[1].toString(), 200, added[0]);
		final Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"(-?\\d+)\"").matcher(added[1].toString());
		assertTrue(added[1].toString(), id.find());
		assertEquals(204, request("POST", "/v1/system/installations/" + id.group(1) + "/open", null)[0]);
		// the publisher republishes its resources a while after the installation's parts came up
		Object reset = null;
		for (int i = 0; i < 300 && !Integer.valueOf(200).equals(reset = request("GET", "/v1/easy/reset", null)[0]); i++) {
			Thread.sleep(200);
		}
		assertEquals("the TXA100 resources are not published", 200, reset);
	}

	@Test
	public void theDownloaderSwitchesToBatchMode() throws Exception {
		final String before = get("/v1/easy/downloader");
		assertTrue(before, before.contains("\"mode\":0"));
		assertEquals(204, request("POST", "/v1/easy/downloader/setbatchmode", "")[0]);
		final String after = get("/v1/easy/downloader");
		assertTrue(after, after.contains("\"mode\":1"));
	}

	@Test
	public void aNewInstallationHasNoDownloadItemsAndAnUnknownOneIsNoContent() throws Exception {
		assertEquals("[]", get("/v1/easy/downloaditems"));
		assertEquals(204, request("GET", "/v1/easy/downloaditems/42", null)[0]);
	}

	@Test
	public void aNewInstallationHasNoChannelParameters() throws Exception {
		assertEquals("[]", get("/v1/easy/channelparameters?id=1&id=2"));
	}

	@Test
	public void aNewInstallationHasNoCouplerAndAnUnknownConflictActionIsRefused() throws Exception {
		final String coupler = get("/v1/system/coupler/current");
		assertTrue(coupler, coupler.contains("\"available\":false") && coupler.contains("\"statusname\":\"NO_CONF_WITH_NO_COUPLER\""));
		final Object[] refused = request("POST", "/v1/system/coupler/conflict/99", "");
		assertEquals(500, refused[0]);
		// the answer is the id under which the error was logged
		assertTrue(refused[1].toString(), refused[1].toString().matches("[0-9a-f-]{36}"));
	}

	@Test
	public void theCyclicDiscoveryPeriodIsStoredAndReadBack() throws Exception {
		assertTrue(get("/v1/easy/discovery").contains("\"state\":0"));
		assertEquals(204, request("PUT", "/v1/easy/discovery/cyclicdiscovery", "{\"period\":900000}")[0]);
		final String cyclic = get("/v1/easy/discovery/cyclicdiscovery");
		assertTrue(cyclic, cyclic.contains("\"period\":900000"));
	}

	@Test
	public void noRelearningNorResetHasRunOnANewInstallation() throws Exception {
		final String relearning = get("/v1/easy/relearning");
		assertTrue(relearning, relearning.contains("\"state\":0") && relearning.contains("\"relearningfailedstep\":null"));
		assertEquals("{\"state\":0,\"type\":\"\"}", get("/v1/easy/reset"));
	}

	@Test
	public void aNewInstallationHasNoChannelsAndAnUnknownOneIsNoContent() throws Exception {
		assertEquals("[]", get("/v1/easy/channels"));
		assertEquals(204, request("GET", "/v1/easy/channels/42", null)[0]);
	}

	@Test
	public void anUnknownChannelIsNotUpdated() throws Exception {
		final Object[] refused = request("PUT", "/v1/easy/channels/42", "{\"landmark\":\"Hall\"}");
		assertEquals(refused[1].toString(), 500, refused[0]);
		assertTrue(refused[1].toString(), refused[1].toString().matches("[0-9a-f-]{36}"));
	}

	@Test
	public void aNewInstallationHasNoProductsAndAnUnknownOneIsNoContent() throws Exception {
		assertEquals("[]", get("/v1/easy/products"));
		assertEquals(204, request("GET", "/v1/easy/products/42", null)[0]);
	}

	@Test
	public void anUnknownProductIsNotUpdated() throws Exception {
		final Object[] refused = request("PUT", "/v1/easy/products/42", "{}");
		assertEquals(refused[1].toString(), 400, refused[0]);
		// the answer is the id under which the error was logged
		assertTrue(refused[1].toString(), refused[1].toString().matches("[0-9a-f-]{36}"));
	}

	@Test
	public void localizationStartsForThirtySeconds() throws Exception {
		final Object[] started = request("POST", "/v1/easy/localization/start", "{\"duration\":30}");
		assertEquals(started[1].toString(), 204, started[0]);
		final String mode = get("/v1/easy/localization");
		assertTrue(mode, mode.contains("\"duration\":30"));
	}

	/** The KNX system configuration resource (175) gives the stand-in bus's individual address over HTTP. */
	@Test
	public void theKnxConfigurationGivesTheBusAddress() throws Exception {
		final String configuration = get("/v1/knx/configuration");
		assertTrue(configuration, configuration.contains("\"1.1.1\""));
	}

	private static String get(final String path) throws Exception {
		final Object[] got = request("GET", path, null);
		assertEquals(got[1].toString(), 200, got[0]);
		return got[1].toString();
	}

	/** Status and body of a request as the user that may do everything. */
	private static Object[] request(final String method, final String path, final String body) throws Exception {
		return Program.http(method, path, body, Program.login());
	}

	@Test
	public void aStoredGroupLinkIsFoundByIdAndListedRightAfterARestore() throws Exception {
		final Object dao = Program.service("com.welvera.txa100.easy.dao.GroupLinkDAO", null);
		final Object links = Program.call(Program.service("com.welvera.txa100.easy.configuration.EasyConfigurationFactory", null), "getLinkConfiguration");
		final Object link = Program.type("com.welvera.easy.link.model.GroupLink")
				.getConstructor(Long.class, Collection.class, Collection.class)
				.newInstance((Object) null, Arrays.asList(7001L), Arrays.asList(7002L));
		final Long id = (Long) Program.call(link, "getId");
		// the link is in the store, as a restored backup leaves it, and the DAO drops its cache
		Program.call(links, "add", link);
		Program.call(dao, "restore");
		try {
			assertNotNull("stored link not found by id after restore", Program.call(dao, "findById", id));
			final List<Object> listed = new ArrayList<Object>();
			for (final Object l : (List<?>) Program.call(dao, "findAll")) {
				listed.add(Program.call(l, "getId"));
			}
			assertTrue(listed.toString(), listed.contains(id));
		} finally {
			Program.call(dao, "deleteWithoutNotification", String.valueOf(id));
		}
	}

	/** Changing the cyclic discovery period runs no discovery, so no last start date is recorded. */
	@Test
	public void changingTheCyclicDiscoveryPeriodRecordsNoDiscovery() throws Exception {
		final Matcher period = Pattern.compile("\"period\"\\s*:\\s*(\\d+)").matcher(get("/v1/easy/discovery/cyclicdiscovery"));
		assertTrue(period.find());
		final long changed = Long.parseLong(period.group(1)) + 60000;
		assertEquals(204, request("PUT", "/v1/easy/discovery/cyclicdiscovery", "{\"period\":" + changed + "}")[0]);
		// the UPDATED event is handled asynchronously: watch for it for two seconds
		for (int i = 0; i < 20; i++, Thread.sleep(100)) {
			final String cyclic = get("/v1/easy/discovery/cyclicdiscovery");
			assertFalse(cyclic, cyclic.matches("(?s).*\"laststartdate\"\\s*:\\s*\"[^\"]+\".*"));
		}
	}

	/** Of two input channels, one basic and one generic, the channel utilities (215) take the basic one as controller. */
	@Test
	public void theBasicOfABasicAndAGenericInputChannelIsTheController() throws Exception {
		final Object utils = Program.type("com.welvera.txa100.easy.dao.utils.impl.ChannelUtilsImpl").newInstance();
		final Object basic = Program.type("com.welvera.easy.services.catalog.ChannelCatalog").newInstance();
		final Object generic = Program.type("com.welvera.easy.services.catalog.ChannelCatalog").newInstance();
		for (final Object catalog : new Object[] { basic, generic }) {
			Program.call(catalog, "setIsInput", true);
			Program.call(catalog, "setIsOutput", false);
		}
		Program.call(generic, "setIsGenericChannel", true);
		// the catalog knows channel code 1 as the basic input and code 2 as the generic one
		final Method bind = utils.getClass().getDeclaredMethod("bindCatalogService", Program.type("com.welvera.easy.services.catalog.CatalogService"));
		bind.setAccessible(true);
		bind.invoke(utils, Program.implement("com.welvera.easy.services.catalog.CatalogService",
				(proxy, m, args) -> ((byte[]) args[0])[3] == 1 ? basic : generic));
		final Object basicChannel = channel(11L, 1);
		final Object genericChannel = channel(12L, 2);
		assertEquals(11L, Program.call(utils, "getController", basicChannel, genericChannel, 99L));
		assertEquals(11L, Program.call(utils, "getController", genericChannel, basicChannel, 99L));
	}

	/** A channel of the given id whose catalog reference has the given channel code. */
	private static Object channel(final Long id, final int code) throws Exception {
		final Object reference = Program.type("com.welvera.easy.channel.model.ChannelCatalogReference")
				.getConstructor(int.class, int.class, int.class).newInstance(1, code, 1);
		return Program.implement("com.welvera.easy.channel.model.MappableChannel",
				(proxy, m, args) -> "getId".equals(m.getName()) ? id : "getChannelCatalogReference".equals(m.getName()) ? reference : null);
	}

	/** A product removal (233) whose NORMAL factory reset fails throws, instead of returning as if the product were removed. */
	@Test
	public void aRemovalWhoseFactoryResetFailsThrows() throws Exception {
		final Object remover = Program.type("com.welvera.txa100.easy.product.impl.ProductRemoverServiceImpl").newInstance();
		final Object product = Program.type("com.welvera.easy.product.model.ProductImpl").getConstructor().newInstance();
		final Object noAnswer = Program.type("com.welvera.easy.installation.exception.MasterResetException").getConstructor(String.class).newInstance("no answer");
		// the product exists and has no channel, the cleaner agrees, and the product does not answer its reset
		final InvocationHandler standIn = (proxy, m, args) -> {
			switch (m.getName()) {
				case "findById": return product;
				case "getChannels": return new ArrayList<Object>();
				case "factoryReset": throw (Throwable) noAnswer;
				default: return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
			}
		};
		for (final String[] bind : new String[][] { { "bindProductDAO", "com.welvera.txa100.easy.dao.ProductDAO" },
				{ "bindChannelDAO", "com.welvera.txa100.easy.dao.ChannelDAO" },
				{ "bindChannelCleanerService", "com.welvera.txa100.easy.link.ChannelCleanerService" },
				{ "bindResetProductKnxService", "com.welvera.txa100.easy.product.ResetProductKnxService" },
				{ "bindLinkSessionManager", "com.welvera.txa100.link.session.LinkSessionManager" } }) {
			final Method m = remover.getClass().getDeclaredMethod(bind[0], Program.type(bind[1]));
			m.setAccessible(true);
			m.invoke(remover, Program.implement(bind[1], standIn));
		}
		try {
			Program.call(remover, "removeProduct", 1L, Program.type("com.welvera.easy.installation.model.FactoryResetType").getField("NORMAL").get(null));
			fail("a removal whose factory reset failed returned normally");
		} catch (final InvocationTargetException e) {
			assertEquals("com.welvera.easy.product.exception.ProductException", e.getCause().getClass().getName());
		}
	}

	/** A context offered while the channel creation queue (215) holds its 1000 contexts waits for room and is taken, not dropped. */
	@Test
	public void aContextOfferedToAFullChannelCreationQueueIsTakenOnceThereIsRoom() throws Exception {
		final Object consumer = Program.type("com.welvera.txa100.easy.dao.utils.impl.CreateChannelConsumerImpl").newInstance();
		final Method activate = consumer.getClass().getDeclaredMethod("activate");
		activate.setAccessible(true);
		activate.invoke(consumer);
		final CountDownLatch taken = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch lastTaken = new CountDownLatch(1);
		// the consumer holds the first context until released; each context reads as empty, so it is only taken
		Program.call(consumer, "offer", new HashMap<String, Object>() {
			@Override
			public boolean isEmpty() {
				taken.countDown();
				try {
					release.await(60, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return true;
			}
		});
		try {
			assertTrue("first context not taken", taken.await(10, TimeUnit.SECONDS));
			for (int i = 0; i < 1000; i++) {
				Program.call(consumer, "offer", new HashMap<String, Object>());
			}
			final Thread last = new Thread(() -> {
				try {
					Program.call(consumer, "offer", new HashMap<String, Object>() {
						@Override
						public boolean isEmpty() {
							lastTaken.countDown();
							return true;
						}
					});
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			});
			last.start();
			last.join(1000);
			release.countDown();
			assertTrue("the context offered to the full queue was dropped", lastTaken.await(20, TimeUnit.SECONDS));
		} finally {
			release.countDown();
			final Method deactivate = consumer.getClass().getDeclaredMethod("deactivate");
			deactivate.setAccessible(true);
			deactivate.invoke(consumer);
		}
	}
}
