/*
 * Adapts a gnu.io serial port to the javax.comm SerialPort type by holding one gnu.io port and
 * forwarding each call to it. Most methods pass values straight through. Data bits, stop bits,
 * parity and flow control are translated constant by constant, by name, in both directions rather
 * than passed on as raw ints. Listener registration wraps the caller's listener in a
 * GnuSerialPortEventListener that is built with this wrapper. A gnu.io
 * UnsupportedCommOperationException is rewrapped twice: first into
 * SunUnsupportedCommOperationException, then into the javax.comm
 * UnsupportedCommOperationException, which takes over its message and stack trace.
 */
package javax.comm;

import gnu.io.wrapper.GnuSerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * A serial port wrapper.
 * This SerialPort wrapper simply wraps another SerialPort
 * implementation, forwarding all method calls to it.  <p>
 *
 * XXX: See SerialPort class comments!
 */

public class SunSerialPort extends SerialPort {

    /**
     * The only state in this class, and every method dereferences it. A null passed to the
     * constructor therefore fails on the first forwarded call, not at construction.
     */
    private gnu.io.SerialPort port = null;


    /**
     * Package-private, so instances can only be created by code in javax.comm.
     */
    SunSerialPort( gnu.io.SerialPort port ) {
	this.port = port;
    }


    /**
     * Gives callers the underlying port for gnu.io features. Nothing is cached here, so changes
     * made through the returned port are seen through this wrapper as well.
     */
    public gnu.io.SerialPort getGnuPort() {
	return port;
    }


    public String getName() {
	return port.getName();
    }


    public String toString() {
	return port.toString();
    }


    /**
     * The reference is kept after closing, so later calls on this wrapper still reach the closed
     * gnu port.
     */
    public void close() {
	port.close();
    }


    /**
     * The adapter receives this wrapper rather than the gnu port, and a new adapter is built on
     * each call. A TooManyListenersException thrown by the gnu port propagates unchanged.
     */
    public void addEventListener( SerialPortEventListener listener )
		    throws TooManyListenersException {
	GnuSerialPortEventListener gnuListener =
			new GnuSerialPortEventListener( this, listener );
	port.addEventListener( gnuListener );
    }


    /**
     * Removes whatever listener the gnu port holds, which is the adapter created in
     * addEventListener when this wrapper registered it.
     */
    public void removeEventListener() {
	port.removeEventListener();
    }


    public void disableReceiveFraming() {
	port.disableReceiveFraming();
    }


    public void disableReceiveThreshold() {
	port.disableReceiveThreshold();
    }


    public void disableReceiveTimeout() {
	port.disableReceiveTimeout();
    }


    public void enableReceiveFraming( int framingByte )
		    throws UnsupportedCommOperationException {
	try {
	    port.enableReceiveFraming( framingByte );
	}
	catch(
	    gnu.io.UnsupportedCommOperationException e ) {
	    // Two-step rewrap in which both layers copy the message. The outer exception's
	    // getStackTrace returns the middle one's, which returns the gnu exception's, so callers
	    // see the trace from where the gnu port threw.
	    SunUnsupportedCommOperationException exception =
		    new SunUnsupportedCommOperationException( e );
	    throw new UnsupportedCommOperationException( exception );
	}
    }


    public void enableReceiveThreshold( int threshold )
		    throws UnsupportedCommOperationException {
	try {
	    port.enableReceiveThreshold( threshold );
	}
	catch(
	    gnu.io.UnsupportedCommOperationException e ) {
	    // Same two-step rewrap as in enableReceiveFraming.
	    SunUnsupportedCommOperationException exception =
		    new SunUnsupportedCommOperationException( e );
	    throw new UnsupportedCommOperationException( exception );
	}
    }


    public void enableReceiveTimeout( int timeout )
		    throws UnsupportedCommOperationException {
	try {
	    port.enableReceiveTimeout( timeout );
	}
	catch(
	    gnu.io.UnsupportedCommOperationException e ) {
	    // Same two-step rewrap as in enableReceiveFraming.
	    SunUnsupportedCommOperationException exception =
		    new SunUnsupportedCommOperationException( e );
	    throw new UnsupportedCommOperationException( exception );
	}
    }


    public int getInputBufferSize() {
	return port.getInputBufferSize();
    }


    /**
     * The stream comes straight from the gnu port with no wrapper, so reads go directly to it.
     */
    public InputStream getInputStream()
			throws IOException {
	return port.getInputStream();
    }


    public int getOutputBufferSize() {
	return port.getOutputBufferSize();
    }


    public OutputStream getOutputStream()
			    throws IOException {
	// As with the input stream, writes go directly to the gnu port.
	return port.getOutputStream();
    }


    public int getReceiveFramingByte() {
	return port.getReceiveFramingByte();
    }


    public int getReceiveThreshold() {
	return port.getReceiveThreshold();
    }


    public int getReceiveTimeout() {
	return port.getReceiveTimeout();
    }


    public boolean isReceiveFramingEnabled() {
	return port.isReceiveFramingEnabled();
    }


