package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows work with services based on point-to-point connections.
 * <p>
 * Allows to construct and interpret APDU services.<br>
 * In order to make P2P requests, you have to subscribe this handler for the
 * frame events of the link driver. <br>
 * Events coming from other drivers are ignored.
 * 
 */
public class P2PConnectedService implements EventHandler {

	/**
	 * Declaration of Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(P2PConnectedService.class);

	/**
	 * Value of the connection time-out
	 */
	private static final int CON_TIMEOUT_MILLIS = 6000;

	/**
	 * Constant for the ack timeout
	 */
	private static final int ACK_TIMEOUT_MILLIS = 2000;

	/**
	 * Constant for the response timeout
	 */
	private static final int RES_TIMEOUT_MILLIS = 3000;

	/**
	 * Time in milliseconds a connection is kept open once it idles
	 */
	private int connectionTTL = CON_TIMEOUT_MILLIS;

	/**
	 * Connection ack timeout
	 */
	private int connectionAckTimeout = ACK_TIMEOUT_MILLIS;

	/**
	 * Reference to the link layer instance
	 */
	final DataLink link;

	/**
	 * Connections to remote physical addresses.
	 */
	private final List<P2PConnection> connections = new ArrayList<P2PConnection>(5);

	/**
	 * Creates a new instance of <code>P2PConnectedService</code> using the
	 * specified link layer driver with default settings.
	 * 
	 * @param link
	 *            the layer driver
	 */
	public P2PConnectedService(DataLink link) {
		this(link, CON_TIMEOUT_MILLIS, ACK_TIMEOUT_MILLIS);
	}

	/**
	 * Creates a new instance of <code>P2PConnectedService</code> using the
	 * specified arguments.
	 * 
	 * @param link
	 *            the layer driver
	 * @param connectionTTLMillis
	 *            number of milliseconds a connection is kept open once it idles
	 * @param connectionAckTimeoutMillis
	 *            number of milliseconds to wait for acknowledge of an attempt
	 *            to connect
	 */
	public P2PConnectedService(DataLink link, int connectionTTLMillis, int connectionAckTimeoutMillis) {
		this.link = link;
		connectionTTL = connectionTTLMillis;
		connectionAckTimeout = connectionAckTimeoutMillis;
	}

	/**
	 * Returns number of milliseconds a connection is kept open once it idles.
	 * 
	 * @return number of milliseconds
	 */
	public final int getConnectionTTL() {
		return connectionTTL;
	}

	/**
	 * Sets the number of milliseconds a connection is kept open once it idles.
	 * 
	 * @param millis
	 *            number of milliseconds
	 */
	public final void setConnectionTTL(int millis) {
		connectionTTL = millis;
	}

	/**
	 * Returns number of milliseconds to wait for acknowledge of an attempt to
	 * connect.
	 * 
	 * @return number of milliseconds
	 */
	public final int getConnectionAckTimeout() {
		return connectionAckTimeout;
	}

	/**
	 * Sets the number of milliseconds to wait for acknowledge of an attempt to
	 * connect.
	 * 
	 * @param millis
	 *            number of milliseconds
	 */
	public final void setConnectionAckTimeout(int millis) {
		connectionAckTimeout = millis;
	}

