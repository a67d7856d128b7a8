/*
 * Runs one discovery pass on its own thread, started by the constructor, trying each socket type
 * in turn until one opens. Once opened, run blocks on sync until finishedDiscoveringCameras clears
 * isSyncWait, called through the OnvifDiscoveryThread it is handed or by tearDown; the finished
 * flag makes that signal one-shot and stops further attempts. Found cameras go straight to the
 * outer callback, and the outer finish callback is called once when run ends.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.onvif;

import com.zalnoren.mbs.services.peripheral.spi.onvif.OnvifCamera;
import com.zalnoren.mbs.services.peripheral.spi.onvif.OnvifDiscoveryCallback;
import com.zalnoren.util.common.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class InternalDiscoveryThread implements OnvifDiscoveryCallback,
		Runnable {

	private OnvifDiscoveryCallback callback = null;

	private Thread internalThread = null;

	private final Object sync = new Object();
	private volatile boolean finished = false;
	private volatile boolean isSyncWait = false;

	/**
	 * Static and shared by all instances; the type that worked is moved to the front, so if 1
	 * succeeds the order becomes 1, 2, 0.
	 */
	static List<Integer> socketTypes = new ArrayList<Integer>();

	static {
		socketTypes.add(new Integer(2));
		socketTypes.add(new Integer(1));
		socketTypes.add(new Integer(0));
	}

	/**
	 * The callback is stored before the thread starts so run always sees it.
	 */
	public InternalDiscoveryThread(final OnvifDiscoveryCallback _callback) {
		this.callback = _callback;
		this.internalThread = ThreadUtils.createThread(null, this,
				"[Peripheral ONVIF Observer] internal discovery");
		internalThread.start();
	}

	/**
	 * Setting finished under the lock makes repeat calls return at once; the caller then waits up
	 * to 30 seconds for run to end.
	 */
	public void finishedDiscoveringCameras() {
		synchronized (sync) {
			if (finished) {
				return;
			}
			isSyncWait = false;
			sync.notify();
			finished = true;
		}
		try {
			internalThread.join(30000);
		} catch (final InterruptedException e) {
		}
	}

	public void run() {
		OnvifDiscoveryThread onvifThread = null;
		Exception e = null;
		for (final Integer socketType : socketTypes) {
			synchronized (sync) {
				// A finish signalled between attempts stops any further socket types being tried.
				if (finished) {
					break;
				}
			}
			try{
				Logger.debug("Start socket type: " + socketType);
				onvifThread = new OnvifDiscoveryThread(this, socketType);
				onvifThread.open();
				Logger.debug("Wait socket type: " + socketType);
				synchronized (sync) {
					if (!finished) {
						isSyncWait = true;
						// The loop guards against spurious wakeups; exceptions from wait,
						// including interrupts, are ignored.
						while (isSyncWait) {
							try{
								sync.wait();
							} catch(final Exception exc) {
								
							}
						}
					}
				}
				Logger.debug("Finished socket type: " + socketType);
				// move the working socket type to the front for the next run
				socketTypes.remove(socketType);
				socketTypes.add(0, socketType);
				e = null;
				break;
			} catch (final Exception exc) {
				e = exc;
				Logger.debug("Error while executing ONVIF discovery", e);
			} finally {
				// Closed after every attempt, success or failure.
				if (onvifThread != null) {
					onvifThread.close();
				}
			}
		}
		// The error is only logged when every type failed and the run was not cancelled.
		if (e != null && !finished) {
			Logger.error("Error while executing ONVIF discovery", e);
		}

		// Always called, even after failure or cancellation, so the observer can schedule the next
		// run.
		callback.finishedDiscoveringCameras();
	}

	public void discoveredCamera(final OnvifCamera _camera) {
		
		callback.discoveredCamera(_camera);
	}

	public boolean threadRunning() {

		return (internalThread != null && internalThread.isAlive());
	}
}
