/*
 * Wraps one connection as a WebSocket whose incoming events fan out to a queue of registered
 * listeners and whose outgoing calls all go to a single WebSocketHandler. Each on* callback checks
 * its argument, then calls every listener in queue order, catching and logging any exception so a
 * failing listener does not stop the rest. The send, close, ping/pong tracking and
 * connection-state methods only check their arguments and delegate to the handler. Close and error
 * notifications reach listeners at most once per instance through two flags, and application
 * association goes only to listeners that are WebSocketsApplicationManager instances.
 */
package com.zalnoren.mbs.services.websockets;

import com.zalnoren.mbs.services.websockets.application.WebSocketsApplicationManager;
import com.zalnoren.mbs.services.websockets.exceptions.ClosedSocketException;
import com.zalnoren.mbs.services.websockets.frames.BinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationBinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationTextFrame;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;
import com.zalnoren.mbs.services.websockets.frames.PongFrame;
import com.zalnoren.mbs.services.websockets.frames.TextFrame;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the <code>WebSocket</code>.
 * @see WebSocket
 * 
 */
public class SimpleWebSocket extends WebSocket {

    /** The used logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleWebSocket.class);
    
    /** Contains all WebSocketListeners. */
    private final ConcurrentLinkedQueue<WebSocketListener> listeners;

    /** The web socket handler used to get access to <code>WebSockerHander</code>. */ 
    protected final WebSocketHandler webSocketHandler;
    
    /** Tells if onClose method is already called. */
    private boolean onCloseCalled;
    
    /** Tells if onError method is already called. */
    private boolean onErrorCalled;
    
    /**
     * Creates <code>SimpleWebSocket</code>.
     * @param webSocketHandler the web socket handler.
     * @param individualName the individual path of the web socket.
     * @param sessionId the session id of the web socket.
     * @param id the web socket id.
     * @param webSocketsApplicationName the web sockets application name.
     * @param usedSubProtocol the used of the sub protocols.
     */
    public SimpleWebSocket(final WebSocketHandler webSocketHandler, final String individualName, final String sessionId,
            final WebSocketId id, final String webSocketsApplicationName, final String usedSubProtocol) {
        // The superclass rejects a null individual name, session id, id, application name or
        // sub-protocol before this class checks the handler.
        super(individualName, sessionId, id, webSocketsApplicationName, usedSubProtocol);
        // This check must run before the debug log below, which calls toString on the handler and
        // would otherwise fail with a NullPointerException instead of the descriptive
        // IllegalArgumentException.
        ArgumentsValidator.validateParameter("webSocketHandler", webSocketHandler); //$NON-NLS-1$
        
        LOGGER.debug("Creating WebSocket with following webSocketHandler={}", webSocketHandler.toString()); //$NON-NLS-1$
        
        // A ConcurrentLinkedQueue lets listeners be added or removed while a callback loop is
        // iterating; its iteration is weakly consistent and never throws
        // ConcurrentModificationException.
        this.listeners = new ConcurrentLinkedQueue<WebSocketListener>();
        this.webSocketHandler = webSocketHandler;
    }
    
    /**
     * Callback method which is invoked for changing to the connected state. The method can be override for initialization.
     */
    public void connected() {
        // Should do nothing
    }

    /**
     * Appends the listener at the tail, so it is notified after those already registered. The
     * queue accepts duplicates, so a listener added twice is called twice per event, and
     * ConcurrentLinkedQueue.add always returns true.
     */
    @Override
    public final boolean add(final WebSocketListener webSocketListener) {
        ArgumentsValidator.validateParameter("webSocketListener", webSocketListener); //$NON-NLS-1$
        
        LOGGER.debug("Adding WebSocketListener: {} to WebSocket: {}", webSocketListener.getClass(), id.getId()); //$NON-NLS-1$
        
        return listeners.add(webSocketListener);
    }

    /**
     * Removes one matching occurrence, found by equals, and returns false if none was registered;
     * with duplicates, one remove leaves the other copy in place.
     */
    @Override
    public final boolean remove(final WebSocketListener webSocketListener) {
        ArgumentsValidator.validateParameter("webSocketListener", webSocketListener); //$NON-NLS-1$
        
        LOGGER.debug("Removing WebSocketListener: {} from WebSocket: {}", webSocketListener.getClass(), id.getId()); //$NON-NLS-1$
        
        return listeners.remove(webSocketListener);
    }
    
