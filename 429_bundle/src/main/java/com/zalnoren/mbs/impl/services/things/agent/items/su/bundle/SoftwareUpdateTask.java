/*
 * Runs one validated update action on the executor thread, handling its modules one at a time in
 * list order. Each module reports STARTED, DOWNLOADING, DOWNLOADED, INSTALLING, INSTALLED and
 * FINISHED_SUCCESS through the feature. Cleanup of the module's download is attempted whatever the
 * outcome. A failing module is reported as FINISHED_REJECTED or FINISHED_ERROR, and the loop moves
 * on to the next module.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareModuleAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareUpdateAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.OperationStatus;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareUpdateTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareUpdateTask.class);

	private final SoftwareUpdatableImpl feature;
	private final SoftwareUpdateAction update;

	public SoftwareUpdateTask(SoftwareUpdatableImpl feature, SoftwareUpdateAction update) {
		this.feature = feature;
		this.update = update;
	}

	@Override
	public void run() {
		// Declared outside the loop so the catch can name the module that was in progress.
		SoftwareModuleId currentModule = null;
		try {
			for (SoftwareModuleAction moduleAction : update.getSoftwareModules()) {
				currentModule = moduleAction.getSoftwareModule();
				processSoftwareModule(moduleAction);
			}
		} catch (IllegalStateException e) {
			if (currentModule == null) {
				LOGGER.error("Unexpected exception!", e);
				return;
			}

			// After unregister the executor is shut down and such failures are expected, so they
			// are logged at debug level.
			if (feature.isActive()) {
				LOGGER.error("Unexpected error while executing update action {} for module {}-{}.",
						update.getCorrelationId(), currentModule.getName(), currentModule.getVersion(), e);
			} else {
				LOGGER.debug("Exception on inactive SUP feature on update action {} for module {}-{}.",
						update.getCorrelationId(), currentModule.getName(), currentModule.getVersion(), e);
			}
		}
	}

	private void processSoftwareModule(SoftwareModuleAction moduleAction) {
		SoftwareModuleId moduleId = moduleAction.getSoftwareModule();

		updateOperationStatus(moduleId, OperationStatus.Status.STARTED, "Starting module installation...");
		try {

			updateOperationStatus(moduleId, OperationStatus.Status.DOWNLOADING, "Downloading module...");
			String moduleDirectory = feature.getDownloadManager().downloadModule(moduleAction);
			updateOperationStatus(moduleId, OperationStatus.Status.DOWNLOADED, "Module downloaded.");

			updateOperationStatus(moduleId, OperationStatus.Status.INSTALLING, "Installing module...");
			feature.getInstallationManager().installModule(moduleDirectory, moduleAction);
			updateOperationStatus(moduleId, OperationStatus.Status.INSTALLED, "Module installed.");

			updateOperationStatus(moduleId, OperationStatus.Status.FINISHED_SUCCESS, "Module installation completed successfully.");
		} catch (UnsupportedOperationException e) {
			LOGGER.error("Rejecting module installation {}-{}.", moduleId.getName(), moduleId.getVersion(), e);
			updateOperationStatus(moduleId, OperationStatus.Status.FINISHED_REJECTED, e);
		} catch (Exception e) {
			LOGGER.error("Error during module installation {}-{}.", moduleId.getName(), moduleId.getVersion(), e);
			updateOperationStatus(moduleId, OperationStatus.Status.FINISHED_ERROR, e);
		} finally {
			// Runs after success and after each caught failure, so cleanup is attempted for every
			// module that passed the STARTED report.
			feature.getDownloadManager().cleanUpModule(moduleAction.getSoftwareModule());
		}
	}

	private void updateOperationStatus(SoftwareModuleId module, OperationStatus.Status status, String message) {
		// progress is 0 except for the success case
		int progress = status == OperationStatus.Status.FINISHED_SUCCESS ? 100 : 0;
		feature.updateOperationStatus(
				new OperationStatus(update.getCorrelationId(), status, module, null, progress, message, ""));
	}

	private void updateOperationStatus(SoftwareModuleId module, OperationStatus.Status status, Exception ex) {
		// Failure statuses carry progress 100 to mark the operation as finished, with the
		// exception message as text, which may be null.
		feature.updateOperationStatus(
				new OperationStatus(update.getCorrelationId(), status, module, null, 100, ex.getMessage(), ""));
	}

}
