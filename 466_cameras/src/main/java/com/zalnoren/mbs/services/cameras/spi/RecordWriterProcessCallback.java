package com.zalnoren.mbs.services.cameras.spi;

import java.util.Map;

/**
 * <p>
 * Instaces of this interface are used to define a callback that reports the
 * progress of a recording process started by a <code>RecordWriter</code>.
 * 
 * @see RecordWriter
 */
public interface RecordWriterProcessCallback {

	/**
	 * Notification for a device that the recording process might have been
	 * started. This callback represents access to the recorder for the
	 * approriate recording. If the process is aborted no call should be made to
	 * this method.
	 * <p>
	 * After calling this method, the recorder implementor will forward calls to
	 * the {@link #recordFailed} or {@link #recordFinished}, respectively to the
	 * process outcome
	 * 
	 * @param props This argument must follow the constraints of the
	 *        {@link RecordControl#startRecord} method
	 * @see RecordControl
	 */
	void recordStarted(Map props);

	/**
	 * Can be called from a {@link RecordWriterProcess} when a previous request
	 * to start a record has been aborted
	 */
	void recordFinished();

	/**
	 * Can be called from a {@link RecordWriterProcess} to report a failure to
	 * perform an operation
	 * 
	 * @param e
	 *            The reason of this failure.
	 */
	void recordFailed(Exception e);
}
