package com.zalnoren.mbs.services.websockets;

import com.zalnoren.mbs.services.websockets.frames.PingFrame;

/**
 * Interface which specifies the necessary methods of the web socket.
 * <p>
 * This represents the endpoint websocket, which allows sending data from the same web socket.
 * </p>
 *         
 * @see WebSocket
 */
public interface WebSocketHandler extends WebSocketSender {

    /**
     * Indicates that {@link WebSocketHandler#secondsWaitedForPong(PingFrame)} method has not sent ping frame or this is
     * PingFrame and not the PongFrame.
     */
    public static final int PING_IS_NOT_SENT = -1;

    /**
     * Indicates that {@link WebSocketHandler#secondsWaitedForPong(PingFrame)} method has sent ping frame but it has not received pong frame.
     */
    public static final int P0NG_IS_NOT_RECEIVED = -2;

    /**
     * This method is used when the socket server sends ping frame and wants to track the correct sending pong reply.
     * @param waitingForPong <code>true</code> when the method is called from the place where is sent the ping frame.
     * <code>false</code> when you have received correct pong frame. The socket with this info can track time between ping and pong.
     * <b>The {@link PingFrame#toPongFrame()} should not be called, because is the same instance that is sent!</b>
     * @param pingFrame is the incoming ping frame.
     */
    void waitingForPong(final boolean waitingForPong, final PingFrame pingFrame);

    /**
     * Gives you how many seconds did the socket wait for pong to arrive.
     * @param pingFrame The incoming ping frame.
     * @return Returns <code>PING_IS_NOT_SENT</code> if {@link WebSocketHandler#waitingForPong(boolean, PingFrame)} method has not sent ping frame or this is PingFrame and not the PongFrame.
     * Returns <code>P0NG_IS_NOT_RECEIVED</code> if it has sent ping frame but pong frame has not received yet.
     */
    int secondsWaitedForPong(final PingFrame pingFrame);
}
