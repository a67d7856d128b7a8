/*
 * Implements the client side of a WebSocket connection over a plain socket, on top of the TCP
 * connection base. doSetup runs the HTTP upgrade handshake on the calling thread: sendHandshake
 * writes the request, then receiveHandshake checks the status line, headers and
 * Sec-WebSocket-Accept. Only after that does a reader thread start in run. run parses each frame
 * header, stores the payload length in incommingPayloadLen for createIncommingPacket, and hands
 * each frame to the inherited data, ping or pong handling; any error closes the connection with
 * reason 2. Outgoing data frames are built in place in buffers from createOutgoingPacket, whose
 * first 8 bytes are kept free for the header and mask key.
 */
package com.zalnoren.mprm.net.impl.websocket.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;
import com.zalnoren.mprm.net.message.OpenConnectionException;
import com.zalnoren.mprm.net.transport.URLParser;
import com.zalnoren.util.encode.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Random;

public class FwWebSocketConnection extends TcpConnection implements Runnable {
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Payload length of the frame whose header run parsed last; createIncommingPacket reads
	 * exactly this many bytes.
	 */
	private int incommingPayloadLen;
	/**
	 * Kept after the handshake request so compareKey can recompute the expected accept value.
	 */
	private String secWebSocketKey;
	/**
	 * Handshake response headers keyed by lower-cased name; a repeated name keeps only its last
	 * value.
	 */
	private Hashtable headers = new Hashtable(8);
	private static Random random = new Random();
	private static final byte FRAME_TYPE_TEXT = 0x1;
	private static final byte FRAME_TYPE_BINARY = 0x2;
	private static final byte FRAME_TYPE_CLOSE = 0x8;
	private static final byte FRAME_TYPE_PING = 0x9;
	private static final byte FRAME_TYPE_PONG = 0xA;
	/**
	 * 0x89 is FIN plus opcode 9; the zero second byte means no mask and an empty payload.
	 */
	private static final byte[] PING_FRAME = new byte[] { (byte) 0x89, 0 /*mask:0, payload lenght:0*/ };
	private static final byte[] PONG_FRAME = new byte[] { (byte) 0x8A, 0 /*mask:0, payload lenght:0*/ };

	public FwWebSocketConnection(TcpFactory factory, String url, Socket socket) throws IOException {
		super(factory, url, socket, null, (byte) 1);
	}

	public int getVersion() {
		return 3;
	}

	protected void doSetup() throws IOException {
		super.doSetup();

		// set SO timeout to 0 for proper reading from socket
		socket.setSoTimeout(0);

		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());