	// APPLICATION
	// LAYER
	/**
	 * KNX service. Creates telegram to read ADC value from remote device at the
	 * given address. The connection is opened if needed.
	 * 
	 * @param address
	 *            destination address.
	 * @param priority
	 * @param channel
	 * @param numOfReads
	 *            the number of reads from ADC. According to specification must
	 *            be within 1..127 range.
	 * @return read ADC data.
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public final int A_ADC_Read(int address, int priority, int channel, int numOfReads, boolean ackReq)
			throws IOException, InterruptedException {
		// Channel is masked to 6 bits and ORed into the APCI. For example, channel 5 gives 0x185.
		// The read count goes in the single data byte.
		int apci = 0x180 | channel & 0x3f;
		byte[] lData = new byte[] { (byte) (numOfReads & 0xff) };
		L_Data_cEMI response = T_Data_Connected(address, priority, apci, lData, ackReq);
		apci = response.getAPCI();
		lData = response.getDataLong();
		// The response APCI must have bits in 0x1c0 set. Its low 6 bits must echo the requested
		// channel.
		if (0 == (apci & 0x1c0)) throw new IOException("Invalid APCI code in response");
		int lChannel = apci & 0x3f;
		if (lChannel != channel) throw new IOException("Invalid channel number in response data");
		int readCount = lData[0] & 0xff;
		// A zero read count signals an error. The value is then the two bytes following the count.
		if (readCount == 0) throw new IOException("The returned zero for read count, which is error");
		// The read count is only checked for the error value zero.
		return KnxUtil.read2(lData, 1);
	}

	/**
	 * KNX service. Creates telegram to read length bytes from remote device
	 * memory starting at the specified address. The connection is opened if
	 * needed.
	 * 
	 * @param address
	 *            destination address.
	 * @param priority
	 * @param length
	 * @param memoryAddress
	 * @return the read data.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final byte[] A_Memory_Read(int address, int priority, int length, int memoryAddress, boolean ackReq)
			throws IOException, InterruptedException {
		// Length is masked to 4 bits, so only 0..15 bytes can be requested. For example, 20
		// becomes 4.
		int apci = 0x200 | length & 0xf;
		byte[] lData = new byte[] { (byte) ((memoryAddress >> 8) & 0xff), (byte) ((memoryAddress >> 0) & 0xff), };
		L_Data_cEMI response = T_Data_Connected(address, priority, apci, lData, ackReq);
		apci = response.getAPCI();
		lData = response.getDataLong();
		if (0 == (apci & 0x240)) throw new IOException("Invalid APCI code in response");
		// The low nibble of the APCI gives the returned byte count. The data holds a 2-byte
		// address followed by exactly that many bytes.
		int lLen = apci & ~0x240 & 0xf;
		if (lLen == 0) throw new IOException("The remote device reported error, length = 0");
		if (lLen != lData.length - 2) throw new IOException("Invalid length of response data");
		int lAddr = KnxUtil.read2(lData, 0);
		if (lAddr != memoryAddress) throw new IOException("The returned memory address doesn't match the request");
		byte[] ret = new byte[lLen];
		System.arraycopy(lData, 2, ret, 0, lLen);
		return ret;
	}

	/**
	 * KNX service. Creates telegram to write data to remote device memory. The
	 * connection is opened if needed.
	 * 
	 * @param address
	 *            destination address.
	 * @param priority
	 * @param memoryAddress
	 * @param length
	 * @param data
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final void A_Memory_Write(int address, int priority, int memoryAddress, int length, byte[] data,
			boolean ackReq) throws IOException, InterruptedException {
		int apci = 0x280 | length & 0xf;
		// The buffer is sized from length, not from data. Shorter data leaves zero padding, and
		// longer data is truncated to length.
		byte[] lData = new byte[length + 2];
		lData[0] = (byte) ((memoryAddress >> 8) & 0xff);
		lData[1] = (byte) ((memoryAddress >> 0) & 0xff);
		System.arraycopy(data, 0, lData, 2, (length < data.length ? length : data.length));
		T_Data_Connected(address, priority, apci, lData, ackReq);
	}

	/**
	 * KNX service. Creates telegram to read length bytes from remote device user
	 * memory starting at the specified address. The connection is opened if
	 * needed.
	 * 
	 * @param address
	 *            destination address.
	 * @param priority
	 * @param memoryAddress
	 * @param length
	 * @return the read data
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InterruptedException
	 */
	public final byte[] A_UserMemory_Read(int address, int priority, int memoryAddress, int length, boolean ackReq)
			throws IOException, InterruptedException {
		// User memory read carries the 4-bit length in the first data byte, followed by a 2-byte
		// big-endian address.
		int apci = 704;
		byte[] lData = new byte[] { (byte) (length & 0xf), (byte) ((memoryAddress >> 8) & 0xff),
				(byte) ((memoryAddress >> 0) & 0xff), };
		L_Data_cEMI response = T_Data_Connected(address, priority, apci, lData, ackReq);
		apci = response.getAPCI();
		lData = response.getDataLong();
		if (apci != 705) throw new IOException("Invalid APCI code in response");
		int lLen = lData[0] & 0xf;
		if (lLen == 0) throw new IOException("The remote device reported error, length = 0");
		// The response holds a length byte, a 2-byte address, then lLen bytes. The total must be
		// exactly lLen + 3.
		if (lLen != lData.length - 3) throw new IOException("Invalid length of response data");
		int lAddr = KnxUtil.read2(lData, 1);
		if (lAddr != memoryAddress) throw new IOException("The returned memory address doesn't match the request");
		byte[] ret = new byte[lLen];
		System.arraycopy(lData, 3, ret, 0, lLen);
		return ret;
	}

