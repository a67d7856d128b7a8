/*
 * Imports a domovea V1 backup archive. It unmarshals database.xml, cleans the current
 * configuration, sets the status to IMPORTING and the installation type to DOMOVEAV1, then imports
 * GPS settings, devices, groups, measures and automatisms (home statuses, variables, sequences),
 * each gated by per-run flags. The flags are stored by importDomoveaV1Callback before
 * executeImport and are read both by the import steps and by initImportProgressStatus, which
 * declares the matching progress steps. Later steps consume maps built by earlier ones, such as
 * devices by id or urn, home statuses, variables and sequences, so the order inside importProcess
 * matters. closeImport restores measure auto-creation, deletes the migration folder, clears all
 * per-run state and sets the status to ACTIVE.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.automation.homestatus.services.HomeStatusFactory;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.automation.variable.services.VariableAdmin;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.migration.bean.ProgressStep;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1Configuration;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.SequenceV1;
import com.welvera.domovea.migration.domov1.ddb.camera.CameraV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceV1;
import com.welvera.domovea.migration.service.ImportDomoveaV1Service;
import com.welvera.domovea.migration.service.config.MigrationRestoreManagerConfig;
import com.welvera.domovea.migration.utils.JAXBUnmarshalUtils;
import com.welvera.domovea.migration.utils.UnmarshalException;
import com.welvera.domovea.system.application.configurations.DeviceConfiguration;
import com.welvera.domovea.system.application.configurations.SequenceConfiguration;
import com.welvera.domovea.system.application.enums.DomoveaStatus;
import com.welvera.domovea.system.application.enums.InstallationType;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.users.beans.GPSCoordinates;
import com.welvera.domovea.users.settings.services.SettingsAdmin;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.event.Level;

/**
 * An empty service list means Declarative Services registers this component under no service;
 * as a functional item it registers itself under its item interfaces, ImportDomoveaV1Service
 * among them, when it is activated.
 */
@Component(service = {})
@Designate(ocd = MigrationRestoreManagerConfig.class)
public class ImportDomoveaV1ServiceImpl extends AbstractImportService implements ImportDomoveaV1Service {

	// Services used by the imported processes
	@Reference
	private MappingService mappingService;

	@Reference
	private DeviceManager deviceManager;

	@Reference
	private HomeItemAdmin homeItemAdmin;

	// Automatic measure creation is switched off in initImport and back on in closeImport.
	@Reference
	private MeasuresAdmin measureAdmin;

	@Reference
	private DomoveaService domoveaService;

	@Reference
	private HomeStatusFactory homeStatusFactory;

	@Reference
	private VariableAdmin variableAdmin;

	@Reference
	private SequenceAdmin sequenceAdmin;

	@Reference
	private SettingsAdmin settingsAdmin;

	// Created during a run only when their flag allows; later steps read their maps, and
	// closeImport sets them back to null.
	private DomoveaV1DeviceImportProcess deviceProcess;
	private DomoveaV1GroupImportProcess groupProcess;
	private DomoveaV1MeasureImportProcess measureProcess;
	private DomoveaV1HouseStatusImportProcess houseStatusProcess;
	private DomoveaV1SequenceDataImportProcess sequenceDataProcess;
	private DomoveaV1SequenceImportProcess sequenceProcess;

	// Copied from the request in importDomoveaV1Callback and reset to false in closeImport.
	private boolean importDevice;
	private boolean importGroups;
	private boolean importMeasures;
	private boolean importMeasureDatas;
	private boolean importAutomatisms;

	// Comes from configuration; measure data is extracted here, and closeImport deletes the whole
	// directory.
	private String migrationFolder;

	public ImportDomoveaV1ServiceImpl() {
		super("fim:import:domoveaV1:manager");
	}

	@Activate
	protected void activate(ComponentContext cc, MigrationRestoreManagerConfig config) {
		super.activate(cc);
		applyRestoreManagerConfig(config);
	}

	// Lets a configuration change take effect without the component being reactivated.
	@Modified
	protected void modified(MigrationRestoreManagerConfig config) {
		applyRestoreManagerConfig(config);
	}