		// Only state 1 is handled; the reader thread starts after the handshake has been fully
		// read, so run never sees handshake bytes.
		switch (state) {
			case 1 :
				sendHandshake(output);
				receiveHandshake(input);
				// start reading socket
				new Thread(this, "TCP socket reader: " + url).start();
				break;
			default :
				throw new IOException("Unknown initial state: " + state);
		}
	}

	public void run() {
		while (state != 5) {
			try {
				// Blocks without limit because SO timeout is 0; the byte holds FIN, three reserved
				// bits and the opcode.
				int opcode = input.read();
				if (opcode == -1) {
					// server closed the connection
					close(1, null);
					return;
				}

				// The upper nibble must be exactly 0x80 (FIN set, no reserved bits), so
				// continuation frames are rejected.
				if ((opcode & 0xF0) != 0x80) {
					throw new IOException("Fragmentation is not supported. The received opcode byte is: " + opcode);
				}
				opcode = opcode & 0x0F;
				// The mask bit is dropped; 126 means a 16-bit length follows, e.g. 126 then 0x01
				// 0x2C gives 300.
				incommingPayloadLen = input.read() & 0x7F;
				if (incommingPayloadLen == 127) {
					throw new IOException("Fragments with data size > 64K are not supported.");
				}
				if (incommingPayloadLen == 126) {
					incommingPayloadLen = readUnsignedShort(input);
				}

				// The mtu here is the one set in receiveHandshake.
				if (incommingPayloadLen > mtu) {
					throw new IOException("Received a packet bigger than the connectin MTU: " + incommingPayloadLen + " > " + mtu);
				}

				switch (opcode) {
					case FRAME_TYPE_TEXT :
					case FRAME_TYPE_BINARY :
						processData();
						break;
					case FRAME_TYPE_PING :
						processPing();
						break;
					case FRAME_TYPE_PONG :
						processPong();
						break;
					default :
						throw new IOException("Unexpected fragment opcode: " + opcode);
				}
			} catch (Throwable thr) {
				// Every failure, including the frame checks above, is logged and turned into
				// close(2, ...).
				factory.log.debug(this + ": error reading socket.", thr);
				String message = thr.getMessage();
				// an error occurred - close the connection
				close(2, "IOException while reading socket" + (message != null ? ": " + message : "."));
			}
		}
		if (factory.log.isDebugOn()) {
			factory.log.debug(this + " stopped reading socket.", null);
		}
	}

	/**
	 * Synchronized on this, like sendData, so a control frame is never written into the middle of
	 * a data frame.
	 */
	protected synchronized void sendPing() {
		sendControlMessage(PING_FRAME);
	}

	protected synchronized void sendPong() throws IOException {
		sendControlMessage(PONG_FRAME);
	}

	//send data packets
	protected synchronized void sendData(TcpPacket packet) throws IOException {
		// The header is right-aligned so it always ends at index 7; e.g. len 10 writes 16 bytes
		// from index 2: 0x82, 0x8A, four mask bytes, then the payload.
		int len = packet.consumed();
		byte[] block = packet.packet();
		final int offset;
		//fill in packet lenght
		if (len < 126) {
			//2 bytes for header
			offset = 2;
			// second byte: mask bit set, 7-bit payload length
			block[3] = (byte) (0x80 | len);
		} else {
			//header bytes + extended payload lenght = 2bytes
			offset = 0;
			// second byte 0xFE: mask bit set, payload len 126 for 16-bit payload len
			block[1] = (byte) 0xFE;
			//2 bytes for length
			putUnsignedShort(block, 2, len);
		}
		// fin=1, RSV1=0, RSV2=0, RSV3=0, opcode=2
		block[offset] = (byte) 0x82;
		// 4 bytes for mask key, data starts at index 8
		int maskKey = random.nextInt();
		// Mask key goes big-endian into bytes 4 to 7, the same byte order maskData applies it in.
		putUnsignedInt(block, 4, maskKey);
		// The third argument is an end index, so exactly len bytes from index 8 are masked.
		maskData(block, 8, len + 8, maskKey);
		// send data;
		output.write(block, offset, len + 8 - offset);
		output.flush();
		// the packet is completelly sent - dispose and free the bytes buffer
		packet.dispose();
	}

	protected TcpPacket createIncommingPacket() throws IOException {
		byte[] data = factory.getBuffer();
		// readFully throws EOFException if the stream ends before the whole payload has arrived.
		input.readFully(data, 0, incommingPayloadLen);
		return new TcpPacket(data, incommingPayloadLen, this, false);
	}

	protected TcpPacket createOutgoingPacket() {
		byte[] buffer = factory.getBuffer();
		// Data starts at offset 8, leaving room for the longest header sendData writes in front of
		// it.
		return new TcpPacket(buffer, 8, mtu - 8, this, true);
	}

	protected void doClose(int reason) {
	}

	protected Object getStateLock() {
		// The connection's state lock is this, the same monitor the synchronized send methods
		// hold.
		return this;
	}

	// --------------------------------- Private Methods Section --------------------------------------------------------------------

	private void sendControlMessage(byte[] frame) {
		try {
			output.write(frame);
			output.flush();
		} catch (IOException ioe) {
			String message = ioe.getMessage();
			close(2, "IOException while sending ping/pong: " + (message != null ? ": " + message : "."));
		}
	}

	private void sendHandshake(DataOutputStream output) throws IOException {
		String host = URLParser.getHost(url);
		// 80 is the fallback port, and the Host header always states the port explicitly.
		int remotePort = URLParser.getIntPort(url, 80);
		// The key must exist before it is written below and before compareKey runs.
		generateSecWebSocketKey();

		output.write("GET /message HTTP/1.1\r\n".getBytes());
		output.write(("Host: " + host + ":" + remotePort + "\r\n").getBytes());
		output.write("Upgrade: websocket\r\n".getBytes());
		output.write("Connection: Upgrade\r\n".getBytes());
		output.write(("Sec-WebSocket-Key: " + secWebSocketKey + "\r\n").getBytes());
		output.write("Sec-WebSocket-Version: 13\r\n".getBytes());
		output.write("\r\n".getBytes());
		output.flush();
		if (factory.log.isDebugOn()) {
			factory.log.debug("Sent HandShake", null);
		}
	}

	private void receiveHandshake(DataInputStream input) throws IOException {
		// The status line comes first, then header lines until an empty line or end of stream.
		processResultLine(input.readLine());
		while (true) {
			String line = input.readLine();
			if (line == null) {
				break;
			}
			line = line.trim();
			if (line.length() == 0) {
				//empty line - header complete
				break;
			}
			parseHandshakeHeader(line);
		}

		// Matching is a lower-cased substring test, e.g. 'Connection: keep-alive, Upgrade' passes
		// the second check.
		checkMandatoryHeader("upgrade", "websocket");
		checkMandatoryHeader("connection", "upgrade");
		compareKey();
		// The mtu is set only once the handshake has been accepted.
		mtu = factory.defaultMtu;
		if (factory.log.isDebugOn()) {
			factory.log.debug("Using mtu: " + mtu, null);
		}
	}

	private static void putUnsignedShort(byte[] block, int off, int data) {
		// Big-endian: 300 is stored as 0x01, 0x2C.
		block[off++] = (byte) (data >>> 8);
		block[off++] = (byte) data;
	}

	private static void putUnsignedInt(byte[] block, int off, int data) {
		block[off++] = (byte) (data >>> 24);
		block[off++] = (byte) (data >>> 16);
		block[off++] = (byte) (data >>> 8);
		block[off++] = (byte) data;
	}

	private static int readUnsignedShort(DataInputStream input) throws IOException {
		// Masking removes the sign: bytes 0x80 0x00 read as -32768 and become 32768.
		return input.readShort() & 0xFFFF;
	}

	private void processResultLine(String line) throws IOException {
		factory.log.debug("Result line - " + line);
		if (line == null) {
			throw new IOException("Missing HTTP response line!");
		}
		line = line.trim();
		if (!line.startsWith("HTTP/")) {
			throw new IOException("Invalid HTTP response line: " + line);
		}

		try {
			int beginIndex = line.indexOf(' ');
			if (beginIndex <= 0) {
				throw new IOException("Invalid HTTP response line: " + line);
			}

			// e.g. 'HTTP/1.1 101 Switching Protocols' has its space at index 8, giving code '101';
			// a code shorter than 3 characters or a non-numeric one makes substring or parseInt
			// throw, which is reported as an invalid line.
			String httpCode = line.substring(beginIndex + 1).trim();
			httpCode = httpCode.substring(0, 3);
			if (!httpCode.equals("101")) {
				throw new OpenConnectionException("Error Server Response: " + httpCode, Integer.parseInt(httpCode));
			}
		} catch (RuntimeException e) {
			throw new IOException("Invalid HTTP response line: " + line);
		}
	}

	private void parseHandshakeHeader(String line) throws IOException {
		if (factory.log.isDebugOn()) {
			factory.log.debug(this + " Request header - " + line);
		}
		int index = line.indexOf(':');
		// A line with no colon, or with a colon at index 0 (an empty name), is rejected.
		if (index <= 0) {
			throw new IOException("Invalid HTTP header: " + line);
		}

		// Only the first colon splits, e.g. 'Upgrade: websocket' becomes 'upgrade' -> 'websocket'.
		headers.put(line.substring(0, index).trim().toLowerCase(), //
		                    line.substring(index + 1).trim());
	}

	private void checkMandatoryHeader(String key, String value) throws IOException {
		String headerValue = (String) headers.get(key);
		if (headerValue == null) {
			throw new IOException("Missing mandatory WebSocket header: " + key);
		}

		// A null value checks only that the header is present.
		if (value != null) {
			if (headerValue.toLowerCase().indexOf(value) == -1) {
				throw new IOException("The value of mandatory WebSocket header '" + key + "' must be " + value);
			}
		}
	}

	private void generateSecWebSocketKey() {
		byte[] data = new byte[16];
		random.nextBytes(data);
		// 16 random bytes, Base64-encoded.
		secWebSocketKey = new String(Base64.encode(data, -1));
	}

	private void compareKey() throws IOException {
		String received = (String) headers.get("Sec-WebSocket-Accept".toLowerCase());
		if (received == null) {
			throw new IOException("Missing 'Sec-WebSocket-Accept' header!");
		}
		// The expected accept value is Base64 of the SHA-1 of the sent key joined with the GUID
		// fixed by the WebSocket protocol.
		String key = secWebSocketKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		String toCompare;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(key.getBytes());
			byte[] hash = md.digest();
			toCompare = new String(Base64.encode(hash, -1));
		} catch (Throwable e) {
			// just log error
			factory.log.error(e.toString(), e);
			return;
		}

		// Exact, case-sensitive comparison.
		if (!received.equals(toCompare)) {
			throw new IOException("The returned value of 'Sec-WebSocket-Accept' header does not match!");
		}
	}

	private void maskData(byte[] block, int offset, int len, int maskKey) {
		for (int i = 0; i < len - offset; ++i) {
			//3-0, 3-1,3-2,3-3,3-0
			block[offset + i] ^= (byte) (((maskKey >>> ((3 - (i % 4)) << 3)) & 0xFF));
		}
	}
}
