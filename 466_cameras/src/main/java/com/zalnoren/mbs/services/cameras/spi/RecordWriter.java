package com.zalnoren.mbs.services.cameras.spi;

import java.io.File;
import java.util.Map;

/**
 * <p>
 * This class represents a stream recorder. Service(s) that implement it must be
 * published in the service registry and the Camera Service must bind them in
 * case the existing drivers cannot record data for a specific device. If the
 * recording is done by the device driver of the camera no other service will be
 * needed. The recording in this case should be done with the help of the
 * Callback parameter of the {@link #startRecord} method, and this method itself
 * should return <code>null</code>.
 * <p>
 * The callback has a <code>RecordWriterProcess</code> which gives an operation
 * to stop the process. If the process is an <code>InputStream</code> caller
 * should give access to the stream and the Camera service must only read from
 * it. Note that the danger of having a non relevant Input stream is in the
 * hands of the caller.
 * 
 * @see RecordControl
 */

public interface RecordWriter {

	/**
	 * <p>
	 * This service property associates container, which is supported by the
	 * recorder.
	 * 
	 * @category MetaInfo
	 */
	String CONTAINERS = "containers";

	/**
	 * <p>
	 * This service property associates protocol, which is supported by the
	 * recorder.
	 * 
	 * @category MetaInfo
	 */
	String PROTOCOLS = "protocols";

	/**
	 * <p>
	 * This is the type of a file that the service records. Its meaning depends
	 * on the record object specified by the service:</b>
	 * <ul>
	 * <li><code>InputStream</code> - The file type is limited only by the
	 * internal implementation of the source. The media type should still be
	 * specified if it is known.</li>
	 * <li>If no type is set in the service registration - the method will be
	 * used for any type</li>
	 * <li>The type must refer to a video/* type with allowed subtypes: mpeg, mp4
	 * and avi</li>
	 * </ul>
	 * 
	 * @category MetaInfo
	 */
	String TYPE = "type";

	/**
	 * Starts recording on the <code>source</code> object with the parameters
	 * that are supplied with the <code>info</code> map. The actual recording
	 * should be saved in the <code>destination</code> file. The recorder must
	 * use the <code>container</code> id to save the data in a format from those
	 * allowed by the used recorder. The process itself can be stopped via the
	 * callback's <code>RecordWriterProcess</code>, created by the camera driver
	 * or passed seperately, if the process does not need to be created by the
	 * Camera Driver and control the capture directly.
	 * <p>
	 * <b>The recording in this case should be done with the help of the
	 * <code>callback</code> parameter of the {@link #startRecord} method, and
	 * this method itself should return <code>null</code>.</b>
	 * <p>
	 * A <code>RecordWriterProcess</code> is given to stop the <code>InputStream
	 * - source</code> from becoming open. If the process is an
	 * <code>InputStream</code> caller should give access to the stream and the
	 * Camera service must only read from it. Note that the danger of having a
	 * non relevant Input stream is in the hands of the caller.
	 * 
	 * @param container id of the file format
	 * @param source object of type <code>InputStream</code> or other {@link RecordStorage#TYPE}
	 * @param des the file, to which the recorder must write the data
	 * @param info Meta information that provides additional parameters for the recording
	 * @param callback to create additional accesses to the recording process.
	 * <ul>
	 * <li>The callback's recordStarted method will be called. Note that the
	 * final status will be reported to <code>RecordControl</code>.</li>
	 * <li>The <code>RecordControl</code> must provide access to the callback's
	 * stop method in process operations.</li>
	 * </ul>
	 * @throws Exception e if no recording can be started
	 * @return the process instance, used from the recorder
	 */
	RecordWriterProcess startRecord(int container, Object source, File des,
			Map info, RecordWriterProcessCallback callback) throws Exception;
}
