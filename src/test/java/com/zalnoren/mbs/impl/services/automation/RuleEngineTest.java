/*
 * Exercises the automation bundles in a running OSGi framework through reflection alone, because
 * the test has no compile-time access to their types. Services are found through the bundle
 * context by interface name plus a component, uid or label filter. Objects are built from class
 * names via Program.type. Methods run through Program.call, whose failures arrive as
 * InvocationTargetException with the real exception as the cause. Tests that create rules remove
 * them in finally blocks, so their UIDs never stay in the shared registry. Event checks register a
 * proxy EventHandler through listen and drain a blocking queue with timeouts, because delivery is
 * asynchronous.
 */
package com.zalnoren.mbs.impl.services.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The rule engine's parts: the script handler factory (311_script) is handed on as a module handler factory once
 * the script engine manager is there, the managed module type provider (303_automation) keeps module types in the
 * automation storage service (313_storage), the configuration parameter type factory (303_automation) makes
 * parameter descriptions for the functional items, the comparator condition (307_core) compares as the rules ask, and
 * the rule admin functional item (303_automation) keeps its rules in the rule engine's rule registry and reports the
 * registry's rule events as its operations; the automation REST resources (462_rest) create, list and delete rules.
 */
public class RuleEngineTest {

	/**
	 * Used as the objectClass of the lookup. The component.name filter in scriptFactory picks the
	 * script implementation out of whatever factories are registered under this interface.
	 */
	private static final String FACTORY = "org.eclipse.smarthome.automation.handler.ModuleHandlerFactory";

	private static Object scriptFactory() throws Exception {
		// getAllServiceReferences answers null, not an empty array, when nothing matches. That is
		// why the assertNotNull comes before refs[0] is read. Only the first match is used.
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(FACTORY,
				"(component.name=com.zalnoren.mbs.impl.services.automation.handler.script.ScriptHandlerFactory)");
		assertNotNull("script handler factory not registered", refs);
		return Program.context().getService(refs[0]);
	}

	/**
	 * Builds a Condition with the fixed id c1, the given type UID and a Configuration wrapping the
	 * map, passing null as the last Map argument. Both classes are loaded by name, so their
	 * packages need not be visible to the test.
	 */
	private static Object condition(final String type, final Map<String, Object> config) throws Exception {
		final Class<?> configuration = Program.type("org.eclipse.smarthome.config.core.Configuration");
		return Program.type("org.eclipse.smarthome.automation.Condition")
				.getConstructor(String.class, String.class, configuration, Map.class)
				.newInstance("c1", type, configuration.getConstructor(Map.class).newInstance(config), null);
	}

	@Test
	public void aScriptConditionIsEvaluatedByTheScriptHandlerFactory() throws Exception {
		final Object factory = scriptFactory();
		// The factory must list the type before getHandler is asked for it, or the later failure
		// would not point at the missing type.
		assertTrue(((Collection<?>) Program.call(factory, "getTypes")).contains("condition.Script"));
		final Map<String, Object> config = new HashMap<>();
		// The script reads its input through context.get, so one handler instance can be reused
		// with different contexts.
		config.put("source", "context.get('level') > 3");
		final Object handler = Program.call(factory, "getHandler", condition("condition.Script", config), "rule1");
		final Map<String, Object> context = new HashMap<>();
		context.put("level", 5);
		// With level 5 the script gives 5 > 3, which is true. After the put below, level 2 gives
		// false. The same handler answering both ways shows that the result follows the context
		// and is not fixed when the handler is made.
		assertEquals(Boolean.TRUE, Program.call(handler, "isSatisfied", context));
		context.put("level", 2);
		assertEquals(Boolean.FALSE, Program.call(handler, "isSatisfied", context));
	}

