/*
 * As a Runnable, removes each dependency of a remove action through the feature's installation
 * manager, reporting REMOVING before and REMOVED after each one, then one final status per outcome
 * group. Once any item has been rejected or has failed, a non-forced action rejects every
 * remaining item without trying to remove it, while a forced action keeps trying each one. An
 * IllegalStateException stops the loop at once and skips the final reports.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareRemoveAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;
import com.zalnoren.mbs.services.things.agent.items.su.entities.OperationStatus;
import com.zalnoren.mbs.services.things.agent.items.su.entities.OperationStatus.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for the remove operations.
 */
public class SoftwareRemoveTask implements Runnable {

	/**
	 * SLF4J Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareRemoveTask.class);

	/**
	 * The SUP instance owning this task handler.
	 */
	private final SoftwareUpdatableImpl feature;

	/**
	 * The associated SoftwareRemoveAction instance needed for the task
	 * execution.
	 */
	private final SoftwareRemoveAction remove;

	/**
	 * Constructs a SoftwareRemoveTask handler that can execute the specified
	 * remove operation.
	 * 
	 * @param feature
	 *            The associated SUP feature.
	 * @param remove
	 *            The remove operation that will be handled by this task.
	 */
	public SoftwareRemoveTask(SoftwareUpdatableImpl feature, SoftwareRemoveAction remove) {
		this.feature = feature;
		this.remove = remove;
	}

	@Override
	public void run() {
		try {
			runInternal();
		} catch (IllegalStateException e) {
			// The same exception is logged at error level while the feature is active and only at
			// debug level once it is inactive.
			if (feature.isActive()) {
				LOGGER.error("Unexpected error while executing remove action {}.", remove.getCorrelationId(), e);
			} else {
				LOGGER.debug("Exception on inactive SUP feature on remove action {}.", remove.getCorrelationId(), e);
			}
		}

	}

	private void runInternal() {
		List<DependencyDescription> toBeRemoved = remove.getSoftware();
		boolean isForced = remove.getForced();
		List<DependencyDescription> successful = new ArrayList<>();
		List<DependencyDescription> rejected = new ArrayList<>();
		List<DependencyDescription> error = new ArrayList<>();
		for (DependencyDescription description: toBeRemoved) {
			// Example: for a non-forced action with A, B, C where A fails, B and C are rejected
			// untried, so the final reports are FINISHED_REJECTED for B and C and FINISHED_ERROR
			// for A.
			if (!error.isEmpty() || !rejected.isEmpty()) {
				if (isForced) {
					// continue processing...
				} else {
					if(!isForced) {
						LOGGER.info("Reject removing software {}, {}.", description.getName(), description.getVersion());
						rejected.add(description);
					}
					continue;
				}
			}
			try {
				LOGGER.debug("Software {}, {} to be removed...", description.getName(), description.getVersion());
				List<DependencyDescription> descriptionAsList = Collections.singletonList(description);
				updateOperationStatus(Status.REMOVING, descriptionAsList, "Removing software...");
				// A per-item REMOVING report is sent before this call, so an item that then fails
				// still shows REMOVING before its final status.
				feature.getInstallationManager().removeSoftware(description);
				updateOperationStatus(Status.REMOVED, descriptionAsList, "Software removed successfully.");
				LOGGER.info("Software {}, {} removed successfully.", description.getName(), description.getVersion());
				successful.add(description);
			} catch (UnsupportedOperationException e) {
				// An unsupported removal counts as a rejection, which, like an error, blocks later
				// items when the action is not forced.
				LOGGER.error("Reject removing software {}, {}.", description.getName(), description.getVersion(), e);
				rejected.add(description);
			} catch (IllegalStateException e) {
				// catch and throw to skip the generic Exception handler
				throw e;
			} catch (Exception e) {
				// Any other exception, such as a BundleException from removeSoftware, puts the
				// item in the error group.
				LOGGER.error("Cannot remove software {}, {}.", description.getName(), description.getVersion(), e);
				error.add(description);
			}
		}
		// Final reports go out in the order rejected, error, success, and only for non-empty
		// groups, so an empty software list sends none.
		if (!rejected.isEmpty()) {
			updateOperationStatus(Status.FINISHED_REJECTED, rejected, "Software removal rejected due to error in other dependencies.");
		}
		if (!error.isEmpty()) {
			updateOperationStatus(Status.FINISHED_ERROR, error, "Software removal failed.");
		}
		if (!successful.isEmpty()) {
			updateOperationStatus(Status.FINISHED_SUCCESS, successful, "Software removed successfully.");
		}
	}

	private void updateOperationStatus(Status status, List<DependencyDescription> software, String message) {
		// REMOVING and REMOVED get 0, and every FINISHED_ status gets 100.
		int progress = status == Status.REMOVED || status == Status.REMOVING ? 0 : 100; // for REMOVED and REMOVING progress is 0, otherwise - 100
		feature.updateOperationStatus(new OperationStatus(remove.getCorrelationId(), status, 
				null, software, progress, message, ""));
	}
}
