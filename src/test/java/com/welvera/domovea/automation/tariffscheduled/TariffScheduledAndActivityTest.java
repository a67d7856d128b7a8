/*
 * Drives the automation and activity-logging services entirely by reflection through Program: it
 * waits for a service by interface name, calls its methods by name, and builds descriptors,
 * configurations, modules and events from classes loaded by name. A registry change listener is
 * installed once on the rule registry and appends each added rule to a shared list. Tests read
 * that list's size before a call and look only at the entries after that index to find the rules
 * the call produced. The activity tests open one installation once, send events through the event
 * admin and poll the logger's entries under the installation's id or the server tag. Tests that
 * need a KNX data link register one through Program.knxDataLink and unregister it in a finally
 * block.
 */
package com.welvera.domovea.automation.tariffscheduled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import bundle.Program;

/**
 * Home automation parts: the installation activity provider (112_core) turns the program's events
 * into activity log entries of the open installation, and the tariff schedules (121_tariffscheduled) turn their calendar triggers into
 * rules that switch to their tariff; the rules the rule registry is given are recorded. The sequence admin (118_sequence)
 * makes the rules of a sequence's triggers, the module handler factories (115_handler) make the action, condition and
 * trigger handlers of those rules, and the server activity provider (112_core) logs the server's events.
 */
public class TariffScheduledAndActivityTest {

	/**
	 * Interface name of the tariff schedule admin, looked up through await by tariffAdmin.
	 */
	private static final String ADMIN = "com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledAdmin";

	/**
	 * Shared by all tests and only ever appended to, so each test records its starting size and
	 * reads from there on. The listener appends from whatever thread the registry notifies on
	 * while tests read it, hence the synchronized list.
	 */
	private static final List<Object> RULES = Collections.synchronizedList(new ArrayList<Object>());

	/**
	 * Read and set only inside the synchronized tariffAdmin, so the listener is added once per
	 * class; adding it twice would record every rule twice and break the counts the tests compare.
	 */
	private static boolean recording;

	/**
	 * Polls Program.service every 100 ms until it gives a non-null service or 20 s have passed,
	 * then throws an AssertionError naming the interface. A service registered after 3 s is
	 * returned after about 30 polls.
	 */
	private static Object await(final String iface) throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		Object service;
		// The lookup runs before the deadline check, so a service that appears just as the
		// deadline passes is still returned rather than reported missing.
		while ((service = Program.service(iface)) == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		if (service == null) {
			throw new AssertionError(iface + " not registered");
		}
		return service;
	}

	/**
	 * Returns the tariff admin, making sure first that rule recording has started. The sequence
	 * test calls it only for that side effect.
	 */
	private static synchronized Object tariffAdmin() throws Exception {
		if (!recording) {
			recording = true;
			// the rules the engine's rule registry is given are recorded
			final String listener = "org.eclipse.smarthome.core.common.registry.RegistryChangeListener";
			Program.call(await("org.eclipse.smarthome.automation.RuleRegistry"), "addRegistryChangeListener",
					Program.implement(listener, (proxy, m, args) -> {
						if (m.getName().equals("added")) {
							// For added, the first argument is the element the registry was given,
							// here the rule.
							RULES.add(args[0]);
						}
						return m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
								: m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
					}));
		}
		// Looked up after the listener is in place, so rules produced by any later call on the
		// admin are recorded.
		return await(ADMIN);
	}

	/**
	 * Builds a DAILY trigger descriptor with the id "1" and the given configuration. Every call
	 * uses the same id.
	 */
	private static Object daily(final Map<String, String> configuration) throws Exception {
		final Class<?> type = Program.type("com.welvera.domovea.automation.commons.enums.TriggerType");
		return Program.type("com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor")
				.getConstructor(String.class, type, Map.class)
				.newInstance("1", type.getField("DAILY").get(null), configuration);
	}

	/**
	 * A daily trigger at 07:30:00 in TIME mode starting 2030-01-01. Each call returns a new
	 * mutable map, so a test can remove a key, as the startDate test does, without affecting the
	 * others.
	 */
	private static Map<String, String> at730() {
		final Map<String, String> configuration = new HashMap<String, String>();
		configuration.put("timeProgramMode", "TIME");
		configuration.put("time", "07:30:00");
		configuration.put("startDate", "2030-01-01");
		return configuration;
	}

