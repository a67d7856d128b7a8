/*
 * Drives a KNX serial interface with FT1.2 framing. connect opens and configures the port, starts
 * a daemon reader thread and sends a reset frame. dataWrite wraps each cEMI frame in a variable
 * length frame, and sendFrame blocks until the reader sees the 0xE5 acknowledge. The reader
 * acknowledges each fixed frame, and each variable frame that passes its checks, and passes the
 * cEMI part of data frames to dataReceived. Sender and reader meet only through ackLock and acked,
 * so the reader must run before any frame is sent.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.ft12;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.osgi.service.cm.ConfigurationException;

/**
 * FT1.2 data link driver: exchanges cEMI frames with a KNX interface on a serial port, framed as
 * FT1.2 (IEC 60870-5-1) variable length frames, each acknowledged with 0xE5. The serial port is
 * named by the configuration property "port", its speed by "baud_rate" (19200 by default, 8 data
 * bits, even parity, one stop bit).
 */
public class Service extends AbstractDataLink {

	/** cEMI, as {@link com.zalnoren.mbs.services.knx.layerData.DataLink#getEMIType()} reports it */
	private static final int EMI_TYPE = 1025;
	private static final int ACK = 0xE5;
	private static final int START_VAR = 0x68;
	private static final int START_FIXED = 0x10;
	private static final int END = 0x16;
	/** control field of a reset request (fixed frame) */
	private static final int CTRL_RESET = 0x40;
	/** control field of a data frame sent with frame count bit 0; 0x73 with the bit set */
	private static final int CTRL_DATA = 0x53;

	private final String portName;
	private final int baudRate;

	private SerialPort port;
	private InputStream in;
	private OutputStream out;
	private Thread reader;
	/**
	 * Volatile because the reader thread polls it; disconnect clears it before closing the port,
	 * so the reader's read error at that point is not logged as an error.
	 */
	private volatile boolean connected;
	/** the frame count bit of the next data frame sent */
	private boolean fcb = true;
	/**
	 * Guards acked: sendFrame clears it and waits on this lock, and the reader sets it and
	 * notifies when an 0xE5 byte arrives.
	 */
	private final Object ackLock = new Object();
	private boolean acked;

	public Service(Dictionary props) throws ConfigurationException {
		super(props);
		this.portName = (String) props.get("port");
		if (this.portName == null || this.portName.length() == 0) {
			throw new ConfigurationException("port", "not set!");
		}
		this.baudRate = KnxUtil.getIntProperty(props, "baud_rate", 19200);
	}

