package com.zalnoren.mbs.services.backup;

import java.util.Map;

import org.osgi.framework.ServiceReference;

/**
 * Listener that the backup admin tells about the progress of a backup or restore: the operation's
 * start and end, and each provider's start and end.
 */
public interface ProgressMonitor {

	/**
	 * @param refs the providers taking part
	 * @param operation the operation's code
	 */
	void operationStarted(ServiceReference[] refs, int operation);

	/**
	 * The operation ended.
	 */
	void operationFinished();

	/**
	 * @param finished the providers done so far, with their statuses
	 */
	void setFinishedProviders(Map finished);

	/**
	 * @param ref the provider that started
	 */
	void providerStarted(ServiceReference ref);

	/**
	 * @param ref the provider that ended
	 * @param status its status
	 */
	void providerFinished(ServiceReference ref, BackupStatus status);
}
