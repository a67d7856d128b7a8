package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.EtsKnxGroupAddressBean;
import com.welvera.domovea.devices.objects.ImportKnxGroupAddressBean;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.bean.ProgressStep;
import com.welvera.domovea.migration.service.ImportEtsService;
import com.welvera.domovea.system.application.enums.DomoveaStatus;
import com.welvera.domovea.system.application.enums.InstallationType;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.utils.ObjectUtils;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.event.Level;

/**
 * Implementation of the {@link ImportEtsService}, which defines capabilities to import KNX projects
 * and related resources to a running server.
 */
@Component(service = {})
public class ImportEtsServiceImpl extends AbstractImportService implements ImportEtsService {

	// -----------------------------------------------------------------------------------------------------------------
	// Service references
	// -----------------------------------------------------------------------------------------------------------------

	@Reference private MappingService mappingService;
	@Reference private DeviceManager deviceManager;
	@Reference private HomeItemAdmin homeItemAdmin;
	@Reference private DomoveaService domoveaService;

	// -----------------------------------------------------------------------------------------------------------------
	// Attributes
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * A list of KnxGroupAddress read from an ETS project and stored in this component's persistence folder.
	 */
	@PropertyOption(name = "etsKnxGroupAddressList", isPersistable = true)
	private List<EtsKnxGroupAddressBean> etsKnxGroupAddressList;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Creates the import service for an ETS project.
	 */
	public ImportEtsServiceImpl() {
		super("fim:import:ETS:manager");
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Import service implementation
	// -----------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void activateCallback() {
		// Check if group address list from ETS is defined either in the migration component (obsolete)
		// or in the device manager (new location)
		List<ImportKnxGroupAddressBean> currentDeviceManagerKnxGroupAddresses = deviceManager.getKnxGroupAddressList();
		// The transfer from the obsolete list only happens when the device manager holds no group
		// addresses, so a list already there is never overwritten.
		if (currentDeviceManagerKnxGroupAddresses == null || currentDeviceManagerKnxGroupAddresses.isEmpty()) {

			if (etsKnxGroupAddressList != null) {
				// old version: transfer group addresses from migration component (obsolete) to the device manager
				List<ImportKnxGroupAddressBean> newDeviceManagerKnxGroupAddresses = new ArrayList<>();
				// Each bean keeps only its name and address; the third constructor argument is
				// always null here.
				for (EtsKnxGroupAddressBean beanToConvert : etsKnxGroupAddressList) {
					newDeviceManagerKnxGroupAddresses.add(
							new ImportKnxGroupAddressBean(beanToConvert.getName(), beanToConvert.getAddress(), null));
				}
				this.deviceManager.setKnxGroupAddressList(newDeviceManagerKnxGroupAddresses);
				// Clearing the old list after the transfer means the next activation finds it null
				// and does not convert it again.
				this.setEtsKnxGroupAddressList(null);
			}
		}
		// else use group address list already available in the device manager
	}

	@Override
	public void importETS(String uid) {
		importKnxProjFile(uid, false);
	}

	@Override
	public void importETSSync(String uid) {
		importKnxProjFile(uid, true);
	}

	@Override
	public void importKnxProjFile(String uid, boolean sync) {
		executeImport(uid, sync);
	}

