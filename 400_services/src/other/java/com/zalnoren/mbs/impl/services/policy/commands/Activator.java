/*
 * Publishes the policy shell commands as a PluggableCommands service for as long as a PolicyAdmin
 * service is tracked. start opens a ServiceTracker whose customizer builds a PolicyCommands around
 * the first non-null PolicyAdmin and registers it. The customizer unregisters it when a tracked
 * service goes away, and stop closes the tracker.
 */
package com.zalnoren.mbs.impl.services.policy.commands;

import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator
{
	private ServiceTracker<PolicyAdmin, PolicyAdmin> tracker;
	
	/**
	 * Registration of the commands service. It is null while nothing is registered, and that lets
	 * addingService register only once.
	 */
	ServiceRegistration<PluggableCommands> reg;

	public void start( final BundleContext context ) throws Exception {
		tracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>( context, PolicyAdmin.class, new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>() {
					// Synchronized together with removedService, so registering and unregistering
					// do not interleave on reg. The service is returned even when reg is already
					// set, so the tracker keeps tracking it.
					public synchronized PolicyAdmin addingService( ServiceReference<PolicyAdmin> reference ) {
						PolicyAdmin ret = (PolicyAdmin)context.getService( reference );
						
						if ( null == reg && null != ret ) {
							PolicyCommands commands = new PolicyCommands( ret );
							
							// The group name and description go into the service properties.
							Hashtable<String, String> props = new Hashtable<String, String>( 3, 1L );
							props.put( "group", commands.getGroupName() );
							props.put( "description", commands.getGroupHelpMessage() );

							reg = context.registerService( PluggableCommands.class, commands, props );
						}

						return ret;
					}
					
					public synchronized void removedService( ServiceReference<PolicyAdmin> reference, PolicyAdmin service ) {
						if ( null != reg ) {
							reg.unregister();
							reg = null;
						}
					}
					
					public void modifiedService( ServiceReference<PolicyAdmin> reference, PolicyAdmin service ) {}	
		} );
		
		tracker.open();
	}

	/**
	 * Closing the tracker calls removedService for each tracked service, which unregisters the
	 * commands.
	 */
	public void stop( BundleContext context ) throws Exception {
		if ( null != tracker ) {
			tracker.close();
			tracker = null;
		}	
	}
}