    public boolean isReceiveThresholdEnabled() {
	return port.isReceiveThresholdEnabled();
    }


    public boolean isReceiveTimeoutEnabled() {
	return port.isReceiveTimeoutEnabled();
    }


    public void setInputBufferSize( int size ) {
	port.setInputBufferSize( size );
    }


    public void setOutputBufferSize( int size ) {
	port.setOutputBufferSize( size );
    }


    public int getBaudRate() {
	return port.getBaudRate();
    }


    public int getDataBits() {
	int gnuDataBits = port.getDataBits();
	// Maps the gnu constant to the javax constant of the same name. Any value other than the four
	// listed falls through to -1 instead of throwing.
	switch( gnuDataBits ) {
	    case gnu.io.SerialPort.DATABITS_5:
		return SerialPort.DATABITS_5;

	    case gnu.io.SerialPort.DATABITS_6:
		return SerialPort.DATABITS_6;

	    case gnu.io.SerialPort.DATABITS_7:
		return SerialPort.DATABITS_7;

	    case gnu.io.SerialPort.DATABITS_8:
		return SerialPort.DATABITS_8;
	}
	return -1;
    }


    public int getFlowControlMode() {
	int gnuMode = port.getFlowControlMode();
	// Only the five exact constants are matched, and any other value reported by the gnu port
	// returns -1.
	switch( gnuMode ) {
	    case gnu.io.SerialPort.FLOWCONTROL_NONE:
		return SerialPort.FLOWCONTROL_NONE;

	    case gnu.io.SerialPort.FLOWCONTROL_RTSCTS_IN:
		return SerialPort.FLOWCONTROL_RTSCTS_IN;

	    case gnu.io.SerialPort.FLOWCONTROL_RTSCTS_OUT:
		return SerialPort.FLOWCONTROL_RTSCTS_OUT;

	    case gnu.io.SerialPort.FLOWCONTROL_XONXOFF_IN:
		return SerialPort.FLOWCONTROL_XONXOFF_IN;

	    case gnu.io.SerialPort.FLOWCONTROL_XONXOFF_OUT:
		return SerialPort.FLOWCONTROL_XONXOFF_OUT;
	}
	return -1;
    }


    public int getParity() {
	int gnuParity = port.getParity();
	// Note that the gnu cases are checked in the order none, odd, even, while setSerialPortParams
	// maps even before odd. Order does not matter because each case is an exact match.
	switch( gnuParity ) {
	    case gnu.io.SerialPort.PARITY_NONE:
		return SerialPort.PARITY_NONE;

	    case gnu.io.SerialPort.PARITY_ODD:
		return SerialPort.PARITY_ODD;

	    case gnu.io.SerialPort.PARITY_EVEN:
		return SerialPort.PARITY_EVEN;

	    case gnu.io.SerialPort.PARITY_MARK:
		return SerialPort.PARITY_MARK;

	    case gnu.io.SerialPort.PARITY_SPACE:
		return SerialPort.PARITY_SPACE;
	}
	return -1;
    }


    public int getStopBits() {
	int gnuStopBits = port.getStopBits();
	// Any value other than the three listed constants returns -1.
	switch( gnuStopBits ) {
	    case gnu.io.SerialPort.STOPBITS_1:
		return SerialPort.STOPBITS_1;

	    case gnu.io.SerialPort.STOPBITS_2:
		return SerialPort.STOPBITS_2;

	    case gnu.io.SerialPort.STOPBITS_1_5:
		return SerialPort.STOPBITS_1_5;
	}
	return -1;
    }


    public boolean isCD() {
	return port.isCD();
    }


    public boolean isCTS() {
	return port.isCTS();
    }


    public boolean isDSR() {
	return port.isDSR();
    }


    public boolean isDTR() {
	return port.isDTR();
    }


    public boolean isRI() {
	return port.isRI();
    }


    public boolean isRTS() {
	return port.isRTS();
    }


    public void notifyOnBreakInterrupt( boolean enable ) {
	port.notifyOnBreakInterrupt( enable );
    }


    public void notifyOnCTS( boolean enable ) {
	port.notifyOnCTS( enable );
    }


    public void notifyOnCarrierDetect( boolean enable ) {
	port.notifyOnCarrierDetect( enable );
    }


    public void notifyOnDSR( boolean enable ) {
	port.notifyOnDSR( enable );
    }


    public void notifyOnDataAvailable( boolean enable ) {
	port.notifyOnDataAvailable( enable );
    }


    public void notifyOnFramingError( boolean enable ) {
	port.notifyOnFramingError( enable );
    }


    public void notifyOnOutputEmpty( boolean enable ) {
	port.notifyOnOutputEmpty( enable );
    }


    public void notifyOnOverrunError( boolean enable ) {
	port.notifyOnOverrunError( enable );
    }


    public void notifyOnParityError( boolean enable ) {
	port.notifyOnParityError( enable );
    }


    public void notifyOnRingIndicator( boolean enable ) {
	port.notifyOnRingIndicator( enable );
    }


