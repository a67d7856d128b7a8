package com.zalnoren.mbs.services.cameras.spi;

/**
 * <p>
 * This interface represents a process that is currently being recorded. The
 * process might be run from a <code>RecordWriter</code>. A
 * <code>RecordWriterProcess</code> implementor must not start the process.
 * <p>
 * For a <code>RecordWriterProcess</code>, instance of this interface, to be
 * stopped, a <code>stop</code> method must be provided and called.
 * <p>
 * An instance of this interface can be passed in the
 * {@link RecordWriterProcessCallback} through the Camera Service to a
 * <code>RecordWriter</code> to start stopping a record. If any
 * <code>InputStream</code> is needed it should first be wrapped (if needed) by
 * being passed to a <code>RecordWriter</code>, which is called.
 * 
 * @see RecordWriter
 */
public interface RecordWriterProcess {

	/**
	 * Sends a stop request at the start of this method. Depending on its
	 * implementation, it will or will not stop immediately the recording
	 * operation.
	 */
	public void stop();

}