	// Differs from importDomoveaV1Sync only in its log message and in passing false as the sync
	// flag to executeImport.
	@Override
	public void importDomoveaV1(String uid, boolean importDevice, boolean importGroups, boolean importMeasures,
			boolean importMeasureDatas, boolean importAutomatisms) {
		logInternal(Level.INFO, "Start import domovea V1 asynchronously.");

		importDomoveaV1Callback(false, uid, importDevice, importGroups, importMeasures, importMeasureDatas,
				importAutomatisms);
	}

	@Override
	public void importDomoveaV1Sync(String uid, boolean importDevice, boolean importGroups, boolean importMeasures,
			boolean importMeasureDatas, boolean importAutomatisms) {
		logInternal(Level.INFO, "Start import domovea V1 synchronously.");

		importDomoveaV1Callback(true, uid, importDevice, importGroups, importMeasures, importMeasureDatas,
				importAutomatisms);
	}

	// The flags must be stored in fields before executeImport, because the progress steps and the
	// import steps read the fields, not these parameters.
	void importDomoveaV1Callback(boolean sync, String uid, boolean importDevice, boolean importGroups,
			boolean importMeasures, boolean importMeasureDatas, boolean importAutomatisms) {
		this.importDevice = importDevice;
		this.importGroups = importGroups;
		this.importMeasures = importMeasures;
		this.importMeasureDatas = importMeasureDatas;
		this.importAutomatisms = importAutomatisms;

		executeImport(uid, sync);
	}

	@Override
	protected void initImport() {
		super.initImport();

		// disable automatic creation of measures
		this.measureAdmin.setAutomaticMeasureCreation(false);
	}

	@Override
	protected void closeImport(boolean result) {
		// enable automatic creation of measures
		this.measureAdmin.setAutomaticMeasureCreation(true);

		// A failed deletion is only logged, so the rest of the cleanup and the status reset still
		// run.
		if (migrationFolder != null) {
			try {
				FileUtils.deleteDirectory(new File(migrationFolder));
			} catch (IOException e) {
				logInternal(Level.ERROR, "Can't clean migration temp folder.", e);
			}
		}

		this.importDevice = false;
		this.importGroups = false;
		this.importMeasures = false;
		this.importMeasureDatas = false;
		this.importAutomatisms = false;

		this.deviceProcess = null;
		this.groupProcess = null;
		this.measureProcess = null;
		this.houseStatusProcess = null;
		this.sequenceDataProcess = null;
		this.sequenceProcess = null;

		super.closeImport(result);

		// Runs after the parent close whatever the result, so the box leaves IMPORTING even after
		// a failed import.
		domoveaService.setStatus(DomoveaStatus.ACTIVE);

	}

	// A null configuration, a null folder or an unchanged folder keeps the current value, so
	// configuration can replace a folder but never clear it.
	private void applyRestoreManagerConfig(MigrationRestoreManagerConfig config) {
		if (config != null) {
			String newMigrationFolder = config.getMigrationFolder();
			if (newMigrationFolder != null && !newMigrationFolder.equals(this.migrationFolder)) {
				this.migrationFolder = newMigrationFolder;
				logInfo("New value for Migration : {}", migrationFolder);
			}
		}
	}

	@Override
	protected boolean importProcess(File resource) {

		DomoveaV1 extensionDatabase = null;

		logInternal(Level.DEBUG, String.format("Open %s", "database.xml"));

		try {
			// On an unmarshalling failure the method returns false before any cleanup, so the
			// existing configuration is left untouched.
			extensionDatabase = JAXBUnmarshalUtils.unmarshalXmlFileInZip(resource, "database.xml", DomoveaV1.class);
		} catch (UnmarshalException e) {
			logInternal(Level.ERROR, String.format("Cannot unsmarshal %s file.", resource.getName()), e);
		}

		if (extensionDatabase == null) {
			return false;
		}

		// clean configuration before import process is started
		cleanConfiguration(domoveaService);

		// change the status to IMPORTING
		domoveaService.setStatus(DomoveaStatus.IMPORTING);

		// We set the installation type to Domovea V1
		domoveaService.setInstallationType(InstallationType.DOMOVEAV1);

		logInternal(Level.DEBUG, "Open migration mapping file.");

		// With no V1 configuration in the backup, the GPS coordinates are left as they are.
		importConfigurationProcessInternal(extensionDatabase.getDomoveaV1Configuration());

		// Devices must come first, because groups, measures and sequences read deviceProcess maps.
		importDeviceProcessInternal(extensionDatabase);

		importGroupProcessInternal(extensionDatabase);

		importMeasuresProcessInternal(resource, extensionDatabase);

		importAutomatismsProcessInternal(extensionDatabase);

		return true;
	}

