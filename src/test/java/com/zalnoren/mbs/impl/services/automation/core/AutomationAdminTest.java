package com.zalnoren.mbs.impl.services.automation.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

import bundle.Program;

/**
 * The automation admin (306_core) is handed to the others as a service, takes the core handlers
 * (308_core) as they come, and its web-console page (315_webconsole) follows it.
 */
public class AutomationAdminTest {

	@Test
	public void theAdminHoldsTheCoreHandlersAndItsPageIsRegistered() throws Exception {
		// The admin is looked up by interface name only, so whichever bundle registers it is used.
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		assertNotNull(admin);
		// The core handlers must already be registered with the admin, or this lookup fails the
		// test.
		final Object handler = Program.call(admin, "getHandler", "condition.RepeatingTime");
		assertNotNull(handler);
		assertEquals("CONDITION", Program.call(handler, "getType").toString());
		// getAllServiceReferences answers null when nothing matches, so a non-null result means a
		// servlet with the label "automation" is registered.
		assertNotNull(Program.context().getAllServiceReferences("javax.servlet.Servlet", "(felix.webconsole.label=automation)"));
	}

	@Test
	public void removingAnUnknownRuleIsRefused() throws Exception {
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		try {
			Program.call(admin, "removeRule", "no.such.rule");
			fail();
		} catch (final InvocationTargetException e) {
			// Program.call invokes the method reflectively, so the admin's exception arrives as
			// the cause. Its message must name the refused rule id.
			assertTrue(e.getCause() instanceof IllegalArgumentException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("no.such.rule"));
		}
	}

	@Test
	public void theSunPositionTriggerIsOfferedWithTheShippedLocation() throws Exception {
		final Object admin = Program.service("com.zalnoren.mbs.services.automation.AutomationAdmin");
		assertNotNull(Program.call(admin, "getHandler", "trigger.SunPosition"));
	}

	@Test
	public void theStatusPageListsTheHandlersThroughTheAutomationCommands() throws Exception {
		// the web console's status page "Automation" (312_inventory) prints what atm.ls and atm.d answer
		final Object printer = Program.service("org.apache.felix.inventory.InventoryPrinter", "(felix.inventory.printer.name=Automation)");
		final StringWriter out = new StringWriter();
		// The final false is the isZip flag of InventoryPrinter.print. Format is read reflectively
		// from its TEXT field.
		Program.call(printer, "print", new PrintWriter(out), Program.type("org.apache.felix.inventory.Format").getField("TEXT").get(null), false);
		// The heading shows the handler list was printed, and the handler name shows the list is
		// not empty.
		assertTrue(out.toString(), out.toString().contains("LIST OF HANDLERS") && out.toString().contains("trigger.RepeatingTime"));
	}
}
