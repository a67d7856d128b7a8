package com.zalnoren.mbs.impl.services.websockets.frames;

import com.zalnoren.mbs.impl.services.websockets.PongWaiting;
import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParseBinaryFrame;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParseCloseFrame;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParseContinuationBinaryFrame;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParseFrame;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParsePingFrame;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParsePongFrame;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParseTextContinuationFrame;
import com.zalnoren.mbs.impl.services.websockets.frames.parser.ParseTextFrame;
import com.zalnoren.mbs.impl.services.websockets.util.Constants;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.Opcode;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.exceptions.ProtocolErrorException;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;
import com.zalnoren.mbs.services.websockets.frames.PongFrame;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the data received from the socket. Each newly handled {@link WebSocket}
 * contains an instance of FrameReader. The synchronization is only needed when
 * several commands are received asynchronously, from one WebSocket, since there
 * are shared fields {@link #serverClosing} and
 * {@link #continuationFrame}.
 */
public class FrameReader {

	/**
	 * Contains an opened input stream of the WebSocket connection.
	 * Cannot be <code>null</code>.
	 */
	private final InputStream input;

	/**
	 * An instance of {@link WebSocketFactory}. Cannot be <code>null</code>.
	 */
	private final WebSocketFactory webSocketFactory;

	/**
	 * Shared reference containing information whether PingFrame was sent and
	 * whether a PongFrame was received. Given that each WebSocket
	 * has own FrameReader, here there is only one, so an
	 * {@link AtomicReference} is enough instead of using synchronization.
	 */
	private final AtomicReference<PongWaiting> pongWaitingAtomicReference;

	/**
	 * This field indicates that a CloseFrame was received from this WebSocket.
	 */
	private volatile boolean calledCloseFrame;

	/**
	 * This field indicates that the Server is now closing.
	 */
	private volatile boolean serverClosing;

	/**
	 * Logger used for debugging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FrameReader.class);

	/**
	 * The type of the {@link ContinuationFrame}. Since this field is modified
	 * within this class methods only and the FrameReader of each WebSocket is
	 * used within one thread only, there is no need for synchronization here.
	 */
	private ContinuationFrame continuationFrame = ContinuationFrame.NOT;

	/**
	 * Reads the frames received from the<code>WebSocket</code>.
	 *
	 * @param input
	 *            an <code>InputStream</code> associated with the
	 *            {@link #input}
	 * @param webSocketFactory
	 *            an instance of the <code>WebSocketFactory</code>.
	 */
	public FrameReader(InputStream input, WebSocketFactory webSocketFactory) {
		this.input = input;
		this.webSocketFactory = webSocketFactory;
		this.pongWaitingAtomicReference = new AtomicReference<>();
		pongWaitingAtomicReference.set(Constants.PONG_IS_NOT_WAITED);
	}

	/**
	 * Reads the <code>byte[]</code> according to the first byte.
	 *
	 * @param firstByte the first <code>byte</code> in the data received by the WebSocket.
	 * @param webSocket the only one WebSocket instance having a {@link FrameReader}.
	 * @throws Exception thrown if any errors occur.
	 */
	public void handleFrame(int firstByte, WebSocket webSocket) throws Exception {
		// Bit 0x80 is FIN, so for example 0x81 is a final text frame and 0x01 starts a fragmented
		// one.
		boolean fin = (firstByte & 0x80) != 0; // Final frame (first bit)

		// Frame type
		int opcodeInt = firstByte & 0x0f;
		Opcode opcode = Opcode.getOpcodeFor(opcodeInt);

		LOGGER.debug("WebSocket: {} received a frame with first byte: {}, final: {} and opcode: {}\n",
				webSocket.getWebSocketId().getId(), String.format("%8s", Integer.toBinaryString(firstByte & 0xFF)).replace(' ', '0'), fin, opcode);
		// Each branch consumes the rest of the frame from the stream, so exactly one handler must
		// run per first byte.
		if (Opcode.FRAME_TYPE_BINARY == opcode)
			handleBinaryMessage(webSocket, fin);
		else if(Opcode.FRAME_TYPE_TEXT == opcode)
			handleTextMessage(webSocket, fin);
		else if(Opcode.FRAME_TYPE_CONTINUATION == opcode)
			handleContinuationFrame(webSocket, fin);
		else if(Opcode.FRAME_TYPE_CLOSE == opcode)
			handleCloseFrame(webSocket, fin);
		else if(Opcode.FRAME_TYPE_PING == opcode)
			handlePingFrame(webSocket, fin);
		else if(Opcode.FRAME_TYPE_PONG == opcode)
			handlePongFrame(webSocket, fin);
		else
			throw new ProtocolErrorException("Unknown frame opcode : " + opcode, Code.PROTOCOL_ERROR);
	}

	/**
	 * Handles the received data as PongFrame.
	 */
	private void handlePongFrame(WebSocket webSocket, boolean fin) throws IOException {
		// Once a CloseFrame has arrived, later data frames and control frames are dropped without
		// being parsed.
		if (calledCloseFrame)
			return;

		ParsePongFrame parser = new ParsePongFrame(input, fin, Constants.PING_FRAME, webSocket, webSocketFactory);
		parser.notifyWebSocketListeners();

		// A pong counts only if a ping is outstanding and the parser matched it to the system
		// ping. Any other pong only reaches the listeners.
		PongWaiting pongWaiting = pongWaitingAtomicReference.get();
		if (pongWaiting.isWaitingForPong() && parser.isMatchSystemPing()) {
			pongWaiting.receivedPong();
			// The same object is written back after being mutated, so that readers of the
			// reference see the received state.
			pongWaitingAtomicReference.set(pongWaiting);
		}
	}

	/**
	 * Handles the received data as PingFrame.
	 */
	private void handlePingFrame(WebSocket webSocket, boolean fin) throws IOException {
		if (calledCloseFrame)
			return;

		ParsePingFrame parser = new ParsePingFrame(input, fin, webSocket, webSocketFactory);
		parser.notifyWebSocketListeners();

		PongFrame pongFrame = parser.getPongFrame();
		// A failed pong reply goes to the shared exception handling rather than stopping the read
		// loop.
		try {
			webSocket.sendPong(pongFrame);
		} catch (Exception e) {
			WebSocketUtil.handleWebSocketException(webSocket, e, webSocketFactory);
		}
	}

	/**
	 * Handles the received data as ContinuationFrame. Depending on the
	 * {@link ContinuationFrame} dispatches the message either to the
	 * {@link ParseTextContinuationFrame} or to the
	 * {@link ParseContinuationBinaryFrame}.
	 *
	 * @param webSocket
	 *            an instance of the <code>WebSocket</code>.
	 * @param fin
	 *            whether this frame does not have more continuation frames.
	 * @throws IOException
	 *             thrown if any I/O exception occurs.
	 */
	private void handleContinuationFrame(WebSocket webSocket, boolean fin) throws IOException {
		ParseFrame parser;
		
		if (calledCloseFrame)
			return;

		// A continuation frame with no open TEXT or BINARY message breaks the fragmentation order
		// and fails as a protocol error.
		if (continuationFrame == ContinuationFrame.NOT)
			throw new ProtocolErrorException("Called ContinuationFrame without knowing the type of the message", Code.PROTOCOL_ERROR);
		
		if (continuationFrame == ContinuationFrame.BINARY)
			parser = new ParseContinuationBinaryFrame(input, fin, webSocket, webSocketFactory);
		else
			parser = new ParseTextContinuationFrame(input, fin, webSocket, webSocketFactory);

		parser.notifyWebSocketListeners();

		// Only the final fragment closes the message. Until then, later continuations keep the
		// same type.
		if (fin)
			this.continuationFrame = ContinuationFrame.NOT;
	}

	/**
	 * Handles the received data as {@code BinaryFrame}. If needed, starts a new
	 * continuation binary frame.
	 *
	 * @param webSocket
	 *            an instance of the <code>WebSocket</code>.
	 * @param fin
	 *            whether this frame does not have more continuation frames.
	 * @throws IOException
	 *             thrown if any I/O exception occurs.
	 */
	private void handleBinaryMessage(WebSocket webSocket, boolean fin) throws IOException {
		if (calledCloseFrame)
			return;

		// A non-final data frame opens a fragmented message. A final one resets any open state to
		// NOT.
		if (!fin) {
			LOGGER.debug("Starting a continuation binary frame");
			continuationFrame = ContinuationFrame.BINARY;
		} else
			continuationFrame = ContinuationFrame.NOT;

		// The state is updated before parsing, so it is already set even if parsing throws.
		ParseFrame parser = new ParseBinaryFrame(input, fin, webSocket, webSocketFactory);
		parser.notifyWebSocketListeners();
	}

	/**
	 * Handles the received data as {@code TextFrame}. If needed, starts a new
	 * continuation text frame.
	 *
	 * @param webSocket
	 *            an instance of the <code>WebSocket</code>.
	 * @param fin
	 *            whether this frame does not have more continuation frames.
	 * @throws IOException
	 *             thrown if any I/O exception occurs.
	 */
	private void handleTextMessage(WebSocket webSocket, boolean fin) throws IOException {
		if (calledCloseFrame)
			return;

		// Same rule as for binary frames. A new text frame replaces any binary fragmentation that
		// is still open.
		if (!fin) {
			LOGGER.debug("Starting continuation text frame");
			continuationFrame = ContinuationFrame.TEXT;
		} else
			continuationFrame = ContinuationFrame.NOT;

		ParseFrame parser = new ParseTextFrame(input, fin, webSocket, webSocketFactory);
		parser.notifyWebSocketListeners();
	}

	/**
	 * Handles the received <code>byte[]</code> as {@link CloseFrame} and
	 * terminates the connection.
	 *
	 * If the Server is currently closing, does not create an instance of
	 * CloseFrame.
	 *
	 * @param webSocket
	 *            an instance of the <code>WebSocket</code>.
	 * @param fin
	 *            whether this frame does not have more continuation frames.
	 * @throws IOException
	 *             thrown if any I/O exception occurs.
	 */
	private void handleCloseFrame(WebSocket webSocket, boolean fin) throws IOException {
		// This is set first, so every later non-close frame is ignored, even when the close path
		// below returns early.
		calledCloseFrame = true;
		// During server shutdown the incoming close is not parsed; listeners are told of a normal
		// close instead.
		if (serverClosing) {
			WebSocketUtil.onClose(webSocket, Code.NORMAL_CLOSE, "WebSocket is closing");
			return;
		}
		
		ParseCloseFrame parser = new ParseCloseFrame(input, webSocket, fin, this);
		parser.notifyWebSocketListeners();

		// A listener may already have closed the socket, so no reply close is sent in that case.
		if (!webSocket.isConnected())
			return;

		CloseFrame closeFrame = parser.getCloseFrame();
		try {
			webSocket.close(closeFrame);
		} catch (Exception e)  {
			LOGGER.debug("Exception occurred while calling webSocket.close(CloseFrame) method, for webSocket: " + webSocket.getWebSocketId().getId(), e);
			webSocket.terminateConnectionSilently();
		}
	}

	/**
	 * Returns whether the Server is currently serverClosing.
	 *
	 * @return whether the Server is currently serverClosing.
	 */
	public boolean isServerClosing() {
		return this.serverClosing;
	}

	/**
	 * Sets that the Server is currently serverClosing.
	 */
	public void serverClosing() {
		this.serverClosing = true;
	}

	/**
	 * Sets whether the Server is expecting a PongFrame.
	 *
	 * @param wait {@code boolean} indicating whether the Server is expecting a PongFrame
	 * @param pingFrame the {@code PingFrame}, which was sent to a WebSocket.
	 */
	public void setPongWaiting(boolean wait, PingFrame pingFrame) {
		// Clearing the wait replaces the entry with the shared not-waiting constant.
		if (!wait) {
			pongWaitingAtomicReference.set(Constants.PONG_IS_NOT_WAITED);
		} else {
			// The start tick is recorded so that the elapsed wait can be worked out once the pong
			// arrives.
			PongWaiting pongWaiting = new PongWaiting(true, Time.getTick(), pingFrame);
			pongWaitingAtomicReference.set(pongWaiting);
		}
	}

	/**
	 * Returns for how many seconds the Server has been waiting for a PongFrame
	 * response to the {@code pingFrame}.
	 *
	 * @param pingFrame the {@code PingFrame}, which was sent to a WebSocket.
	 * @return the number of seconds the Server has been waiting for a PongFrame
	 *         response to the {@code pingFrame}, -1 if it is not waiting for
	 *         a PongFrame to this {@code pingFrame} at all, or -2 if no
	 *         PongFrame has been received yet.
	 */
	public int secondsWaitedForPong(PingFrame pingFrame) {
		PongWaiting pongWaiting = pongWaitingAtomicReference.get();
		if (!pongWaiting.isWaitingForPong())
			return -1;

		PingFrame pingFrameSent = pongWaiting.getPingFrame();
		// Payload bytes identify the ping. A different ping yields -1, the same as not waiting at
		// all.
		if (!Arrays.equals(pingFrame.getBytes(), pingFrameSent.getBytes()))
			return -1;

		if (!pongWaiting.isReceivedPong())
			return -2;

		// Reading the result consumes it: the state resets, so a second call returns -1.
		int seconds = pongWaiting.getSecondsWaitedForPong();
		pongWaitingAtomicReference.set(Constants.PONG_IS_NOT_WAITED);
		return seconds;
	}
}
