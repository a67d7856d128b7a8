/*
 * Opens, configures and closes a serial port for a coordinator connection through the Java Comm
 * API, and moves packets over its streams. openCommunication reads the port name, baud rate and
 * line settings from the connection properties, opens the port, registers this object as its event
 * listener and stores the port's streams in fields. When bytes arrive, the library calls
 * serialEvent, which calls the inherited notifyDataAvailable. isDataAvailable and writePacket use
 * the stored streams, so both need a successful open first. closeCommunication closes the two
 * streams and then the port.
 */
package com.zalnoren.mbs.services.zigbee.driver.comm;

import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionManager;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;

/**
 * Communication wrapper for usage with rxtx or other Java Comm API library
 */
@ConsumerType
public abstract class CommCommunicator extends Communicator implements SerialPortEventListener {

	/**
	 * Null until openCommunication succeeds; the two streams below come from this port and are
	 * closed before it.
	 */
	protected SerialPort serialPort;
	protected InputStream inputStream;
	protected OutputStream outputStream;

	/** 
	 * Timeout for releasing the serial port in milliseconds
	 */
	protected final static int RELEASE_PORT_TIMEOUT = 10000;
	protected final static int BUFFER_SIZE = 1024;
	protected byte[] buffer = new byte[BUFFER_SIZE];
	protected int bytesRead = 0;

