package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.impl.services.cm.event.ConfigurationEventsManager;
import com.zalnoren.mbs.impl.services.cm.storage.CMCustomStorage;
import com.zalnoren.mbs.impl.services.cm.storage.CMDefaultStorage;
import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.cm.spi.PersistenceManager;
import com.zalnoren.mbs.services.cm.util.ConfigurationStorage;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.timer.Timer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ConfigurationAdmin</code> activator.
 *
 */
public class CMActivator implements BundleActivator, ServiceFactory<ConfigurationAdmin>, SynchronousBundleListener
{
	static final Logger logger = LoggerFactory.getLogger( CMActivator.class );

	/**
	 * <code>ConfigurationAdmin</code> service registration object.
	 */
	private ServiceRegistration<?> cmReg;

	/**
	 * <code>ExtConfigurationAdmin</code> service registration object.
	 */
	private ServiceRegistration<?> extReg;

	/**
	 * <code>ConfigurationAdmin</code> bundle's context.
	 */
	private BundleContext context;

	private static final String SERVICES_FOLDER = "/META-INF/services";

	private static final String UTF8 = "UTF-8";

	/**
	 * The storage object.
	 */
	static ConfigurationStorage storage;

	/**
	 * This object is used as a lock when manipulating with configurations.
	 */
	static final Object configLock = new Object();

	/**
	 * Whether a security manager is installed.
	 */
	static final boolean security = System.getSecurityManager() != null;

	/**
	 * Object for benchmark logs
	 */
	public static BenchmarkUtil benchmark;

	/**
	 * Whether configurations bound to an uninstalled bundle are deleted instead of unbound.
	 */
	private boolean deleteOnUninstall;

	static ServiceTracker<Timer, Timer> timerTracker;

	/**
	 * Called when <code>ConfigurationAdmin</code> bundle is started.
	 *
	 * @param bundleContext <code>ConfigurationAdmin</code> bundle's context
	 * @throws Exception if an error happens
	 */
	public void start( BundleContext bundleContext ) throws Exception
	{
		context = bundleContext;
		benchmark = new BenchmarkUtil( bundleContext );
		ConfigurationAdminImpl.context = bundleContext;
		// Initializes security objects
		if( security )
		{
			CMSecurityUtil.initSecurity();
		}

		timerTracker = new ServiceTracker<>( bundleContext, Timer.class, null );
		timerTracker.open();

		// Initializes storage object
		searchForStorage();

		// Gets instance of ConfigurationEventsManager
		ConfigurationEventsManager.getInstance( bundleContext, security );

		// Gets instance of ManagedServiceProcessor
		ManagedServiceProcessor.getInstance();

		// Read once at start; changing the property later has no effect until the bundle restarts.
		deleteOnUninstall = PropertyUtils.getBoolean( bundleContext, "mbs.config.deleteConfigsOnUninstall" );

		// Listens for bundle events
		bundleContext.addBundleListener( this );
		// Registers ConfigurationAdmin
		cmReg = bundleContext.registerService( ConfigurationAdmin.class.getName(), this, null );
		// Registers ExtConfigurationAdmin (the file log appenders ask for it), one for each calling bundle as well
		extReg = bundleContext.registerService( ExtConfigurationAdmin.class.getName(), new ServiceFactory<ExtConfigurationAdmin>()
		{
			public ExtConfigurationAdmin getService( Bundle bundle, ServiceRegistration<ExtConfigurationAdmin> reg )
			{
				return new ExtConfigurationAdminImpl( bundle.getLocation(), benchmark );
			}

			public void ungetService( Bundle bundle, ServiceRegistration<ExtConfigurationAdmin> reg, ExtConfigurationAdmin service )
			{
				((ConfigurationAdminImpl) service).invalidate();
			}
		}, null );
	}

	/**
	 * Returns null before start, after stop, or when no Timer service is registered; the field is
	 * copied to a local so a concurrent stop cannot null it between check and use.
	 */
	public static Timer getTimer() {
		ServiceTracker<Timer, Timer> timerTracker = CMActivator.timerTracker;
		return timerTracker == null ?  null : timerTracker.getService();
	}

	/**
	 * This method searches for a <code>PersistenceManager</code> service provider. If there is no
	 * <code>PersistenceManager</code> provider creates file persistence mechanism (<code>CMDefaultStorage</code>)
	 * else creates custom persistence mechanism (<code>CMCustomStorage</code>).
	 */
	private void searchForStorage()
	{
		Bundle current = context.getBundle();
		Enumeration<URL> entries = current.findEntries( SERVICES_FOLDER, PersistenceManager.class.getName(), false );
		PersistenceManager pManager = null;
		while( (entries != null) && entries.hasMoreElements() )
		{
			URL spiEntry = entries.nextElement();
			if( spiEntry == null )
				continue;
			InputStream is = null;
			BufferedReader reader = null;
			try
			{
				is = spiEntry.openStream();
				reader = new BufferedReader( new InputStreamReader( is, UTF8 ) );
				String line = null;
				while( (line = reader.readLine()) != null )
				{
					if( ( line = line.trim() ).length() != 0 && line.charAt( 0 ) != '#' )
					{
						Class<?> c = Class.forName( line );
						Object instance = c != null ? instantiatePM( c ) : null;
						if( instance != null && instance instanceof PersistenceManager )
						{
							pManager = (PersistenceManager) instance;
							// Leaves only the inner loop; later service files are still read but
							// cannot replace the manager because pManager is already set.
							break;
						}
					}
				}
			}
			catch( Throwable ioe )
			{
				logger.warn( "[CM] Error reading service file {0}!", spiEntry, ioe );
			}
			finally
			{
				try
				{
					// Closing the reader also closes the wrapped stream, so the stream is closed
					// directly only when the reader was never created.
					if( reader != null )
					{
						reader.close();
					}
					else if( is != null )
					{
						is.close();
					}
				}
				catch( IOException ignore ){}
			}
		}

		if( pManager == null )
		{
			logger.info( "[CM] No persistence manager is found!" );

			storage = new CMDefaultStorage( context, benchmark );
		}
		else
		{
			logger.info( NLS.fmt( "[CM] Persistent manager is set - {0}!", pManager ) );
			storage = new CMCustomStorage( pManager, benchmark );
		}
	}