	/**
	 * KNX service. Creates telegram to write data to remote device user memory.
	 * The connection is opened if needed.
	 * 
	 * @param address
	 *            of the device to write data
	 * @param priority
	 *            telegram's priority
	 * @param memoryAddress
	 *            place where to write data
	 * @param length
	 *            of the memory
	 * @param data
	 *            to be written
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InterruptedException
	 */
	public final void A_UserMemory_Write(int address, int priority, int memoryAddress, int length, byte[] data,
			boolean ackReq) throws IOException, InterruptedException {
		int apci = 706;
		byte[] lData = new byte[length + 3];
		// Here the length byte is masked with 0xff, not 0xf, unlike the read request.
		lData[0] = (byte) (length & 0xff);
		lData[1] = (byte) ((memoryAddress >> 8) & 0xff);
		lData[2] = (byte) ((memoryAddress >> 0) & 0xff);
		System.arraycopy(data, 0, lData, 3, (length < data.length ? length : data.length));
		T_Data_Connected(address, priority, apci, lData, ackReq);
	}

	/**
	 * KNX service. Creates telegram to retrieve Manufacturer Information block
	 * value from device at the given address. The connection is opened if
	 * needed.
	 * 
	 * @param address
	 *            device address
	 * @param priority
	 *            telegram's priority
	 * @return manufacturer information
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public final byte[] A_UserManufacturerInfo_Read(int address, int priority, boolean ackReq) throws IOException,
			InterruptedException {
		int apci = 709;
		byte[] lData = null;
		L_Data_cEMI response = T_Data_Connected(address, priority, apci, lData, ackReq);
		return response.getDataLong();
	}

	/**
	 * KNX service. Creates new telegram to indicate that an application should be
	 * restarted.
	 * 
	 * @param address
	 * @param priority
	 */
	/*
	 * Does not wait for a response, as the device restarts instead of
	 * responding.
	 */
	public final void A_Restart(int address, int priority, boolean ackReq) throws IOException, InterruptedException {
		int apci = 896;
		byte[] lData = null;
		// Passing false skips the response wait, and null is returned.
		T_Data_Connected(address, priority, apci, lData, ackReq, false);
	}