	@Test
	public void theAdminsScriptConditionSeesOnlyTheInputsOfItsOwnRun() throws Exception {
		// the automation admin's script condition (310_script) runs every rule's script on one cached engine
		final Object handler = Program.call(Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin"), "getHandler", "condition.Script");
		final Map<String, Object> first = new HashMap<>();
		first.put("source", "level > 3");
		first.put("level", 5);
		// The first map carries both the script and the level input. The second argument is an
		// empty map.
		assertEquals(Boolean.TRUE, Program.call(handler, "isSatisfied", first, new HashMap<String, Object>()));
		final Map<String, Object> second = new HashMap<>();
		// The condition is true only if level from the previous run is gone from the cached engine
		// while the global mbs binding is still defined. A leaked level would make the first
		// clause false.
		second.put("source", "typeof level == 'undefined' && typeof mbs != 'undefined'");
		assertEquals(Boolean.TRUE, Program.call(handler, "isSatisfied", second, new HashMap<String, Object>()));
	}

	@Test
	public void aScriptInAnUnsupportedLanguageGetsNoHandler() throws Exception {
		final Map<String, Object> config = new HashMap<>();
		config.put("source", "print 1");
		// Naming a language selects the engine. The Python statement above is never run, because
		// getHandler is expected to fail first.
		config.put("language", "Python");
		try {
			Program.call(scriptFactory(), "getHandler", condition("condition.Script", config), "rule1");
			// fail() is reached only if getHandler returned normally. Its AssertionError is not an
			// InvocationTargetException, so the catch below does not swallow it.
			fail();
		} catch (final InvocationTargetException e) {
			// The actual message is passed as the assertion text, so a mismatch shows what the
			// factory really said.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Unsupported language 'Python'"));
		}
	}

	@Test
	public void theComparatorConvertsTheRightOperandToTheLeftOnesType() throws Exception {
		final Map<String, Object> config = new HashMap<>();
		config.put("operation", ">=");
		final Object condition = condition("condition.Comparator", config);
		// The handler is built straight from its constructor, which takes the condition's runtime
		// class, without going through any factory.
		final Object handler = Program.type("com.zalnoren.mbs.impl.services.automation.handler.core.generic.ComparatorHandler")
				.getConstructor(condition.getClass()).newInstance(condition);
		final Map<String, Object> context = new HashMap<>();
		context.put("leftOperand", 10);
		context.put("rightOperand", "9");
		// The left operand is Integer 10 and the right one is the String 9. After conversion to
		// the left type this is 10 >= 9, which is true. Compared as strings, 10 sorts before 9 and
		// the result would be false.
		assertEquals(Boolean.TRUE, Program.call(handler, "isSatisfied", context));
		context.put("rightOperand", "11");
		// The String 11 becomes 11, and 10 >= 11 is false.
		assertEquals(Boolean.FALSE, Program.call(handler, "isSatisfied", context));
	}

	@Test
	public void anUnknownComparatorOperationIsRefused() throws Exception {
		final Map<String, Object> config = new HashMap<>();
		config.put("operation", "=>");
		final Object condition = condition("condition.Comparator", config);
		try {
			Program.type("com.zalnoren.mbs.impl.services.automation.handler.core.generic.ComparatorHandler")
					.getConstructor(condition.getClass()).newInstance(condition);
			fail();
		} catch (final InvocationTargetException e) {
			// The refusal must be a deliberate error with a message, not a NullPointerException
			// from an operation lookup that found nothing.
			assertFalse(e.getCause() instanceof NullPointerException);
			assertEquals("Unsupported operation: =>", e.getCause().getMessage());
		}
	}

	/**
	 * Same lookup pattern as scriptFactory, filtered on the bare component name.
	 */
	private static Object moduleTypeProvider() throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences(
				"org.eclipse.smarthome.automation.type.ModuleTypeProvider", "(component.name=ManagedModuleTypeProvider)");
		assertNotNull("managed module type provider not registered", refs);
		return Program.context().getService(refs[0]);
	}

	@Test
	public void anAddedModuleTypeIsStoredAndMarkedEditable() throws Exception {
		// The first public constructor is given seven arguments: the UID, the label and a tag set
		// containing mine, with nulls in the other positions.
		final Object type = Program.type("org.eclipse.smarthome.automation.type.TriggerType").getConstructors()[0]
				.newInstance("trigger.Test", null, "Test trigger", null, Collections.singleton("mine"), null, null);
		final Object provider = moduleTypeProvider();
		Program.call(provider, "add", type);
		// The second argument is passed as null.
		final Object stored = Program.call(provider, "getModuleType", "trigger.Test", null);
		assertNotNull(stored);
		assertEquals("Test trigger", Program.call(stored, "getLabel"));
		final Collection<?> tags = (Collection<?>) Program.call(stored, "getTags");
		// The stored type must keep its own tag and also carry editable. The tag set is printed
		// when the check fails.
		assertTrue(tags.toString(), tags.contains("mine") && tags.contains("editable"));
	}

