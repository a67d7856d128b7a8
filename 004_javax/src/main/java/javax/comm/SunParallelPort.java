/*
 * Presents a gnu.io parallel port as a javax.comm ParallelPort. Most methods forward to the
 * wrapped gnu.io port. The rest translate gnu.io UnsupportedCommOperationException into the
 * javax.comm exception, filter mode numbers, or wrap event listeners so that events carry this
 * object as their source. SunCommPortIdentifier creates instances when it opens a parallel port,
 * and calls getGnuPort to look the identifier back up.
 */
package javax.comm;

import gnu.io.wrapper.GnuParallelPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SunParallelPort extends ParallelPort {

	/**
	 * The gnu.io port that calls are forwarded to; set once in the constructor.
	 */
	private gnu.io.ParallelPort port = null;

	SunParallelPort(gnu.io.ParallelPort port) {

		this.port = port;
	}

	/**
	 * Exposes the wrapped port so SunCommPortIdentifier.getPortIdentifier(CommPort) can ask gnu.io
	 * for its identifier.
	 */
	public gnu.io.ParallelPort getGnuPort() {

		return this.port;
	}

	public String getName() {
		return this.port.getName();
	}

	public String toString() {
		return this.port.toString();
	}

	/**
	 * Closes the gnu.io port; this wrapper holds no other state to release.
	 */
	public void close() {
		this.port.close();
	}

	/**
	 * The listener is wrapped with this object as the event source, so it receives javax.comm
	 * events pointing at this wrapper; gnu.io's TooManyListenersException passes through
	 * unchanged.
	 */
	public void addEventListener(ParallelPortEventListener parallelporteventlistener) throws TooManyListenersException {
		
		GnuParallelPortEventListener gnuListener;
		
		gnuListener = new GnuParallelPortEventListener(this, parallelporteventlistener);
		
		this.port.addEventListener(gnuListener);
	}

	/**
	 * gnu.io modes 1 to 4 are returned as the same numbers; any other value, including 0, becomes
	 * -1.
	 */
	public int getMode() {
		
		int sunMode;
		int gnuMode;
		
		gnuMode = this.port.getMode();
		
		switch (gnuMode) {
			case 1: sunMode = 1; break;
			case 2: sunMode = 2; break;
			case 3: sunMode = 3; break;
			case 4: sunMode = 4; break;
			default: sunMode = -1;
		}
		
		return sunMode;
	}

	public int getOutputBufferFree() {
		return this.port.getOutputBufferFree();
	}

	public boolean isPaperOut() {
		return this.port.isPaperOut();
	}

	public boolean isPrinterBusy() {
		return this.port.isPrinterBusy();
	}

	public boolean isPrinterError() {
		return this.port.isPrinterError();
	}

	public boolean isPrinterSelected() {
		return this.port.isPrinterSelected();
	}

	public boolean isPrinterTimedOut() {
		return this.port.isPrinterTimedOut();
	}

	public void notifyOnBuffer(boolean flag) {
		this.port.notifyOnBuffer(flag);
	}

	public void notifyOnError(boolean flag) {
		this.port.notifyOnError(flag);
	}

	/**
	 * gnu.io holds the wrapper created in addEventListener, not the caller's listener, so removal
	 * needs no lookup here.
	 */
	public void removeEventListener() {
		this.port.removeEventListener();
	}

	public void restart() {
		this.port.restart();
	}

	/**
	 * Modes 0 to 4 pass through unchanged, and any other value is replaced by -1 before gnu.io
	 * sees it; for example, setMode(7) calls gnu.io setMode(-1). gnu.io's result is returned as it
	 * is.
	 */
	public int setMode(int mode) throws UnsupportedCommOperationException {
						
		try {
			int sunMode;
			
			sunMode = -1;

			switch (mode) {
				case 0: sunMode = 0; break;
				case 1: sunMode = 1; break;
				case 2: sunMode = 2; break;
				case 3: sunMode = 3; break;
				case 4: sunMode = 4; break;
			}

			return this.port.setMode(sunMode);

		} catch (gnu.io.UnsupportedCommOperationException e) {

			// Same two-step wrapping as the other methods, so the public exception reports the
			// gnu.io message and stack trace.
			SunUnsupportedCommOperationException exception =
				new SunUnsupportedCommOperationException(e);

			throw new UnsupportedCommOperationException(exception);
		}
	}

	public void suspend() {
		this.port.suspend();
	}

	public void disableReceiveFraming() {
		this.port.disableReceiveFraming();
	}

	public void disableReceiveThreshold() {
		this.port.disableReceiveThreshold();
	}

	public void disableReceiveTimeout() {
		this.port.disableReceiveTimeout();
	}

	/**
	 * Each enable call forwards its value unchanged; only the exception type is translated.
	 */
	public void enableReceiveFraming(int framingByte)
		throws UnsupportedCommOperationException {

		try {
			this.port.enableReceiveFraming(framingByte);
		} catch (gnu.io.UnsupportedCommOperationException e) {

			SunUnsupportedCommOperationException exception =
				new SunUnsupportedCommOperationException(e);

			throw new UnsupportedCommOperationException(exception);
		}
	}

	public void enableReceiveThreshold(int threshold)
		throws UnsupportedCommOperationException {

		try {
			this.port.enableReceiveThreshold(threshold);
		} catch (gnu.io.UnsupportedCommOperationException e) {

			SunUnsupportedCommOperationException exception =
				new SunUnsupportedCommOperationException(e);

			throw new UnsupportedCommOperationException(exception);
		}
	}

	public void enableReceiveTimeout(int timeout)
		throws UnsupportedCommOperationException {

		try {
			this.port.enableReceiveTimeout(timeout);
		} catch (gnu.io.UnsupportedCommOperationException e) {

			SunUnsupportedCommOperationException exception =
				new SunUnsupportedCommOperationException(e);

			throw new UnsupportedCommOperationException(exception);
		}
	}

	public int getInputBufferSize() {
		return this.port.getInputBufferSize();
	}

	/**
	 * The streams are the objects gnu.io returns, so reads and writes go directly to the gnu.io
	 * port.
	 */
	public InputStream getInputStream() throws IOException {
		return this.port.getInputStream();
	}

	public int getOutputBufferSize() {
		return this.port.getOutputBufferSize();
	}

	public OutputStream getOutputStream() throws IOException {
		return this.port.getOutputStream();
	}

	public int getReceiveFramingByte() {
		return this.port.getReceiveFramingByte();
	}

	public int getReceiveThreshold() {
		return this.port.getReceiveThreshold();
	}

	public int getReceiveTimeout() {
		return this.port.getReceiveTimeout();
	}

	public boolean isReceiveFramingEnabled() {
		return this.port.isReceiveFramingEnabled();
	}

	public boolean isReceiveThresholdEnabled() {
		return this.port.isReceiveThresholdEnabled();
	}

	public boolean isReceiveTimeoutEnabled() {
		return this.port.isReceiveTimeoutEnabled();
	}

	public void setInputBufferSize(int size) {
		this.port.setInputBufferSize(size);
	}

	public void setOutputBufferSize(int size) {
		this.port.setOutputBufferSize(size);
	}

}
