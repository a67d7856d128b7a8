/*
 * Exposes bundle software management as a functional item that callers use to install or remove
 * software modules. Each request is validated synchronously on the caller's thread and then queued
 * as a task on the injected executor. The tasks report back through updateOperationStatus and
 * updateInstalledDependencies, which store the new state and fire property change events. register
 * must run before the installed dependencies can be read, since that map is only loaded there.
 * unregister shuts the executor down, which makes isActive false for any task still running.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.things.agent.items.su.SoftwareUpdatable;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareArtifactAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareModuleAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareRemoveAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareUpdateAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;
import com.zalnoren.mbs.services.things.agent.items.su.entities.Links;
import com.zalnoren.mbs.services.things.agent.items.su.entities.OperationStatus;
import com.zalnoren.mbs.services.things.agent.items.su.entities.SoftwareModuleId;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Component representing a software updatable feature that allows managing
 * software bundles after their installation.
 */
public class SoftwareUpdatableImpl extends AbstractFunctionalItem implements SoftwareUpdatable {

	/**
	 * UID passed to the superclass constructor; it identifies this functional item.
	 */
	public static final String SOFTWARE_UPDATABLE_UID = "SoftwareUpdatable:Bundle";

	private final DownloadManager downloadManager;
	private final InstallationManager installationManager;
	private final ExecutorService executor;

	/**
	 * Built in the constructor around this instance; its init in register supplies the first
	 * installed-software map, and its close in unregister releases it.
	 */
	protected final InstalledSoftwareManager installedSoftwareManager;

	/**
	 * Read-only view that is replaced as a whole by register and updateInstalledDependencies; it
	 * is null until register has run, so getInstalledDependencies returns null before that.
	 */
	private Map<String, DependencyDescription> installedSoftware;

	/**
	 * Most recent status of any kind, set by updateOperationStatus; null until the first task
	 * reports.
	 */
	private OperationStatus lastOperation;

	/**
	 * Most recent status that isOperationStatusFailure accepts, which includes warnings; null
	 * until such a status arrives.
	 */
	private OperationStatus lastFailedOperation;

	public SoftwareUpdatableImpl(DownloadManager downloadManager,
			InstallationManager installationManager, ExecutorService executor) {
		super(SOFTWARE_UPDATABLE_UID);
		this.downloadManager = downloadManager;
		this.installationManager = installationManager;
		this.executor = executor;
		installedSoftwareManager = new InstalledSoftwareManager(this);
	}

	DownloadManager getDownloadManager() {
		return downloadManager;
	}

	InstallationManager getInstallationManager() {
		return installationManager;
	}

	@Override
	public <I> ServiceRegistration<I> register(BundleContext bc, FunctionalItemAdminSpi adminSpi) {
		// Loads the installed software before super.register, so the property is already filled
		// when the item becomes visible.
		installedSoftware = Collections.unmodifiableMap(
				installedSoftwareManager.init(bc));

		return super.register(bc, adminSpi);
	}

	@Override
	public void unregister() {
		// shutdownNow interrupts the running task and drops queued ones; it also makes isActive
		// false, so SoftwareUpdateTask logs failures after shutdown at debug level instead of
		// error.
		executor.shutdownNow();
		installedSoftwareManager.close(bundleContext);
		super.unregister();
	}

	boolean isActive() {
		return !executor.isShutdown();
	}

	@Override
	public Map<String, ?> getAttributes() {
		// Copies the inherited attributes, so adding the thing id leaves the superclass's map
		// unchanged.
		Map<String, Object> attributes = new HashMap<>(super.getAttributes());
		attributes.put("representation.thingId", "edge:services:bundles");
		return attributes;
	}

	@Override
	public String getSoftwareModuleType() {
		checkFIPermission("softwareModuleType", "READ");
		return "osgi:bundle";
	}

	@Override
	public Map<String, DependencyDescription> getInstalledDependencies() {
		checkFIPermission("installedDependencies", "READ");
		return installedSoftware;
	}

	@Override
	public Map<String, DependencyDescription> getContextDependencies() {
		checkFIPermission("contextDependencies", "READ");
		return Collections.emptyMap();
	}

