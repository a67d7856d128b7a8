/*
 * Stand-in for the framework's platform state service (the host framework is Apache Felix): the state the
 * program's start has reached, as the service property mbs.platform.state, told to the PlatformStateListener
 * services.
 */
package com.zalnoren.mbs.framework;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The platform state: 0 at the framework's start; 10 (updating, where 11 installs drivers), 30 (device access
 * initializes) and 100 (active) in turn, once the program's start has finished or earlier where a part requests
 * them; Integer.MAX_VALUE when the program stops. A requested state is entered when it is above the current one.
 */
public class PlatformStateImpl implements PlatformState {

	/** The service property that holds the state. */
	public static final String PROPERTY = "mbs.platform.state";

	/** The states the program's start goes through. */
	private static final int[] START_STATES = { 10, 30, 100 };

	private final BundleContext bc;
	private ServiceRegistration<PlatformState> registration;
	private int state;

	PlatformStateImpl(BundleContext bc) {
		this.bc = bc;
	}

	ServiceRegistration<PlatformState> register() {
		registration = bc.registerService(PlatformState.class, this, properties());
		return registration;
	}

	private Hashtable<String, Object> properties() {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put(PROPERTY, Integer.valueOf(state));
		return props;
	}

	public synchronized int getPlatformState() {
		return state;
	}

	/** The program's start has finished: the platform goes through the states of the start up to 100. */
	public void started() {
		requestState(100);
	}

	/** Enters the state, going first through the states of the start below it that were not entered yet. */
	public void requestState(int newState) {
		for (int i = 0; newState <= 100 && i < START_STATES.length && START_STATES[i] < newState; i++) {
			enter(START_STATES[i]);
		}
		enter(newState);
	}

	private void enter(int newState) {
		synchronized (this) {
			if (newState <= state) {
				return;
			}
			state = newState;
			if (registration != null) {
				try {
					registration.setProperties(properties());
				} catch (IllegalStateException e) {
					// unregistered while stopping
				}
			}
		}
		ServiceReference<?>[] refs;
		try {
			refs = bc.getServiceReferences(PlatformStateListener.class.getName(), null);
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		} catch (IllegalStateException e) {
			return;
		}
		if (refs == null) {
			return;
		}
		// highest service ranking first
		Arrays.sort(refs, Collections.reverseOrder());
		for (ServiceReference<?> ref : refs) {
			PlatformStateListener listener = (PlatformStateListener) bc.getService(ref);
			if (listener == null) {
				continue;
			}
			try {
				listener.stateChanged(newState);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				bc.ungetService(ref);
			}
		}
	}
}