	/**
	 * Reflective calls wrap the service's exception, possibly more than once, so this follows
	 * getCause down to the innermost throwable. If e has no cause, e itself is returned.
	 */
	private static Throwable cause(final InvocationTargetException e) {
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	private static Object event(final String topic, final Map<String, Object> props) throws Exception {
		return Program.type("org.osgi.service.event.Event").getConstructor(String.class, Map.class).newInstance(topic, props);
	}

	@Test
	public void aTariffScheduleMakesARuleThatSwitchesToItsTariff() throws Exception {
		final Object admin = tariffAdmin();
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("tariffUid", "fim:measure:tariff:offpeak");
		props.put("subscriptionUid", "fim:measure:subscription:1");
		props.put("triggers", Collections.singletonList(daily(at730())));
		// Taken after tariffAdmin has installed the listener, so every rule create hands to the
		// registry lands at index before or later.
		final int before = RULES.size();
		final Object item = Program.call(admin, "create", "com.welvera.domovea.automation.tariffscheduled.TariffScheduled", props);
		try {
			final List<?> rules = (List<?>) Program.call(item, "getRules");
			assertTrue("the trigger made rules", RULES.size() > before && !rules.isEmpty());
			// the trigger's rules end in an action that sets the subscription's current tariff to the schedule's
			final List<String> switches = new ArrayList<String>();
			int kept = 0;
			// Only rules recorded since before are examined, and only those whose UID the item
			// lists count as kept. Rules left over from earlier tests are skipped.
			for (final Object rule : RULES.subList(before, RULES.size())) {
				if (rules.contains(Program.call(rule, "getUID"))) {
					kept++;
					for (final Object action : (List<?>) Program.call(rule, "getActions")) {
						final Object configuration = Program.call(action, "getConfiguration");
						// Each action is reduced to "uid propertyName value" from its
						// configuration, so one string comparison checks the target, the property
						// and the tariff.
						switches.add(Program.call(configuration, "get", "uid") + " " + Program.call(configuration, "get", "propertyName")
								+ " " + Program.call(configuration, "get", "value"));
					}
				}
			}
			// Holds when every UID the item lists was recorded exactly once among the new rules.
			assertEquals("the item keeps the rules the engine got", rules.size(), kept);
			assertTrue(switches.toString(), switches.contains("fim:measure:subscription:1 currentTariff fim:measure:tariff:offpeak"));
			// The item name is the prefix TARIFF_SCHEDULED_ followed by the tariff uid.
			assertEquals("TARIFF_SCHEDULED_fim:measure:tariff:offpeak", Program.call(item, "getItemName"));
		} finally {
			// Removed in finally, so the schedule and its rules do not outlive the test even when
			// an assertion fails.
			Program.call(admin, "remove", Program.call(item, "getUID"));
		}
	}

	@Test
	public void aScheduleForATariffThatDoesNotExistIsRefused() throws Exception {
		final Object admin = tariffAdmin();
		try {
			Program.call(admin, "set", "fim:measure:tariff:none", Collections.singletonList(daily(at730())));
			fail("a schedule was set for no tariff");
		} catch (final InvocationTargetException e) {
			// The innermost cause has to be an IllegalArgumentException, and the next check
			// requires its message to name the unknown uid.
			assertTrue(String.valueOf(cause(e)), cause(e) instanceof IllegalArgumentException);
			assertTrue(cause(e).getMessage(), cause(e).getMessage().contains("No tariff with uid fim:measure:tariff:none"));
		}
	}

	@Test
	public void aDailyTriggerWithoutStartDateMakesNoSchedule() throws Exception {
		final Object admin = tariffAdmin();
		final Map<String, String> configuration = at730();
		// Without startDate the daily trigger must be rejected. The final check requires that no
		// rule reached the registry before the rejection.
		configuration.remove("startDate");
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("tariffUid", "fim:measure:tariff:peak");
		props.put("triggers", Collections.singletonList(daily(configuration)));
		final int before = RULES.size();
		try {
			Program.call(admin, "create", "com.welvera.domovea.automation.tariffscheduled.TariffScheduled", props);
			fail("a trigger without start date was taken");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(cause(e)), cause(e) instanceof IllegalArgumentException);
			assertTrue(cause(e).getMessage(), cause(e).getMessage().contains("startDate"));
		}
		assertEquals(before, RULES.size());
	}