	@Override
	public OperationStatus getLastOperation() {
		checkFIPermission("lastOperation", "READ");
		return lastOperation;
	}

	@Override
	public OperationStatus getLastFailedOperation() {
		checkFIPermission("lastFailedOperation", "READ");
		return lastFailedOperation;
	}

	@Override
	public void install(SoftwareUpdateAction update) {
		checkFIPermission("install", "EXEC");
		// Validation throws IllegalArgumentException here on the caller's thread, so a malformed
		// action never reaches the executor; download and install happen later on the executor
		// thread.
		validateSoftwareUpdate(update);
		SoftwareUpdateTask task = new SoftwareUpdateTask(this, update);
		executor.submit(task);
	}

	@Override
	public void download(SoftwareUpdateAction update) {
		checkFIPermission("download", "EXEC");
		throw new UnsupportedOperationException();
	}

	@Override
	public void cancel(SoftwareUpdateAction update) {
		checkFIPermission("cancel", "EXEC");
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(SoftwareRemoveAction remove) {
		checkFIPermission("remove", "EXEC");
		// As with install, a malformed remove action is rejected here and no task is queued.
		validateSoftwareRemove(remove);
		SoftwareRemoveTask task = new SoftwareRemoveTask(this, remove);
		executor.submit(task);
	}

	@Override
	public void cancelRemove(SoftwareRemoveAction software) {
		checkFIPermission("cancelRemove", "EXEC");
		throw new UnsupportedOperationException();
	}

	/**
	 * Called from tasks on the executor thread. Every status becomes lastOperation; a failing one
	 * also becomes lastFailedOperation, and that event fires before the lastOperation event.
	 */
	void updateOperationStatus(OperationStatus operationStatus) {
		lastOperation = operationStatus;
		if (isOperationStatusFailure(operationStatus.getStatus())) {
			lastFailedOperation = operationStatus;
			propertyChanged("lastFailedOperation", operationStatus, null, false);
		}
		propertyChanged("lastOperation", operationStatus, null, false);
	}

	/**
	 * FINISHED_WARNING is grouped with error and rejection, so a warning result also replaces
	 * lastFailedOperation.
	 */
	static boolean isOperationStatusFailure(OperationStatus.Status status) {
		return status == OperationStatus.Status.FINISHED_ERROR
				|| status == OperationStatus.Status.FINISHED_REJECTED
				|| status == OperationStatus.Status.FINISHED_WARNING;
	}

	/**
	 * Wraps the given map as a read-only view. The change event fires only once the inherited
	 * bundleContext is set; before that, only the field is replaced.
	 */
	void updateInstalledDependencies(Map<String, DependencyDescription> installedSoftware) {
		this.installedSoftware = Collections.unmodifiableMap(installedSoftware);
		if (bundleContext != null) {
			propertyChanged("installedDependencies", this.installedSoftware, null, false);
		}
	}

	/**
	 * Walks the tree depth-first (action, then each module, then each artifact) and throws
	 * IllegalArgumentException at the first problem, so an action is either accepted whole or not
	 * at all.
	 */
	static void validateSoftwareUpdate(SoftwareUpdateAction update) {
		if (update == null) {
			throw new IllegalArgumentException("Update action is null.");
		}

		if (!Util.isNonEmptyString(update.getCorrelationId())) {
			throw new IllegalArgumentException("Update action has no correlation ID.");
		}

		List<SoftwareModuleAction> softwareModules = update.getSoftwareModules();
		if (softwareModules == null || softwareModules.isEmpty()) {
			throw new IllegalArgumentException("Update action has no software module actions.");
		}

		for (SoftwareModuleAction module : softwareModules) {
			validateSoftwareModule(module);
		}
	}

	static void validateSoftwareModule(SoftwareModuleAction module) {
		if (module == null) {
			throw new IllegalArgumentException("Update action has a null entry in software module actions.");
		}

		SoftwareModuleId moduleId = module.getSoftwareModule();
		if (moduleId == null) {
			throw new IllegalArgumentException("Update action has a software module action without ID.");
		}
		if (!Util.isNonEmptyString(moduleId.getName()) || !Util.isNonEmptyString(moduleId.getVersion())) {
			throw new IllegalArgumentException("Update action has a software module action with an ID with no name/version.");
		}

		List<SoftwareArtifactAction> artifacts = module.getArtifacts();
		if (artifacts == null || artifacts.isEmpty()) {
			throw new IllegalArgumentException("Update action has a software module action without artifacts!");
		}

		for (SoftwareArtifactAction artifact : artifacts) {
			validateSoftwareArtifact(artifact);
		}
	}

	static void validateSoftwareArtifact(SoftwareArtifactAction artifact) {
		if (artifact == null) {
			throw new IllegalArgumentException("Update action has a software module action with a null artifact.");
		}

		if (!Util.isNonEmptyString(artifact.getFilename())) {
			throw new IllegalArgumentException("Update action has a software module action with an artifact without filename.");
		}

		validateDownloadLinks(artifact.getDownload());
		validateChecksums(artifact.getChecksums());
	}

	/**
	 * Passes if any entry holds a URL that parses. The HTTPS key is tried first, then HTTP, then
	 * every entry in map order. Only pass or fail comes out, and the chosen link is not kept.
	 * Example: a map with a single other key whose URL is valid passes through the loop.
	 */
	static void validateDownloadLinks(Map<String, Links> download) {
		if (download == null || download.isEmpty()) {
			throw new IllegalArgumentException("Update action has a software module action with an artifact without download links.");
		}

		Links links = download.get(DownloadManager.HTTPS);
		if (links == null || Util.getValidURL(links.getUrl()) == null) {
			links = download.get(DownloadManager.HTTP);
			if (links == null || Util.getValidURL(links.getUrl()) == null) {
				boolean urlFound = false;
				for (Map.Entry<String, Links> l : download.entrySet()) {
					if (l.getValue() != null && Util.getValidURL(l.getValue().getUrl()) != null) {
						urlFound = true;
						break;
					}
				}

				if (!urlFound) {
					throw new IllegalArgumentException(
							"Update action has a software module action with an artifact with invalid download links.");
				}
			}
		}
	}

	/**
	 * Passes if at least one of the MD5, SHA1 or SHA256 entries is non-blank and its algorithm is
	 * available. The checksum text itself is not checked here. Example: a blank SHA1 value with a
	 * non-blank SHA256 value passes when a SHA-256 digest can be created.
	 */
	static void validateChecksums(Map<String, String> checksums) {
		if (checksums == null || checksums.isEmpty()) {
			throw new IllegalArgumentException("Update action has a software module action with an artifact without verification checksum.");
		}

		if (!Util.isChecksumValid(DownloadManager.MD5, checksums.get(DownloadManager.MD5))
				&& !Util.isChecksumValid(DownloadManager.SHA1, checksums.get(DownloadManager.SHA1))
				&& !Util.isChecksumValid(DownloadManager.SHA256, checksums.get(DownloadManager.SHA256))) {
			throw new IllegalArgumentException("Update action has a software module action with an artifact without verification valid checksum.");
		}
	}

	/**
	 * Checks only that each listed description is present with a non-blank name and version;
	 * whether that software is installed is not checked here.
	 */
	static void validateSoftwareRemove(SoftwareRemoveAction remove) {
		if (remove == null) {
			throw new IllegalArgumentException("Remove action is null.");
		}

		if (!Util.isNonEmptyString(remove.getCorrelationId())) {
			throw new IllegalArgumentException("Remove action has no correlation ID.");
		}

		List<DependencyDescription> software = remove.getSoftware();
		if (software == null || software.isEmpty()) {
			throw new IllegalArgumentException("Remove action has no software for removal.");
		}

		for (DependencyDescription d : software) {
			if (d == null) {
				throw new IllegalArgumentException("Remove action has a software with missing description.");
			}

			if (!Util.isNonEmptyString(d.getName()) || !Util.isNonEmptyString(d.getVersion())) {
				throw new IllegalArgumentException("Remove action has a software with missing name or version.");
			}
		}
	}
}