	/**
	 * KNX service. Creates telegram to master reset device at the given address.
	 * The connection is opened if needed. <br>
	 * The erase code and channel number are passed to the KNX device as they are.
	 * 
	 * @param address
	 *            device address
	 * @param priority
	 *            telegram's priority
	 * @param eraseCode
	 *            provided as byte
	 * @param channelNumber
	 *            as a byte, specifies channel's number to be reset.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final void A_Master_Reset(int address, int priority, boolean ackReq, byte eraseCode, byte channelNumber)
			throws IOException, InterruptedException {
		int apci = 897;
		byte[] lData = new byte[] { eraseCode, channelNumber };
		T_Data_Connected(address, priority, apci, lData, ackReq);
	}

	// APPLICATION
	// LAYER
	/**
	 * KNX service. Creates telegram to request for authorization of the connected
	 * device at the given address. The connection is opened if needed.
	 * 
	 * @param address
	 *            destination address.
	 * @param priority
	 * @param key
	 *            authorisation key (4 bytes long)
	 * @return the level (0 to 3, 3 is highest)
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public final int A_Authorize_Request(int address, int priority, int key, boolean ackReq) throws IOException,
			InterruptedException {
		int apci = 977;
		// The first data byte is 0, followed by the key as 4 big-endian bytes. The returned level
		// is the first byte of the response.
		byte[] lData = new byte[] { 0, (byte) ((key >> 24) & 0xff), (byte) ((key >> 16) & 0xff),
				(byte) ((key >> 8) & 0xff), (byte) ((key >> 0) & 0xff), };
		L_Data_cEMI response = T_Data_Connected(address, priority, apci, lData, ackReq);
		// A response with empty data makes this index throw.
		return response.getDataLong()[0] & 0xff;
	}

	/**
	 * KNX service. Creates telegram to set the authorization key for the connected
	 * device at the given address. The connection is opened if needed.
	 * <p>
	 * Important: The returned level is not checked here.
	 * 
	 * @param address
	 *            destination address.
	 * @param priority
	 * @param level
	 *            (0 to 3, 3 is highest)
	 * @param key
	 *            authorization Key (4 bytes)
	 * @return the level returned by the device
	 */
	public final int A_Key_Write(int address, int priority, int level, int key, boolean ackReq) throws IOException,
			InterruptedException {
		int apci = 979;
		byte[] lData = new byte[] { (byte) (level & 0xff), (byte) ((key >> 24) & 0xff), (byte) ((key >> 16) & 0xff),
				(byte) ((key >> 8) & 0xff), (byte) ((key >> 0) & 0xff), };
		L_Data_cEMI response = T_Data_Connected(address, priority, apci, lData, ackReq);
		return response.getDataLong()[0] & 0xff;
	}

	// TRANSPORT LAYER
	/**
	 * Common for all implemented P2P services method allowing to send connection
	 * frames to be processed by the remote KNX device. The connection is opened
	 * if needed.
	 * 
	 * @param address
	 *            the destination address.
	 * @param priority
	 * @param apci
	 *            service type
	 * @param data
	 *            to be sent.
	 * @param ackReq
	 *            if acknowledge of received frame is needed
	 * @return the response frame
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InterruptedException
	 */
	public final L_Data_cEMI T_Data_Connected(int address, int priority, int apci, byte[] data, boolean ackReq)
			throws IOException, InterruptedException {
		return T_Data_Connected(address, priority, apci, data, ackReq, true);
	}

	/**
	 * Common for all implemented P2P services method allowing to send connection
	 * frames to be processed by the remote KNX device. The connection is opened
	 * if needed.
	 * 
	 * @param address
	 *            the destination address.
	 * @param priority
	 * @param apci
	 *            service type
	 * @param data
	 *            to be sent.
	 * @param waitForResponse
	 *            flag
	 * @return the response frame, or null if not waiting for a response
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InterruptedException
	 */
	private L_Data_cEMI T_Data_Connected(int address, int priority, int apci, byte[] data, boolean ackReq,
			boolean waitForResponse) throws IOException, InterruptedException {
		// This creates the connection when absent. It connects only if it is not alive, so
		// repeated calls reuse an open link.
		P2PConnection connection = this.getConnection(address, true);
		if (!connection.isAlive()) connection.connect();
		// The frame object is shared per connection, so building, sending and waiting happen under
		// one lock. Concurrent requests to the same address are serialised.
		synchronized (connection.sync) {
			connection.frame.reset();
			connection.frame.setMessageCode(17);
			connection.frame.setDAF(false);
			connection.frame.setDestination(address);
			connection.frame.setPriority(priority);
			connection.frame.setAckRequested(ackReq);
			connection.frame.setAPCI(apci);
			connection.frame.setDataLong(data);
			// Clearing the previous response before sending means a late frame from an earlier
			// request cannot satisfy this wait. It can still arrive between this line and the
			// wait.
			connection.responseFrame = null;
			connection.request(connection.frame);
			if (waitForResponse)
				return waitForResponse(connection);
			else
				return null;
		}
	}