	public CommCommunicator(CoordinatorConnectionAccess connection,
			CoordinatorConnectionManager ccManager,
			BasicTracker tracker,
			ZigBeeEventsDispatcher driverEventsDispatcher,
			BundleContext bc,
			Log log,
			String name) {
		super(connection, ccManager, tracker, driverEventsDispatcher, bc, log, name);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected boolean openCommunication() throws Exception {

		String port = null;
		int baudRate = 0;

		// Properties may be null; then port stays null and the method returns false below, before
		// any later properties.get call.
		Dictionary properties = this.connection.getConnectionProperties();
		if (properties != null) {
			port = (String)properties.get("commPort");
			// baudRate stays 0 when the property is absent; otherwise the parsed value is used,
			// e.g. the String "115200" becomes 115200.
			Integer baudRateProperty = CommCoordinatorConnection.baudRate(properties);
			if (baudRateProperty != null) {
				baudRate = baudRateProperty.intValue();
			}
		}

		if (port == null || port.length() == 0) {
			this.log.warning("No serial port for coordinator connection with properties : "+this.connection.getConnectionProperties(), null);
			return false;
		}

		Enumeration portIdsEnum = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier commPortIdentifier = null;
		CommPortIdentifier temp;
		while (portIdsEnum.hasMoreElements()) {
			temp = (CommPortIdentifier)portIdsEnum.nextElement();
			// Takes the first serial-type identifier whose name equals the configured port;
			// identifiers of other types with that name are skipped.
			if (temp.getPortType() == CommPortIdentifier.PORT_SERIAL && port.equals(temp.getName())) {
				commPortIdentifier = temp;
				break;
			}
		}
		if (commPortIdentifier == null) {
			throw new IOException("Could not find serial port " + port);
		}

		// Opens the port with this communicator's name as owner, waiting up to
		// RELEASE_PORT_TIMEOUT milliseconds for a current owner to release it.
		this.serialPort = (SerialPort)commPortIdentifier.open(this.name, RELEASE_PORT_TIMEOUT);

		int dataBits = SerialPort.DATABITS_8;
		int stopBits = SerialPort.STOPBITS_1;
		int parity = SerialPort.PARITY_NONE;
		int flowControl = SerialPort.FLOWCONTROL_NONE;
		
		// Each line setting keeps its default unless the property holds a Number; an out-of-range
		// value is logged but still applied to the port.
		Object dataBitsProp = properties.get("dataBits");
		if (dataBitsProp instanceof Number) {
			int dataBitsPropPrim = ((Number)dataBitsProp).intValue();
			if (dataBitsPropPrim < 5 || dataBitsPropPrim > 8) {
				this.log.warning("Data bits property value is invalid!", null);
			}
			dataBits = dataBitsPropPrim;
		}
		
		Object stopBitsProp = properties.get("stopBits");
		if (stopBitsProp instanceof Number) {
			int stopBitsPropPrim = ((Number)stopBitsProp).intValue();
			if (stopBitsPropPrim < 1 || stopBitsPropPrim > 3) {
				this.log.warning("Stop bits property value is invalid!", null);
			}
			stopBits = stopBitsPropPrim;
		}
		
		Object parityProp = properties.get("parity");
		if (parityProp instanceof Number) {
			int parityPropPrim = ((Number)parityProp).intValue();
			if (parityPropPrim < 0 || parityPropPrim > 4) {
				this.log.error("Parity property value is invalid!", null);
			}
			parity = parityPropPrim;
		}
		
		Object flowControlProp = properties.get("flowControl");
		if (flowControlProp instanceof Number) {
			int flowControlPropPrim = ((Number)flowControlProp).intValue();
			if (flowControlPropPrim != SerialPort.FLOWCONTROL_NONE && 
				flowControlPropPrim != SerialPort.FLOWCONTROL_XONXOFF_IN &&
				flowControlPropPrim != SerialPort.FLOWCONTROL_XONXOFF_OUT &&
				flowControlPropPrim != SerialPort.FLOWCONTROL_RTSCTS_IN &&
				flowControlPropPrim != SerialPort.FLOWCONTROL_RTSCTS_OUT) {
				this.log.error("Flow control property value is invalid!", null);
			}
			flowControl = flowControlPropPrim;
		}
		
		this.serialPort.setSerialPortParams(baudRate,  dataBits, stopBits, parity);
		this.serialPort.setFlowControlMode(flowControl);
		// Data-available events reach serialEvent only once both notifyOnDataAvailable and
		// addEventListener have run; addEventListener throws if the port already has a listener.
		this.serialPort.notifyOnDataAvailable(true);
		this.serialPort.addEventListener(this);
		// Reads on the input stream return after at most 2000 milliseconds without data.
		this.serialPort.enableReceiveTimeout(2000);

		this.inputStream = this.serialPort.getInputStream();
		this.outputStream = this.serialPort.getOutputStream();

		return true;
	}

	@Override
	protected void closeCommunication() throws Exception {
		// An IOException from a stream is only logged, so the other stream and the port are still
		// closed; the fields are not reset to null.
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				log.warning("Error while closing output stream.", e);
			}
		}

		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				log.warning("Error while closing input stream.", e);
			}
		}

		if (this.serialPort != null) {
			this.serialPort.close();
		}
	}

	/**
	 * @see gnu.io.SerialPortEventListener#serialEvent(gnu.io.SerialPortEvent)
	 */
	public void serialEvent(SerialPortEvent serialPortEvent) {
		try {
			// Other event types are ignored; any Throwable is caught and logged so it does not
			// propagate into the library's event thread.
			if (serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				notifyDataAvailable();
			}
		} catch (Throwable t) {
			this.log.error("Error while notifying read thread for available data!", t);
		}
	}

	/**
	 * @see com.zalnoren.mbs.services.zigbee.driver.Communicator#isDataAvailable()
	 */
	@Override
	protected boolean isDataAvailable() throws IOException {
		// True when at least one byte can be read without blocking; inputStream must already be
		// set by openCommunication.
		return this.inputStream.available() != 0;
	}

	/**
	 * @see com.zalnoren.mbs.services.zigbee.driver.Communicator#writePacket(byte[])
	 */
	@Override
	protected void writePacket(byte[] packet) throws IOException {
		// Flushing after each packet leaves none of its bytes buffered in the stream.
		this.outputStream.write(packet);
		this.outputStream.flush();
	}
}