    /**
     * The duration is forwarded unchanged with no conversion, so its unit is whatever the gnu port
     * expects.
     */
    public void sendBreak( int duration ) {
	port.sendBreak( duration );
    }


    public void setDTR( boolean state ) {
	port.setDTR( state );
    }


    public void setFlowControlMode( int mode )
			    throws UnsupportedCommOperationException {
	try {
	    // Starts at -1, so a mode that matches no case reaches the gnu port as -1. What happens
	    // then depends on how that port treats it.
	    int gnuMode = -1;
	    switch( mode ) {
		case SerialPort.FLOWCONTROL_NONE:
		    gnuMode = gnu.io.SerialPort.FLOWCONTROL_NONE;
		    break;

		case SerialPort.FLOWCONTROL_RTSCTS_IN:
		    gnuMode = gnu.io.SerialPort.FLOWCONTROL_RTSCTS_IN;
		    break;

		case SerialPort.FLOWCONTROL_RTSCTS_OUT:
		    gnuMode = gnu.io.SerialPort.FLOWCONTROL_RTSCTS_OUT;
		    break;

		case SerialPort.FLOWCONTROL_XONXOFF_IN:
		    gnuMode = gnu.io.SerialPort.FLOWCONTROL_XONXOFF_IN;
		    break;

		case SerialPort.FLOWCONTROL_XONXOFF_OUT:
		    gnuMode = gnu.io.SerialPort.FLOWCONTROL_XONXOFF_OUT;
		    break;
	    }
	    // Only the gnu.io UnsupportedCommOperationException is caught below. Runtime exceptions
	    // from the gnu port pass through unwrapped.
	    port.setFlowControlMode( gnuMode );
	}
	catch(
	    gnu.io.UnsupportedCommOperationException e ) {
	    SunUnsupportedCommOperationException exception =
		    new SunUnsupportedCommOperationException( e );
	    throw new UnsupportedCommOperationException( exception );
	}
    }


    public void setRTS( boolean state ) {
	port.setRTS( state );
    }


    public void setSerialPortParams(
	int baudRate,
	int dataBits,
	int stopBits,
	int parity )
	    throws UnsupportedCommOperationException {
	try {
	    // Each of the three starts at -1 and is mapped independently, so one unlisted value is
	    // sent as -1 while the others are still translated. Example: (9600, DATABITS_8,
	    // STOPBITS_1, PARITY_NONE) reaches the gnu port as 9600 with the gnu DATABITS_8,
	    // STOPBITS_1 and PARITY_NONE. baudRate is never translated.
	    int gnuDataBits = -1;
	    int gnuStopBits = -1;
	    int gnuParity = -1;
	    switch( dataBits ) {
		case SerialPort.DATABITS_5:
		    gnuDataBits = gnu.io.SerialPort.DATABITS_5;
		    break;

		case SerialPort.DATABITS_6:
		    gnuDataBits = gnu.io.SerialPort.DATABITS_6;
		    break;

		case SerialPort.DATABITS_7:
		    gnuDataBits = gnu.io.SerialPort.DATABITS_7;
		    break;

		case SerialPort.DATABITS_8:
		    gnuDataBits = gnu.io.SerialPort.DATABITS_8;
		    break;
	    }
	    switch( stopBits ) {
		case SerialPort.STOPBITS_1:
		    gnuStopBits = gnu.io.SerialPort.STOPBITS_1;
		    break;

		case SerialPort.STOPBITS_2:
		    gnuStopBits = gnu.io.SerialPort.STOPBITS_2;
		    break;

		case SerialPort.STOPBITS_1_5:
		    gnuStopBits = gnu.io.SerialPort.STOPBITS_1_5;
		    break;
	    }
	    switch( parity ) {
		case SerialPort.PARITY_NONE:
		    gnuParity = gnu.io.SerialPort.PARITY_NONE;
		    break;

		case SerialPort.PARITY_EVEN:
		    gnuParity = gnu.io.SerialPort.PARITY_EVEN;
		    break;

		case SerialPort.PARITY_ODD:
		    gnuParity = gnu.io.SerialPort.PARITY_ODD;
		    break;

		case SerialPort.PARITY_MARK:
		    gnuParity = gnu.io.SerialPort.PARITY_MARK;
		    break;

		case SerialPort.PARITY_SPACE:
		    gnuParity = gnu.io.SerialPort.PARITY_SPACE;
		    break;
	    }
	    // All four values go to the gnu port in one call, so any rejection it makes surfaces as a
	    // single exception.
	    port.setSerialPortParams(
		    baudRate, gnuDataBits, gnuStopBits, gnuParity );
	}
	catch(
	    gnu.io.UnsupportedCommOperationException e ) {
	    // Same two-step rewrap as in enableReceiveFraming, so the caller sees the gnu port's
	    // message and stack trace.
	    SunUnsupportedCommOperationException exception =
		    new SunUnsupportedCommOperationException( e );
	    throw new UnsupportedCommOperationException( exception );
	}
    }
}
