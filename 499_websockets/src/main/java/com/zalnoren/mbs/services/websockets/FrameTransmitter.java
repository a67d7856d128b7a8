package com.zalnoren.mbs.services.websockets;

import java.util.Set;

/**
 * Has the same methods as the <code>WebSocketHandler</code> but sends the frames asynchronously to multiple web sockets.
 * @see WebSocketHandler
 * 
 */
public interface FrameTransmitter {

    /**
     * Asynchronously sends <i>text frame</i> with the specified data.
     * @param webSockets implementation to which that try to send the specified message.
     * @param text data.
     */
    void transmitMessage(Set<? extends WebSocketSender> webSockets, final String text);

    /**
     * Asynchronously sends <i>binary frame</i> with the specified data.
     * @param webSockets implementation to which that try to send the specified message.
     * @param data binary data.
     */
    void transmitMessage(Set<? extends WebSocketSender> webSockets, final byte[] data);

    /**
     *  Asynchronously sends <i>ping frame</i> with the specified application data.
     * @param webSockets implementationes to which that try to send the specified message.
     * @param applicationData - optional data label of the ping and pong frame.
    */
    void transmitPing(Set<? extends WebSocketSender> webSockets, byte[] applicationData);

    /**
     *  Asynchronously sends <i>pong frame</i> with the specified application data.
     * @param webSockets implementation to which that try to send the specified message.
     * @param applicationData - optional data label of the ping and pong frame.
     */
    void transmitPong(Set<? extends WebSocketSender> webSockets, byte[] applicationData);

    /**
     * Asynchronously sends <i>text fragmented message</i> with the specified data.
     * @param webSockets implementationes to which that try to send the specified message.
     * @param text data.
     */
    void transmitContinuationStart(Set<? extends WebSocketSender> webSockets, final String text);

    /**
     * Asynchronously sends <i>text continuation frames</i> with the specified data.
     * @param webSockets implementationes to which that try to send the specified message.
     * @param isFinalFragment indicates if this is the last fragment.
     * @param fragmentText contains the fragment text.
     */
    void transmitFragment(Set<? extends WebSocketSender> webSockets, boolean isFinalFragment, final String fragmentText);

    /**
     * Asynchronously sends <i>binary fragmented message</i> with the specified data.
     * @param webSockets implementationes to which that try to send the specified message.
     * @param data - the fragment binary data.
     * @param len the length of fragment.
     */
    void transmitContinuationStart(Set<? extends WebSocketSender> webSockets, byte[] data, int len);

    /**
     * Asynchronously sends <i>binary continuation frames</i> with the specified data.
     * @param webSockets implementationes to which that try to send the specified message.
     * @param isFinalFragment indicates if this is the last fragment.
     * @param message contains the message
     * @param off the start of actual data.
     * @param len the length of the fragment.
     */
    void transmitFragment(Set<? extends WebSocketSender> webSockets, boolean isFinalFragment, byte[] message, int off, int len);

    /**
     * Asynchronously sends <i>close frame</i> with the specified status code and optional UTF-8 data.
     * @param webSockets implementationes to which that try to send the specified message.
     * @param code the status code explaining why the connection is being closed.
     * @param reason reason why the connection is closed.
     */
    void closeWebSockets(Set<? extends WebSocketSender> webSockets, Code code, String reason);

    /**
     * Asynchronously closes the installed connection with the specified code. This method will discard any additional data and will send close frame with empty data.
     * @param webSockets implementationes to which that try to send the specified message.
     * @param code the code explaining why the software closes the connection.
     */
    void closeWebSockets(Set<? extends WebSocketSender> webSockets, Code code);
}