	/**
	 * Tries constructors in order: no-arg, String (this bundle's symbolic name), BundleContext,
	 * Bundle. Returns null if all four fail.
	 */
	private Object instantiatePM( Class<?> c )
	{
		try
		{
			return c.newInstance();
		}
		catch( Exception ignore )
		{
			logger.debug( "[CM] Cannot instantiate persistence manager through standard constructors!", ignore );
			try
			{
				return c.getConstructor( String.class ).newInstance( context.getBundle().getSymbolicName() );
			}
			catch( Exception ignore1 )
			{
				logger.debug( "[CM] Cannot instantiate persistence manager through standard constructors!", ignore1 );
				try
				{
					return c.getConstructor( BundleContext.class ).newInstance( context );
				}
				catch( Exception ignore2 )
				{
					logger.debug( "[CM] Cannot instantiate persistence manager through standard constructors!", ignore2 );
					try
					{
						return c.getConstructor( Bundle.class ).newInstance( context.getBundle() );
					}
					catch( Exception exc )
					{
						logger.debug( "[CM] Cannot instantiate persistence manager through standard constructors!", exc );
						logger.warn( "Error initializing the custom PersistenceManager!", c.getName() );
					}
				}
			}
		}
		return null;
	}

	/**
	 * Called when <code>ConfigurationAdmin</code> bundle is stopped.
	 *
	 * @param bundleContext <code>ConfigurationAdmin</code> bundle's context
	 * @throws Exception if an error happens
	 */
	public void stop( BundleContext bundleContext ) throws Exception
	{
		// Holding configLock keeps bundleChanged and other configuration work from seeing storage
		// closed while configurations are still cached.
		synchronized( configLock )
		{
			storage.close();
			if( cmReg != null )
			{
				cmReg.unregister();
			}
			if( extReg != null )
			{
				extReg.unregister();
				extReg = null;
			}
			ConfigurationEventsManager.dispose();
			ManagedServiceProcessor.dispose();
			bundleContext.removeBundleListener( this );
			cmReg = null;
			ConfigurationAdminImpl.configs.clear();
			ConfigurationAdminImpl.configsF.clear();
		}
		if (benchmark != null) {
			benchmark.close();
			benchmark = null;
		}

		if (timerTracker != null) {
			timerTracker.close();
			timerTracker = null;
		}
	}

	/**
	 * This method gets the <code>ConfigurationAdmin</code> service. It creates new instance of
	 * <code>ConfigurationAdminImpl</code> every time when method is called. This <code>ConfigurationAdmin</code>
	 * service is associated with the calling bundle.
	 *
	 * @param bundle the calling bundle
	 * @param reg the <code>ConfigurationAdmin</code> service registration
	 * @return <code>ConfigurationAdmin</code> service
	 */
	public ConfigurationAdmin getService( Bundle bundle, ServiceRegistration<ConfigurationAdmin> reg )
	{
		// A new ConfigurationAdminImpl per calling bundle, bound to that bundle's location.
		ConfigurationEventsManager.getInstance().acquireCMRef( reg.getReference() );
		return new ConfigurationAdminImpl( bundle.getLocation(), benchmark );
	}

	/**
	 * This method disassociates the <code>ConfigurationAdmin</code> service with the specified bundle.
	 *
	 * @param bundle the calling bundle
	 * @param reg the <code>ConfigurationAdmin</code> service registration
	 * @param service <code>ConfigurationAdmin</code> srevice
	 */
	public void ungetService( Bundle bundle, ServiceRegistration<ConfigurationAdmin> reg, ConfigurationAdmin service )
	{
		if( service instanceof ConfigurationAdminImpl )
		{
			((ConfigurationAdminImpl) service).invalidate();
		}
	}

	/**
	 * This method handles uninstalled bundles. In case of uninstalled bundle the active configurations bound to it
	 * are either deleted or unbound from its location.
	 *
	 * @param event bundle's event
	 */
	public final void bundleChanged( BundleEvent event )
	{
		// Ignores events before start or after stop, when cmReg is null.
		if( ConfigurationAdminImpl.configs == null || this.cmReg == null )
		{
			return;
		}
		int type = event.getType();
		if( type != BundleEvent.UNINSTALLED )
		{
			return;
		}

		String location = event.getBundle().getLocation();
		if( location == null )
		{
			return;
		}
		synchronized( configLock )
		{
			ConfigurationImpl config = null;
			for( String pid : ConfigurationAdminImpl.configs.keySet() )
			{
				config = ConfigurationAdminImpl.configs.get( pid );
				// Only configurations in state 1 that are bound to the uninstalled bundle's
				// location are deleted or unbound.
				if( location.equals( config.location ) && config.state == 1 )
				{
					if( this.deleteOnUninstall )
					{
						try
						{
							config.delete();
						}
						catch( IOException ioe )
						{
							logger.warn( "Error deleting configuration {0}!", config, ioe );
						}
					}
					else
					{
						config.setBundleLocation0( null );
					}
				}
			}
		}
	}

}
