/*
 * Publishes a RemoteServiceInvoker backed by a PolicyAdmin for as long as one PolicyAdmin is
 * tracked. start tracks default-context HttpContext services and PolicyAdmin services. The first
 * PolicyAdmin to arrive registers a PolicyInvoker, which holds that PolicyAdmin and the
 * HttpContext tracker. Removal drops the registration unless another PolicyAdmin remains.
 */
package com.zalnoren.mbs.impl.services.jsonrpc.invoker.policy;

import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator
{

  private BundleContext                                bundleContext;
  private ServiceTracker<PolicyAdmin, PolicyAdmin>     paTracker;
  private ServiceTracker<HttpContext, HttpContext>     customHttpContextTracker;
  /**
   * Null while no invoker is published; addingService and unregInvoker test this.
   */
  private ServiceRegistration<RemoteServiceInvoker>    reg;

  @Override
  public final void start( final BundleContext context ) throws InvalidSyntaxException {
    this.bundleContext = context;

    // Only HttpContext services with role=default_context match; the invoker uses one to
    // authenticate requests carrying an Authorization header.
    Filter filter = context.createFilter( "(&(objectClass=" + HttpContext.class.getName() + ")(role=default_context))" );
    customHttpContextTracker = new ServiceTracker<HttpContext, HttpContext>( context, filter, null );
    customHttpContextTracker.open();

    // Opened last because opening can call addingService at once, and regInvoker then needs
    // bundleContext and customHttpContextTracker already set.
    paTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>( context, PolicyAdmin.class,
        new ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>()
        {

          @Override
          public void removedService( ServiceReference<PolicyAdmin> reference, PolicyAdmin service )
          {
            unregInvoker();
          }

          @Override
          public void modifiedService( ServiceReference<PolicyAdmin> reference, PolicyAdmin service )
          {
          }

          @Override
          public PolicyAdmin addingService( ServiceReference<PolicyAdmin> reference )
          {
            PolicyAdmin pa = context.getService( reference );
            // Later PolicyAdmins are tracked but not wrapped; the invoker keeps the instance it
            // was built with.
            if ( reg == null )
            {
              regInvoker( pa );
            }
            return pa;
          }
        } );
    paTracker.open();
  }

  @Override
  public final void stop( final BundleContext context ) {
    if ( paTracker != null )
    {
      // Closing fires removedService for each tracked PolicyAdmin, which goes through
      // unregInvoker.
      paTracker.close();
      paTracker = null;
    }
    if ( customHttpContextTracker != null )
    {
      customHttpContextTracker.close();
      customHttpContextTracker = null;
    }
  }

  public final synchronized void regInvoker( PolicyAdmin pa ) {
    reg = bundleContext.registerService( RemoteServiceInvoker.class,
        new PolicyInvoker( pa, customHttpContextTracker ), null );
  }

  public final synchronized void unregInvoker() {
    // keep the invoker registered while another PolicyAdmin is still tracked
    if ( reg != null && paTracker.getService() == null )
    {
      reg.unregister();
      reg = null;
    }
  }
}
