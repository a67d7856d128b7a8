/*
 * Imports a KNX project archive (a zip file) into home items. It checks the project XML namespace
 * version, loads the project documents, and preloads the hardware, catalog item and application
 * program lists. It then runs one EtsInstallationImportProcess per installation of the single
 * allowed project, all under one shared root home item group, and merges the group addresses each
 * run returns. Progress is reported under step 10 for archive checks (scaled 0–100) and step 20
 * for project parsing. The installation id held by DomoveaService binds the box to one project
 * GUID: a different GUID is rejected, and the archive's GUID is stored before its installations
 * are parsed.
 */
package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.ets.EtsXmlUtils;
import com.welvera.domovea.migration.ets.knxproj.ApplicationProgram;
import com.welvera.domovea.migration.ets.knxproj.CatalogItem;
import com.welvera.domovea.migration.ets.knxproj.Hardware;
import com.welvera.domovea.migration.ets.knxproj.Installation;
import com.welvera.domovea.migration.ets.knxproj.Knx;
import com.welvera.domovea.migration.ets.knxproj.Project;
import com.welvera.domovea.migration.service.ImportService;
import com.welvera.domovea.system.application.services.DomoveaService;
import com.welvera.domovea.utils.StringUtils;

import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBException;

public class EtsProjectImportProcess extends AbstractEtsImportProcess {

	private MappingService mappingService;
	private DeviceManager deviceManager;
	private DomoveaService domoveaService;

	public EtsProjectImportProcess(ImportService importService, HomeItemAdmin homeItemAdmin,
			MappingService mappingService, DeviceManager deviceManager, DomoveaService domoveaService) {
		super(importService, homeItemAdmin);

		this.mappingService = mappingService;
		this.deviceManager = deviceManager;
		this.domoveaService = domoveaService;
	}

