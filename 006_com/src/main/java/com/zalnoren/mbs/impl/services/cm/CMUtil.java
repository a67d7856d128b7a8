/*
 * Matches configurations to the ManagedService or ManagedServiceFactory registrations that should
 * receive them, and enforces bundle location binding. searchForService builds service.pid filters
 * from the plain or targeted PID and uses isBestMatch so that a more specific configuration wins.
 * checkLocation and associateLocation bind a configuration to a bundle's location, storing it when
 * its state changes. The static getters expose ConfigurationImpl fields to other packages.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationPermission;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal Configuration Admin utility class.
 *
 */
public class CMUtil
{
	/**
	 * A <code>ConfigurationAdmin</code> logger. See {@link Logger}.
	 */
	private static final Logger logger = LoggerFactory.getLogger( CMUtil.class );

	/**
	 * Returns null when nothing matches; out, if given, receives the number of services found by
	 * the exact targeted PID query.
	 */
	static ServiceReference<?>[] searchForService( ConfigurationImpl config, int[] out )
	{
		ServiceReference<?>[] sRefs = null;
		try
		{
			int index = 0;
			ServiceReference<?>[] sRefs2 = null;
			List<ServiceReference<?>> serviceRefs = null;

			// Try to find the ManagedService[Factory]s in the case of creation the Configuration
			boolean isFactory;
			String clazz, tPid;
			if( !( isFactory = config.fPid != null ) )
			{
				clazz = ManagedService.class.getName();
				tPid = config.pid;
			}
			else
			{
				clazz = ManagedServiceFactory.class.getName();
				tPid = config.fPid;
			}

			// Check if the targeted pid contains the '|' character
			boolean isT = ( index = tPid.indexOf( '|' ) ) >= 0 && index != tPid.length() - 1;

			// Firstly, try to get the exact targeted service according to the given factory pid.
			if( isT )
			{
				// Runs only for a targeted PID, one with a '|' before its last character: for
				// "p|b" it asks for services registered as exactly "p|b", while "p|" counts as
				// plain.
				String filter = "(service.pid=" + tPid + ')';

				sRefs = CMActivator.security ? CMSecurityUtil.getSR( clazz, filter ) : ConfigurationAdminImpl.context.getServiceReferences( clazz, filter );

				if( sRefs != null )
				{
					serviceRefs = new ArrayList<>( sRefs.length );
					if( out != null )
					{
						out[ 0 ] = sRefs.length;
					}
					for( int i = 0; i < sRefs.length; i++ )
					{
						serviceRefs.add( sRefs[ i ] );
					}
				}
			}

			// The broad query uses the part before the first '|', so "p|b" also looks up plain "p"
			// registrations, and accepted ones are appended to the exact matches.
			String pid = isT ? tPid.substring( 0, index ) : tPid;
			String filter = "(service.pid=" + pid + ')';

			sRefs2 = CMActivator.security ? CMSecurityUtil.getSR( clazz, filter ) : ConfigurationAdminImpl.context.getServiceReferences( clazz, filter );

			if( sRefs2 != null )
			{
				if( serviceRefs == null )
				{
					serviceRefs = new ArrayList<>( sRefs2.length );
				}
				for( int i = 0; i < sRefs2.length; i++ )
				{
					// Check for best match
					Bundle b = sRefs2[ i ].getBundle();
					String location = CMActivator.security ? CMSecurityUtil.securityUtil.getLocation( b ) : b.getLocation();
					// Describes the registering bundle as pid|symbolic name|version|location, e.g.
					// "p|b|1.0.0|loc", to compare against the configuration's PID.
					String targetedPID = new StringBuffer().append( pid ).append( '|' ).append( b.getSymbolicName() ).append( '|' ).append( b.getVersion().toString() ).append( '|' ).append( location ).toString();
					// A factory accepts any service whose description starts with tPid; a plain
					// configuration needs isBestMatch, so a more specific stored configuration
					// keeps that service.
					if( isFactory && targetedPID.startsWith( tPid ) || isBestMatch( targetedPID, tPid ) )
					{
						serviceRefs.add( sRefs2[ i ] );
					}
				}
				if( serviceRefs.isEmpty() )
				{
					return null;
				}
				// Rebuilds the array when the broad query added references beyond the exact ones;
				// if the broad query found nothing, the exact results are returned unchanged.
				if( sRefs == null || serviceRefs.size() != sRefs.length )
				{
					sRefs = new ServiceReference[ serviceRefs.size() ];
					sRefs = serviceRefs.toArray( sRefs );
				}
			}
		}
		catch( InvalidSyntaxException ise )
		{}

		if( sRefs != null && sRefs.length > 1 )
		{
			if( config.fPid == null )
			{
				logger.debug( "[CM] Multiple ManagedServices registered with the same service PID: {0}. Will update all of them.", config.pid );
			}
			else
			{
				logger.debug( "[CM] Multiple ManagedServiceFactory objects registered with the same service PID: {0}. Will update all of them.", config.fPid );
			}
		}

		return sRefs;
	}