	@Test
	public void aNullModuleTypeIsRefused() throws Exception {
		try {
			// The cast keeps null as a single argument. Uncast, a varargs Object... parameter
			// would receive a null array instead.
			Program.call(moduleTypeProvider(), "add", (Object) null);
			fail();
		} catch (final InvocationTargetException e) {
			assertEquals("Cannot add null element", e.getCause().getMessage());
		}
	}

	/**
	 * The nested enum is reached through the binary name PARAMETER + "$Type".
	 */
	private static final String PARAMETER = "org.eclipse.smarthome.config.core.ConfigDescriptionParameter";

	/**
	 * The factory is picked by its uid service property, not by a component name.
	 */
	private static Object parameterFactory() throws Exception {
		final ServiceReference<?>[] refs = Program.context().getAllServiceReferences("com.zalnoren.mbs.services.fim.TypeFactory",
				"(uid=automation:config:description:parameter:factory)");
		assertNotNull("parameter type factory not registered", refs);
		return Program.context().getService(refs[0]);
	}

	@Test
	public void theTypeFactoryMakesAParameterDescriptionAndMapsItBack() throws Exception {
		final Map<String, Object> properties = new HashMap<>();
		properties.put("name", "level");
		// get(null) reads the static enum constant INTEGER.
		properties.put("type", Program.type(PARAMETER + "$Type").getField("INTEGER").get(null));
		properties.put("required", Boolean.TRUE);
		// A round trip: create builds the parameter from the property map, and toMap must return
		// the same name, type and required flag.
		final Object parameter = Program.call(parameterFactory(), "create", PARAMETER, properties);
		final Map<?, ?> back = (Map<?, ?>) Program.call(parameterFactory(), "toMap", parameter);
		assertEquals("level", back.get("name"));
		// The type is compared through toString because the enum class is not visible to the test
		// at compile time.
		assertEquals("INTEGER", back.get("type").toString());
		assertEquals(Boolean.TRUE, back.get("required"));
	}

