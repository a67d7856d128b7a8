package com.welvera.domovea.measures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.hg.osgi.fwk.database.DatabaseServices;

import bundle.Program;

/**
 * The measures admin (144) and its backup, its console commands and measures maker (156), the time machine (157), the
 * imports (146) and the sequence admin (118), which waits on the measures admin.
 */
public class MeasuresTest {

	private static final String MEASURES_ADMIN = "com.welvera.domovea.measures.services.admin.MeasuresAdmin";

	private static Throwable cause(final InvocationTargetException e) {
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	private static Object await(final String iface) throws Exception {
		return DatabaseServices.await(iface);
	}

	@Test
	public void theMeasuresAdminKeepsTheCurrencyItIsGiven() throws Exception {
		final Object admin = await(MEASURES_ADMIN);
		Program.call(admin, "setCurrencyCode", "USD");
		try {
			assertEquals("USD", Program.call(admin, "getCurrencyCode"));
		} finally {
			Program.call(admin, "setCurrencyCode", "EUR");
		}
	}

	@Test
	public void theMeasuresAdminRefusesAnUnknownCurrency() throws Exception {
		final Object admin = await(MEASURES_ADMIN);
		try {
			Program.call(admin, "setCurrencyCode", "ZZZ");
			fail("ZZZ is no currency");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
			assertEquals("ZZZ isn't an available currency.", e.getCause().getMessage());
		}
		assertEquals("EUR", Program.call(admin, "getCurrencyCode"));
	}

	@Test
	public void aMeasureWithoutTypeIsRefused() throws Exception {
		try {
			Program.call(await(MEASURES_ADMIN), "createMeasure", new HashMap<String, String>());
			fail("a measure without type was made");
		} catch (final InvocationTargetException e) {
			assertTrue(cause(e).getMessage(), cause(e).getMessage().contains("no measure type specified"));
		}
	}

	@Test
	public void theMeasuresAdminMakesATemperatureMeasureFromItsTypesFile() throws Exception {
		final HashMap<String, String> properties = new HashMap<>();
		properties.put("measureType", "TEMPERATURE");
		properties.put("deviceUid", "h10-sensor");
		final Object measure = Program.call(await(MEASURES_ADMIN), "createMeasure", properties);
		assertEquals("TEMPERATURE", Program.call(measure, "getMeasureType"));
		// the property name and the data type are the defaults the types file gives
		assertEquals("temperature", Program.call(measure, "getDevicePropertyName"));
		assertEquals("DOUBLE", String.valueOf(Program.call(measure, "getMeasureDataType")));
		assertNotNull("the measure has its storage", Program.call(measure, "getStorageId"));
	}

	@Test
	public void aTemperatureMeasureWithoutItsDeviceIsRefused() throws Exception {
		final HashMap<String, String> properties = new HashMap<>();
		properties.put("measureType", "TEMPERATURE");
		try {
			Program.call(await(MEASURES_ADMIN), "createMeasure", properties);
			fail("a temperature measure was made without its device");
		} catch (final InvocationTargetException e) {
			assertEquals("Unable to create a Measure instance, a property is missing or invalid.", cause(e).getMessage());
		}
	}

	@Test
	public void theHomeStatusFactoryMakesItsDefaultsAndTheFirstIsCurrent() throws Exception {
		// the factory waits on the sequence admin, which waits on the KNX bus
		final ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			final Object manager = await("com.welvera.domovea.automation.homestatus.services.HomeStatusManager");
			await("com.welvera.domovea.automation.homestatus.services.HomeStatusFactory");
			Object current = null;
			for (int i = 0; i < 100 && (current = Program.call(manager, "getCurrentHomeStatus")) == null; i++) {
				Thread.sleep(200);
			}
			assertNotNull("a home status is current", current);
			assertEquals("ENABLE", String.valueOf(Program.call(current, "getState")));
			assertEquals(Program.call(current, "getUID"), Program.call(manager, "getCurrentHomeStatusUID"));
		} finally {
			link.unregister();
		}
	}