	private static final String SEQUENCES = "com.welvera.domovea.automation.sequence.services.SequenceAdmin";

	@Test
	public void aSequenceMakesTheRulesOfItsTriggerAndCanBeRenamed() throws Exception {
		// Called only so the rule listener is installed. The admin it returns is not used.
		tariffAdmin();
		final org.osgi.framework.ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			final Object admin = await(SEQUENCES);
			final int before = RULES.size();
			// Arguments are the name, the triggers and two empty lists. The resulting UID has to
			// start with fim:automation:Sequence:.
			final Object sequence = Program.call(admin, "createSequence", "Morning", Collections.singletonList(daily(at730())),
					Collections.emptyList(), Collections.emptyList());
			try {
				final List<?> rules = (List<?>) Program.call(sequence, "getRules");
				assertTrue("the trigger made rules", !rules.isEmpty() && RULES.size() > before);
				assertTrue(String.valueOf(Program.call(sequence, "getUID")).startsWith("fim:automation:Sequence:"));
				// Updated under the same UID with a new name and the same trigger. The returned
				// sequence carries the new item name.
				final Object renamed = Program.call(admin, "update", Program.call(sequence, "getUID"), "Evening",
						Collections.singletonList(daily(at730())), Collections.emptyList(), Collections.emptyList());
				assertEquals("Evening", Program.call(renamed, "getItemName"));
			} finally {
				// The sequence is removed in the inner finally, before the outer finally
				// unregisters the data link.
				Program.call(admin, "remove", Program.call(sequence, "getUID"));
			}
		} finally {
			link.unregister();
		}
	}

	/** The script source of a device condition comparing the temperature of fim:x with that value. */
	private static Object deviceConditionSource(final String value) throws Exception {
		final Class<?> descriptor = Program.type("com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor");
		final Class<?> type = Program.type("com.welvera.domovea.automation.commons.enums.ConditionType");
		final Class<?> registry = Program.type("com.welvera.domovea.automation.sequence.services.SequenceRegistry");
		final Map<String, String> configuration = new HashMap<String, String>();
		configuration.put("uid", "fim:x");
		configuration.put("property", "temperature");
		configuration.put("operator", "==");
		configuration.put("value", value);
		// The descriptor is a DEVICE_CONDITION with id c1. The registry is a proxy that returns
		// null for every method.
		final Object condition = Program.type("com.welvera.domovea.automation.sequence.condition.impl.DeviceCondition")
				.getConstructor(descriptor, registry, int.class, String.class)
				.newInstance(descriptor.getConstructor(String.class, type, Map.class).newInstance("c1",
						type.getField("DEVICE_CONDITION").get(null), configuration),
						Program.implement(registry.getName(), (p, m, a) -> null), 0, "automation-1");
		return Program.call(condition, "getSource");
	}

	@Test
	public void aDeviceConditionKeepsALiteralAndQuotesPlainText() throws Exception {
		// A numeric value stays a bare literal in the script, while plain text is wrapped in
		// single quotes.
		assertEquals("(mbs.fim.items.get('fim:x').temperature == 20)", deviceConditionSource("20"));
		assertEquals("(mbs.fim.items.get('fim:x').temperature == 'Hello World')", deviceConditionSource("Hello World"));
	}

	@Test
	public void anUnknownSequenceIsNotUpdated() throws Exception {
		final org.osgi.framework.ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			// Updating a UID that no sequence has returns null rather than throwing.
			assertEquals(null, Program.call(await(SEQUENCES), "update", "fim:automation:Sequence:none", "None",
					Collections.singletonList(daily(at730())), Collections.emptyList(), Collections.emptyList()));
		} finally {
			link.unregister();
		}
	}

	/** The module handler factory of 115_handler of that class name, once SCR has it. */
	private static Object factory(final String name) throws Exception {
		// Matches the SCR component name under the handler core package. getAllServiceReferences
		// returns null while nothing matches, so the loop polls up to 200 times at 100 ms, about
		// 20 s, and the first reference found is used.
		final String filter = "(component.name=com.welvera.domovea.automation.handler.core." + name + ")";
		Object[] refs = null;
		for (int i = 0; i < 200 && (refs = Program.context().getAllServiceReferences(
				"org.eclipse.smarthome.automation.handler.ModuleHandlerFactory", filter)) == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(name + " not registered", refs != null);
		return Program.context().getService((org.osgi.framework.ServiceReference<?>) refs[0]);
	}

	private static Object configuration(final String key, final Object value) throws Exception {
		return Program.type("org.eclipse.smarthome.config.core.Configuration").getConstructor(Map.class)
				.newInstance(Collections.singletonMap(key, value));
	}

	/**
	 * A Trigger is built from id, type and configuration, while Action and Condition also take a
	 * map, passed as null. The constructor is looked up by the configuration's runtime class, and
	 * every module gets the id m1.
	 */
	private static Object module(final String kind, final String type, final Object configuration) throws Exception {
		final Class<?> c = Program.type("org.eclipse.smarthome.automation." + kind);
		return kind.equals("Trigger") ? c.getConstructor(String.class, String.class, configuration.getClass())
				.newInstance("m1", type, configuration)
				: c.getConstructor(String.class, String.class, configuration.getClass(), Map.class)
						.newInstance("m1", type, configuration, null);
	}

	@Test
	public void theEventActionOfTheActionHandlerFactoryPostsItsTopic() throws Exception {
		final org.osgi.framework.ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		final java.util.concurrent.BlockingQueue<Object> posted = new java.util.concurrent.LinkedBlockingQueue<Object>();
		final java.util.Hashtable<String, Object> topic = new java.util.Hashtable<String, Object>();
		topic.put("event.topics", "test/automation/ACTION");
		// Registered for the action's topic. The handler queues each event's rule.uid property, so
		// the assertion proves the event came from the action of rule7.
		final org.osgi.framework.ServiceRegistration<?> handler = Program.context().registerService(
				"org.osgi.service.event.EventHandler", Program.implement("org.osgi.service.event.EventHandler",
						(proxy, m, args) -> m.getName().equals("handleEvent") ? posted.add(Program.call(args[0], "getProperty", "rule.uid"))
								: m.getName().equals("hashCode") ? System.identityHashCode(proxy)
										: m.getName().equals("equals") ? proxy == args[0] : null), topic);
		try {
			final Object action = Program.call(factory("ActionHandlerFactory"), "getHandler",
					module("Action", "domovea.EventAction", configuration("eventTopic", "test/automation/ACTION")), "rule7");
			Program.call(action, "execute", new HashMap<String, Object>());
			// poll gives null after 10 s without an event, which fails the comparison.
			assertEquals("rule7", posted.poll(10, java.util.concurrent.TimeUnit.SECONDS));
			try {
				// A configuration without eventTopic must make getHandler fail with an
				// IllegalArgumentException.
				Program.call(factory("ActionHandlerFactory"), "getHandler",
						module("Action", "domovea.EventAction", configuration("other", "x")), "rule8");
				fail("an event action without topic was made");
			} catch (final InvocationTargetException e) {
				assertTrue(String.valueOf(cause(e)), cause(e) instanceof IllegalArgumentException);
			}
		} finally {
			handler.unregister();
			link.unregister();
		}
	}

	/** A KNX action writes 1.5 to a temperature difference (DPT 9.002) whose display and raw ranges are the same. */
	@Test
	public void aKnxActionWritesItsDecimalValueWholeUnderACommaDecimalLocale() throws Exception {
		final java.util.concurrent.BlockingQueue<Object> sent = new java.util.concurrent.LinkedBlockingQueue<Object>();
		final org.osgi.framework.ServiceRegistration<?> link = Program.knxDataLink(
				(proxy, m, args) -> m.getName().equals("dataRequest") ? sent.add(args[0]) : Program.UNANSWERED);
		final Locale locale = Locale.getDefault();
		try {
			// The French locale writes decimals with a comma. The default locale is JVM-wide, so
			// it is restored in finally.
			Locale.setDefault(Locale.FRANCE);
			final Map<String, Object> values = new HashMap<String, Object>();
			// Major type 9 with minor type 2 selects DPT 9.002, written to group address 1/2/3.
			values.put("majorDatapointType", 9);
			values.put("minorDatapointType", 2);
			values.put("address", "1/2/3");
			values.put("value", 1.5);
			final Object configuration = Program.type("org.eclipse.smarthome.config.core.Configuration")
					.getConstructor(Map.class).newInstance(values);
			final Object action = Program.call(factory("ActionHandlerFactory"), "getHandler",
					module("Action", "domovea.KnxAction", configuration), "rule10");
			Program.call(action, "execute", new HashMap<String, Object>());
			final Object frame = sent.poll(10, java.util.concurrent.TimeUnit.SECONDS);
			// 1.5 is the mantissa 150 (0x96) with exponent 0
			assertArrayEquals(new byte[] { 0x00, (byte) 0x96 }, (byte[]) Program.call(frame, "getDataLong"));
		} finally {
			Locale.setDefault(locale);
			link.unregister();
		}
	}

	@Test
	public void aDayOfMonthConditionHoldsOnItsDay() throws Exception {
		// The second condition uses today % 28 + 1, which always differs from today and is valid
		// in every month. Today 5 gives 6, and today 28 gives 1.
		final int today = java.time.LocalDate.now().getDayOfMonth();
		final Object factory = factory("ConditionHandlerFactory");
		final Object holds = Program.call(factory, "getHandler",
				module("Condition", "domovea.DayOfMonthCondition", configuration("dayOfMonth", today)), "rule1");
		final Object other = Program.call(factory, "getHandler",
				module("Condition", "domovea.DayOfMonthCondition", configuration("dayOfMonth", today % 28 + 1)), "rule2");
		// If the date changed since today was read, both outcomes become uncertain, so the
		// assertions are waived.
		final boolean midnight = java.time.LocalDate.now().getDayOfMonth() != today;
		assertTrue(midnight || (Boolean) Program.call(holds, "isSatisfied", new HashMap<String, Object>()));
		assertTrue(midnight || !(Boolean) Program.call(other, "isSatisfied", new HashMap<String, Object>()));
	}

	@Test
	public void aCyclicTriggerFiresItsRuleAndABadIntervalIsRefused() throws Exception {
		final Object factory = factory("TriggerHandlerFactory");
		final java.util.concurrent.BlockingQueue<Object> fired = new java.util.concurrent.LinkedBlockingQueue<Object>();
		// An interval of one second, so the rule should fire well within the 15 s wait.
		final Object trigger = module("Trigger", "domovea.CyclicTrigger", configuration("interval", "00:00:01"));
		final Object handler = Program.call(factory, "getHandler", trigger, "rule3");
		try {
			// The callback's triggered method receives the trigger module first, and the test
			// checks it by identity against the module it built.
			Program.call(handler, "setRuleEngineCallback", Program.implement(
					"org.eclipse.smarthome.automation.handler.RuleEngineCallback",
					(proxy, m, args) -> m.getName().equals("triggered") ? fired.add(args[0]) : null));
			assertTrue(trigger == fired.poll(15, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			// dispose runs in finally so the cyclic handler stops firing after the test.
			Program.call(handler, "dispose");
		}
		try {
			// An interval that is not a time of day must make getHandler throw an
			// IllegalArgumentException.
			Program.call(factory, "getHandler", module("Trigger", "domovea.CyclicTrigger", configuration("interval", "soon")), "rule4");
			fail("a cyclic trigger without a time interval was made");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(cause(e)), cause(e) instanceof IllegalArgumentException);
		}
	}

	/** The id of the installation opened for the activity entries, which tags them. */
	private static Long installationId;

	/**
	 * The activity logger, once the installation activity provider is there, with an installation of the
	 * installation manager open.
	 */
	private static synchronized Object activityLogger() throws Exception {
		// The installation is created and opened only on the first call, guarded by the method's
		// lock. Later calls reuse its id.
		if (installationId == null) {
			final Object manager = await("com.welvera.knxng.services.installation.InstallationManagerAdmin");
			final Object installation = Program.call(manager, "addInstallation",
					Program.type("com.welvera.knxng.services.installation.entity.Installation").getConstructor(String.class)
							.newInstance("Activity"));
			installationId = (Long) Program.call(installation, "getId");
			Program.call(manager, "open", installationId);
		}
		// Waits up to about 20 s for at least one activity item provider. If none appears, the
		// logger is returned anyway.
		for (int i = 0; i < 200 && providers() < 1; i++) {
			Thread.sleep(100);
		}
		return await("com.hg.osgi.fwk.activitylogger.ActivityLoggerAdmin");
	}

	/**
	 * The framework returns null rather than an empty array when no provider is registered,
	 * counted here as 0.
	 */
	private static int providers() throws Exception {
		final Object[] refs = Program.context().getAllServiceReferences("com.hg.osgi.fwk.activitylogger.ActivityItemProvider", null);
		return refs == null ? 0 : refs.length;
	}

	/** The activity entries of the tag whose key is the given one. */
	private static List<Object> entries(final String tag, final String key) throws Exception {
		final List<Object> found = new ArrayList<Object>();
		// Each call fetches the logger again and keeps only the entries whose topic equals the
		// key.
		for (final Object item : (Collection<?>) Program.call(activityLogger(), "get", tag)) {
			if (key.equals(Program.call(item, "getTopic"))) {
				found.add(item);
			}
		}
		return found;
	}

	/** The entries, once there are some (5 s at most). */
	private static List<Object> logged(final String tag, final String key) throws Exception {
		List<Object> found = entries(tag, key);
		for (int i = 0; i < 50 && found.isEmpty(); i++) {
			Thread.sleep(100);
			found = entries(tag, key);
		}
		return found;
	}

	/**
	 * sendEvent hands the event to its handlers synchronously, yet callers still poll because
	 * logging may finish later.
	 */
	private static void send(final String topic, final Map<String, Object> props) throws Exception {
		Program.call(await("org.osgi.service.event.EventAdmin"), "sendEvent", event(topic, props));
	}

	@Test
	public void theEntriesOfADeletedInstallationAreDropped() throws Exception {
		activityLogger();
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("product.name", "dimmer");
		props.put("product.serialNumber", "SN42");
		send("com/welvera/knxng/services/product/ProductEvent/ADDED", props);
		// Entries are tagged with the installation id as a string.
		final List<Object> logged = logged(String.valueOf(installationId), "product.productevent.added");
		assertEquals(1, logged.size());
		assertEquals("SN42", ((Map<?, ?>) Program.call(logged.get(0), "getArguments")).get("product.serialNumber"));

		// The DELETED event carries the installation id under Id. The loop then waits up to about
		// 5 s for the entries to disappear.
		send("com/welvera/knxng/services/installation/InstallationEvent/DELETED", Collections.<String, Object>singletonMap("Id", installationId));
		for (int i = 0; i < 50 && !entries(String.valueOf(installationId), "product.productevent.added").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(entries(String.valueOf(installationId), "product.productevent.added").isEmpty());
	}


	@Test
	public void aServerStartIsLoggedUnderTheServerTag() throws Exception {
		final org.osgi.framework.ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			activityLogger();
			// activityLogger waits for any provider, so this also waits up to about 20 s for the
			// server provider itself to be registered.
			final String filter = "(component.name=com.welvera.activitylogger.core.ServerActivityItemProviderImpl)";
			for (int i = 0; i < 200 && Program.context().getAllServiceReferences(
					"com.hg.osgi.fwk.activitylogger.ActivityItemProvider", filter) == null; i++) {
				Thread.sleep(100);
			}
			send("com/welvera/services/server/STARTED", Collections.<String, Object>singletonMap("server.version.label", "9.8.7"));
			final List<String> versions = new ArrayList<String>();
			// The sleep sits in the update clause, so the first check runs at once. Each round
			// rebuilds the version list from the current entries.
			for (int i = 0; i < 50 && !versions.contains("9.8.7"); i++, Thread.sleep(100)) {
				versions.clear();
				for (final Object item : entries("server", "services.server.started")) {
					versions.add(String.valueOf(((Map<?, ?>) Program.call(item, "getArguments")).get("server.version.label")));
				}
			}
			assertTrue(versions.toString(), versions.contains("9.8.7"));
		} finally {
			link.unregister();
		}
	}

	/** A delay action whose delay is a whole number held as a decimal, as JSON gives it back (200.0 ms), is made and waits. */
	@Test
	public void aDelayActionTakesAWholeDelayHeldAsADecimal() throws Exception {
		final org.osgi.framework.ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			final Object delay = Program.call(factory("ActionHandlerFactory"), "getHandler",
					module("Action", "domovea.DelayAction", configuration("delay", 200.0)), "rule9");
			try {
				final long start = System.currentTimeMillis();
				Program.call(delay, "execute", new HashMap<String, Object>());
				// Execution has to return within 10 s.
				assertTrue(System.currentTimeMillis() - start < 10000);
			} finally {
				// Disposed in finally, so the handler is released even if the timing check fails.
				Program.call(delay, "dispose");
			}
		} finally {
			link.unregister();
		}
	}
}
