/*
 * Checks the running program after the test framework has started it: the program bundle is active
 * and its start-up has registered the Bouncy Castle provider. The second test stores data through
 * several parts: web API user settings and a user, an automation rule, a configuration admin
 * entry, and a group rename recorded in history. It then restarts the program and reads each item
 * back. Everything goes through Program (login, HTTP calls, reflective service calls, restart) and
 * through FimCommandsTest.command, whose console output is searched.
 */
package bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Bundle;

import com.zalnoren.mbs.impl.services.fim.commands.FimCommandsTest;

/** The start: Felix brings the program bundle up and its activator starts the parts. */
public class ProgramStartTest {

	@Test
	public void programBundleIsActiveAndItsPartsStarted() throws Exception {
		// Bundle.ACTIVE is the OSGi state a bundle reaches only when its activator's start
		// returned without throwing, so a failed part start shows up here as another state.
		assertEquals(Bundle.ACTIVE, Program.bundle().getState());
		// The first part in the start's list registers the Bouncy Castle security provider.
		assertNotNull(Security.getProvider("BC"));
	}

	/** The framework's storage is kept: each part finds what it stored, and conf/cm makes nothing a second time. */
	@Test
	public void whatThePartsStoredIsThereAfterAStopAndAStart() throws Exception {
		final String cookie = Program.login();
		Object[] put = null;
		// Polls up to 100 times, 200 ms apart (about 20 s), for as long as the settings endpoint
		// answers 404, which the loop takes as the web API not being up yet. Any other status ends
		// the loop and must then be 204.
		for (int i = 0; i < 100 && (put == null || put[0].equals(404)); i++, Thread.sleep(200)) {
			put = Program.http("PUT", "/v1/system/usersettings", "{\"hasbrowsedwizard\":true}", cookie);
		}
		assertEquals(204, put[0]);
		assertEquals(200, Program.http("PUT", "/API/administration/users", "{\"name\":\"keptuser\",\"password\":\"secret1\",\"role\":\"installer\"}", cookie)[0]);
		Program.call(Program.service("com.zalnoren.mbs.service.automation.rule.RuleManager", null), "createRule", "kept.rule", "probe", "c1", "probecmd", "k1");
		final Dictionary<String, Object> location = new Hashtable<String, Object>();
		location.put("latitude", "48.5");
		location.put("longitude", "7.75");
		Program.call(Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", "SunPositionLocation", null), "update", location);
		// The create command's output holds "uid = fim:group:N". The (?s) flag lets .* span line
		// breaks, so the replace keeps only the uid: output "...\nuid = fim:group:12\n..." becomes
		// "fim:group:12".
		final String uid = FimCommandsTest.command("fim.exec fim:group:admin create com.zalnoren.mbs.services.fim.groups.Group {\"name\":\"Attic\"}", "uid = ").replaceAll("(?s).*uid = (fim:group:\\d+).*", "$1");
		// Records changes to the group's name property in history before the rename, so that after
		// the restart the history list can show the new name Loft.
		FimCommandsTest.command("history.addc mbs/history/eventing/fim -p property.name=name uid=" + uid, "added successfully");
		Program.command("fim.sp " + uid + " name Loft");
		// Counts the factory configurations before the restart, so that an equal count afterwards
		// shows no factory configuration was added on the second start.
		final int factoryConfigurations = ((Object[]) Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "listConfigurations", "(service.factoryPid=*)")).length;

		Program.restart();

		// The second argument of command is the text expected in the output, and the assertion
		// checks that it is in what command returned.
		assertTrue(FimCommandsTest.command("atm.lsr", "kept.rule").contains("kept.rule"));
		assertTrue(FimCommandsTest.command("history.list", "Loft").contains("Loft"));
		assertEquals("48.5", ((Dictionary<?, ?>) Program.call(Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "getConfiguration", "SunPositionLocation", null), "getProperties")).get("latitude"));
		assertEquals(factoryConfigurations, ((Object[]) Program.call(Program.service("org.osgi.service.cm.ConfigurationAdmin"), "listConfigurations", "(service.factoryPid=*)")).length);
		final String login = Program.login();
		assertEquals(200, Program.http("GET", "/API/administration/users/keptuser", null, login)[0]);
		assertTrue(Program.http("GET", "/v1/system/usersettings", null, login)[1].toString().contains("\"hasbrowsedwizard\":true"));
	}
}