	private void importConfigurationProcessInternal(DomoveaV1Configuration conf) {

		if (conf != null) {
			// update GPS coordinates
			GPSCoordinates gps = new GPSCoordinates(conf.getLatitude(), conf.getLongitude());
			settingsAdmin.setGpsCoordinates(gps);
		}
	}

	private void importMeasuresProcessInternal(File ressource, DomoveaV1 extensionDatabase) {

		// Measures need the device import, since the measure process maps them through devices
		// keyed by urn.
		if (importDevice && importMeasures && deviceProcess != null) {
			measureProcess = new DomoveaV1MeasureImportProcess(this, mappingService, measureAdmin,
					deviceProcess.getDevicesV2ByUrn());
			measureProcess.startProcess(extensionDatabase);

			if (importMeasureDatas) {
				// If no folder is configured or the path is invalid, only the measure data is
				// skipped after an error log, and the import still returns true.
				Path pathMigrationFolder = migrationFolder != null ? getPathFromString(migrationFolder) : null;

				if (pathMigrationFolder != null) {
					measureProcess.startProcessData(pathMigrationFolder, ressource);
				} else {
					logInternal(Level.ERROR, "Cannot get path folder to extract measures datas.");
				}
			}
		}
	}

	private void importAutomatismsProcessInternal(DomoveaV1 extensionDatabase) {

		if (importAutomatisms) {
			houseStatusProcess = new DomoveaV1HouseStatusImportProcess(this, homeStatusFactory);
			houseStatusProcess.startProcess(extensionDatabase);

			boolean isImportSequenceExpected = true;

			SequenceConfiguration sequenceConfiguration = domoveaService.getSequenceConfiguration();
			List<SequenceV1> sequences = extensionDatabase.getSequences();

			// Too many sequences skips all of them rather than truncating: with a maximum of 100
			// and 150 in the backup, null is passed to the processes below. Without a sequence
			// configuration there is no limit.
			if (sequenceConfiguration != null && sequences != null
					&& sequences.size() > sequenceConfiguration.getMaximumNumberSequence()) {
				isImportSequenceExpected = false;
			}

			sequenceDataProcess = new DomoveaV1SequenceDataImportProcess(this, variableAdmin,
					houseStatusProcess.getHomeStatusV2ByHouseStatusV1());
			// Home statuses are imported even when sequences are skipped; the variable process
			// still runs but receives null.
			sequenceDataProcess.startProcess(isImportSequenceExpected ? extensionDatabase : null);

			sequenceProcess = new DomoveaV1SequenceImportProcess(this, sequenceAdmin,
					houseStatusProcess.getHomeStatusV2ByHouseStatusV1(),
					sequenceDataProcess.getVariableV2BySequenceDataV1(), deviceProcess, measureProcess, mappingService);
			sequenceProcess.startProcess(isImportSequenceExpected ? extensionDatabase : null);

			// Sequence-to-group links need the group process, which exists only when groups were
			// imported.
			if (importGroups && groupProcess != null) {
				groupProcess.linkSequencesToGroup(
						isImportSequenceExpected ? extensionDatabase.getGroupsSequence() : null,
						sequenceProcess.getSequenceV2BySequenceV1());
			}
			if (houseStatusProcess != null) {
				houseStatusProcess.linkSequencesToHomeStatus(
						isImportSequenceExpected ? extensionDatabase.getSequenceRelationHouseStatus() : null,
						sequenceProcess.getSequenceV2BySequenceV1());
			}
		}
	}

