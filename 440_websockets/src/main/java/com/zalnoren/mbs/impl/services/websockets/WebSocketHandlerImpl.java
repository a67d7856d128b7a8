/*
 * Runs one WebSocket connection on its own thread. The run loop reads the first byte of each frame
 * from the input stream and hands it, with the socket, to a FrameReader, while the send and close
 * methods encode frames onto the output stream through the synchronized writeBytes. The volatile
 * running flag, set by startHandler, and the connected flag, set by connected, together gate every
 * send. The FrameReader's server-closing mark tells the read loop to stop. Close paths end in
 * terminateConnectionSilently, which closes the streams once, stamps the closing time and
 * unregisters the socket from its application, its listeners, the factory and configuration
 * updates.
 */
package com.zalnoren.mbs.impl.services.websockets;

import com.zalnoren.mbs.impl.services.websockets.frames.FrameReader;
import com.zalnoren.mbs.impl.services.websockets.http.HttpParameters;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.ConfigurationUpdate;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsConfigurationHandler;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.http.AppSession;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketHandler;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.exceptions.BrokenStreamException;
import com.zalnoren.mbs.services.websockets.exceptions.ClosedSocketException;
import com.zalnoren.mbs.services.websockets.exceptions.ProtocolErrorException;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;
import com.zalnoren.mbs.services.websockets.frames.BinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationBinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationTextFrame;
import com.zalnoren.mbs.services.websockets.frames.Frame;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;
import com.zalnoren.mbs.services.websockets.frames.PongFrame;
import com.zalnoren.mbs.services.websockets.frames.TextFrame;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketHandlerImpl extends Thread implements WebSocketHandler, ConfigurationUpdate {

	private final WebSocketFactory webSocketFactory;
	private final WebSocketsConfigurationHandler webSocketsConfigurationHandler;
	private final AppSession appSession;
	private final InputStream input;
	private final OutputStream output;
	private final FrameReader frameReader;
	private final String name;
	/**
	 * Latest server configuration: it is seeded in the constructor from the registration call and
	 * replaced atomically by update whenever the configuration handler pushes a change.
	 */
	private final AtomicReference<WebSocketsServerConfiguration> serverConfiguration;

	/**
	 * Assigned by startHandler before the thread starts; the getters at the end of the class
	 * return null until then.
	 */
	private WebSocket webSocket;
	private volatile boolean running;
	private volatile boolean connected;
	/**
	 * Lets removeWebSocketFromCollections do its work only once, since both
	 * terminateConnectionSilently and the end of run call it.
	 */
	private boolean removedFromCollections;
	/**
	 * A single internal-error close frame, shared by all instances and reused by handleException
	 * for every fatal send failure.
	 */
	private final static CloseFrame CLOSE_FRAME_ERROR = new CloseFrame(Code.INTERNAL_ERROR);

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketHandlerImpl.class);

	public WebSocketHandlerImpl(HttpParameters httpParameters, WebSocketFactory webSocketFactory,
			WebSocketId webSocketId, WebSocketsConfigurationHandler webSocketsConfigurationHandler) {
		super(WebSocketUtil.getThreadName(webSocketId));
		this.webSocketFactory = webSocketFactory;
		this.webSocketsConfigurationHandler = webSocketsConfigurationHandler;
		this.appSession = httpParameters.getAppSession();
		this.input = httpParameters.getInput();
		this.output = httpParameters.getOutput();
		this.frameReader = new FrameReader(input, webSocketFactory);
		// The thread name, built from the socket id in the super call, is cached here for
		// toString.
		this.name = getName();
		this.serverConfiguration = new AtomicReference<WebSocketsServerConfiguration>();
		// Registering for updates returns the current configuration, so the reference is filled
		// before the handler thread ever runs.
		this.serverConfiguration.set(webSocketsConfigurationHandler.addConfigurationUpdate(this));
	}

	/**
	 * Sends fail until this is called: checkIfActive needs both this flag and running to be true.
	 */
	public void connected() {
		connected = true;
	}

	public void stopRunning() {
		running = false;
	}

	/**
	 * Both fields are written before start, and Thread.start orders earlier writes before the new
	 * thread's actions, so run sees them. Calling this twice makes start throw
	 * IllegalThreadStateException.
	 */
	public void startHandler(WebSocket webSocket) {
		this.running = true;
		this.webSocket = webSocket;
		start();
	}

	public boolean isConnected() {
		return running && connected;
	}

	/**
	 * Every send method follows one pattern. checkIfActive throws ServerException outside the try
	 * when the socket is not running or not connected. An IOException from writing becomes
	 * ClosedSocketException. Any other exception goes to handleException, which rethrows only when
	 * the failure is fatal and otherwise returns after reporting it.
	 */
	@Override
	public void sendPing(byte[] data) {
		checkIfActive();
		try {
			writeBytes(new PingFrame(data));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendPong(byte[] data) {
		checkIfActive();
		try {
			writeBytes(new PongFrame(data));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendText(String text) {
		checkIfActive();
		try {
			writeBytes(new TextFrame(text));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Starts a fragmented text message: the frame is built with fin false, so later sendFragment
	 * calls carry the rest, and the one with fin true ends the message.
	 */
	@Override
	public void sendContinuationStart(String text) {
		checkIfActive();
		try {
			writeBytes(new TextFrame(false, text));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendData(byte[] data) {
		checkIfActive();
		try {
			writeBytes(new BinaryFrame(data));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendContinuationStart(byte[] data, int len) {
		checkIfActive();
		try {
			byte[] dest = new byte[len];
			System.arraycopy(data, 0, dest, 0, len);
			writeBytes(new BinaryFrame(false, dest));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendFragment(boolean fin, String fragmentText) {
		checkIfActive();
		try {
			writeBytes(new ContinuationTextFrame(fin, fragmentText));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendFragment(boolean fin, byte[] fragmentData, int off, int len) {
		checkIfActive();
		try {
			writeBytes(new ContinuationBinaryFrame(fin, fragmentData, off, len));
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Every close overload does nothing once running is false, so a second close sends no further
	 * frame.
	 */
	@Override
	public void close() {
		if (!running) {
			return;
		}
		CloseFrame closeFrame = new CloseFrame(Code.NORMAL_CLOSE);
		sendCloseFrame(closeFrame);
	}

	@Override
	public void close(Code code) {
		if (!running) {
			return;
		}
		CloseFrame closeFrame = new CloseFrame(code);
		sendCloseFrame(closeFrame);
	}

	@Override
	public void close(Code code, String reasonText) {
		if (!running) {
			return;
		}
		CloseFrame closeFrame;
		try {
			closeFrame = new CloseFrame(code, reasonText);
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("UnsupportedEncodingException occurred so ignoring "
					+ "the reason and send CloseFrame with code only", e);
			closeFrame = new CloseFrame(code);
		}

		sendCloseFrame(closeFrame);
	}

	@Override
	public void close(CloseFrame closeFrame) {
		if (!running) {
			return;
		}
		sendCloseFrame(closeFrame);
	}

	@Override
	public void sendPing(PingFrame pingFrame) {
		checkIfActive();
		try {
			writeBytes(pingFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendPong(PongFrame pongFrame) {
		checkIfActive();
		try {
			writeBytes(pongFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendText(TextFrame textFrame) {
		checkIfActive();
		try {
			writeBytes(textFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendData(BinaryFrame binaryFrame) {
		checkIfActive();
		try {
			writeBytes(binaryFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendContinuationStart(TextFrame textFrame) {
		checkIfActive();
		try {
			writeBytes(textFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendFragment(ContinuationTextFrame continuationTextFrame) {
		checkIfActive();
		try {
			writeBytes(continuationTextFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendContinuationStart(BinaryFrame binaryFrame) {
		checkIfActive();
		try {
			writeBytes(binaryFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	@Override
	public void sendFragment(ContinuationBinaryFrame continuationBinaryFrame) {
		checkIfActive();
		try {
			writeBytes(continuationBinaryFrame);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * Close listeners are notified first. The FrameReader is then marked as server closing, so the
	 * read loop stops at its next pass. The frame is written and the connection torn down, and a
	 * failure at any step still ends in terminateConnectionSilently.
	 */
	private void sendCloseFrame(CloseFrame closeFrame) {
		try {
			WebSocketUtil.onClose(webSocket, closeFrame.getCode(), closeFrame.getReason());
			frameReader.serverClosing();
			writeBytes(closeFrame);
			terminateConnectionSilently();
		} catch (Exception e) {
			terminateConnectionSilently();
		}
	}

	@Override
	public void terminateConnectionSilently() {
		frameReader.serverClosing();
		if (running) {
			removeWebSocketFromCollections();

			WebSocketUtil.close(input, output);
			webSocket.getWebSocketId().setTimeOfClosing(new Date());
		}
		running = false;
	}

	/**
	 * Both pong methods delegate to the FrameReader, which holds the pong-waiting state for this
	 * connection.
	 */
	public void waitingForPong(boolean wait, PingFrame pingFrame) {
		frameReader.setPongWaiting(wait, pingFrame);
	}

	public int secondsWaitedForPong(PingFrame pingFrame) {
		return frameReader.secondsWaitedForPong(pingFrame);
	}

	/**
	 * Blocks for one byte at a time, and each byte that arrives refreshes the HTTP session's
	 * access time before the FrameReader consumes the rest of the frame. The loop ends when
	 * running turns false, when the FrameReader reports the server is closing, or on a stream,
	 * socket or protocol error. Other exceptions that are not fatal are logged, and reading
	 * continues.
	 */
	public void run() {
		while (running) {
			try {
				if (!frameReader.isServerClosing()) {
					int firstByte = WebSocketUtil.readByte(input);
					accessed();
					frameReader.handleFrame(firstByte, webSocket);
				} else {
					WebSocketUtil.onClose(webSocket, Code.NORMAL_CLOSE, "WebSocket is closing");
					break;
				}
			} catch (BrokenStreamException e) {
				LOGGER.debug("BrokenStreamException occurred, so the WebSocket is closing");
				LOGGER.error(BasicUtils.getStackTrace(e));
				WebSocketUtil.onClose(webSocket, Code.ABNORMAL_CLOSE,
						"BrokenStreamException occurred, so the WebSocket is closing.");
				break;
			} catch (SocketException e) {
				LOGGER.debug("SocketException occurred, so the WebSocket is closing");
				LOGGER.error(BasicUtils.getStackTrace(e));
				WebSocketUtil.onClose(webSocket, Code.NORMAL_CLOSE, "WebSocket is closing");
				break;
			} catch (IOException e) {
				LOGGER.debug("IOException occurred, so the WebSocket is closing");
				LOGGER.error(BasicUtils.getStackTrace(e));
				WebSocketUtil.onClose(webSocket, Code.NORMAL_CLOSE, "WebSocket is closing");
				break;
			} catch (ProtocolErrorException e) {
				LOGGER.error("ProtocolErrorException occurred! Terminating the WebSocket connection", e);
				// The protocol error is reported to the socket's error handling as fatal before
				// the close notification goes out with the protocol-error code.
				WebSocketUtil.webSocketOnError(e, webSocket, true);
				WebSocketUtil.onClose(webSocket, Code.PROTOCOL_ERROR,
						"ProtocolErrorException occurred with message " + e.getMessage() + ", so closing the WebSocket.");
				break;
			} catch (Exception e) {
				LOGGER.debug("Exception occurred!", e);
				LOGGER.error(BasicUtils.getStackTrace(e));
				// When running is already false, the exception is only logged and the while
				// condition then ends the loop. While still running, a fatal exception notifies
				// close listeners, sends an internal-error close frame and stops reading.
				if (running) {
					boolean fatalException = WebSocketUtil.isFatalException(e, webSocketFactory, webSocket);
					if (fatalException) {
						LOGGER.error("Fatal Exception, so terminating the WebSocket connection");
						WebSocketUtil.onClose(webSocket, Code.ABNORMAL_CLOSE,
								"Fatal exception occurred with message " + e.getMessage() + ", so closing the WebSocket.");
						tryToSendCloseFrame(Code.INTERNAL_ERROR, "Internal error!");
						break;
					}
				}
			}
		}
		// Runs on every exit from the loop. The removal after it does nothing if termination
		// already unregistered the socket.
		terminateConnectionSilently();
		removeWebSocketFromCollections();
		LOGGER.info("The WebSocket: {} and its WebSocketHandlerImpl has been stopped and closed", webSocket.getWebSocketId().getId());
	}

	@Override
	public void update(WebSocketsServerConfiguration webSocketsServerConfiguration) {
		serverConfiguration.set(webSocketsServerConfiguration);
	}

	/**
	 * Whatever close throws is dropped, and termination in finally runs either way.
	 */
	private void tryToSendCloseFrame(Code code, String reason) {
		try {
			close(code, reason);
		} catch (Exception ignore) {
		} finally {
			terminateConnectionSilently();
		}
	}

	/**
	 * The session access is keyed by the application URI followed by the individual URI;
	 * connections without an app session skip this.
	 */
	private void accessed() {
		if (appSession != null) {
			appSession.accessed(webSocket.getApplicationUri() + webSocket.getIndividualUri());
		}
	}

	public String toString() {
		return name;
	}

	/**
	 * Reports the exception to the socket's error handling along with its fatal verdict. A fatal
	 * one closes the socket with the shared internal-error frame and rethrows as ServerException;
	 * a non-fatal one returns normally to the calling send method.
	 */
	private void handleException(Exception e) {
		LOGGER.debug("Exception occurred!", e);
		boolean fatalException = WebSocketUtil.isFatalException(e, webSocketFactory, webSocket);
		WebSocketUtil.webSocketOnError(e, webSocket, fatalException);
		if (fatalException) {
			LOGGER.error("Fatal exception occurred so terminating the WebSocketConnection");
			close(CLOSE_FRAME_ERROR);
			throw new ServerException("Fatal exception occurred so the WebSocket connection "
					+ "has been closed", e);
		}
	}

	/**
	 * Order of removal: detach from the application, drop all listeners, remove the socket from
	 * the factory, then stop receiving configuration updates.
	 */
	private void removeWebSocketFromCollections() {
		if (!removedFromCollections) {
			LOGGER.debug("Removing websocket: {} from collections where it is hold",
					webSocket.getWebSocketId().getId());
			WebSocketUtil.disassociateWithWebSocketApplication(webSocket);
			WebSocketUtil.removeAllWebSocketListeners(webSocket);
			webSocketFactory.removeWebSocket(webSocket);
			webSocketsConfigurationHandler.removeConfigurationUpdate(this);
			this.removedFromCollections = true;
		}
	}

	/**
	 * Synchronized, so frames from concurrent senders and the close path are each written whole,
	 * one after another. The header follows the WebSocket length encoding, and the length byte
	 * never has its high bit set, so no mask is announced.
	 */
	private synchronized void writeBytes(Frame frame) throws IOException {
		if (running) {
			byte frameFirstByte = frame.getFrameFirstByte();
			final byte[] bytes = frame.getBytes();
			int bytesLength = bytes.length;

			LOGGER.debug("WebSocket: {} is sending a {} frame... the first byte is: {} and the sending bytes.length is: {}",
					new Object[] {webSocket.getWebSocketId().getId(), frame.getOpcode(),
							String.format("%8s", Integer.toBinaryString(frameFirstByte & 0xFF)).replace(' ', '0'), bytesLength });

			// write first byte to the output
			output.write(frameFirstByte);

			// Up to 125 the length fits in the second byte. Up to 65535 the marker 126 is followed
			// by two bytes, high byte first: 300 is written as 126, 0x01, 0x2C. Longer payloads
			// use marker 127 and an eight-byte length.
			if (bytesLength <= 125) {
				// write the length in one byte to the output
				output.write(bytesLength);
			} else if (bytesLength <= 0xffff) {
				// write 126 to the output
				output.write(126);
				// write 2 bytes int
				output.write(bytesLength >>> 8 & 0xFF);
				output.write(bytesLength & 0xFF);
			} else {
				// write 127 to the output
				output.write(127);
				// write 8 bytes int
				PDataStream.writeLong(bytesLength, output);

			}

			// A zero-length frame, such as a ping with empty data, ends after its header.
			if (bytesLength > 0) {
				// write the payload data to the output
				output.write(bytes);
			}
			// Flushed per frame, so each frame leaves the stream as soon as it is written.
			output.flush();
		} else {
			// A write that reaches here after termination is dropped with a warning instead of
			// throwing.
			LOGGER.warn("The WebSocket is already closed!");
		}
	}

	@Override
	public WebSocketId getWebSocketId() {
		return webSocket != null ? webSocket.getWebSocketId() : null;
	}

	@Override
	public String getIndividualUri() {
		return webSocket != null ? webSocket.getIndividualUri() : null;
	}

	@Override
	public String getSessionId() {
		return webSocket != null ? webSocket.getSessionId() : null;
	}

	@Override
	public String getApplicationUri() {
		return webSocket != null ? webSocket.getApplicationUri() : null;
	}

	@Override
	public String getSubProtocol() {
		return webSocket != null ? webSocket.getSubProtocol() : null;
	}

	private void handleIOException(IOException e) {
		throw new ClosedSocketException("IOException occurred so the WebSocket connection is closed", e);
	}

	/**
	 * Throws ServerException both before connected has been called and after termination, since
	 * either flag being false is enough.
	 */
	private void checkIfActive() {
		if (!running || !connected) {
			throw new ServerException("There is no socket connection!");
		}
	}

}
