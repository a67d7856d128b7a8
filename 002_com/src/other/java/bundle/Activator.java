/*
 * Starts the connector, socket, UDP and HTTP activators in that order with the shared
 * BundleContext, and lists each one so stop can shut them all down. The socket, UDP and HTTP
 * activators get negativeServiceRanking set to true before start; the connector activator does
 * not.
 */
package bundle;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private final List<BundleActivator> activators = new ArrayList<BundleActivator>();
	@Override
	public void start(final BundleContext context) throws Exception {
		  
		BundleActivator activator;
		
		// Connector Service.
		activator = new com.zalnoren.mbs.impl.services.io.connector.Activator();
		((com.zalnoren.mbs.impl.services.io.connector.Activator)activator).start(context);
		// An activator is added only after its start returns, so if a later start throws, only the
		// ones already started are in the list for stop.
		activators.add(activator);
		

		// Socket Service.
		activator = new com.zalnoren.mbs.impl.services.io.socket.Activator();
		((com.zalnoren.mbs.impl.services.io.socket.Activator)activator).negativeServiceRanking = true;
		((com.zalnoren.mbs.impl.services.io.socket.Activator)activator).start(context);
		activators.add(activator);

		// UDP Service.
		activator = new com.zalnoren.mbs.impl.services.io.udp.Activator();
		((com.zalnoren.mbs.impl.services.io.udp.Activator)activator).negativeServiceRanking = true;
		((com.zalnoren.mbs.impl.services.io.udp.Activator)activator).start(context);
		activators.add(activator);

		// HTTP Service.
		activator = new com.zalnoren.mbs.impl.services.io.http.Activator();
		((com.zalnoren.mbs.impl.services.io.http.Activator)activator).negativeServiceRanking = true;
		((com.zalnoren.mbs.impl.services.io.http.Activator)activator).start(context);
		activators.add(activator);
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		for(BundleActivator activator : activators){
			// Any Throwable from one activator's stop is swallowed, so the remaining activators
			// are still stopped.
			try{
				activator.stop(context);				
			}
			catch(Throwable t){}
		}
		// Emptying the list lets a later start rebuild it without stopping the old instances
		// again.
		activators.clear();
	}
}
