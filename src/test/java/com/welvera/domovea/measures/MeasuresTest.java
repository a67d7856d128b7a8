/*
 * Calls the measures admin, its backup provider and console commands, the measures maker, the time
 * machine, the home status services, the sequence admin, the imports and the group communicator,
 * all through reflection and OSGi lookups, with waits delegated to DatabaseServices.await. Tests
 * that change shared state restore it in finally: the currency goes back to EUR, the maker's
 * scheduled task is stopped, and each KNX data link is unregistered. The backup tests find the
 * measure database file through the storage admin and compare it with what the backup provider
 * writes or restores. The first-generation import tests marshal a database with the program's own
 * JAXB classes, zip it, store it as a resource and import it.
 */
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
 * imports (146), the sequence admin (118), which waits on the measures admin, and the TXA100 communicator (159).
 */
public class MeasuresTest {

	private static final String MEASURES_ADMIN = "com.welvera.domovea.measures.services.admin.MeasuresAdmin";

	/**
	 * Unwraps to the innermost throwable, or returns e itself when it has no cause.
	 */
	private static Throwable cause(final InvocationTargetException e) {
		Throwable cause = e;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	/**
	 * Whatever waiting policy DatabaseServices.await has applies to every lookup in this class.
	 */
	private static Object await(final String iface) throws Exception {
		return DatabaseServices.await(iface);
	}

	/**
	 * Currency is restored to EUR in finally, because the refusal test expects EUR afterwards.
	 */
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

	/**
	 * The admin throws IllegalArgumentException itself, one level under the reflective wrapper,
	 * and the stored currency is left as it was.
	 */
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

	/**
	 * An empty property map has no measureType.
	 */
	@Test
	public void aMeasureWithoutTypeIsRefused() throws Exception {
		try {
			Program.call(await(MEASURES_ADMIN), "createMeasure", new HashMap<String, String>());
			fail("a measure without type was made");
		} catch (final InvocationTargetException e) {
			assertTrue(cause(e).getMessage(), cause(e).getMessage().contains("no measure type specified"));
		}
	}

	/**
	 * Only measureType and deviceUid are given, and the other values come from the types file.
	 */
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

	/**
	 * A TEMPERATURE measure without deviceUid fails with the generic missing-property message.
	 */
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
			// Polls up to 100 times at 200 ms (20 s) until the manager reports a current home
			// status.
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
			// The current status is one of the factory defaults, so its UID is the one tried for
			// removal.
			for (int i = 0; i < 100 && (uid = (String) Program.call(manager, "getCurrentHomeStatusUID")) == null; i++) {
				Thread.sleep(200);
			}
			try {
				Program.call(factory, "remove", uid);
				fail("a default home status was removed");
			} catch (final InvocationTargetException e) {
				assertEquals("Home status not removable : " + uid, cause(e).getMessage());
			}
			// After the refused removal, the manager still holds the item.
			assertNotNull(Program.call(manager, "getItemByUid", uid));
		} finally {
			link.unregister();
		}
	}

	@Test
	public void theMeasuresCommandsStopAndRestartRecordingAndTheDatabase() throws Exception {
		await(MEASURES_ADMIN);
		String out = "";
		// measures.stop is retried until its output has "Done.", up to 100 tries, because the
		// command only succeeds once the admin is ready.
		for (int i = 0; i < 100 && !out.contains("Done."); i++) {
			out = Program.command("measures.stop");
			// Sleeps 0 ms once done, so the loop exits without delay.
			Thread.sleep(out.contains("Done.") ? 0 : 200);
		}
		assertTrue(out, out.contains("Stop measures recording...") && out.contains("Done."));
		// Start runs after stop; rsdb then closes, reinitializes and restarts the measure
		// database.
		out = Program.command("measures.start");
		assertTrue(out, out.contains("Start measures recording...") && out.contains("Done."));
		out = Program.command("measures.rsdb");
		assertTrue(out, out.contains("Closing database measure...") && out.contains("Initializing database measure...")
				&& out.contains("Starting measures..."));
	}

	@Test
	public void theMeasuresMakerRefusesAMeasureTypeItCannotMake() throws Exception {
		// The three-string method is found with getMethod on the implementation class and invoked
		// directly.
		final Object maker = await("com.welvera.domovea.tools.measures.service.MeasuresMaker");
		try {
			maker.getClass().getMethod("createMeasureAndGenerateRandomData", String.class, String.class, String.class)
					.invoke(maker, "2020-01-01", "HUMIDITY", "device-1");
			fail("the maker made humidity");
		} catch (final InvocationTargetException e) {
			assertEquals("Measure maker cannot make HUMIDITY measure type.", cause(e).getMessage());
		}
		// The refused request leaves the maker idle.
		assertEquals(Boolean.FALSE, Program.call(maker, "getIsMaking"));
	}

	@Test
	public void theMeasuresMakerSchedulesTheMeasureTypeItIsGiven() throws Exception {
		final Object maker = await("com.welvera.domovea.tools.measures.service.MeasuresMaker");
		Program.call(maker, "setMeasureTypeScheduledTask", "TEMPERATURE");
		Program.call(maker, "setDeviceUidScheduledTask", "maker-device");
		try {
			// A start time one day ahead, with an offset such as +01:00 from the xxx pattern, is
			// scheduled and then stopped in finally so the task never runs.
			Program.call(maker, "scheduleCreateData", java.time.OffsetDateTime.now().plusDays(1)
					.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
			assertEquals(Boolean.TRUE, Program.call(maker, "getHasScheduledTask"));
		} finally {
			Program.call(maker, "stopScheduleCreateData");
		}
	}

	@Test
	public void theTimeMachineTellsTheCurrentDate() throws Exception {
		await("com.welvera.domovea.tools.timemachine.service.TimeMachine");
		final String out = Program.command("timemachine.now");
		// The printed date must contain the current year.
		assertTrue(out, out.contains("It is the : ") && out.contains(String.valueOf(java.time.Year.now().getValue())));
	}

	@Test
	public void theTimeMachineRefusesAMalformedDate() throws Exception {
		final Object machine = await("com.welvera.domovea.tools.timemachine.service.TimeMachine");
		try {
			// "yesterday" is not an ISO date, so setDate throws IllegalArgumentException directly.
			machine.getClass().getMethod("setDate", String.class).invoke(machine, "yesterday");
			fail("'yesterday' is no ISO date");
		} catch (final InvocationTargetException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void theSequenceAdminComesWithTheMeasuresAdminAndTheKnxBus() throws Exception {
		// The measures admin is awaited before the link is registered, and the sequence admin must
		// then appear.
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
			// A resource uid that does not exist gives "File not found", and the importing flag is
			// back to false.
			Program.call(importer, "importKnxProjFile", "no-such-resource", true);
			fail("an import ran without its file");
		} catch (final InvocationTargetException e) {
			assertEquals("File not found", cause(e).getMessage());
		}
		assertEquals(Boolean.FALSE, Program.call(importer, "getIsImporting"));
	}

	private static Object measuresBackupProvider() throws Exception {
		Object provider = null;
		// Scans every BackupProvider and keeps the last one whose class name ends with
		// MeasureItemBackupProvider.
		for (final org.osgi.framework.ServiceReference<?> ref : Program.context()
				.getAllServiceReferences("com.zalnoren.mbs.services.backup.BackupProvider", null)) {
			final Object candidate = Program.context().getService(ref);
			if (candidate.getClass().getName().endsWith("MeasureItemBackupProvider")) {
				provider = candidate;
			}
		}
		assertNotNull("the measures backup provider is registered", provider);
		return provider;
	}

	@Test
	public void theMeasuresBackupHoldsTheMeasureDatabase() throws Exception {
		await(MEASURES_ADMIN);
		final String path = (String) Program.call(
				await("com.hg.osgi.fwk.database.storage.services.StorageSetAdmin"), "getDatabasePath");
		final Object provider = measuresBackupProvider();
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Program.call(provider, "backup", (java.io.OutputStream) out);
		final java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
				new java.io.ByteArrayInputStream(out.toByteArray()));
		// The first zip entry of the backup is named after the database file.
		assertEquals(new java.io.File(path).getName(), zip.getNextEntry().getName());
	}

	// ---- the first-generation import (146): a zip holding database.xml, the JAXB form of DomoveaV1 ----

	private static final String V1_IMPORT = "com.welvera.domovea.migration.service.ImportDomoveaV1Service";

	/** A resource holding a zip of the given entry, written from the part's own data classes. */
	private static String v1Resource(final String entry, final double latitude, final double longitude)
			throws Exception {
		// Sets the private lat and lng fields of a new configuration, and puts it into every field
		// of a new database whose type is the configuration class.
		final Class<?> configType = Program.type("com.welvera.domovea.migration.domov1.ddb.DomoveaV1Configuration");
		final Class<?> databaseType = Program.type("com.welvera.domovea.migration.domov1.ddb.DomoveaV1");
		final Object config = configType.newInstance();
		// Each number goes through String.valueOf and back through Double.valueOf, which returns
		// the same double, so 45.75 stays 45.75.
		for (final String[] field : new String[][] { { "lat", String.valueOf(latitude) }, { "lng", String.valueOf(longitude) } }) {
			final java.lang.reflect.Field f = configType.getDeclaredField(field[0]);
			f.setAccessible(true);
			f.set(config, Double.valueOf(field[1]));
		}
		final Object database = databaseType.newInstance();
		for (final java.lang.reflect.Field f : databaseType.getDeclaredFields()) {
			if (f.getType() == configType) {
				f.setAccessible(true);
				f.set(database, config);
			}
		}
		// JAXB finds its implementation through the context class loader: the bundle's, as in the part
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(databaseType.getClassLoader());
		final Object context;
		try {
			// The array is cast to Object so that invoke passes it as the single Class[] argument
			// instead of spreading its elements.
			context = Program.type("javax.xml.bind.JAXBContext").getMethod("newInstance", Class[].class).invoke(null,
					(Object) new Class<?>[] { databaseType });
		} finally {
			// The caller's loader is restored even if creating the JAXB context fails.
			Thread.currentThread().setContextClassLoader(loader);
		}
		final java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the zip directory, so toByteArray is only called
		// after the try block.
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
			out.putNextEntry(new java.util.zip.ZipEntry(entry));
			final Object marshaller = Program.call(context, "createMarshaller");
			marshaller.getClass().getMethod("marshal", Object.class, java.io.OutputStream.class).invoke(marshaller,
					database, out);
			out.closeEntry();
		}
		final HashMap<String, Object> metadata = new HashMap<>();
		metadata.put("storageType", "FILESYSTEM");
		// ResourceType is resolved from the MIME type "application/zip".
		metadata.put("resourceType", Program.type("com.hg.osgi.fwk.management.resources.enums.ResourceType")
				.getMethod("getResourceType", String.class).invoke(null, "application/zip"));
		metadata.put("fileName", "installation.ddb");
		// The stored resource's uid is what the importer is given.
		return (String) Program.call(await("com.hg.osgi.fwk.management.resources.services.ResourceAdminService"),
				"createResource", (java.io.InputStream) new java.io.ByteArrayInputStream(zip.toByteArray()), metadata);
	}

	/** Imports only the site settings, with the program's classes as context class loader, as its own threads have. */
	private static void importSync(final Object importer, final String uid) throws Exception {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(importer.getClass().getClassLoader());
		try {
			Program.call(importer, "importDomoveaV1Sync", uid, false, false, false, false, false);
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/**
	 * The measures admin is awaited before the import service.
	 */
	private static Object v1Importer() throws Exception {
		await(MEASURES_ADMIN);
		return await(V1_IMPORT);
	}

	@Test
	public void theFirstGenerationImportTakesTheSiteOfItsDatabase() throws Exception {
		final ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			final Object importer = v1Importer();
			final String uid = v1Resource("database.xml", 45.75, 4.85);
			try {
				// On failure, the importer's last log becomes the message of the AssertionError.
				importSync(importer, uid);
			} catch (final InvocationTargetException e) {
				throw new AssertionError(String.valueOf(Program.call(importer, "getLogLastImport")), e);
			}
			final Object gps = Program.call(await("com.welvera.domovea.users.settings.services.SettingsAdmin"),
					"getGpsCoordinates");
			// Coordinates must match within 1e-9, and the log status is the string "true".
			assertEquals(45.75, (Double) Program.call(gps, "getLatitude"), 1e-9);
			assertEquals(4.85, (Double) Program.call(gps, "getLongitude"), 1e-9);
			assertEquals("true", ((java.util.Map<?, ?>) Program.call(importer, "getLogLastImport")).get("status"));
		} finally {
			link.unregister();
		}
	}

	@Test
	public void aFirstGenerationFileWithoutItsDatabaseIsRefused() throws Exception {
		final ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		try {
			final Object importer = v1Importer();
			// A zip holding only other.xml has no database.xml entry.
			final String uid = v1Resource("other.xml", 1, 2);
			try {
				importSync(importer, uid);
				fail("a file without database.xml was imported");
			} catch (final InvocationTargetException e) {
				assertEquals("An error occured during import, please see log.", cause(e).getMessage());
			}
			// The failed import clears the importing flag and logs the status "false".
			assertEquals(Boolean.FALSE, Program.call(importer, "getIsImporting"));
			assertEquals("false", ((java.util.Map<?, ?>) Program.call(importer, "getLogLastImport")).get("status"));
		} finally {
			link.unregister();
		}
	}

	// ---- the TXA100 communicator (159): functional item events of TXA100 items become TXA100 events ----

	@Test
	public void theTxa100CommunicatorTellsTheRemovalOfATxa100Group() throws Exception {
		// A FunctionalItemEvent for removing group 7 from the external source TXA100 must produce
		// a group REMOVED event whose groupId is the Long 7.
		final ServiceRegistration<?> link = Program.knxDataLink((proxy, m, args) -> Program.UNANSWERED);
		final java.util.concurrent.BlockingQueue<Object> got = new java.util.concurrent.LinkedBlockingQueue<>();
		final java.util.Hashtable<String, Object> topic = new java.util.Hashtable<>();
		topic.put("event.topics", "com/welvera/domovea/group/REMOVED");
		final ServiceRegistration<?> handler = Program.context().registerService("org.osgi.service.event.EventHandler",
				Program.implement("org.osgi.service.event.EventHandler", (proxy, m, args) -> {
					if (m.getName().equals("handleEvent")) {
						got.add(Program.call(args[0], "getProperty", "groupId"));
					}
					return null;
				}), topic);
		try {
			final Object domovea = await("com.welvera.domovea.system.application.services.DomoveaService");
			final Class<?> installation = Program.type("com.welvera.domovea.system.application.enums.InstallationType");
			// NORMAL must be set first, since the communicator starts listening only after it
			// learns the installation type.
			Program.call(domovea, "setInstallationType", installation.getMethod("valueOf", String.class).invoke(null, "NORMAL"));
			final HashMap<String, Object> properties = new HashMap<>();
			properties.put("operation.name", "remove");
			properties.put("factory.uid", "fim:homeitems:admin");
			properties.put("externalId", "7");
			properties.put("externalSourceId", Program.type("com.welvera.domovea.utils.enums.ExternalSourceEnum")
					.getMethod("valueOf", String.class).invoke(null, "TXA100"));
			properties.put("functionalItemType", "GROUP");
			final Object removed = Program.type("org.osgi.service.event.Event").getConstructor(String.class, java.util.Map.class)
					.newInstance("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED", properties);
			final Object eventAdmin = await("org.osgi.service.event.EventAdmin");
			Object groupId = null;
			// the communicator subscribes to item events once it hears of the installation type
			for (int i = 0; i < 50 && groupId == null; i++) {
				// The same event is resent each round and the handler is polled for 200 ms, for up
				// to 50 rounds (10 s).
				Program.call(eventAdmin, "sendEvent", removed);
				groupId = got.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
			// The external id is given as the string "7" and must come back as the Long 7.
			assertEquals(7L, groupId);
		} finally {
			handler.unregister();
			link.unregister();
		}
	}

	@Test
	public void aRestoreFromATruncatedBackupKeepsTheMeasureDatabase() throws Exception {
		await(MEASURES_ADMIN);
		final String path = (String) Program.call(
				await("com.hg.osgi.fwk.database.storage.services.StorageSetAdmin"), "getDatabasePath");
		final Object provider = measuresBackupProvider();
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Program.call(provider, "backup", (java.io.OutputStream) out);
		final java.io.File database = new java.io.File(path);
		// The file length is read before the restore so it can be compared afterwards.
		final long length = database.length();
		assertTrue("the database is on disk", length > 0);
		// cut in the middle of the database's entry: extracting it fails
		final byte[] truncated = java.util.Arrays.copyOf(out.toByteArray(), out.size() / 2);
		// restore must return FALSE for the cut stream.
		assertEquals(Boolean.FALSE, Program.call(provider, "restore", new java.io.ByteArrayInputStream(truncated), "0.0.1"));
		assertEquals("the old database is back in place", length, database.length());
	}
}
