package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.mbs.services.cm.util.CallbackObject;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Arrays;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * <code>CMEventWrapper</code> is implementation of the <code>CallbackObject</code> which is called by the
 * <code>CallbackThreadPool</code> when an <code>CMEvent</code> is set to a pool.
 *
 */
class CMEventWrapper implements CallbackObject
{

	/**
	 * This filter could be used for retrieving all plugins with rank less than 0.
	 */
	private static final String NEGATIVE_RANK = "(&(service.cmRanking=*)(!(service.cmRanking>=0))))";

	/**
	 * This filter could be used for retrieving all plugins with rank from 0 to 1000
	 * (It is important for the modifyConfiguration to know the initial properties's set, so all plugins with rank less than
	 * 0 should be presented earlier).
	 */
	private static final String MODIFY_RANK = "(|(!(service.cmRanking=*))(&(service.cmRanking>=0)(service.cmRanking<=1000))))";

	/**
	 * This filter could be used for retrieving all plugins with rank bigger than 1000.
	 */
	private static final String BIG_RANK = "(&(service.cmRanking=*)(!(service.cmRanking<=1000))))";

	/**
	 * Matches plugins with no cm.target or with cm.target equal to the pid appended after this
	 * prefix. For example, pid "a" gives "(|(!(cm.target=*))(cm.target=a))".
	 */
	private static final String CM_TARG="(|(!(cm.target=*))(cm.target=";

	private static final String FILTER_PREF="(&";

	private static final String FILTER_SUFF="))";

	private PluginComparator pcomp;

	/**
	 * A reference to the <code>ManagedServiceProcessor</code>.
	 */
	private final ManagedServiceProcessor msProcessor;

	/**
	 * Object for benchmark logs
	 */
	private final BenchmarkUtil benchmark;

	CMEvent event;

	/**
	 * Creates an <code>CMEventWrapper</code> instance with the specified event.
	 *
	 * @param msp the <code>ManagedServiceProcessor</code>
	 * @param event the <code>CMEvent</code> object
	 * @param benchmark object for benchmark logs
	 */
	CMEventWrapper( ManagedServiceProcessor msp, CMEvent event, BenchmarkUtil benchmark )
	{
		this.msProcessor = msp;
		this.event = event;
		this.benchmark = benchmark;
	}

	/**
	 * Called by <code>CallbackThreadPool</code>> when an <code>CMEventWrapper</code> is set to a pool.
	 *
	 * @param params stub objects that are not used in <code>CMEventWrapper</code>.
	 */
	public void callBack( Object... params )
	{
		// Calls ManagedService[Factory].update(d)
		try
		{
			benchmark.begin( "managedService(Factory)" );
			this.callBack0();
		}
		finally
		{
			benchmark.end( "managedService(Factory)" );
		}
	}

	/**
	 * Returns a clone modified by every matching plugin, or props unchanged when no plugin was
	 * called. Plugin exceptions are swallowed so one plugin cannot stop the others.
	 */
	private ExternalizableDictionary informPlugins( String filter, ExternalizableDictionary props, ServiceReference<?> sRef )
	{
		ServiceReference<?>[] refs = null;
		try
		{
			refs = this.msProcessor.bc.getServiceReferences( ConfigurationPlugin.class.getName(), filter );
		}
		catch( InvalidSyntaxException ise )
		{
			ManagedServiceProcessor.logger.error( "[CM] Error while getting plugins!", ise );
		}
		if( refs != null && refs.length > 1 )
		{
			if( this.pcomp == null )
			{
				this.pcomp = new PluginComparator();
			}
			Arrays.sort( refs, this.pcomp );
		}

		ExternalizableDictionary clonedProps = null;

		for( int i = 0; refs != null && i < refs.length; i++ )
		{
			ConfigurationPlugin plugin = refs[ i ] != null ? (ConfigurationPlugin) this.msProcessor.bc.getService( refs[ i ] ) : null;
			if( plugin != null )
			{
				if( clonedProps == null && props != null )
				{
					clonedProps = (ExternalizableDictionary) props.clone();
				}
				boolean rm_switch = false;
				if( this.msProcessor.resman != null )
				{
					this.msProcessor.resman.switchToBundleContext( refs[ i ].getBundle() );
					rm_switch = true;
				}
				try
				{
					benchmark.begin( "modifyConfiguration" );
					
					ManagedServiceProcessor.logger.debug( "Calling configuration plugin {0} with props {1}", plugin, clonedProps );
					plugin.modifyConfiguration( sRef, clonedProps );
				}
				catch( Throwable ignore ){}
				finally
				{
					if( rm_switch )
					{
						this.msProcessor.resman.switchToBundleContext( this.msProcessor.bc.getBundle() );
					}
					benchmark.end( "modifyConfiguration" );

					// Released in finally so every reference obtained by getService is released
					// even when the plugin throws.
					this.msProcessor.bc.ungetService( refs[ i ] );
				}
			}
		}

		return clonedProps != null ? clonedProps : props;
	}