	/**
	 * Common for all implemented P2P services method allowing to send connection
	 * frames to be processed by the remote KNX device. The connection is opened
	 * if needed.
	 * 
	 * @param address
	 *            the destination address.
	 * @param priority
	 * @param apci
	 *            service type
	 * @param data
	 *            to be sent.
	 * @return the response frame
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public final L_Data_cEMI T_Data_Connected(int address, int priority, int apci, int data, boolean ackReq)
			throws IOException, InterruptedException {
		P2PConnection connection = this.getConnection(address, true);
		if (!connection.isAlive()) connection.connect();
		synchronized (connection.sync) {
			connection.frame.reset();
			connection.frame.setMessageCode(17);
			connection.frame.setDAF(false);
			connection.frame.setDestination(address);
			connection.frame.setPriority(priority);
			connection.frame.setAckRequested(ackReq);
			connection.frame.setAPCI(apci);
			connection.frame.setDataShort(data);
			connection.responseFrame = null;
			connection.request(connection.frame);
			return waitForResponse(connection);
		}
	}

	/**
	 * Wait for response on the connection.
	 * 
	 * @param connection
	 * @return the response value.
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private L_Data_cEMI waitForResponse(final P2PConnection connection) throws InterruptedException, IOException {
		synchronized (connection.sync) {
			final long millis = RES_TIMEOUT_MILLIS;
			// Loop instead of a single wait so that early wake-ups do not end the wait. Each pass
			// subtracts the time actually spent, so the total stays within RES_TIMEOUT_MILLIS, and
			// the loop exits as soon as a response frame has been stored.
			for (long timeNeeded = millis; connection.responseFrame == null && timeNeeded > 0;) {
				final long time = Time.getTick();
				connection.sync.wait(timeNeeded);
				timeNeeded -= Time.getTick() - time;
			}
		}
		// The response is read outside the lock. A frame arriving after the timeout but before
		// this read is still accepted.
		L_Data_cEMI response = connection.responseFrame;
		if (response == null) throw new IOException("Unable to receive response.");
		// The response is matched by source address only. Its APCI is checked by each calling
		// service.
		if (response.getSource() != connection.frame.getDestination()) throw new IOException(
				"Invalid response, coming from address " + response.getSource() + " but should come from " +
						connection.frame.getDestination());
		return response;
	}

	/**
	 * Closes all connections with other devices.
	 */
	public final void closeConnections() {
		final List<P2PConnection> list;
		synchronized (this.connections) {
			// The list is copied and cleared under the lock, and disconnects run outside it. Slow
			// disconnects therefore do not block lookups or incoming events.
			list = new ArrayList<P2PConnection>(this.connections.size());
			list.addAll(this.connections);
			this.connections.clear();
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			P2PConnection current = list.get(i);
			try {
				current.disconnect();
			} catch (Exception e) {
				// A failed disconnect is logged only when the connection still reports itself
				// alive.
				if (current.isAlive()) {
					LOGGER.warn("[P2PConnectedService] Failed to disconnect from address {}.",
							KnxUtil.toString(current.address, 3, '.', false), e);
				}
			}
		}
	}

