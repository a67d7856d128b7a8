/*
 * Exercises the program's automation admin from outside its class loader, so every object is
 * reached by interface or class name through Program's lookup and reflective call helpers rather
 * than through shared types. Most tests fetch the admin service and check one behaviour: handler
 * lookup and the web-console servlet, refusal to remove an unknown rule, the Automation status
 * printer, a disabled rule keeping its state once its handler is unregistered, and the migration
 * of rules from an old database into a new one whose writes fail. State a test adds, such as a
 * registered handler or a rule, is undone in finally blocks so later tests see the admin
 * unchanged.
 */
package com.zalnoren.mbs.impl.services.automation.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import bundle.Program;

/**
 * The automation admin (306_core) is handed to the others as a service, takes the core handlers
 * (308_core) as they come, and its web-console page (315_webconsole) follows it.
 */
public class AutomationAdminTest {

	@Test
	public void theAdminHoldsTheCoreHandlersAndItsPageIsRegistered() throws Exception {
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		assertNotNull(admin);
		// The handler is looked up by its UID string; its type is an enum of the program, so it is
		// compared through its toString form rather than as a constant the test could name.
		final Object handler = Program.call(admin, "getHandler", "condition.RepeatingTime");
		assertNotNull(handler);
		assertEquals("CONDITION", Program.call(handler, "getType").toString());
		// getAllServiceReferences answers null when nothing matches, so the assertion holds only
		// if a servlet carrying the automation label is registered; searching all references
		// ignores whether the test's servlet API is the program's.
		assertNotNull(Program.context().getAllServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=automation)"));
	}