	@Test
	public void theTypeFactoryRefusesAClassItDoesNotMake() throws Exception {
		try {
			// String is a class this factory does not make, so even an empty property map must be
			// refused.
			Program.call(parameterFactory(), "create", "java.lang.String", new HashMap<String, Object>());
			fail();
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("is not supported by factory"));
		}
	}

	private static Object ruleAdmin() throws Exception {
		// Polls for up to 20 seconds in 100 ms steps, since the item can register after the test
		// starts. If the deadline passes with no service, admin stays null and the assertion below
		// fails.
		final long end = System.currentTimeMillis() + 20000;
		Object admin;
		while ((admin = Program.service("com.zalnoren.mbs.services.automation.items.RuleAdmin")) == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNotNull("rule admin item not registered", admin);
		return admin;
	}

	/**
	 * Wraps a bare Rule that holds only its UID in a RuleInfo, which is the form the admin item
	 * takes.
	 */
	private static Object ruleInfo(final String uid) throws Exception {
		final Class<?> rule = Program.type("org.eclipse.smarthome.automation.Rule");
		return Program.type("com.zalnoren.mbs.services.automation.items.RuleInfo").getConstructor(rule)
				.newInstance(rule.getConstructor(String.class).newInstance(uid));
	}

	@Test
	public void aRuleAddedThroughTheRuleAdminItemIsKeptListedAndDisabled() throws Exception {
		final Object admin = ruleAdmin();
		// The fim.list console output must name all three admin items, not only the rule one.
		final String items = Program.command("fim.list");
		assertTrue(items, items.contains("automation:rule:admin") && items.contains("automation:moduletype:admin")
				&& items.contains("automation:ruletemplate:admin"));
		Program.call(admin, "add", ruleInfo("test.rule1"));
		try {
			boolean listed = false;
			// Scans the whole collection and ORs in a match for each entry.
			for (final Object info : (Collection<?>) Program.call(admin, "getAll")) {
				listed |= "test.rule1".equals(Program.call(info, "getUID"));
			}
			assertTrue(listed);
			// Disabling must show up as DISABLED in the status info that the item reports.
			Program.call(admin, "setEnabled", "test.rule1", false);
			assertEquals("DISABLED", Program.call(Program.call(admin, "getStatusInfo", "test.rule1"), "getStatus").toString());
		} finally {
			// Removal sits in finally, so a failed assertion never leaves test.rule1 behind. The
			// check below confirms that removal worked.
			Program.call(admin, "remove", "test.rule1");
		}
		assertNull(Program.call(admin, "get", "test.rule1"));
	}

	@Test
	public void updatingARuleTheEngineDoesNotHoldIsRefused() throws Exception {
		try {
			// Updating a UID the engine does not hold must fail with this exact message.
			Program.call(ruleAdmin(), "update", ruleInfo("no.such.rule"));
			fail();
		} catch (final InvocationTargetException e) {
			assertEquals("There is no rule with such UID: no.such.rule", e.getCause().getMessage());
		}
	}

	@Test
	public void theRuleAdminItemReportsTheRegistrysRuleEventsAsOperations() throws Exception {
		final Object admin = ruleAdmin();
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
		// The rule.uid filter limits delivery to test.rule2, so events from rules of other tests
		// cannot enter the sequence.
		props.put("event.filter", "(rule.uid=test.rule2)");
		final ServiceRegistration<?> reg = listen(received, props);
		try {
			Program.call(admin, "add", ruleInfo("test.rule2"));
			Program.call(admin, "setEnabled", "test.rule2", false);
			Program.call(admin, "remove", "test.rule2");
			final StringBuilder seen = new StringBuilder();
			// Stops once remove has been seen, or when a 20-second poll returns nothing. Each
			// event adds its operation name and rule status.
			for (Object event; seen.indexOf("remove ") < 0 && (event = received.poll(20, TimeUnit.SECONDS)) != null;) {
				seen.append(Program.call(event, "getProperty", "operation.name")).append(' ')
						.append(Program.call(event, "getProperty", "rule.status")).append(' ');
			}
			// Expected order: add with no status, a change to IDLE, a change to DISABLED from
			// setEnabled, and remove with no status. Absent properties append as null through
			// StringBuilder.append(Object).
			assertEquals("add null statusChanged IDLE statusChanged DISABLED remove null ", seen.toString());
		} finally {
			// Unregistering stops the handler from collecting events for the rest of the run.
			reg.unregister();
		}
	}

	@Test
	public void aRuleIsCreatedListedAndDeletedOverRest() throws Exception {
		// The session cookie is sent with every request. Each answer holds the status code at
		// index 0 and the body at index 1.
		final String cookie = Program.login();
		Object[] answer = Program.http("POST", "/rest/rules", "{\"uid\":\"test.rest1\",\"name\":\"Rest rule\",\"tags\":[\"t\"]}", cookie);
		// 201 is expected. On failure the body is shown.
		assertEquals(answer[1].toString(), 201, answer[0]);
		answer = Program.http("GET", "/rest/rules?prefix=Rest", null, cookie);
		assertEquals(200, answer[0]);
		// A rule posted without an enabled flag must be listed as enabled with status IDLE.
		assertTrue(answer[1].toString(), answer[1].toString().contains("\"uid\":\"test.rest1\"")
				&& answer[1].toString().contains("\"enabled\":true") && answer[1].toString().contains("IDLE"));
		assertEquals(200, Program.http("DELETE", "/rest/rules/test.rest1", null, cookie)[0]);
		// After the REST DELETE, the admin item no longer finds the rule, which shows both work on
		// the same registry.
		assertNull(Program.call(ruleAdmin(), "get", "test.rest1"));
	}

	@Test
	public void aRuleTheEngineDoesNotHoldIsNotFoundOverRest() throws Exception {
		// A nested path under an unknown rule must answer 404, not an empty list.
		assertEquals(404, Program.http("GET", "/rest/rules/no.such.rule/triggers", null, Program.login())[0]);
	}

	@Test
	public void theRuleAdminItemListsTheRulesAsAnOperation() throws Exception {
		final Object admin = ruleAdmin();
		Program.call(admin, "add", ruleInfo("test.rule3"));
		try {
			// getAll is run as an operation through the console, and its printed result must
			// include the rule's UID.
			final String out = Program.command("fim.exec automation:rule:admin getAll");
			assertTrue(out, out.contains("test.rule3"));
		} finally {
			Program.call(admin, "remove", "test.rule3");
		}
	}

	@Test
	public void theTemplatesAreAnsweredOverRest() throws Exception {
		final Object[] answer = Program.http("GET", "/rest/templates", null, Program.login());
		assertEquals(answer[1].toString(), 200, answer[0]);
		// Only a JSON array is required; it may be empty.
		assertTrue(answer[1].toString(), answer[1].toString().startsWith("["));
	}

	@Test
	public void aRulePostedOverRestKeepsItsTriggerAndAction() throws Exception {
		final String cookie = Program.login();
		// Both modules point at the item uid no:item, which need not exist. Only the kept module
		// type UIDs are checked.
		final Object[] answer = Program.http("POST", "/rest/rules", "{\"uid\":\"test.rest2\",\"name\":\"Modules\","
				+ "\"triggers\":[{\"id\":\"t1\",\"type\":\"trigger.ItemPropertyChanged\",\"configuration\":{\"uid\":\"no:item\",\"propertyName\":\"state\"}}],"
				+ "\"actions\":[{\"id\":\"a1\",\"type\":\"action.ItemInvokeOperation\",\"configuration\":{\"uid\":\"no:item\",\"operationName\":\"on\"}}]}",
				cookie);
		try {
			assertEquals(answer[1].toString(), 201, answer[0]);
			final String rule = Program.http("GET", "/rest/rules/test.rest2", null, cookie)[1].toString();
			assertTrue(rule, rule.contains("\"typeUID\":\"trigger.ItemPropertyChanged\"")
					&& rule.contains("\"typeUID\":\"action.ItemInvokeOperation\""));
		} finally {
			// The DELETE result is not asserted, so a failed POST still reports its own status
			// instead of a cleanup error.
			Program.http("DELETE", "/rest/rules/test.rest2", null, cookie);
		}
	}

	@Test
	public void aRuleStoredThroughTheRuleManagerIsListedAndRunsWhenActivated() throws Exception {
		Object manager = null;
		// Waits up to 100 × 100 ms for the rule manager service.
		for (int i = 0; i < 100 && (manager = Program.service("com.zalnoren.mbs.service.automation.rule.RuleManager")) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("rule manager not registered", manager);
		// The values here come back later in the test: probe and c1 match the condition event
		// posted below, probecmd is the command topic suffix, and k1 is the expected command_id.
		Program.call(manager, "createRule", "test.atm1", "probe", "c1", "probecmd", "k1");
		assertTrue(Program.command("atm.lsr").contains("test.atm1"));
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final Dictionary<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", "com/zalnoren/mbs/automation/command/probecmd");
		final ServiceRegistration<?> reg = listen(received, props);
		try {
			Program.command("atm.act test.atm1");
			// The rule must be active before the condition event is posted, so that the event can
			// fire it.
			assertTrue(Program.command("atm.grl test.atm1"), Program.command("atm.grl test.atm1").contains("active"));
			final Dictionary<String, Object> condition = new Hashtable<String, Object>();
			condition.put("condition_type", "probe");
			condition.put("condition_id", "c1");
			final Object eventAdmin = Program.service("org.osgi.service.event.EventAdmin");
			// postEvent delivers asynchronously, which is why the command is awaited with a
			// 10-second poll.
			Program.type("org.osgi.service.event.EventAdmin").getMethod("postEvent", Program.type("org.osgi.service.event.Event"))
					.invoke(eventAdmin, Program.type("org.osgi.service.event.Event").getConstructor(String.class, Dictionary.class)
							.newInstance("com/zalnoren/mbs/automation/condition/probe", condition));
			final Object command = received.poll(10, TimeUnit.SECONDS);
			assertNotNull("the activated rule sent no command", command);
			assertEquals("k1", Program.call(command, "getProperty", "command_id"));
		} finally {
			// The handler is unregistered before the rule is removed, and both happen even when an
			// assertion fails.
			reg.unregister();
			Program.call(manager, "removeRule", "test.atm1");
		}
	}

	/** Registers an event handler that adds the events it gets to the queue. */
	private static ServiceRegistration<?> listen(final BlockingQueue<Object> received, final Dictionary<String, Object> props)
			throws Exception {
		// The proxy answers hashCode and equals by identity, because the framework may keep
		// handlers in hash-based collections. Every other method returns null after handleEvent
		// has queued its event.
		final Object handler = Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
			if (m.getName().equals("handleEvent")) {
				received.add(args[0]);
			}
			return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : null;
		});
		// The given properties carry event.topics and, optionally, event.filter, which decide what
		// reaches the queue.
		return Program.context().registerService("org.osgi.service.event.EventHandler", handler, props);
	}
}
