package com.zalnoren.mbs.services.things.agent.items.osgi.backup.entities;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

/**
 * POJO to represent the backup and restore status.
 */
@Version("1.0.0")
public class BackupAndRestoreStatus {

	/**
	 * Correlation id of the backup and restore operation.
	 */
	private final String correlationId;

	/**
	 * Represents the backup service state.
	 */
	private final State state;

	/**
	 * Timestamp when the backup or restore process start.
	 */
	private final String startTime;

	/**
	 * Timestamp when the backup/restore stop.
	 */
	private final String endTime;

	/**
	 * Status code of the operation with the message.
	 */
	private final String statusCode;

	/**
	 * Human readable message for the statusCode.
	 */
	private final String message;

	/**
	 * Progress of the operation in percentage, between 0 and 100.
	 */
	private final int progress;

	/**
	 * Key-value pairs with additional information about the backup/restore operation.
	 */
	private final Map<String, String> info;

	/**
	 * Backup/restore process was started successfully, still in progress.
	 */
	public static final String STATUSCODE_IN_PROGRESS = "IN_PROGRESS";

	/**
	 * Backup/restore process finished successfully.
	 */
	public static final String STATUSCODE_SUCCESS = "OK";

	/**
	 * Backup/restore process failed.
	 */
	public static final String STATUSCODE_FAILURE = "FAILURE";

	/**
	 * Backup/restore process is erroneous.
	 */
	public static final String STATUSCODE_ERROR = "ERROR";

	/**
	 * State of the backup/restore process.
	 */
	public enum State {
		/**
		 * The enum names are the values carried in the state field, so renaming a constant changes
		 * what consumers receive.
		 */
		BACKUP_STARTED,
		BACKUP_FINISHED,
		BACKUP_FAILED,

		RESTORE_STARTED,
		RESTORE_FINISHED,
		RESTORE_FAILED
	}

	/**
	 * Create a new instance of the current state.
	 * @param correlationId correlation id of the operation
	 * @param state backup/restore process state
	 * @param startTime start time of the process
	 * @param endTime stop time of the process
	 * @param statusCode operation status code
	 * @param message human readable message for the statusCode
	 * @param progress progress of the operation in percentage, between 0 and 100
	 * @param info key-value pairs related to the backup/restore
	 * @throws IllegalArgumentException if the passed progress value is invalid.
	 */
	@Constructor({"correlationId", "state", "startTime", "endTime", "statusCode", "message", "progress", "info"})
	public BackupAndRestoreStatus(String correlationId, State state, String startTime, String endTime, String statusCode, String message,
								  int progress, Map<String, String> info) {
		// No argument is checked for null; only progress is validated.
		this.correlationId = correlationId;
		this.state = state;
		this.startTime = startTime;
		this.endTime = endTime;
		this.statusCode = statusCode;
		this.message = message;
		// The range is checked only after the other fields are assigned, but a failing check
		// throws, so no half-built instance escapes; both 0 and 100 are accepted.
		if (progress >= 0 && progress <= 100) {
			this.progress = progress;
		} else {
			throw new IllegalArgumentException("Progress value is invalid!");
		}
		// The map is stored as given, so later changes by the caller show through getInfo().
		this.info = info;
	}

	/**
	 * Create new instance of the current state based on a previous state.
	 * @param oldStatus previous status of the backup/restore process
	 * @param state the current state of the backup/restore process
	 * @param endTime the stop time
	 * @param progress the progress of the operation in percentage
	 */
	public BackupAndRestoreStatus(BackupAndRestoreStatus oldStatus, State state, String endTime, Integer progress) {
		// Keeps the correlation id, start time, status code, message and info of the old status,
		// replacing only state, end time and progress.
		this(oldStatus.correlationId, state, oldStatus.startTime, endTime, oldStatus.statusCode, oldStatus.message, progress, oldStatus.info);
	}

	/**
	 * Create new instance of the current state based on a previous state.
	 * @param oldStatus previous status of the backup/restore process
	 * @param state current state of the backup/restore process
	 * @param endTime the end time
	 * @param statusCode the current statusCode for the backup/restore operation
	 * @param message human readable message for the statusCode
	 * @param progress operation progress in percentage
	 */
	public BackupAndRestoreStatus(BackupAndRestoreStatus oldStatus, State state, String endTime, String statusCode,
								  String message, Integer progress) {
		// Keeps the correlation id, start time and info of the old status; the status code and
		// message are replaced.
		this(oldStatus.correlationId, state, oldStatus.startTime, endTime, statusCode, message, progress, oldStatus.info);
	}

	/**
	 * Create new instance of the current state based on a previous state.
	 * @param oldStatus previous status of the backup/restore process
	 * @param state state of the backup/restore process
	 * @param endTime the stop time
	 * @param message the human readable message for the BackupAndRestoreStatus
	 * @param progress the operation progress in percentage
	 */
	public BackupAndRestoreStatus(BackupAndRestoreStatus oldStatus, State state, String endTime, String message, Integer progress) {
		// Keeps the old status code but replaces the message, so the message may no longer
		// describe that code.
		this(oldStatus.correlationId, state, oldStatus.startTime, endTime, oldStatus.statusCode, message, progress, oldStatus.info);
	}

	/**
	 * The correlation id of the operation.
	 * @return the correlation id for the operation
	 */
	public String getCorrelationId() {
		return correlationId;
	}

	/**
	 * The state of the backup/restore operation.
	 * @return state of the backup/restore operation
	 */
	public State getState() {
		return state;
	}


	/**
	 * The start time for the operation.
	 * @return the start time of the operation
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * The end time for the operation.
	 * @return the endTime of the backup/restore operation
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * The status code of the backup/restore operation.
	 * @return the statusCode of the backup/restore operation
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * The human readable message of the BackupAndRestoreStatus.
	 * @return the message of the BackupAndRestoreStatus
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * The progress of the backup/restore operation.
	 * @return the progress in percentage, between 0 and 100
	 */
	@Numeric(min = "0", max = "100")
	public int getProgress() {
		return progress;
	}

	/**
	 * The additional information about the backup/restore operation represented via a key-value pairs.
	 * @return the additional information for the backup/restore operation
	 */
	public Map<String, String> getInfo() {
		return info;
	}
}
