/*
 * Stand-in for the Philips Hue Java SDK (com.philips.lighting.*), which no registry serves: only what the
 * Hue driver (395_philipshue) uses, run against the plain stand-in bridge of PHBridgeImpl.
 */
package com.philips.lighting.hue.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the SDK listeners and the SDK's notification thread: every callback of the SDK and of the
 * bridges (to SDK, light and group listeners) runs there, one after the other, in the order the
 * events happened.
 */
public class PHNotificationManager {

	private static final PHNotificationManager DEFAULT = new PHNotificationManager();

	private final List<PHSDKListener> listeners = new ArrayList<PHSDKListener>();

	private final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(final Runnable r) {
			final Thread t = new Thread(r, "Hue SDK notifications");
			t.setDaemon(true);
			return t;
		}
	});

	public static PHNotificationManager getDefaultManager() {
		return DEFAULT;
	}

	public void registerSDKListener(final PHSDKListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void unregisterSDKListener(final PHSDKListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Stops telling the outcome of a running light search. The stand-in bridge ends its searches at
	 * once, so there is never one left to cancel.
	 */
	public void cancelSearchNotification() {
	}

	/** Runs the callback on the notification thread; one that throws does not stop the others. */
	public void post(final Runnable callback) {
		thread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					callback.run();
				} catch (final RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Tells each registered SDK listener, on the notification thread. */
	public void notifyListeners(final SDKCall call) {
		post(new Runnable() {
			@Override
			public void run() {
				final List<PHSDKListener> now;
				synchronized (listeners) {
					now = new ArrayList<PHSDKListener>(listeners);
				}
				for (final PHSDKListener listener : now) {
					call.on(listener);
				}
			}
		});
	}

	/** A call to make on each SDK listener. */
	public interface SDKCall {
		void on(PHSDKListener listener);
	}
}