    /**
     * Listeners dropped here stop receiving later events; no close or error notification is sent
     * to them.
     */
    @Override
    public final void removeAllWebSocketListeners() {
        listeners.clear();
    }

    /**
     * A null text is rejected before any listener is called; each listener's exception is caught
     * and logged so the remaining listeners still receive the message.
     */
    @Override
    public final void onMessage(final String text) {
        ArgumentsValidator.validateParameter("text", text); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onMessage(this, text);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onMessage(WebSocket websocket, String text) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }
    
    /**
     * Dispatched like onMessage; listeners see the opening fragment here and the following ones
     * through onFragment, where fin marks the last.
     */
    @Override
    public final void onContinuationStart(final String text) {
        ArgumentsValidator.validateParameter("text", text); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onContinuationStart(this, text);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onContinuationStart(WebSocket websocket, String text) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }

    /**
     * The same array reference goes to every listener, so a listener that modifies it changes what
     * listeners later in the queue see.
     */
    @Override
    public final void onMessage(final byte[] data) {
        ArgumentsValidator.validateParameter("data", data); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onMessage(this, data);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onMessage(WebSocket websocket, byte[] data) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }
    
    @Override
    public final void onContinuationStart(final byte[] data) {
        ArgumentsValidator.validateParameter("data", data); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onContinuationStart(this, data);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onContinuationStart(WebSocket websocket, byte[] data) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }

