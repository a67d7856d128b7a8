package org.welnetra.services.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * This interface represents a persistent storage that provides
 * access to the contents of an FS file via streams.
 * An open file can support both
 * reading and writing concurrently.
 *
 */
public interface RandomAccessConnection extends InputConnection, OutputConnection, DataInput, DataOutput {

    /**
     * Returns the current length of the file.
     *
     * @return The current length of the file, in bytes.
     * @exception IOException If an I/O error occurs.
     */
    public long length() throws IOException;

    /**
     * Return the current offset from the beginning of the file
     * for the read/write seek pointer for this file.
     *
     * @return The current position in this file
     * @exception IOException If an I/O error occurs.
     */
    public long getFilePointer() throws IOException;

    /**
     * Check to see if any bytes have ever been written to this file.
     *
     * @return true if nothing has been written, false otherwise.
     */
    public boolean isSelected();

    /**
     * Read a single byte.
     * If no byte is available, returns -1.
     * This method blocks until more input is available.
     *
     * @return
     * All values of an unsigned byte are possible, except for -1, which
     * is reserved to indicate the end of the stream.
     * @exception IOException If the input stream has been closed, or if
     * an I/O error occurs.
     */
    public int read() throws IOException;

    /**
     * Read an array of bytes.
     * This method blocks until some input is available, or the end of the stream
     * is reached.
     *
     * @param b The buffer into which the data is read.
     * @param off The start offset in the buffer.
     * @param len The maximum number of bytes to read.
     * @return How many bytes were read in.
     * @exception NullPointerException If <code>b</code> is <code>null</code>.
     * @exception IOException If the input stream has been closed, or if
     * an I/O error occurs.
     */
    public int read(byte[] b, int off, int len) throws IOException;

    /**
     * Set the current offset from the beginning of the file
     * to determine where reads and writes will occur.
     *
     * @param pos New value for the file pointer
     * @exception IOException If an I/O error occurs
     */
    public void seek(long pos) throws IOException;

    /**
     * Write a single byte.
     *
     * @param b The data to be written
     * @exception IOException If the output stream has been closed, or if
     * an I/O error occurs.
     */
    public void write(int b) throws IOException;

    /**
     * Write an array of bytes.
     *
     * @param b The data to be written
     * @param off the starting offset in the data
     * @param len the number of bytes to write
     * @exception IndexOutOfBoundsException If off < 0 or len < 0, or if off+len > b.length.
     * @exception NullPointerException If <code>b</code> is <code>null</code>.
     * @exception IOException If the output stream has been closed, or if
     * an I/O error occurs.
     */
    public void write(byte[] b, int off, int len) throws IOException;

    /**
     * Flushes this output stream and forces any buffered output bytes
     * to be transmitted.
     * @exception IOException If an I/O error occurs.
     */
    public void flush() throws IOException;
}