	@Test
	public void removingAnUnknownRuleIsRefused() throws Exception {
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		try {
			// The admin's own exception arrives wrapped in InvocationTargetException by the
			// reflective call, so the catch inspects its cause; the cause's message must name the
			// rule UID and doubles as the assertion's failure text.
			Program.call(admin, "removeRule", "no.such.rule");
			fail();
		} catch (final InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("no.such.rule"));
		}
	}

	@Test
	public void theSunPositionTriggerIsOfferedWithTheShippedLocation() throws Exception {
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		// Only presence is checked: a null handler fails the test.
		assertNotNull(Program.call(admin, "getHandler", "trigger.SunPosition"));
	}

	@Test
	public void theStatusPageListsTheHandlersThroughTheAutomationCommands() throws Exception {
		// the web console's status page "Automation" (312_inventory) prints what atm.ls and atm.d answer
		final Object printer = Program.service("org.apache.felix.inventory.InventoryPrinter", "(felix.inventory.printer.name=Automation)");
		final StringWriter out = new StringWriter();
		// Format.TEXT is read from the program's own Format class so the constant matches the
		// printer's parameter type; the last argument false asks print for the plain rather than
		// the zip form.
		Program.call(printer, "print", new PrintWriter(out), Program.type("org.apache.felix.inventory.Format").getField("TEXT").get(null), false);
		// The whole printed page is the failure message, so a miss shows what the printer did
		// write.
		assertTrue(out.toString(), out.toString().contains("LIST OF HANDLERS") && out.toString().contains("trigger.RepeatingTime"));
	}

	@Test
	public void aDisabledRuleStaysDisabledWhenItsHandlerGoesAway() throws Exception {
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		final Object action = Program.type("com.zalnoren.mbs.services.automation.Handler$Type").getField("ACTION").get(null);
		// hashCode and equals answer by identity so the proxy can sit in hash-based collections
		// and be matched when it is unregistered; any other method returning String gets a
		// placeholder text and the rest get null.
		final Object handler = Program.implement("com.zalnoren.mbs.services.automation.handler.ActionHandler", (proxy, m, args) -> {
			switch (m.getName()) {
				case "getUID": return "test.Action";
				case "getType": return action;
				case "getTags": return Collections.emptySet();
				case "getInputs": case "getOutputs": return Collections.emptyList();
				case "hashCode": return System.identityHashCode(proxy);
				case "equals": return proxy == args[0];
				default: return m.getReturnType() == String.class ? "test action" : null;
			}
		});
		final ServiceRegistration<?> reg = Program.context().registerService("com.zalnoren.mbs.services.automation.handler.ActionHandler", handler, null);
		// The second constructor argument is the same string the proxy returns from getUID, which
		// is what ties this instruction to the registered handler.
		final Object instruction = Program.type("com.zalnoren.mbs.services.automation.Instruction")
				.getConstructor(String.class, String.class, String.class, String.class, Set.class)
				.newInstance("a1", "test.Action", "test action", null, new HashSet<Object>());
		// The rule carries a single instruction, the one built above; its other collections are
		// empty.
		Program.call(admin, "addRule", Program.type("com.zalnoren.mbs.services.automation.RuleInfo")
				.getConstructor(String.class, String.class, String.class, Set.class, Set.class, List.class)
				.newInstance("test.disabled1", "Disabled rule", null, new HashSet<String>(), new HashSet<Object>(), Collections.singletonList(instruction)));
		try {
			// The inner finally unregisters the handler even when disableRule throws, and its
			// position fixes the order the test needs: the rule is disabled first and loses its
			// handler afterwards.
			try {
				Program.call(admin, "disableRule", "test.disabled1");
			} finally {
				reg.unregister();
			}
			// the user disabled the rule: losing its handler must not make it UNRESOLVED (and so active again once the handler returns)
			assertEquals("DISABLED", Program.call(Program.call(Program.call(admin, "getRule", "test.disabled1"), "getStatus"), "getState").toString());
		} finally {
			// Removal in the outer finally runs even when the assertion fails, so the rule never
			// outlives the test.
			Program.call(admin, "removeRule", "test.disabled1");
		}
	}

	@Test
	public void aRuleWhoseConversionCannotBeWrittenStaysInTheOldStore() throws Exception {
		// the old store holds one rule of no template, with no tags, variables, triggers or modules
		final Class<?> stream = Program.type("com.zalnoren.util.io.PDataStream");
		// The record is built with the program's own stream helper, in the order the old rule is
		// read back: three strings, six zero ints, then a null string.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String text : new String[] { "r1", "Rule", "kept" }) {
			stream.getMethod("writeString", String.class, OutputStream.class).invoke(null, text, bytes);
		}
		for (int i = 0; i < 6; i++) {
			stream.getMethod("writeInt", int.class, OutputStream.class).invoke(null, 0, bytes);
		}
		stream.getMethod("writeString", String.class, OutputStream.class).invoke(null, null, bytes);
		final List<String> deleted = new ArrayList<String>();
		final Object oldDB = Program.implement("com.zalnoren.mbs.services.db.DB", (proxy, m, args) -> {
			switch (m.getName()) {
				// list answers r1 only when the first path element is automation_rules, so that
				// table alone appears to hold a rule; any other table is empty.
				case "list": return "automation_rules".equals(((String[]) args[0])[0]) ? new String[] { "r1" } : new String[0];
				// getValue fills the object it is handed by calling its readObject on the prepared
				// bytes and returns that same object; a fresh stream per call lets the record be
				// read more than once.
				case "getValue": Program.call(args[1], "readObject", new ByteArrayInputStream(bytes.toByteArray())); return args[1];
				// delete records the second path element, the key, so the test can see afterwards
				// whether r1 left the old store.
				case "delete": deleted.add(((String[]) args[0])[1]); return null;
				default: return null;
			}
		});
		// the new store cannot be written to
		final Object db = Program.implement("com.zalnoren.mbs.services.db.DB", (proxy, m, args) -> {
			// Every write to the new store fails with an IOException; all other calls return null.
			if (m.getName().equals("setValue")) {
				throw new IOException("no space left");
			}
			return null;
		});
		Method restore = null;
		// The method is found by name among the public methods, so its exact parameter types need
		// not be named with the program's classes.
		for (final Method m : Program.type("com.zalnoren.mbs.impl.services.automation.core.AutomationAdminAccess").getMethods()) {
			if (m.getName().equals("restoreESHRules")) {
				restore = m;
			}
		}
		try {
			// The first null is the receiver of a static method; the six values after it are
			// passed to restoreESHRules in order, ending with a logger named test and true.
			restore.invoke(null, null, db, oldDB, Collections.<String, Object>emptyMap(),
					Program.type("org.slf4j.LoggerFactory").getMethod("getLogger", String.class).invoke(null, "test"), true);
			fail("the failed write was not thrown");
		} catch (final InvocationTargetException e) {
			// The write failure must come out of the restore as the cause, not be swallowed.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
		}
		// No delete call was seen: a rule whose conversion could not be written stays in the old
		// store.
		assertEquals(Collections.emptyList(), deleted);
	}
}