    /**
     * The fin flag is passed through unchanged; only the text is checked for null.
     */
    @Override
    public final void onFragment(boolean fin, String text) {
        ArgumentsValidator.validateParameter("text", text); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onFragment(this, fin, text);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onFragment(WebSocket websocket, boolean fin, String text) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener:" //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }
    
    @Override
    public final void onFragment(boolean fin, byte[] data) {
        ArgumentsValidator.validateParameter("data", data); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onFragment(this, fin, data);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onFragment(WebSocket websocket, boolean fin, byte[] data)" //$NON-NLS-1$
                        + " method exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }

    /**
     * The code is checked for null before the once-only guard, so a null code throws even after
     * close was already reported. The flag is set before dispatch, so a listener that triggers
     * onClose again from inside its callback returns at once instead of recursing. The reason may
     * be null and is passed as given.
     */
    @Override
    public final void onClose(final Code code, final String reason) {
        ArgumentsValidator.validateParameter("code", code); //$NON-NLS-1$
        
        // Second and later calls return without notifying anyone, whatever code or reason they
        // carry.
        if (onCloseCalled) {
            return;
        }
        onCloseCalled = true;

        for (final WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onClose(this, code, reason);
            } catch (final Exception e) {
                LOGGER.error("When calling the WebSocketListener.onClose(WebSocket websocket, Code code, String reason) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }

    /**
     * Listeners receive the raw ping payload; nothing here sends a pong in reply.
     */
    @Override
    public final void onPing(final byte[] data) {
        ArgumentsValidator.validateParameter("data", data); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onPing(this, data);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onPing(WebSocket websocket, byte[] data) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }

    @Override
    public final void onPong(final byte[] data) {
        ArgumentsValidator.validateParameter("data", data); //$NON-NLS-1$
        
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onPong(this, data);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onPong(WebSocket websocket, byte[] data) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }

    /**
     * Unlike onClose, the once-only guard runs before the null check, so after the first reported
     * error later calls return even with a null exception. If the first call passes null, the
     * exception is thrown before the flag is set, so a later valid error is still reported.
     */
    @Override
    public final void onError(final Exception exc, final boolean isFatal) {
        if (onErrorCalled) {
            return;
        }

        ArgumentsValidator.validateParameter("exc", exc); //$NON-NLS-1$
        onErrorCalled = true;
        for (WebSocketListener webSocketListener : listeners) {
            try {
                webSocketListener.onError(this, exc, isFatal);
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketListener.onError(Exception exc, boolean fatal) method " //$NON-NLS-1$
                        + "exception occurred on the following WebSocketListener: " //$NON-NLS-1$
                        + webSocketListener.getClass().getName(), e);
            }
        }
    }

    /**
     * Only listeners that are WebSocketsApplicationManager take part; the others are skipped. A
     * ClosedSocketException from one manager is rethrown and ends the loop, so managers later in
     * the queue are not associated, while any other exception is logged and the loop continues.
     */
    @Override
    public final void associateWithWebSocketApplication() {
        for (WebSocketListener webSocketListener : listeners) {
            if (!(webSocketListener instanceof WebSocketsApplicationManager)) {
                continue;
            }

            WebSocketsApplicationManager manager = (WebSocketsApplicationManager)webSocketListener;
            try {
                manager.associateWithWebSocketApplication(this);
            } catch (ClosedSocketException e) {
                LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!"); //$NON-NLS-1$
                throw e;
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketsManager.associateWithWebSocketApplication(WebSocket websocket) method" //$NON-NLS-1$
                        + " exception occurred on the following associateWithWebSocketApplication: " + webSocketListener.getClass().getName(), e); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Mirrors association: the same filtering, and a ClosedSocketException likewise stops the loop
     * and reaches the caller.
     */
    @Override
    public final void disassociateWithWebSocketApplication() {
        for (WebSocketListener webSocketListener : listeners) {
            if (!(webSocketListener instanceof WebSocketsApplicationManager)) {
                continue;
            }

            WebSocketsApplicationManager manager = (WebSocketsApplicationManager)webSocketListener;
            try {
                manager.disassociateWithWebSocketApplication(this);
            } catch (ClosedSocketException e) {
                LOGGER.debug("Rethrowing ClosedSocketException, because we cannot handle it!"); //$NON-NLS-1$
                throw e;
            } catch (Exception e) {
                LOGGER.error("When calling the WebSocketsManager.disassociateWithWebSocketApplication(WebSocket websocket) method" //$NON-NLS-1$
                        + " exception occurred on the following associateWithWebSocketApplication: " + webSocketListener.getClass().getName(), e); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Connection state is held only by the handler; this class keeps none of its own.
     */
    @Override
    public final boolean isConnected() {
        return webSocketHandler.isConnected();
    }

    @Override
    public final void sendPing(final byte[] data) {
        ArgumentsValidator.validateParameter("data", data); //$NON-NLS-1$
        webSocketHandler.sendPing(data);
    }

    @Override
    public final void sendPong(final byte[] data) {
        ArgumentsValidator.validateParameter("data", data); //$NON-NLS-1$
        webSocketHandler.sendPong(data);
    }

    @Override
    public final void sendText(final String text) {
        ArgumentsValidator.validateParameter("text", text); //$NON-NLS-1$
        webSocketHandler.sendText(text);
    }
    
    @Override
    public final void sendContinuationStart(final String firstTextFragment) {
        ArgumentsValidator.validateParameter("text", firstTextFragment); //$NON-NLS-1$
        webSocketHandler.sendContinuationStart(firstTextFragment);
    }

    @Override
    public final void sendData(final byte[] binaryData) {
        ArgumentsValidator.validateParameter("data", binaryData); //$NON-NLS-1$
        webSocketHandler.sendData(binaryData);
    }

    /**
     * Only the upper bound is checked here: for a 10-byte array, len 12 throws while len 10 or len
     * 4 passes. A negative len is not rejected by this method and reaches the handler as given.
     */
    @Override
    public final void sendContinuationStart(final byte[] binaryData, final int len) {
        ArgumentsValidator.validateParameter("message", binaryData); //$NON-NLS-1$
        final int length = binaryData.length;
        if (length < len) {
            throw new IllegalArgumentException("message.length=" + length + " cannot be smaller than the len=" + len); //$NON-NLS-1$ //$NON-NLS-2$
        }

        webSocketHandler.sendContinuationStart(binaryData, len);
    }
    
    @Override
    public final void sendFragment(final boolean isFinalFragment, final String fragmentText) {
        ArgumentsValidator.validateParameter("fragmentText", fragmentText); //$NON-NLS-1$
        webSocketHandler.sendFragment(isFinalFragment, fragmentText);
    }
    
    @Override
    public final void sendFragment(final boolean isFinalFragment, final byte[] message, final int off, final int len) {
        // Requires a non-null array, non-negative off and len, off at most length-1 and off+len-1
        // at most length-1. For an 8-byte array, off 6 with len 2 ends at index 7 and passes,
        // while len 3 ends at 8 and throws; an empty array always throws because off 0 exceeds the
        // last index -1.
        ArgumentsValidator.validateBinaryParameters(message, off, len);
        webSocketHandler.sendFragment(isFinalFragment, message, off, len);
    }

    /**
     * No code is passed, so what the closing frame carries is decided by the handler.
     */
    @Override
    public final void close() {
        webSocketHandler.close();
    }

    @Override
    public final void close(final Code code) {
        ArgumentsValidator.validateParameter("code", code); //$NON-NLS-1$
        webSocketHandler.close(code);
    }

    /**
     * Both the code and the reason text must be non-null here; use close(Code) to close without a
     * reason.
     */
    @Override
    public final void close(final Code code, final String reasonText) {
        ArgumentsValidator.validateParameter("code", code); //$NON-NLS-1$
        ArgumentsValidator.validateParameter("reasonText", reasonText); //$NON-NLS-1$
        webSocketHandler.close(code, reasonText);
    }

    @Override
    public final void close(final CloseFrame closeFrame) {
        ArgumentsValidator.validateParameter("closeFrame", closeFrame); //$NON-NLS-1$
        webSocketHandler.close(closeFrame);
    }

    /**
     * Returns a read-only live view of the queue: later add or remove calls show through it, and
     * attempts to modify it throw UnsupportedOperationException.
     */
    @Override
    public final Collection<WebSocketListener> getWebSocketListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    @Override
    public final void sendPing(final PingFrame pingFrame) {
        ArgumentsValidator.validateParameter("pingFrame", pingFrame); //$NON-NLS-1$
        webSocketHandler.sendPing(pingFrame);
    }

    @Override
    public final void sendPong(final PongFrame pongFrame) {
        ArgumentsValidator.validateParameter("pongFrame", pongFrame); //$NON-NLS-1$
        webSocketHandler.sendPong(pongFrame);
    }

    @Override
    public final void sendText(final TextFrame textFrame) {
        ArgumentsValidator.validateParameter("textFrame", textFrame); //$NON-NLS-1$
        webSocketHandler.sendText(textFrame);
    }

    @Override
    public final void sendData(final BinaryFrame binaryFrame) {
        ArgumentsValidator.validateParameter("binaryFrame", binaryFrame); //$NON-NLS-1$
        webSocketHandler.sendData(binaryFrame);
    }

    @Override
    public final void sendContinuationStart(final TextFrame textFrame) {
        ArgumentsValidator.validateParameter("textFrame", textFrame); //$NON-NLS-1$
        webSocketHandler.sendContinuationStart(textFrame);
    }

    @Override
    public final void sendFragment(final ContinuationTextFrame continuationTextFrame) {
        ArgumentsValidator.validateParameter("continuationTextFrame", continuationTextFrame); //$NON-NLS-1$
        webSocketHandler.sendFragment(continuationTextFrame);
    }

    @Override
    public final void sendContinuationStart(final BinaryFrame binaryFrame) {
        ArgumentsValidator.validateParameter("binaryFrame", binaryFrame); //$NON-NLS-1$
        webSocketHandler.sendContinuationStart(binaryFrame);
    }

    @Override
    public final void sendFragment(final ContinuationBinaryFrame continuationBinaryFrame) {
        ArgumentsValidator.validateParameter("continuationBinaryFrame", continuationBinaryFrame); //$NON-NLS-1$
        webSocketHandler.sendFragment(continuationBinaryFrame);
    }

    /**
     * No argument check and no listener notification happen here; the call goes straight to the
     * handler.
     */
    @Override
    public final void terminateConnectionSilently() {
        webSocketHandler.terminateConnectionSilently();
    }
    
    /**
     * Ping tracking state lives in the handler; this method only rejects a null frame.
     */
    @Override
    public final void waitingForPong(final boolean waitingForPong, final PingFrame pingFrame){
        ArgumentsValidator.validateParameter("pingFrame", pingFrame); //$NON-NLS-1$
        webSocketHandler.waitingForPong(waitingForPong, pingFrame);
    }

    /**
     * The result comes from the handler, whose contract uses PING_IS_NOT_SENT (-1) when no ping
     * was recorded and P0NG_IS_NOT_RECEIVED (-2) while the pong is still outstanding.
     */
    @Override
    public final int secondsWaitedForPong(final PingFrame pingFrame) {
        ArgumentsValidator.validateParameter("pingFrame", pingFrame); //$NON-NLS-1$
        return webSocketHandler.secondsWaitedForPong(pingFrame);
    }

    /**
     * The socket is identified only through the handler's own toString.
     */
    @Override
    public String toString() {
        return "WebSocketImpl{ " + webSocketHandler + '}'; //$NON-NLS-1$
    }
}
