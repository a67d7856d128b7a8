/*
 * Starts CMActivator, CMReDispatcher and the loader activator in that order within one bundle,
 * then stops them in the same order.
 */
package bundle;

import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.mbs.impl.services.cm.eventing.CMReDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator
{
	private final List<BundleActivator> activators = new ArrayList<>();
	
	public void start( BundleContext context ) throws Exception
	{
		// If a start throws, the exception propagates and only the activators already started are
		// in the list.
		BundleActivator x = new CMActivator(); x.start( context );
		activators.add( x );
		x = new CMReDispatcher(); x.start( context );
		activators.add( x );
		x = new com.zalnoren.mbs.impl.services.cm.loader.Activator(); x.start( context );
		activators.add( x );
	}

	public void stop( BundleContext context ) throws Exception
	{
		for( BundleActivator x : activators )
		{
			// Failures are swallowed so that each remaining activator still gets stopped.
			try { x.stop( context ); } catch( Throwable t ) {}
		}
		activators.clear();
	}

}