	private void callBack0()
	{
		ExternalizableDictionary temp = null;
		String pid = this.event.config != null ? this.event.config.pid : null, fPid = this.event.config != null ? this.event.config.fPid : null;
		// Plugins run only for updates with at least one plugin registered; deletes go straight to
		// the factory.
		if( this.event.config != null && this.event.event == CMEvent.UPDATED && this.msProcessor.pluginCount > 0 )
		{
			String target = CM_TARG + ( fPid == null ? pid : fPid ) + "))";

			this.informPlugins( FILTER_PREF + target + NEGATIVE_RANK, this.event.props, this.event.sRef );

			temp = this.informPlugins( FILTER_PREF + target + MODIFY_RANK, this.event.props, this.event.sRef );

			this.informPlugins( FILTER_PREF + target + BIG_RANK, temp, this.event.sRef );

			// Puts service.pid and service.factoryPid back after the plugins, so plugins cannot
			// change them.
			this.loadServiceProperties( pid, fPid, temp );
		}

		ExternalizableDictionary pprops = temp != null ? temp : this.event.props;

		boolean rm_switch = false;
		try
		{
			if( this.msProcessor.resman != null )
			{
				this.msProcessor.resman.switchToBundleContext( this.event.sRef.getBundle() );
				rm_switch = true;
			}

			if( this.event.config != null && fPid != null )
			{

				// Managed Service Factory
				ManagedServiceFactory msf = (ManagedServiceFactory) this.msProcessor.bc.getService( this.event.sRef );

				if( msf != null )
				{
					if( this.event.event == CMEvent.UPDATED )
					{
						if( ManagedServiceProcessor.logger.isDebugEnabled() )
						{
							ManagedServiceProcessor.logger.debug( "Calling updated of {0} with pid {1} & props {2}", new Object[]{msf, pid, pprops} );
						}
						msf.updated( pid, pprops );
					}
					else
					{
						if( ManagedServiceProcessor.logger.isDebugEnabled() )
						{
							ManagedServiceProcessor.logger.debug( "Calling deleted of {0} for pid {1}", msf, pid );
						}
						msf.deleted( pid );
					}
				}
			}
			else
			{
				// Managed Service
				ManagedService ms = (ManagedService) this.msProcessor.bc.getService( this.event.sRef );
				if( ms != null )
				{
					if( ManagedServiceProcessor.logger.isDebugEnabled() )
					{
						ManagedServiceProcessor.logger.debug( "Calling updated of {0} with props {1}", ms, pprops );
					}
					ms.updated( pprops );
				}
			}
		}
		catch( Throwable e )
		{
			// A throwable catcher for updating the ManagedService[Factory]s.
			if( this.event.config != null && ManagedServiceProcessor.logger.isErrorEnabled() )
			{
				ManagedServiceProcessor.logger.error( "[CM]Error while calling back ManagedService[Factory]. Configuration's PID is {0}", pid, e );
			}
		}
		finally
		{
			if( rm_switch )
			{
				this.msProcessor.resman.switchToBundleContext( this.msProcessor.bc.getBundle() );
			}
			// Always released, matching the getService call in either branch.
			this.msProcessor.bc.ungetService( this.event.sRef );
		}
	}

	private void loadServiceProperties( String pid, String fPid, ExternalizableDictionary d )
	{
		if( d == null )
		{
			return;
		}
		d.put( "service.pid", pid );

		if( fPid != null )
		{
			d.put( "service.factoryPid", fPid );
		}
	}
}