	/**
	 * Opens a connection to the given address.
	 * 
	 * @param address
	 *            the device address
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final void openConnection(int address) throws IOException, InterruptedException {
		this.getConnection(address, true).connect();
	}

	/**
	 * Disconnects, then closes the connection to this physical address if such
	 * exists.
	 * 
	 * @param address
	 */
	public final void closeConnection(final int address) {
		P2PConnection connection = null;
		synchronized (this.connections) {
			for (int i = this.connections.size() - 1; i >= 0; i--) {
				P2PConnection current = this.connections.get(i);
				if (address == current.address) {
					connection = current;
					// Removal is by object while iterating backwards. Other dead connections are
					// pruned in the same pass.
					this.connections.remove(connection);
				} else if (!current.isAlive()) this.connections.remove(i);
			}
		}

		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {
				LOGGER.warn("[P2PConnectedService] Failed to disconnect from address {}.",
						KnxUtil.toString(address, 3, '.', false), e);
			}
		}
	}

	/**
	 * Event handler, listening the incoming data frames and calling the
	 * responsible connection object.
	 * 
	 * @param cemiFrame
	 *            the incoming frame
	 */
	public final void handleEvent(cEMI cemiFrame) {
		if (cemiFrame instanceof L_Data_cEMI) {
			L_Data_cEMI frame = (L_Data_cEMI) cemiFrame;
			// A frame is accepted only from a non-zero source, with an individual destination, and
			// with one of the top two TPCI bits set. Group telegrams and unnumbered data never
			// reach a connection.
			if (this.isConnected(frame)) {
				P2PConnection connection = this.getConnection(frame.getSource(), false);
				if (connection != null) {
					// The connection decides whether the frame is an application response. Frames
					// it treats otherwise, such as acks or control frames, leave responseFrame
					// untouched.
					boolean isResponse = connection.dataEvent(frame);
					if (isResponse) {
						LOGGER.debug("[P2PConnectedService] Got response: {}.", frame);
						synchronized (connection.sync) {
							connection.responseFrame = frame;
							// only notify if a request was sent before this, or else no one is waiting.
							if (connection.ackReceived != null) connection.sync.notifyAll();
						}
					}
				} else if (LOGGER.isDebugEnabled()) LOGGER.debug(
						"[P2PConnectedService] No connection with physical address {} to handle received frame {}.",
						KnxUtil.toString(frame.getSource(), 3, '.', false), frame);
			}
		}
	}

	/**
	 * Calls handleEvent(L_Data_cEMI) if the incoming frame is connection frame.
	 */
	public final void handleEvent(Event event) {
		// The driver is compared by reference. Events from any other link instance are dropped
		// before the topic is examined.
		if (this.link != event.getProperty("driver")) return;

		String topic = event.getTopic();
		if ("com/zalnoren/mbs/services/knx/layerData/FrameEvent".equals(topic)) {
			Object lFrame = event.getProperty("frame");
			if (lFrame instanceof L_Data_cEMI) {
				LOGGER.debug("[P2PConnectedService] Received frame event {}.", lFrame);
				L_Data_cEMI frame = (L_Data_cEMI) lFrame;
				if (this.isConnected(frame)) this.handleEvent(frame);
			}
		}
		else if ("com/zalnoren/mbs/services/knx/layerData/DisconnectEvent".equals(topic)) {
			synchronized (this.connections) {
				// After a link disconnect, every connection is forgotten without sending
				// disconnect frames.
				this.connections.clear();
			}
		}
	}

	/**
	 * Gets the connection object corresponding to the specified physical address.
	 * 
	 * @param address
	 *            the physical address
	 * @param create
	 *            a new connection if none exist
	 * @return the connection, which may be potentially not connected.
	 */
	private P2PConnection getConnection(final int address, final boolean create) {
		P2PConnection connection = null;
		synchronized (this.connections) {
			// Iterating backwards lets dead connections be removed by index during the same scan
			// that looks up the address.
			for (int i = this.connections.size() - 1; i >= 0; i--) {
				P2PConnection current = this.connections.get(i);
				if (address == current.address) connection = current;
				else if (!current.isAlive()) this.connections.remove(i);
			}
			// The lookup and the creation share one lock, so two threads cannot create two
			// connections for the same address.
			if (create && connection == null) {
				// New connections take the current TTL and ack timeout. Existing connections keep
				// the values they were created with.
				connection = new P2PConnection(address, this, this.connectionTTL, this.connectionAckTimeout);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("[P2PConnectedService] Created connection for address {}.",
							KnxUtil.toString(address, 3, '.', false));
				this.connections.add(connection);
			}
		}
		return connection;
	}

	/**
	 * Returns true if the <code>L_Data_cEMI</code> is related to the established
	 * Point-to-point connection.
	 * 
	 * @param frame
	 *            from the media
	 * @return true if the frame is related to the established connection
	 */
	private boolean isConnected(L_Data_cEMI frame) {
		// Only numbered or control TPCI frames belong to a point-to-point connection.
		return frame.getSource() != 0 && !frame.isDAF() && 0 != (frame.getTPCI() & 0xC0);
	}

}