	private void importGroupProcessInternal(DomoveaV1 extensionDatabase) {

		if (importGroups) {
			groupProcess = new DomoveaV1GroupImportProcess(this, homeItemAdmin);
			groupProcess.startProcess(extensionDatabase.getGroups());

			// Device-to-group links also need the device maps and the lists of excluded devices
			// and cameras, so both flags must be set.
			if (importDevice && deviceProcess != null) {
				groupProcess.linkDevicesToGroup(extensionDatabase.getGroupsDevice(),
						deviceProcess.getExcludedDevicesUid(), deviceProcess.getDevicesV2ById(),
						extensionDatabase.getGroupsCamera(), deviceProcess.getExcludedCamerasUid(),
						deviceProcess.getCamerasV2ById());
			}
		}
	}

	private void importDeviceProcessInternal(DomoveaV1 extensionDatabase) {

		if (importDevice) {

			List<DeviceV1> devices = extensionDatabase.getDevices();
			List<CameraV1> cameras = extensionDatabase.getCameras();

			DeviceConfiguration deviceConfiguration = domoveaService.getDeviceConfiguration();
			// A list over its limit is dropped entirely: with a 50-device maximum and 60 devices,
			// no device is imported, while cameras are judged separately. Without a device
			// configuration no limit applies.
			if (deviceConfiguration != null) {
				if (devices != null && devices.size() > deviceConfiguration.getMaxDeviceCount()) {
					devices = null;
				}

				if (cameras != null && cameras.size() > deviceConfiguration.getMaxCameraCount()) {
					cameras = null;
				}
			}

			deviceProcess = new DomoveaV1DeviceImportProcess(this, mappingService, deviceManager);
			deviceProcess.startProcess(devices, cameras);
		}
	}

	@Override
	protected void initImportProgressStatus() {
		// Step ids and conditions follow the import methods: 22 only with groups and devices, 40
		// and 41 only with devices and measures (41 also needing measure data), and 53 only with
		// automatisms and groups. Step 1 is always declared.
		addProgressStep(new ProgressStep(1, "SERVER.IMPORT.CLEAN.LABEL", 250));

		if (importDevice) {
			addProgressStep(
					new ProgressStep(10, "SERVER.IMPORT.D1.IMPORTDEVICES.LABEL", 500));
		}

		if (importGroups) {
			addProgressStep(
					new ProgressStep(20, "SERVER.IMPORT.D1.IMPORTGROUPS.LABEL", 50));
			addProgressStep(
					new ProgressStep(21, "SERVER.IMPORT.D1.LINKGROUPSGROUP.LABEL", 150));
			if (importDevice) {
				addProgressStep(new ProgressStep(22, "SERVER.IMPORT.D1.LINKDEVICESGROUPS.LABEL",
						150));
			}
		}

		if (importDevice && importMeasures) {
			addProgressStep(new ProgressStep(40, "SERVER.IMPORT.D1.IMPORTMEASURES.LABEL",
					150));
			if (importMeasureDatas) {
				addProgressStep(new ProgressStep(41, "SERVER.IMPORT.D1.IMPORTMEASURESDATA.LABEL",
						1500));
			}
		}

		if (importAutomatisms) {
			addProgressStep(new ProgressStep(50, "SERVER.IMPORT.D1.IMPORTHOMESTATUS.LABEL",
					100));
			addProgressStep(new ProgressStep(51, "SERVER.IMPORT.D1.IMPORTVARIABLES.LABEL",
					200));
			addProgressStep(new ProgressStep(52, "SERVER.IMPORT.D1.IMPORTSEQUENCES.LABEL",
					800));
			
			if (importGroups) {
				addProgressStep(new ProgressStep(53, "SERVER.IMPORT.D1.LINKSEQUENCESGROUPS.LABEL",
						150));
			}
			addProgressStep(new ProgressStep(54, "SERVER.IMPORT.D1.LINKSEQUENCESHOMESTATUS.LABEL",
					150));
		}

	}

	// Returns null after logging when the string is not a valid path; the caller then skips
	// measure data.
	private Path getPathFromString(String pathName) {
		Path pathMigrationFolder = null;
		try {
			pathMigrationFolder = Paths.get(pathName);
		} catch (InvalidPathException e) {
			logError(String.format("Cannot use temp folder : '%s' for extracting measures datas.", pathName),
					new Object[] { e });
		}
		return pathMigrationFolder;
	}

}