	@Test
	public void aDefaultHomeStatusCannotBeRemoved() throws Exception {
		final ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			final Object manager = await("com.welvera.domovea.automation.homestatus.services.HomeStatusManager");
			final Object factory = await("com.welvera.domovea.automation.homestatus.services.HomeStatusFactory");
			String uid = null;
			for (int i = 0; i < 100 && (uid = (String) Program.call(manager, "getCurrentHomeStatusUID")) == null; i++) {
				Thread.sleep(200);
			}
			try {
				Program.call(factory, "remove", uid);
				fail("a default home status was removed");
			} catch (final InvocationTargetException e) {
				assertEquals("Home status not removable : " + uid, cause(e).getMessage());
			}
			assertNotNull(Program.call(manager, "getItemByUid", uid));
		} finally {
			link.unregister();
		}
	}

	@Test
	public void theMeasuresCommandsStopAndRestartRecordingAndTheDatabase() throws Exception {
		await(MEASURES_ADMIN);
		String out = "";
		for (int i = 0; i < 100 && !out.contains("Done."); i++) {
			out = Program.command("measures.stop");
			Thread.sleep(out.contains("Done.") ? 0 : 200);
		}
		assertTrue(out, out.contains("Stop measures recording...") && out.contains("Done."));
		out = Program.command("measures.start");
		assertTrue(out, out.contains("Start measures recording...") && out.contains("Done."));
		out = Program.command("measures.rsdb");
		assertTrue(out, out.contains("Closing database measure...") && out.contains("Initializing database measure...")
				&& out.contains("Starting measures..."));
	}

	@Test
	public void theMeasuresMakerRefusesAMeasureTypeItCannotMake() throws Exception {
		final Object maker = await("com.welvera.domovea.tools.measures.service.MeasuresMaker");
		try {
			maker.getClass().getMethod("createMeasureAndGenerateRandomData", String.class, String.class, String.class)
					.invoke(maker, "2020-01-01", "HUMIDITY", "device-1");
			fail("the maker made humidity");
		} catch (final InvocationTargetException e) {
			assertEquals("Measure maker cannot make HUMIDITY measure type.", cause(e).getMessage());
		}
		assertEquals(Boolean.FALSE, Program.call(maker, "getIsMaking"));
	}

	@Test
	public void theTimeMachineTellsTheCurrentDate() throws Exception {
		await("com.welvera.domovea.tools.timemachine.service.TimeMachine");
		final String out = Program.command("timemachine.now");
		assertTrue(out, out.contains("It is the : ") && out.contains(String.valueOf(java.time.Year.now().getValue())));
	}

	@Test
	public void theTimeMachineRefusesAMalformedDate() throws Exception {
		final Object machine = await("com.welvera.domovea.tools.timemachine.service.TimeMachine");
		try {
			machine.getClass().getMethod("setDate", String.class).invoke(machine, "yesterday");
			fail("'yesterday' is no ISO date");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void theSequenceAdminComesWithTheMeasuresAdminAndTheKnxBus() throws Exception {
		await(MEASURES_ADMIN);
		final ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			assertNotNull(await("com.welvera.domovea.automation.sequence.services.SequenceAdmin"));
		} finally {
			link.unregister();
		}
	}

	@Test
	public void anImportWithoutItsFileIsRefused() throws Exception {
		final Object importer = await("com.welvera.domovea.migration.service.ImportEtsService");
		try {
			Program.call(importer, "importKnxProjFile", "no-such-resource", true);
			fail("an import ran without its file");
		} catch (final InvocationTargetException e) {
			assertEquals("File not found", cause(e).getMessage());
		}
		assertEquals(Boolean.FALSE, Program.call(importer, "getIsImporting"));
	}

	@Test
	public void theMeasuresBackupHoldsTheMeasureDatabase() throws Exception {
		await(MEASURES_ADMIN);
		final String path = (String) Program.call(
				await("com.hg.osgi.fwk.database.storage.services.StorageSetAdmin"), "getDatabasePath");
		Object provider = null;
		for (final org.osgi.framework.ServiceReference<?> ref : Program.context()
				.getAllServiceReferences("com.zalnoren.mbs.services.backup.BackupProvider", null)) {
			final Object candidate = Program.context().getService(ref);
			if (candidate.getClass().getName().endsWith("MeasureItemBackupProvider")) {
				provider = candidate;
			}
		}
		assertNotNull("the measures backup provider is registered", provider);
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Program.call(provider, "backup", (java.io.OutputStream) out);
		final java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
				new java.io.ByteArrayInputStream(out.toByteArray()));
		assertEquals(new java.io.File(path).getName(), zip.getNextEntry().getName());
	}
}
