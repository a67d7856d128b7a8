package com.zalnoren.mbs.services.websockets;

import com.zalnoren.mbs.services.websockets.frames.BinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationBinaryFrame;
import com.zalnoren.mbs.services.websockets.frames.ContinuationTextFrame;
import com.zalnoren.mbs.services.websockets.frames.PingFrame;
import com.zalnoren.mbs.services.websockets.frames.PongFrame;
import com.zalnoren.mbs.services.websockets.frames.TextFrame;

/**
 * An interface which defines send related methods.
 */
public interface WebSocketSender {

    /**
     * @return the state of the connection
     */
    boolean isConnected();

    /**
     * Used to notify that the connection is established.
     */
    void connected();

    /**
     * Sends a complete ping message.
     *
     * @param applicationData the application-specific data in the ping frame. Note, the length of the message must be
     * 125 bytes or fewer.
     */
    void sendPing(byte[] applicationData);

    /**
     * Sends a complete pong message.
     *
     * @param applicationData the application-specific data in the pong frame. Note, the length of the message must be
     * 125 bytes or fewer.
     */
    void sendPong(byte[] applicationData);

    /**
     * Sends a complete text message.
     *
     * @param text the text message
     */
    void sendText(String text);

    /**
     * Starts sending a fragmented text message. Fragments of that message can follow through {@link #sendFragment(boolean,
     * String)} call. Other messages, Ping and Pong, can be sent until the remaining fragments are sent.
     *
     * @param fragment the first fragment of the message
     */
    void sendContinuationStart(String fragment);

    /**
     * Sends a complete binary message.
     *
     * @param data the data
     */
    void sendData(byte[] data);

    /**
     * Starts sending a fragmented binary message.
     *
     * @param data the data
     * @param length the length of payload to be used; from 0 to <tt>length</tt>
     */
    void sendContinuationStart(byte[] data, int length);

    /**
     * Sends a fragment of a text message. None, one or more additional fragments may follow, before the last fragment of
     * the message is sent. Other messages, Ping and Pong, can be sent until the remaining fragments are sent.
     *
     * @param fin true in case it is the last fragment, or false otherwise.
     * @param fragment the fragment
     */
    void sendFragment(boolean fin, String fragment);

    /**
     * Sends a fragment of a binary message. None, one or more additional fragments may follow, before the last fragment
     * of the message is sent. Other messages, Ping and Pong, can be sent until the remaining fragments are sent.
     *
     * @param fin true in case it is the last fragment, or false otherwise.
     * @param fragmentData the fragment
     * @param messageOffset the offset of the payload
     * @param payloadLength the length of the payload to be used as not all values are always necessary
     */
    void sendFragment(boolean fin, byte[] fragmentData, int messageOffset, int payloadLength);

    /**
     * Sends a ping message.
     *
     * @param frame the ping frame
     */
    void sendPing(PingFrame frame);

    /**
     * Sends a pong message.
     *
     * @param frame the pong frame
     */
    void sendPong(PongFrame frame);

    /**
     * Sends a complete text message.
     *
     * @param frame the text frame
     */
    void sendText(TextFrame frame);

    /**
     * Sends a complete binary message.
     *
     * @param frame the data frame
     */
    void sendData(BinaryFrame frame);

    /**
     * Starts sending a fragmented text message.
     *
     * @param frame the first fragment of the message
     */
    void sendContinuationStart(TextFrame frame);

    /**
     * Sends a fragment of a text message. None, one or more additional fragments may follow, before the last fragment of
     * the message is sent. Other messages, Ping and Pong, can be sent until the remaining fragments are sent.
     *
     * @param frame the fragment
     */
    void sendFragment(ContinuationTextFrame frame);

    /**
     * Starts sending a fragmented binary message.
     *
     * @param data the first fragment of the message
     */
    void sendContinuationStart(BinaryFrame data);

    /**
     * Sends a fragment of a binary message. None, one or more additional fragments may follow, before the last fragment
     * of the message is sent. Other messages, Ping and Pong, can be sent until the remaining fragments are sent.
     *
     * @param data the fragment
     */
    void sendFragment(ContinuationBinaryFrame data);

    /**
     * Sends a close message.
     */
    void close();

    /**
     * Sends a close message with the specified <tt>code</tt>.
     *
     * @param code the reason for closing
     */
    void close(Code code);

    /**
     * Sends a close message with the specified <tt>code</tt> and <tt>reason</tt>.
     *
     * @param code the reason for closing
     * @param reason the failure message
     */
    void close(Code code, String reason);

    /**
     * Sends a close message.
     *
     * @param close the close frame
     */
    void close(CloseFrame close);

    /**
     * Used when there is no need of sending close message.
     */
    void terminateConnectionSilently();

    /**
     * Used to get the URI of the WebSocket individual application
     *
     * @return the URI of the individual application instance which is running
     */
    String getIndividualUri();

    /**
     * Returns the session ID for this WebSocket.
     *
     * @return the session ID
     */
    String getSessionId();

    /**
     * @return the object which represents the WebSocket ID
     */
    WebSocketId getWebSocketId();

    /**
     * Returns the complete uri of this WebSockets application
     *
     * @return the complete uri
     */
    String getApplicationUri();

    /**
     * Returns the result of intersection between the client sub-protocols and server sub-protocols
     *
     * @return the result of intersection between the client sub-protocols and server sub-protocols
     */
    String getSubProtocol();
}
