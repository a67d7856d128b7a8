/*
 * Registers one DatagramBase as an OSGi ConnectionFactory for the datagram scheme on start. On
 * stop it unregisters the factory and closes every connection in DatagramBase's table. The static
 * log and LOG_DEBUG are read by the connection classes.
 */
package com.zalnoren.mbs.impl.services.io.udp;

import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectionFactory;

/**
 * Activator for UDP connection factory
 */
public class Activator implements BundleActivator {

	static Log log;

	private DatagramBase dBase;

	private ServiceRegistration reg;
	
	public static boolean LOG_DEBUG;

	public boolean negativeServiceRanking = false;

	/**
	 * Called when the bundle is started.
	 */
	public void start(BundleContext bc) {
		log = new Log(bc);
		LOG_DEBUG = log.getDebug();
		dBase = new DatagramBase();

		Hashtable props = new Hashtable(2, 1);
		props.put("io.scheme", new String[] { DatagramBase.SCHEME });
		if (negativeServiceRanking)
            props.put("service.ranking", new Integer(-3));
		reg = bc.registerService(ConnectionFactory.class.getName(), dBase,
				props);

	}

	/**
	 * Called when the bundle is stopped.
	 */
	public void stop(BundleContext bc) {
		// Null checks and reset fields let stop run twice, or after a start that failed partway,
		// without throwing.
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
		DatagramBase.closeAll();
		dBase = null;
		if (log != null) {
			log.close();
			log = null;
		}
	}
}