	/**
	 * Walks the description from most to least specific, stopping above tPid: for tPid "p|b" and
	 * "p|b|1.0|loc" it checks "p|b|1.0|loc" and then "p|b|1.0", returning false if either is a
	 * stored configuration PID.
	 */
	private static boolean isBestMatch( String targetedPID, String tPid )
	{
		if( !targetedPID.startsWith( tPid ) )
		{
			return false;
		}
		while( targetedPID.length() > tPid.length() )
		{
			if( ConfigurationAdminImpl.configs.containsKey( targetedPID ) )
			{
				return false;
			}
			int index = targetedPID.lastIndexOf( '|' );
			if( index < 0 )
			{
				break;
			}
			else
			{
				targetedPID = targetedPID.substring( 0, index );
			}
		}
		return true;
	}

	/**
	 * With a configuration, state 2 always fails, while state 4 is changed to 1, stored and bound
	 * to the bundle's location; other states compare the configuration's location. Without a
	 * configuration, the given location is compared.
	 */
	static boolean checkLocation( ConfigurationImpl config, String location, Bundle bundleToCheck ) throws IOException
	{
		String _location = CMActivator.security ? CMSecurityUtil.securityUtil.getLocation( bundleToCheck ) : bundleToCheck.getLocation();
		String locationToCheck;
		if( config != null )
		{
			switch( config.state )
			{
			case 2:
				return false;
			case 4:
				config.state = 1;
				CMActivator.storage.storeConfiguration( config, (byte) 1 );
				config.setLocation( _location, false );
				return true;
			default:
				locationToCheck = config.location;
			}
		}
		else
		{
			locationToCheck = location;
		}
		if( _location.equals( locationToCheck ) )
		{
			return true;
		}
		// Under a security manager, a location starting with '?' also matches when the bundle
		// holds TARGET permission for it.
		if( CMActivator.security && locationToCheck != null && locationToCheck.length() > 0 && locationToCheck.charAt( 0 ) == '?' && bundleToCheck.hasPermission( new ConfigurationPermission( locationToCheck, ConfigurationPermission.TARGET ) ) )
		{
			return true;
		}
		logger.debug( "[CM] Bundle and Configuration locations don't match: Bundle location is {0}, configuration location is {1}", _location, locationToCheck );
		return false;
	}

	/**
	 * Only the first service whose bundle passes checkLocation counts, and references without a
	 * bundle are skipped; that check may bind a state-4 configuration to the bundle.
	 */
	static void associateLocation( ConfigurationImpl config, boolean storeRef ) throws IOException
	{
		ServiceReference<?>[] sRefs = searchForService( config, null );
		if( sRefs == null )
		{
			return;
		}
		for( int i = 0; i < sRefs.length; i++ )
		{
			Bundle b = sRefs[ i ].getBundle();
			if( b == null )
			{
				continue;
			}
			if( checkLocation( config, null, b ) )
			{
				if( storeRef )
				{
					config.associatedRef = sRefs[ i ];
				}
				break;
			}
		}
	}

	/**
	 * Each getter casts, so passing a Configuration that is not a ConfigurationImpl throws
	 * ClassCastException.
	 */
	public static int getState( Configuration c )
	{
		return ((ConfigurationImpl) c).state;
	}

	public static String getLocation( Configuration c )
	{
		return ((ConfigurationImpl) c).location;
	}
	
	public static String getCallerLocation( Configuration c )
	{
		return ((ConfigurationImpl) c).callerLocation;
	}
	
	public static ExternalizableDictionary getProperties( Configuration c )
	{
		return ((ConfigurationImpl) c).props;
	}

	public static String getPid( Configuration c )
	{
		return ((ConfigurationImpl) c).pid;
	}

	public static String getFPid( Configuration c )
	{
		return ((ConfigurationImpl) c).fPid;
	}

}
