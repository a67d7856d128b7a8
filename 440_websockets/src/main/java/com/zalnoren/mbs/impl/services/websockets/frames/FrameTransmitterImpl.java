/*
 * Sends one frame to a whole set of WebSocket senders, for text, binary, ping, pong, fragmented
 * and close frames. Each public method first validates the set, builds a single frame, and reuses
 * that frame for every sender in the loop. A sender that is already disconnected is skipped. A
 * ClosedSocketException is only logged, and any other send failure goes to handleException, which
 * asks the factory whether the error is fatal and may close the socket. The close methods go
 * through sendCloseFrame instead, which terminates any connection whose close call fails.
 */
package com.zalnoren.mbs.impl.services.websockets.frames;

import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.ArgumentsValidator;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.FrameTransmitter;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketSender;
import com.zalnoren.mbs.services.websockets.exceptions.ClosedSocketException;
import com.zalnoren.mbs.services.websockets.exceptions.ServerException;
import com.zalnoren.mbs.services.websockets.frames.BinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationBinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationTextFrame;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;
import com.zalnoren.mbs.services.websockets.frames.PongFrame;
import com.zalnoren.mbs.services.websockets.frames.TextFrame;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;

import java.io.UnsupportedEncodingException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link FrameTransmitter} centralizes the logic for
 * handling the response data sending to the clients.
 */
public final class FrameTransmitterImpl implements FrameTransmitter {

	/**
	 * An instance of the {@link WebSocketFactory}.
	 */
	private WebSocketFactory webSocketFactory;

	/**
	 * Logger used for logging.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FrameTransmitterImpl.class);

	/**
	 * Sets the {@link WebSocketFactory}.
	 *
	 * @param webSocketFactory an instance of the {@link WebSocketFactory}.
	 */
	public void setWebSocketFactory(WebSocketFactory webSocketFactory) {
		// handleException calls isFatal on this field, so it must be set before any send to a
		// WebSocket sender can fail.
		this.webSocketFactory = webSocketFactory;
	}

	@Override
	public void transmitMessage(Set<? extends WebSocketSender> clients, String message) {
		// Validating first means a null set or a null element fails with IllegalArgumentException
		// before any encoding is done or any frame is sent.
		validateWebSockets("clients", clients);
		TextFrame textFrame;
		try {
			// The frame is built once and shared by all senders. An encoding failure aborts the
			// whole call with a ServerException before any client has received anything.
			textFrame = new TextFrame(message);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(BasicUtils.getStackTrace(e));
			throw new ServerException("Cannot create bytes array with UTF-8: String.getBytes(\"UTF-8\")");
		}

		// A failure for one sender is handled inside the loop, so the remaining senders are still
		// tried.
		for (WebSocketSender sender : clients) {
			// A disconnected sender only gets a warning and never reaches handleException, so no
			// close or error callback is triggered for it.
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling FrameTransmitterImpl.transmitMessage(Set<? extends WebSocketSender> clients, String message)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendText(textFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendText(TextFrame textFrame) method, for sender: " + sender.getWebSocketId(), e);
				// Any other exception may close the socket, depending on what the factory's
				// isFatal returns for a WebSocket.
				handleException(e, sender);
			}
		}
	}