	public synchronized void connect() throws IOException, InterruptedException {
		if (this.connected) {
			return;
		}
		try {
			// Waits up to 2000 ms for the port; any failure other than an IOException lands in the
			// second catch, which closes what was opened and rethrows it as an IOException.
			CommPort p = CommPortIdentifier.getPortIdentifier(this.portName).open("FT1.2", 2000);
			this.port = (SerialPort) p;
			this.port.setSerialPortParams(this.baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_EVEN);
			this.in = this.port.getInputStream();
			this.out = this.port.getOutputStream();
		} catch (IOException e) {
			closePort();
			throw e;
		} catch (Exception e) {
			closePort();
			throw new IOException("Cannot open serial port " + this.portName + ": " + e, e);
		}
		// Set before the reader starts, since readLoop runs only while this is true.
		this.connected = true;
		this.reader = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "FT1.2 reader " + this.portName);
		this.reader.setDaemon(true);
		// The reader must be running before the reset frame goes out, because sendFrame waits for
		// an acknowledge that only the reader can see.
		this.reader.start();
		this.fcb = true;
		// Fixed frame: start, control, checksum (the sum of the single control byte, so equal to
		// it), end; fcb is set first so the first data frame after the reset carries the bit.
		sendFrame(new byte[] { (byte) START_FIXED, (byte) CTRL_RESET, (byte) CTRL_RESET, (byte) END });
		this.log.info("[{}] connected on {}.", getLogHeader(), this.portName);
		notifyConnectionState(true);
	}

	public synchronized void disconnect() throws IOException, InterruptedException {
		if (!this.connected) {
			return;
		}
		this.connected = false;
		// The port is closed before waiting up to one second for the reader; the join is skipped
		// when the reader itself calls disconnect at its end, as a thread cannot wait for itself.
		closePort();
		Thread t = this.reader;
		this.reader = null;
		if (t != null && t != Thread.currentThread()) {
			t.join(1000);
		}
		this.log.info("[{}] disconnected from {}.", getLogHeader(), this.portName);
		notifyConnectionState(false);
	}

	public void reset() throws IOException, InterruptedException {
		this.fcb = true;
		sendFrame(new byte[] { (byte) START_FIXED, (byte) CTRL_RESET, (byte) CTRL_RESET, (byte) END });
	}

	public boolean isConnected() {
		return this.connected;
	}

	public int getEMIType() {
		return EMI_TYPE;
	}

	protected void dataWrite(cEMI f) throws IOException, InterruptedException {
		ByteArrayOutputStream body = new ByteArrayOutputStream(f.getSize(EMI_TYPE));
		f.write(body, EMI_TYPE);
		byte[] data = body.toByteArray();
		// The frame count bit alternates per data frame: after connect or reset the first frame
		// uses 0x73, the next 0x53, then 0x73 again.
		int ctrl = this.fcb ? CTRL_DATA | 0x20 : CTRL_DATA;
		this.fcb = !this.fcb;
		// Layout is 0x68, L, L, 0x68, control, cEMI bytes, checksum, 0x16, where L counts control
		// plus cEMI bytes; for example, 3 cEMI bytes give L = 4 and a 10-byte frame.
		byte[] frame = new byte[data.length + 7];
		frame[0] = (byte) START_VAR;
		frame[1] = frame[2] = (byte) (data.length + 1);
		frame[3] = (byte) START_VAR;
		frame[4] = (byte) ctrl;
		int sum = ctrl;
		for (int i = 0; i < data.length; i++) {
			frame[5 + i] = data[i];
			sum += data[i] & 0xff;
		}
		// The checksum is the low byte of the sum of the control and data bytes; for example, 0x73
		// + 0x11 + 0xF0 = 0x174 is sent as 0x74.
		frame[frame.length - 2] = (byte) sum;
		frame[frame.length - 1] = (byte) END;
		sendFrame(frame);
	}

	/** Writes a frame and waits up to one second for the interface's acknowledge. */
	private void sendFrame(byte[] frame) throws IOException, InterruptedException {
		OutputStream o = this.out;
		if (o == null) {
			throw new IOException("FT1.2 port " + this.portName + " not open.");
		}
		synchronized (this.ackLock) {
			// Cleared under the lock before writing, so an acknowledge read earlier does not
			// count, and the reader can record the new one only once wait releases the lock.
			this.acked = false;
			o.write(frame);
			o.flush();
			long end = System.currentTimeMillis() + 1000;
			long left = 1000;
			// Loops because wait can return early; left is recomputed from the fixed deadline, so
			// the total wait stays about one second.
			while (!this.acked && left > 0) {
				this.ackLock.wait(left);
				left = end - System.currentTimeMillis();
			}
			if (!this.acked) {
				throw new IOException("FT1.2 frame not acknowledged by " + this.portName + ".");
			}
		}
	}

	/** Reads frames from the port until it is closed; acknowledges data frames and hands them on. */
	private void readLoop() {
		InputStream in = this.in;
		OutputStream out = this.out;
		try {
			while (this.connected) {
				int b = in.read();
				if (b < 0) {
					break;
				}
				if (b == ACK) {
					synchronized (this.ackLock) {
						this.acked = true;
						this.ackLock.notifyAll();
					}
				} else if (b == START_FIXED) {
					// Fixed frames are acknowledged without checking their three remaining bytes
					// (control, checksum, end).
					readFully(in, new byte[3]);
					out.write(ACK);
					out.flush();
				} else if (b == START_VAR) {
					byte[] head = new byte[3];
					readFully(in, head);
					int len = head[0] & 0xff;
					// A header that does not repeat the length and the second start byte is
					// dropped without an acknowledge, and reading resumes after those three bytes.
					if (head[1] != head[0] || (head[2] & 0xff) != START_VAR || len < 1) {
						continue;
					}
					// rest holds the L user bytes (control, then cEMI), the checksum and the end
					// byte.
					byte[] rest = new byte[len + 2];
					readFully(in, rest);
					int sum = 0;
					for (int i = 0; i < len; i++) {
						sum += rest[i] & 0xff;
					}
					// Compared as bytes, so only the low 8 bits of the sum matter, as on the
					// sending side.
					if ((byte) sum != rest[len] || (rest[len + 1] & 0xff) != END) {
						this.log.warn("[{}] dropped FT1.2 frame with bad checksum.", getLogHeader());
						continue;
					}
					out.write(ACK);
					out.flush();
					// A frame of length 1 holds only a control field, so it is acknowledged but
					// nothing is passed on.
					if (len > 1) {
						// rest[0] is the control field, the cEMI frame follows
						dataReceived(rest, 1, len - 1);
					}
				}
			}
		} catch (IOException e) {
			if (this.connected) {
				this.log.error("[{}] read error on {}.", getLogHeader(), this.portName, e);
			}
		}
		// Reached on end of stream or a read error while still connected; disconnect then closes
		// the port and calls notifyConnectionState(false).
		if (this.connected) {
			try {
				disconnect();
			} catch (Exception e) {
				this.log.warn("[{}] error disconnecting.", getLogHeader(), e);
			}
		}
	}

	/**
	 * Blocks until b is full; end of stream in mid-frame becomes an IOException that ends the
	 * reader loop.
	 */
	private static void readFully(InputStream in, byte[] b) throws IOException {
		for (int off = 0; off < b.length;) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) {
				throw new IOException("FT1.2 port closed.");
			}
			off += n;
		}
	}

	private void closePort() {
		SerialPort p = this.port;
		this.port = null;
		this.in = null;
		this.out = null;
		if (p != null) {
			p.close();
		}
	}
}
