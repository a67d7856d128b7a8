package com.zalnoren.mbs.impl.services.websockets;

import com.zalnoren.mbs.services.websockets.frames.PingFrame;
import com.zalnoren.util.time.Time;

/**
 * Whether the server waits for a pong to a ping it sent, since when, and when the pong came.
 */
public final class PongWaiting {

	private final boolean waitingForPong;
	private final long startTick;
	private final PingFrame pingFrame;
	/**
	 * -1 means no pong yet. The field is volatile so a pong recorded on one thread is seen on
	 * another.
	 */
	private volatile long receivedTick = -1;

	/** The state of not waiting for any pong. */
	public PongWaiting() {
		this(false, 0, null);
	}

	public PongWaiting(final boolean waitingForPong, final long startTick, final PingFrame pingFrame) {
		this.waitingForPong = waitingForPong;
		this.startTick = startTick;
		this.pingFrame = pingFrame;
	}

	public boolean isWaitingForPong() {
		return waitingForPong;
	}

	public PingFrame getPingFrame() {
		return pingFrame;
	}

	/** Records that the pong arrived now. */
	public void receivedPong() {
		receivedTick = Time.getTick();
	}

	public boolean isReceivedPong() {
		return receivedTick >= 0;
	}

	/** The whole seconds from the ping to the pong. */
	public int getSecondsWaitedForPong() {
		// Divides by 1000, so ticks count milliseconds. A ping at 1000 and a pong at 3500 give 2
		// (truncated). Before a pong the result is negative.
		return (int) ((receivedTick - startTick) / 1000);
	}
}
