package com.zalnoren.mbs.impl.services.websockets.util;

import com.zalnoren.mbs.impl.services.websockets.WebSocketApplicationHolder;
import com.zalnoren.mbs.impl.services.websockets.WebSocketFactory;
import com.zalnoren.mbs.impl.services.websockets.osgi.configurations.WebSocketsServerConfiguration;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.WebSocketId;
import com.zalnoren.mbs.services.websockets.application.WebSocketApplication;
import com.zalnoren.mbs.services.websockets.exceptions.BrokenStreamException;
import com.zalnoren.mbs.services.websockets.exceptions.ResponseException;
import com.zalnoren.mbs.services.websockets.util.BasicUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for WebSockets.
 *
 */
public final class WebSocketUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketUtil.class);

    private WebSocketUtil() {
        // Hidden constructor.
    }

    /**
     * Closes the specified client socket and the I/O streams related to it. First closes input stream, next closes
     * output stream and finally closes the client socket.
     *
     * @param clientSocket
     *          the client socket
     * @param in
     *          the input stream related to the client socket
     * @param out
     *          the output stream related to the client socket
     *
     */
    public static void close(final Socket clientSocket, final InputStream in, final OutputStream out) {
        try {
            // in and out must be non-null; only clientSocket may be null, and the two-stream
            // overload relies on that.
            in.close();
        } catch (Exception exc) {
            LOGGER.error(BasicUtils.getStackTrace(exc));
        }
        try {
            out.close();
        } catch (Exception exc) {
            LOGGER.error(BasicUtils.getStackTrace(exc));
        }
        // Each close runs in its own try block, so a failure in one does not stop the others from
        // being closed.
        try {
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
        } catch (Exception exc) {
            LOGGER.error(BasicUtils.getStackTrace(exc));
        }
    }

    /**
     * Closes quietly the specified client socket. Intercepts any occurred exceptions and prints these exceptions if any.
     *
     * @param clientSocket
     *          the client socket
     *
     */
    public static void close(final Socket clientSocket) {
        if (clientSocket == null) {
            return;
        }
        try {
            if (!clientSocket.isClosed()) {
                clientSocket.close();
            }
        } catch (Exception exc) {
            LOGGER.error(BasicUtils.getStackTrace(exc));
        }
        LOGGER.debug("Client Socket closed");
    }

    /**
     * Closes the I/O streams related to a client socket. First closes input stream, next closes
     * output stream.
     *
     * @param in
     *          the inputStream related to the client socket
     * @param out
     *          the outputStream related to the client socket
     *
     */
    public static void close(final InputStream in, final OutputStream out) {
        // Passes a null socket, so only the two streams are closed.
        close(null, in, out);
    }

    /**
     * Gets the name of the corresponding thread according to the specified WebSocketId.
     *
     * @param webSocketId
     *          The WebSocketId instance according to which the String representation and then the name of the thread is created.
     * @return
     *          the name of the Thread.
     */
    public static String getThreadName(final WebSocketId webSocketId) {
        final String result = webSocketId.toString();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Created a WebSocketHandlerImpl Thread with name: {}", result);
        }

        return result;
    }

    /**
     * Decodes masked data, by applying XOR algorithm on the masked data.
     *
     * @param maskedData the masked data
     * @param mask the masking key
     * @return the unmasked data
     *
     */
    public static byte[] unmask(final byte[] maskedData, final byte[] mask) {

        // The mask key index restarts at 0 for each call, so the data must be one whole frame
        // payload. For example, byte 5 is XORed with mask[1].
        int counter = 0;

        // Unmask the masked data
        for (int i = 0; i < maskedData.length; i++) {

            byte b = (byte) (maskedData[i] ^ mask[counter++ % Constants.MASK_SIZE]);

            // The input array is changed in place and returned; callers must not need the masked
            // bytes afterwards.
            maskedData[i] = b;
        }

        return maskedData;
    }

    /**
     * Reads a bytes from the stream.
     *
     * @param in
     *          the input stream
     * @return int
     *          read the byte number
     * @throws BrokenStreamException
     *          returns -1
     */
    public static int readByte(InputStream in) throws IOException {

        final int value;

        // End of stream is turned into BrokenStreamException, so callers never see -1 as a return
        // value.
        value = in.read();

        if (value == -1) {
            throw new BrokenStreamException("The value of a read byte is -1");
        }

        return value;
    }

    /**
     * Reads bytes from the stream into the bytes array.
     *
     * @param in
     *          the input stream
     * @param b
     *          the bytes array
     * @return int
     *          the number of the read bytes from the stream
     * @throws BrokenStreamException
     *          returns -1
     */
    public static int readByteArray(InputStream in, byte[] b) throws IOException {

        final int count;

        // This can return fewer bytes than b.length, or 0 for an empty array; callers must loop to
        // fill the buffer.
        count = in.read(b);

        if (count == -1) {
            throw new BrokenStreamException("The value of a read bytes array is -1");
        }

        return count;
    }

    /**
     * Reads up to len bytes from the stream into the bytes array.
     *
     * @param in
     *          the input stream
     * @param b
     *          the bytes array
     * @param off
     *          the int offset of the location where data is stored
     * @param len
     *          length of data to read
     * @return int
     *          the number of the read bytes from the stream
     * @throws BrokenStreamException
     *          returns -1
     */
    public static int readByteArray(InputStream in, byte[] b, int off, int len) throws IOException {

        final int count;

        count = in.read(b, off, len);

        if (count == -1) {
            throw new BrokenStreamException("The value of a read bytes array is -1");
        }

        return count;
    }

    /**
     * Checks whether the occurred exception while the application has tried to close the specified WebSocket object is fatal.
     *
     * @param exc
     *          the thrown exception while the application has tried to close the specified WebSocket object
     * @param factory
     *          the WebSocketFactory service object
     * @param webSocket
     *          the WebSocket
     * @return <code>true</code> when the exception is fatal and <code>false</code> in otherwise
     */
    public static boolean isFatalException(final Exception exc, final WebSocketFactory factory, final WebSocket webSocket) {
        final WebSocketApplicationHolder holder = factory.getHolder(webSocket.getApplicationUri());

        // With no holder for the application URI there is no one to ask, so the error is treated
        // as fatal.
        if (holder == null) {
            return true;
        }

        final WebSocketApplication webSocketApp = holder.getWebSocketApplication();

        // A WebSocket that is no longer part of its application is closed without asking the
        // application.
        if (!webSocketApp.isPartOfApplication(webSocket)) {
            LOGGER.debug("The WebSocket: {} is not part of the websocketApplication: {} as expected (maybe it is already closed),"
                        + "so decision is to close the WebSocket"
                , webSocket.getWebSocketId().getId(), webSocketApp);

            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exception occurred! Asking WebSocketApplication if the exception is fatal", exc);
        }

        boolean decision;
        try {
            decision = webSocketApp.onError(webSocket, exc);

            if (decision) {
                LOGGER.debug("Fatal Exception occurred!", exc);
            }

            LOGGER.debug("The WebSocketApplication decision to close the socket is: {}", decision);

            // The WebSocket is told of the error only when the application decided; if onError
            // throws, the WebSocket is not notified here.
            webSocketOnError(exc, webSocket, decision);

        } catch (Exception e) {
            LOGGER.warn("WebSocketApplication throws an Exception, so the decision is to close the WebSocket", e);
            // An application that throws while deciding makes the exception count as fatal.
            decision = true;
        }

        return decision;
    }


    /**
     * Passes the exception to the WebSocket.
     *
     * @param exc
     *          the thrown exception
     * @param webSocket
     *          the WebSocket
     * @param fatal
     *          if the exception is fatal (i.e. server fault) and WebSocket disconnection should be triggered
     */
    public static void webSocketOnError(final Exception exc, final WebSocket webSocket, final boolean fatal) {
        try {
            webSocket.onError(exc, fatal);
        } catch (Exception e) {
            LOGGER.warn("Exception occurred while calling webSocket.onError(Exception exc, boolean fatal)", e);
        }
    }

    /**
     * Handles the occurred exception while the application has tried to call a method of the
     * specified WebSocket object.
     *
     * @param webSocket
     *          the WebSocket
     * @param exc
     *          the thrown exception while the application has tried to call a method of the specified WebSocket object
     * @param wsFactory
     *          the WebSocketFactory instance
     *
     * @return <code>true</code> when the exception is fatal and <code>false</code> in otherwise
     */
    public static boolean handleWebSocketException(final WebSocket webSocket, final Exception exc, final WebSocketFactory wsFactory) {

        LOGGER.error("Exception occurred while calling method on webSocket!", exc);

        // Here the factory decides fatality, not isFatalException; the WebSocket is notified
        // before any closing.
        boolean fatal = wsFactory.isFatal(webSocket, exc);

        LOGGER.debug("The exception is fatal: {}", Boolean.valueOf(fatal));

        // To notify the application about the specified error.
        webSocketOnError(exc, webSocket, fatal);
        if (fatal) {
            closeWebSocketSilently(webSocket, Code.INTERNAL_ERROR, Constants.INTERNAL_ERROR, exc);
        } else {
            LOGGER.debug("Ignore this Exception");
        }

        return fatal;
    }

    /**
     * Close the webSocket silently. If the webSocket is not connected terminate the connection by closing the two
     * streams associated to the webSocket. Notifies all WebSocket listeners and after that closes the webSocket.
     *
     * @param webSocket
     *          the WebSocket for closing
     * @param code
     *          the close code
     * @param reason
     *          the reason
     * @param exc
     *          the exception if any causing the WebSocket closing
     */
    public static void closeWebSocketSilently(final WebSocket webSocket, final Code code, final String reason, final Exception exc) {
        // A socket that is not connected has no close handshake, so its streams are only
        // terminated.
        if (!webSocket.isConnected()) {
            webSocket.terminateConnectionSilently();
        } else {
            notifyListenersAndClose(webSocket, code, reason, exc);
        }
    }

    /**
     * Notifies all WebSocket listeners and closes the webSocket.
     *
     * @param webSocket
     *          the WebSocket whose listeners are notified
     * @param code
     *          the close code
     * @param reason
     *          the reason
     * @param exc
     *          the exception if any causing the WebSocket closing
     */
    public static void notifyListenersAndClose(final WebSocket webSocket, final Code code, final String reason, final Exception exc) {
        try {
            // Each callback is isolated, so listeners are still notified and close still runs if
            // an earlier step throws.
            webSocket.onError(exc, true);
        } catch (Exception e) {
            LOGGER.warn("Exception occurred while calling webSocket.onError(...) method", exc);
        }
        try {
            webSocket.onClose(code, reason);
        } catch (Exception e) {
            LOGGER.warn("Exception occurred while calling webSocket.onClose(...) method", exc);
        }
        try {
            webSocket.close(code, reason);
        } catch (Exception exc1) {
            // If the orderly close fails, the connection is torn down so that it does not linger.
            LOGGER.warn("Exception occurred while calling webSocket.close(...) method", exc);
            webSocket.terminateConnectionSilently();
        }
    }

    /**
     * Checks if the maximum number of connections is exceeded.
     *
     * @param serverConfiguration
     *          the WebSocket server configuration
     * @param wsFactory
     *          the WebSocketFactory
     * @param clientSocket
     *          the client socket
     */
    public static void checkMaxServerConnection(WebSocketsServerConfiguration serverConfiguration, final WebSocketFactory wsFactory, Socket clientSocket) {

        int maxNumberOfConnection = serverConfiguration.maxConnection();
        // The +1 counts the connection being accepted. With maxConnection 50 and 50 connected,
        // total is 51 and the connection is refused.
        int totalConnections = wsFactory.getConnectedWebSocketsCount() + 1;

        if (totalConnections > maxNumberOfConnection) {

            handleException(maxNumberOfConnection, totalConnections, clientSocket);
        }
    }

    /**
     * Handles the specified ResponseException instance, by writing the HTTP error and closing quietly the
     * specified client socket and its related I/O streams. If writing fails, closes the client socket.
     *
     * @param exc
     *          the ResponseException instance that contains the error details
     * @param clientSocket
     *          the client socket
     *
     */
    private static void writeHTTPError(final Socket clientSocket, final ResponseException exc) {
        try {
            // writeBadRequestResponse closes the socket and streams in its finally block, so the
            // socket is closed even when writing fails.
            writeBadRequestResponse(clientSocket, clientSocket.getInputStream(), clientSocket.getOutputStream(), exc.getHttpStatusCode());
        } catch (Exception e) {
            LOGGER.error("Exception occurred " + e.getMessage() + ", while trying to write HTTP error", e);
            close(clientSocket);
        }
    }

    /**
     * Throws or writes the specified ResponseException instance, by writing the critical errors and closing quietly the
     * specified client socket and its related I/O streams.
     *
     * @param  maxNumberOfConnection
     *          the maximum number of allowed connections
     * @param  totalConnections
     *          the total number of connections
     * @param  clientSocket
     *          the client socket
     *
     */
    public static void handleException(final int maxNumberOfConnection, final int totalConnections, final Socket clientSocket) {

        ResponseException exc = new ResponseException("Exceeded maximum allowed connection of the Server: allowed = " +
                                    maxNumberOfConnection + " total attempted connections = " + totalConnections,
                "HTTP/1.1 503 Websocket Server has reach maximum allowed connection, so Upgrade Protocol has failed.\r\n\r\n");

        // With no socket there is nowhere to write the 503, so the exception goes to the caller
        // instead.
        if (clientSocket == null) {
            throw exc;
        } else {
            LOGGER.error("ResponseException occurred!, ", exc);

            writeHTTPError(clientSocket, exc);
            // The socket is already closed by the write path; close skips a closed socket, so this
            // second call is harmless.
            close(clientSocket);
        }
    }

    /**
     * Writes Bad Request.
     *
     * @param httpStatusCode
     *          the specific HTTP status code
     */
    public static void writeBadRequestResponse(final Socket clientSocket, final InputStream in, final OutputStream out, final String httpStatusCode) {
        LOGGER.info("Writing HTTP error response: {}", httpStatusCode);

        try {
            // The status string is written as raw bytes, so it must already be a full HTTP
            // response, including its terminating blank line.
            out.write(httpStatusCode.getBytes());
            out.flush();

            LOGGER.debug("The response has been sent successfully");

        } catch (Exception exc) {
            LOGGER.error("Exception occurred: " + exc.getMessage() + " while writing HTTP ERROR to the Client");

        } finally {
            // This Socket has been created as a result of the accepted connection, so it is responsibility for the server to close it.
            close(clientSocket, in, out);
        }
    }

    /**
     * Call onClose method.
     *
     * @param webSocket
     *       the WebSocket object
     *
     * @param code
     *       the Code
     *
     * @param reason
     *       the reason
     */
    public static void onClose(final WebSocket webSocket, final Code code, final String reason) {
        try {
            webSocket.onClose(code, reason);
        } catch (final Exception exc) {
            LOGGER.warn("Exception occurred while calling the webSocket.onClose(...) method with code: {} and reason: {}", code, reason);
            LOGGER.error(BasicUtils.getStackTrace(exc));
        }
    }

    /**
     * Remove all WebSocket listeners.
     *
     * @param webSocket
     *       the WebSocket object
     */
    public static void removeAllWebSocketListeners(final WebSocket webSocket) {
        try {
            webSocket.removeAllWebSocketListeners();
        } catch (final Exception exc) {
            LOGGER.debug("Exception occurred while calling the webSocket.removeAllWebSocketListeners() method");
            LOGGER.error(BasicUtils.getStackTrace(exc));
        }
    }

    /**
     * Disassociate WebSocket from the corresponding WebSocket Application.
     *
     * @param webSocket
     *       the WebSocket object
     */
    public static void disassociateWithWebSocketApplication(final WebSocket webSocket) {
        try {
            webSocket.disassociateWithWebSocketApplication();
        } catch (final Exception exc) {
            LOGGER.debug("Exception occurred while calling the webSocket.disassociateWithWebSocketApplication() method");
            LOGGER.error(BasicUtils.getStackTrace(exc));
        }
    }

    /**
     * Extracts individual URI
     *
     * @param uri
     *       the URI
     *
     * @param applicationUri
     *       the Application URI
     * @return the part of the URI after the application URI, or an empty string
     */
    public static String extractIndividualUri(final String uri, final String applicationUri) {
        final String indUri;
        // Assumes uri starts with applicationUri. For example, "/app/x" with "/app" gives "/x",
        // and "/app/" gives "".
        if (uri.equals(applicationUri)) {
            indUri = "";

        } else  {
            final String indUriTemp = uri.substring(applicationUri.length());
            indUri = (indUriTemp.equals("/")) ? "" : indUriTemp;
        }
        return indUri;
    }
}
