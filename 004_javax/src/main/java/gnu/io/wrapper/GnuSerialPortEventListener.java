/*
 * Bridges gnu.io serial port events to a javax.comm listener, as the parallel bridge does. The
 * event type is translated constant by constant, and a new javax.comm event is built with the
 * javax.comm port as its source. The listener is then called directly, on the thread that
 * delivered the gnu.io event.
 */
package gnu.io.wrapper;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import javax.comm.SerialPort;

public class GnuSerialPortEventListener implements SerialPortEventListener {

	private javax.comm.SerialPortEventListener listener = null;
	private SerialPort port = null;

	public GnuSerialPortEventListener(
		SerialPort port,
		javax.comm.SerialPortEventListener listener) {

		this.port = port;
		this.listener = listener;
	}

	public void serialEvent(SerialPortEvent sourceEvent) {

		int eventType = 0;
		javax.comm.SerialPortEvent event = null;

		// Each of the ten listed types maps to the javax.comm constant of the same name. An
		// unrecognised type leaves eventType at 0 and is still forwarded.
		switch (sourceEvent.getEventType()) {
			case SerialPortEvent.BI :
				eventType = javax.comm.SerialPortEvent.BI;
				break;
			case SerialPortEvent.OE :
				eventType = javax.comm.SerialPortEvent.OE;
				break;
			case SerialPortEvent.FE :
				eventType = javax.comm.SerialPortEvent.FE;
				break;
			case SerialPortEvent.PE :
				eventType = javax.comm.SerialPortEvent.PE;
				break;
			case SerialPortEvent.CD :
				eventType = javax.comm.SerialPortEvent.CD;
				break;
			case SerialPortEvent.CTS :
				eventType = javax.comm.SerialPortEvent.CTS;
				break;
			case SerialPortEvent.DSR :
				eventType = javax.comm.SerialPortEvent.DSR;
				break;
			case SerialPortEvent.RI :
				eventType = javax.comm.SerialPortEvent.RI;
				break;
			case SerialPortEvent.OUTPUT_BUFFER_EMPTY :
				eventType = javax.comm.SerialPortEvent.OUTPUT_BUFFER_EMPTY;
				break;
			case SerialPortEvent.DATA_AVAILABLE :
				eventType = javax.comm.SerialPortEvent.DATA_AVAILABLE;
				break;
			default :
				break;
		}

		// The source is the javax.comm port, so listeners see the wrapper rather than the gnu.io
		// port; old and new values pass through unchanged.
		event = new javax.comm.SerialPortEvent(
			this.port,
			eventType,
			sourceEvent.getOldValue(),
			sourceEvent.getNewValue());

		this.listener.serialEvent(event);

	}
}