	@Override
	public void transmitMessage(Set<? extends WebSocketSender> clients, byte[] message) {
		validateWebSockets("clients", clients);
		// This follows the same single-frame, per-sender pattern as the text variant, but there is
		// no encoding step that could fail.
		BinaryFrame binaryFrame = new BinaryFrame(message);
		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling FrameTransmitterImpl.transmitMessage(Set<? extends WebSocketSender> clients, byte[] message)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendData(binaryFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendData(BinaryFrame binaryFrame) method, for sender: " + sender.getWebSocketId(),
						e);
				handleException(e, sender);
			}
		}
	}

	@Override
	public void transmitPing(Set<? extends WebSocketSender> clients, byte[] message) {
		validateWebSockets("clients", clients);
		// The same PingFrame instance is sent to every connected sender.
		PingFrame pingFrame = new PingFrame(message);
		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling"
								+ "FrameTransmitterImpl.transmitPing(Set<? extends WebSocketSender> clients, byte[] message)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendPing(pingFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendPing(PingFrame pingFrame) method, for sender: " + sender.getWebSocketId(), e);
				handleException(e, sender);
			}
		}
	}

	@Override
	public void transmitPong(Set<? extends WebSocketSender> clients, byte[] message) {
		validateWebSockets("clients", clients);
		// Pong frames are broadcast with the same skip, log and handle rules as the other frame
		// types.
		PongFrame pongFrame = new PongFrame(message);
		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling"
								+ "FrameTransmitterImpl.transmitPong(Set<? extends WebSocketSender> clients, byte[] message)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendPong(pongFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendPong(PongFrame pongFrame) method, for sender: " + sender.getWebSocketId(), e);
				handleException(e, sender);
			}
		}
	}

	@Override
	public void transmitContinuationStart(Set<? extends WebSocketSender> clients, String fragment) {
		validateWebSockets("clients", clients);
		TextFrame textFrame;
		try {
			// Passing false marks the frame as not final, so this text is only the first part of a
			// message. The following parts are expected through transmitFragment, with fin true on
			// the last one.
			textFrame = new TextFrame(false, fragment);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(BasicUtils.getStackTrace(e));
			throw new ServerException("Cannot create bytes array with UTF-8: String.getBytes(\"UTF-8\")");
		}

		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling"
								+ "FrameTransmitterImpl.transmitContinuationStart(Set<? extends WebSocketSender> clients, String fragment)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendContinuationStart(textFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendContinuationStart(TextFrame textFrame) method, for sender: "
						+ sender.getWebSocketId(), e);
				handleException(e, sender);
			}
		}
	}

	@Override
	public void transmitFragment(Set<? extends WebSocketSender> clients, boolean fin, String fragment) {
		validateWebSockets("clients", clients);
		ContinuationTextFrame continuationTextFrame;
		try {
			// fin is passed to the frame, so the caller decides whether this fragment ends the
			// message.
			continuationTextFrame = new ContinuationTextFrame(fin, fragment);
		} catch (UnsupportedEncodingException e) {
			// Here the encoding exception is kept as the cause of the ServerException rather than
			// logged separately, as the other text methods do.
			throw new ServerException("Cannot create UTF-8 encoded byte array", e);
		}

		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling"
								+ "FrameTransmitterImpl.transmitFragment(Set<? extends WebSocketSender> clients, boolean fin, String fragment)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendFragment(continuationTextFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendFragment(ContinuationTextFrame continuationTextFrame) method, for sender: "
						+ sender.getWebSocketId(), e);
				handleException(e, sender);
			}
		}
	}

	@Override
	public void transmitContinuationStart(Set<? extends WebSocketSender> clients, byte[] message, int len) {
		validateWebSockets("clients", clients);
		ArgumentsValidator.validateParameter("message", message);
		// Example: a 10-byte message with len 4 passes both checks and the frame carries bytes 0
		// to 3. A len of 11 is rejected by the next check, and a len of 0 gives an empty start
		// frame.
		if (len < 0)
			throw new IllegalArgumentException("The parameter len cannot be negative.");

		int length = message.length;
		if (length < len)
			throw new IllegalArgumentException("message.length=" + length + " cannot be smaller than the len=" + len);

		// Copying exactly len bytes into a new array gives the frame only that prefix. Later
		// writes to the caller's message cannot reach the frame.
		byte[] dest = new byte[len];
		System.arraycopy(message, 0, dest, 0, len);
		// false makes this a non-final binary frame, so it opens a fragmented binary message.
		// Later parts follow through the binary transmitFragment.
		BinaryFrame binaryFrame = new BinaryFrame(false, dest);

		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling"
								+ "FrameTransmitterImpl.transmitContinuationStart(Set<? extends WebSocketSender> clients, byte[] message, int len)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendContinuationStart(binaryFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendContinuationStart(BinaryFrame binaryFrame) method, for sender: "
						+ sender.getWebSocketId(), e);
				handleException(e, sender);
			}
		}
	}

	@Override
	public void transmitFragment(Set<? extends WebSocketSender> clients, boolean fin, byte[] message, int off, int len) {
		validateWebSockets("clients", clients);
		// Unlike the start variant, off and len are passed straight to the frame constructor
		// without being checked in this method.
		ContinuationBinaryFrame continuationBinaryFrame = new ContinuationBinaryFrame(fin, message, off, len);

		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.warn(
						"The WebSocketSender with ID: {} belonging to application: {} is closed, while calling"
								+ "FrameTransmitterImpl.transmitFragment(Set<? extends WebSocketSender> clients, boolean fin, byte[] message, int off, int len)",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				sender.sendFragment(continuationBinaryFrame);
			} catch (ClosedSocketException e) {
				LOGGER.error("The WebSocketSender: " + sender.getWebSocketId() + " is closed!", e);
			} catch (Exception e) {
				LOGGER.error("Exception occurred while calling sender.sendFragment(ContinuationBinaryFrame continuationBinaryFrame) method, for sender: "
						+ sender.getWebSocketId(), e);
				handleException(e, sender);
			}
		}
	}

	@Override
	public void closeWebSockets(Set<? extends WebSocketSender> clients, Code code, String reason) {
		validateWebSockets("clients", clients);
		CloseFrame closeFrame;
		try {
			// If encoding the reason fails, the fallback is a close frame with the code only, so
			// closing still goes ahead.
			closeFrame = new CloseFrame(code, reason);
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("UnsupportedEncodingException occurred so ignoring the reason and send CloseFrame with code only", e);
			closeFrame = new CloseFrame(code);
		}
		// Close frames skip the per-sender error handling used for data frames and go through
		// sendCloseFrame instead.
		this.sendCloseFrame(clients, closeFrame);
	}

	@Override
	public void closeWebSockets(Set<? extends WebSocketSender> clients, Code code) {
		validateWebSockets("clients", clients);
		// Without a reason there is no encoding step, so the frame is built directly.
		CloseFrame closeFrame = new CloseFrame(code);
		this.sendCloseFrame(clients, closeFrame);
	}

	/**
	 * Sends the CloseFrame to each of the clients.
	 *
	 * @param clients
	 *            a {@link Set} of {@link WebSocketSender}s, the clients to send the frame to.
	 * @param closeFrame
	 *            the CloseFrame instance to be sent to the specified sender.
	 */
	private void sendCloseFrame(Set<? extends WebSocketSender> clients, CloseFrame closeFrame) {
		// A disconnected sender is logged only at debug level here, because a close request for an
		// already closed socket is expected.
		for (WebSocketSender sender : clients) {
			if (!sender.isConnected()) {
				LOGGER.debug(
						"The WebSocketSender with ID: {} belonging to application: {} is already closed, while calling"
								+ "FrameTransmitterImpl.sendCloseFrame(Set<? extends WebSocketSender> clients, CloseFrame closeFrame)"
								+ "so ignoring it.",
						sender.getWebSocketId().getId(), sender.getWebSocketId().getWebSocketApplicationName());
				continue;
			}
			try {
				// If close fails, the connection is terminated silently rather than sent to
				// handleException. This way a failed close does not leave the connection open.
				sender.close(closeFrame);
			} catch (Exception e) {
				LOGGER.debug("Exception occurred while calling sender.close(CloseFrame closeFrame) method, for sender: " + sender.getWebSocketId()
						+ " , so closing the connection", e);
				sender.terminateConnectionSilently();
			}
		}
	}

	/**
	 * Handles exceptions: depending on the triggered exception it might decide to close the sender
	 * with internal error code or to terminate connection with the sender.
	 *
	 * @param e
	 *            the triggered exception.
	 * @param sender
	 *            the closing sender.
	 */
	private void handleException(Exception e, WebSocketSender sender) {
		// Only a WebSocket can be passed to the factory's isFatal, so any other sender is
		// terminated whatever the exception was.
		if (!(sender instanceof WebSocket)) {
			LOGGER.debug("Ignoring exception for this WebSocketSender and closing it silently");
			sender.terminateConnectionSilently();
			return;
		}

		WebSocket webSocket = (WebSocket) sender;
		// The factory decides whether the error is fatal, and webSocketOnError is called with that
		// result before any close is attempted.
		boolean fatal = webSocketFactory.isFatal(webSocket, e);
		WebSocketUtil.webSocketOnError(e, webSocket, fatal);
		if (fatal) {
			try {
				// A fatal error closes the socket with INTERNAL_ERROR. An exception from the close
				// itself is only logged, so the caller's loop over senders goes on.
				WebSocketUtil.closeWebSocketSilently(webSocket, Code.INTERNAL_ERROR, "Internal error!", e);
			} catch (Exception exc) {
				LOGGER.debug("Exception occurred while trying to close the WebSocketSender: " + sender.getWebSocketId(), exc);
			}
		} else {
			// For a non-fatal error the socket stays open, and the caller's loop moves on to the
			// next sender.
			LOGGER.debug("Ignoring exception for the websocket");
		}
	}

	/**
	 * Throws IllegalArgumentException if the <code>webSockets</code> param is
	 * <code>null</code> or it contains <code>null</code> element.
	 *
	 * @param name the name of the <code>webSockets</code> param.
	 * @param webSockets the set containing all WebSockets.
	 */
	private void validateWebSockets(String name, Set<? extends WebSocketSender> webSockets) {
		// This rejects a null set before its elements are checked.
		ArgumentsValidator.validateParameter(name, webSockets);
		boolean hasNull;
		try {
			// Some Set implementations throw NullPointerException from contains(null) because they
			// cannot hold null. That is treated as having no null element.
			hasNull = webSockets.contains(null);
		} catch (NullPointerException e) {
			// Such a set cannot hold a null element.
			hasNull = false;
		}
		// A single null sender rejects the whole call, so nothing is sent to any of the other
		// senders.
		if (hasNull)
			throw new IllegalArgumentException("The Set<? extends WebSocketSender> cannot contain null element");
	}
}