	@Override
	protected boolean importProcess(File resource) {

		String filename = resource.getName();
		// The extension alone picks the importer, and the check is case-sensitive, so
		// "project.KNXPROJ" is rejected.
		if (filename.endsWith(".knxproj")) {

			// check installation type state and update to ETS if still unknown
			checkAndUpdateInstallationType();
			return importKnxProjFileInternal(resource);

		} else if (filename.endsWith(".esf")) {

			// check installation type state and update to ETS if still unknown
			checkAndUpdateInstallationType();
			return importEsfFileInternal(resource);

		} else {
			// Anything other than a .knxproj or .esf file throws instead of returning false.
			throw new IllegalArgumentException(
					"Impossible to import file [" + filename + "] : only .knxproj and .esf files are allowed.");
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// private methods
	// -----------------------------------------------------------------------------------------------------------------

	private void checkAndUpdateInstallationType() {

		InstallationType installationType = this.domoveaService.getInstallationType();
		// Only a NORMAL or ETS installation can take an ETS import; any other type stops the
		// import before status or type are changed.
		if (!InstallationType.NORMAL.equals(installationType) && !InstallationType.ETS.equals(installationType)) {
			throw new IllegalStateException("Impossible to import an ETS project on top of another installation type [" + installationType
					+ "]. Please reset your box to its initial state to import this ETS project.");
		}

		// update installation type
		this.domoveaService.setStatus(DomoveaStatus.IMPORTING);
		// The status is set to IMPORTING before the type becomes ETS; closeImport sets the status
		// back to ACTIVE.
		this.domoveaService.setInstallationType(InstallationType.ETS);
	}

	/**
	 * Import a KNX project file in a running server
	 * @param resource the temporary file where the resource to import was uploaded.
	 * @return the result of the import
     */
	private boolean importKnxProjFileInternal(File resource) {
		boolean imported = false;
		// The .knxproj file is read as a zip archive and closed when the import ends, whether it
		// succeeds or fails.
		try (ZipFile knxProjZipFile = new ZipFile(resource)) {
			EtsProjectImportProcess importProcess = new EtsProjectImportProcess(this, homeItemAdmin, mappingService, deviceManager, domoveaService);
			EtsImportResult importResult = importProcess.startImport(knxProjZipFile);

			// Group addresses extracted from the KNX project are stored in the device manager
			this.deviceManager.setKnxGroupAddressList(importResult.getEtsKnxGroupAddressList());
			imported = true;

		} catch (IOException | JAXBException e) {
			logInternal(Level.ERROR, "Impossible to work with ZipFile to Migration", e);
			// Only IO and JAXB errors become false here; any other exception leaves this method.
			imported = false;
		}
		return imported;
	}

	/**
	 * Import an ESF file in a running server
	 * @param resource the temporary file where the resource to import was uploaded.
	 * @return the result of the import
	 */
	private boolean importEsfFileInternal(File resource) {
		boolean imported = false;
		try {
			EsfFileImportProcess importProcess = new EsfFileImportProcess(this, homeItemAdmin);
			EtsImportResult importResult = importProcess.startImport(resource);
			// Group addresses extracted from the KNX ESF file are stored in the device manager
			this.deviceManager.setKnxGroupAddressList(importResult.getEtsKnxGroupAddressList());
			imported = true;
		} catch(IOException | ParseException e) {
			// Only IO and parse errors become false here; any other exception leaves this method.
			logInternal(Level.ERROR, "Impossible to import an ESF file because file could not be parsed. Please check ESF file validity.", e);
			imported = false;
		}
		return imported;
	}

	@Override
	protected void closeImport(boolean result) {
		// The parent's close logic runs first; the installation type and status are updated
		// afterwards.
		super.closeImport(result);
		// if process fails (result false) and no installation mode was determined, fallback to normal installation
		if (!result && this.homeItemAdmin.getRootUid() == null) {
			this.domoveaService.setInstallationType(InstallationType.NORMAL);
		}
		// update domovea status from IMPORTING (if it was the case) to ACTIVE
		this.domoveaService.setStatus(DomoveaStatus.ACTIVE);
	}

	@Override
	protected void initImportProgressStatus() {
		// define the progress steps linked if necessary to different migration phases
		addProgressStep(new ProgressStep(10, "SERVER.IMPORT.ETS.INIT.LABEL", 200));
		// The three steps use weights 200, 800 and 200, so the middle installation phase counts
		// for two thirds of the 1200 total.
		addProgressStep(new ProgressStep(20, "SERVER.IMPORT.ETS.INSTALLATION.LABEL", 800));
		addProgressStep(new ProgressStep(30, "SERVER.IMPORT.ETS.INSTALLATION.LABEL", 200));
	}

	/** Get a copy of the etsKnxGroupAddressList */
	@Override
	public List<EtsKnxGroupAddressBean> getEtsKnxGroupAddressList() {
		// A copy is returned, so changes made by callers do not reach the persisted property.
		return ObjectUtils.clone(this.etsKnxGroupAddressList);
	}

	/** Set a copy of the etsKnxGroupAddressList and notify the property change */
	private void setEtsKnxGroupAddressList(List<EtsKnxGroupAddressBean>  etsKnxGroupAddressList) {
		// clone and set the value
		List<EtsKnxGroupAddressBean> copy = ObjectUtils.clone(this.etsKnxGroupAddressList);
		this.etsKnxGroupAddressList = ObjectUtils.clone(etsKnxGroupAddressList);
		this.propertyChanged("etsKnxGroupAddressList", this.etsKnxGroupAddressList, copy);
	}

	@Override
	public void importEsfFile(String uid, boolean sync) {
		executeImport(uid, sync);
	}

	@Override
	public void reset() {
		// Only the obsolete persisted list is cleared; the device manager's group addresses stay
		// as they are.
		this.setEtsKnxGroupAddressList(null);
	}
}
