/*
 * Creates one ThreadPoolManagerImpl and one TimerImpl sharing a Log on the bundle context and
 * registers each under its interface. On stop they are torn down in reverse order: each service is
 * unregistered before its object is stopped, and the log is closed last.
 */
package com.zalnoren.mbs.impl.services.core.threads;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Creates the ThreadPoolManager and Timer services and registers them under
 * {@link ThreadPoolManager} and {@link Timer}; on stop unregisters and stops both.
 */
public final class Activator implements BundleActivator {

	private Log log;
	private ThreadPoolManagerImpl threadPool;
	private TimerImpl timer;
	private ServiceRegistration<?> threadPoolReg;
	private ServiceRegistration<?> timerReg;

	public void start(BundleContext bc) throws Exception {
		log = new Log(bc);

		threadPool = new ThreadPoolManagerImpl(log);
		threadPoolReg = bc.registerService(ThreadPoolManager.class.getName(), threadPool, null);

		timer = new TimerImpl(log);
		// Started before registration, so no user of the service can get it unstarted.
		timer.start();
		timerReg = bc.registerService(Timer.class.getName(), timer, null);
	}

	public void stop(BundleContext bc) throws Exception {
		if (timerReg != null) {
			timerReg.unregister();
			timerReg = null;
		}
		// The null checks let stop run after a start that failed partway.
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		if (threadPoolReg != null) {
			threadPoolReg.unregister();
			threadPoolReg = null;
		}
		if (threadPool != null) {
			threadPool.stop();
			threadPool = null;
		}
		if (log != null) {
			log.close();
			log = null;
		}
	}
}