	/**
	 * Throws IllegalStateException when the archive holds several project documents or a project
	 * whose GUID differs from the stored installation id. With no project document the loop never
	 * runs, so the result is empty and the installation id is left unchanged.
	 */
	public EtsImportResult startImport(ZipFile knxprojFile) throws JAXBException {
		EtsImportResult importResult = new EtsImportResult();

		// ---- 1) check xml format and extract
		startProgressStep(10);
		// A maximum of 100 makes the values 20, 40, 60, 80 and 100 reported below read as
		// percentages of step 10.
		setProgressStepMax(10, 100);

		// Step 1: Check consistency of knxproj file
		EtsXmlUtils.checkKnxProjectXmlnsVersion(knxprojFile);

		setProgressStep(10, 20);

		// Step 2: Extract project trees
		List<Knx> projectDocuments = EtsXmlUtils.getKnxProjects(knxprojFile);
		setProgressStep(10, 40);

		// Rejecting a second document means the loop below sees at most one project, so only one
		// root group is ever built.
		if (projectDocuments.size() > 1) {
			throw new IllegalStateException(
					"Domovea ETS Import process cannot handle ETS projects containing multiple project documents. Please make sure your knxproj file contains only one project.");
		}

		// Step 3: Preload catalogs
		List<Hardware> hardwares = EtsXmlUtils.findAllHardwares(knxprojFile);
		setProgressStep(10, 60);

		List<CatalogItem> catalogItems = EtsXmlUtils.findAllCatalogItems(knxprojFile);
		setProgressStep(10, 80);

		// Step 4: Thirdparty application programs referenced files
		List<ApplicationProgram> applicationPrograms = EtsXmlUtils.findAllApplicationPrograms(knxprojFile);
		setProgressStep(10, 100);
		stopProgressStep(10);
		completeProgressStep(10);

		// ---- 2) parse xml all documents/projects
		startProgressStep(20);
		setProgressStepMax(20, projectDocuments.size());
		setProgressStep(20, 0);

		// Built on the first document only, so every installation is attached under the same root.
		HomeItemGroup rootHomeItemGroup = null;
		String installationId = this.domoveaService.getInstallationId();

		for (Knx projectDocument : projectDocuments) {
			Project project = projectDocument.getProject();
			// The GUID is read by looking the project up again by id in the archive, not from the
			// Project object already in hand.
			String projectGUID = getProjectGuid(knxprojFile, project.getId());

			// A null installation id means no project was imported before, so any GUID is
			// accepted; otherwise the GUIDs must match exactly.
			if (installationId != null && !installationId.equals(projectGUID)) {
				throw new IllegalStateException(
						"Impossible to import this project [GUID = " + projectGUID
								+ "]. This project is not the same as the one that was previously imported [GUID = "
								+ installationId
								+ "]. Please either re-import the same project as the one previously imported, or do a reset of your box.");
			}

			if (rootHomeItemGroup == null) {
				String projectName = getProjectName(knxprojFile, project.getId());
				// For an archive named "uploads/x--Home.knxproj", the description becomes
				// "Home.knxproj", and an empty project name falls back to "Home".
				String filename = extractFileName(knxprojFile.getName());
				String rootDescription = filename;

				if (StringUtils.isEmptyOrNull(projectName)) {
					// workaround - use filename
					projectName = removeExtension(filename);
				}

				rootHomeItemGroup = initHomeItemRoot(projectName, rootDescription);
			}

			// This is set before any installation is parsed, so an exception thrown while parsing
			// does not undo it here.
			this.domoveaService.setInstallationId(projectGUID);

			List<Installation> installations = project.getInstallations();
			for (Installation installation : installations) {
				// Each installation gets a fresh process that shares the preloaded catalog lists,
				// the project document and the project.
				EtsInstallationImportProcess etsInstallationImportProcess = new EtsInstallationImportProcess(
						importService, mappingService, deviceManager, getHomeItemAdmin(), hardwares, catalogItems,
						applicationPrograms, projectDocument, project);

				// parse each "Installation" in the Project
				EtsImportResult partialInstallationImportResult = etsInstallationImportProcess.startImport(installation,
						rootHomeItemGroup);

				// Only the group address lists of each partial result are carried into the overall
				// result.
				importResult.addAllEtsKnxGroupAddressList(partialInstallationImportResult.getEtsKnxGroupAddressList());
			}
		}
		stopProgressStep(20);
		stopProgressStep(20);
		completeProgressStep(20);
		completeProgressStep(20);

		return importResult;
	}

	/**
	 * Keeps the text after the last '/' and then after the last "--". Because both checks require
	 * an index above 0, a separator at the very start is kept. Null passes through unchanged.
	 */
	private String extractFileName(String name) {
		String filename = name;
		if (filename != null) {
			int slashIndex = filename.lastIndexOf('/');
			if (slashIndex > 0) {
				filename = filename.substring(slashIndex + 1);
			}
			int doubleDashIndex = filename.lastIndexOf("--");
			if (doubleDashIndex > 0) {
				filename = filename.substring(doubleDashIndex + 2);
			}
		}
		return filename;
	}

	/**
	 * Cuts from the last dot, so "Home.v2.knxproj" gives "Home.v2". A name whose only dot is at
	 * index 0 is returned whole, and null passes through.
	 */
	private String removeExtension(String filename) {
		String result = filename;
		if (result != null) {
			int lastDotIndex = result.lastIndexOf('.');
			if (lastDotIndex > 0) {
				result = result.substring(0, lastDotIndex);
			}
		}
		return result;
	}

	/**
	 * Fetches the project document by id through EtsXmlUtils and reads the name from its project
	 * information. The name may be empty or null, which the caller handles.
	 */
	private String getProjectName(ZipFile knxprojFile, String projectId) throws JAXBException {
		Knx knx = EtsXmlUtils.getKnxProject(knxprojFile, projectId);
		return knx.getProject().getProjectInformation().getName();
	}

	private String getProjectGuid(ZipFile knxprojFile, String projectId) throws JAXBException {
		Knx knx = EtsXmlUtils.getKnxProject(knxprojFile, projectId);
		return knx.getProject().getProjectInformation().getGuid();
	}

}
