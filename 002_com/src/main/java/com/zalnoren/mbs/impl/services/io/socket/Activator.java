/*
 * Publishes one SocketBase as an OSGi ConnectionFactory for the socket scheme on start. On stop it
 * unregisters the factory and then closes every tracked connection and the log. The static log and
 * LOG_DEBUG are set here and read by the connection classes.
 */
package com.zalnoren.mbs.impl.services.io.socket;

import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectionFactory;

public class Activator implements BundleActivator
{
	public static boolean LOG_DEBUG;
	
	static Log log;

    private SocketBase socketBase;
    
	private ServiceRegistration reg;

	public boolean negativeServiceRanking = false;
    
    public void start(BundleContext bc)
    {
    	log = new Log(bc);
    	LOG_DEBUG = log.getDebug();
		socketBase = new SocketBase();
		Hashtable props = new Hashtable(2, 1);
		props.put("io.scheme", new String[] {SocketBase.SCHEME});
		// A ranking of -3 places this factory behind registrations that keep the default ranking
		// of 0.
		if (negativeServiceRanking)
		    props.put("service.ranking", new Integer(-3));
		reg = bc.registerService(
			ConnectionFactory.class.getName(), socketBase, props);
    }

    public void stop(BundleContext bc)
    {
    	reg.unregister();
        SocketBase.closeAll();
    	log.close();
    }
    
}
