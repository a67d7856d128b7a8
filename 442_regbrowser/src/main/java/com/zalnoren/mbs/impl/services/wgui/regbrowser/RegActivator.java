/*
 * Tracks the HTTP service, the components log and the components registry with one ServiceTracker,
 * and publishes each service in a public static field while it is present. When an HttpService
 * arrives, a RegServlet is registered under the front alias with this object as its HttpContext,
 * and it is unregistered when that service goes away. The bundle context saved in start is also
 * used by the static helpers, which look up the channel dispatcher or the channels manager anew on
 * each call, so start must run before any of them.
 */
package com.zalnoren.mbs.impl.services.wgui.regbrowser;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.webfw.channel.ChannelsManager;
import org.welnetra.services.wgui.WComponentsRegistry;
import org.welnetra.services.wgui.channel.ChannelDispatcher;
import org.welnetra.services.wgui.log.WComponentsLog;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class RegActivator implements BundleActivator, ServiceTrackerCustomizer, HttpContext
{
  public static final String REG_BROWSER_FRONT_ALIAS = "/regbrowser";
  
  private static final String REG_BROWSER_HEADER = "REGISTRY BROWSER";
  
  /**
   * An OR of three objectClass clauses, so a single tracker receives the HTTP, log and registry
   * services and the callbacks below sort them by instanceof.
   */
  private static final String SERVICES_FILTER = "(|" + "(objectClass=" + HttpService.class.getName() + ')' 
                                                 + '(' + Constants.OBJECTCLASS + '=' + WComponentsLog.class.getName() + ')' 
                                                 + '(' + Constants.OBJECTCLASS + '=' + WComponentsRegistry.class.getName() + ")" + ")";
  
  private ServiceTracker regTracker;
  
  /**
   * Static so the static lookup helpers can reach the framework; it stays null until start runs.
   */
  private static BundleContext bc;
  
  public static WComponentsRegistry registry;
  public static HttpService http;
  public static WComponentsLog     log;

  public final void start(BundleContext bc) throws Exception
  {
    RegActivator.bc = bc;

    try 
    {
      // Passing this as customizer routes every match through addingService, modifiedService and
      // removedService.
      regTracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER), this);
    }
    catch (InvalidSyntaxException shouldNotHappen) 
    {
      throw new BundleException("Invalid channel dispatcher filter syntax!!!", shouldNotHappen);
    }
    
    // Opening the tracker also calls addingService for matching services already registered at
    // this point.
    regTracker.open();
  }

  public final void stop(BundleContext bc) throws Exception 
  {
    if (regTracker != null) 
      regTracker.close();
  }

  public Object addingService(ServiceReference ref) 
  {
    // The object returned here becomes the tracked object handed back to modifiedService and
    // removedService.
    Object service = bc.getService(ref);

    if (service instanceof HttpService) 
    {
      http = (HttpService)service;

      // Registration happens only on HttpService arrival; if the log has not been tracked yet, a
      // registration failure goes unlogged.
      registerServlets();
    }
    else if(service instanceof WComponentsLog)
    {
      log = (WComponentsLog)service;
    }
    else if(service instanceof WComponentsRegistry)
    {
      registry = (WComponentsRegistry)service;
    }

    return service;
  }

  public void modifiedService(ServiceReference ref, Object service) 
  {
    if (service instanceof HttpService) 
    {
      http = (HttpService)service;
    } 
    else if(service instanceof WComponentsLog)
    {
      log = (WComponentsLog)service;
    }
    else if(service instanceof WComponentsRegistry)
    {
      registry = (WComponentsRegistry)service;
    }
  }

  public void removedService(ServiceReference ref, Object service) 
  {
    if (service instanceof HttpService) 
    {
      // Must come before clearing the field, because unregisterServlets returns early when http is
      // null.
      unregisterServlets();
      
      http = null;
    } 
    else if(service instanceof WComponentsLog)
    {
      log = null;
    }
    else if(service instanceof WComponentsRegistry)
    {
      registry = null;
    }
  }

  private void registerServlets()
  {
    if(http == null)
      return;
    
    try 
    {
      // No init parameters are passed, and this object serves as the HttpContext, so its
      // handleSecurity, getResource and getMimeType govern the alias.
      http.registerServlet(REG_BROWSER_FRONT_ALIAS, new RegServlet(), null, this);
    }
    catch (ServletException se) 
    {
      if(log != null)
        log.error(null, REG_BROWSER_HEADER, 3, se.getMessage(), se);
      
    }
    catch (NamespaceException ne) 
    {
      if(log != null)
        log.error(null, REG_BROWSER_HEADER, 3, ne.getMessage(), ne);
    }
  }
  
  private void unregisterServlets()
  {
    if(http == null)
      return;
    
    http.unregister(REG_BROWSER_FRONT_ALIAS);
  }

  /**
   * Whether to allow client to access a resource by the passed request. 
   * @param request of some resource
   * @return whether the default context of the http service allows the access
   */
  public boolean handleSecurity(HttpServletRequest request, HttpServletResponse responce) throws IOException
  {
    // Reading the field once means a concurrent removedService that clears http between the null
    // check and the call cannot cause a NullPointerException.
    HttpService httpService = http;
    return httpService != null && httpService.createDefaultHttpContext().handleSecurity(request, responce);
  }
  
  public static ChannelDispatcher getChannelDispatcher()
  {
    ServiceReference ref = bc.getServiceReference(ChannelDispatcher.class.getName());
    if(ref != null)
            return (ChannelDispatcher)bc.getService(ref);
    return null;
  }
  
  public URL getResource(String name) 
  {
    // Resources resolve through this bundle's own class loader.
    return getClass ().getClassLoader ().getResource (name);
  }

  public String getMimeType(String name)
  {
    // For example, "index.htm" gives "text/html"; any other name returns null, which under the
    // OSGi HTTP service contract leaves the type to the service.
    if(name.endsWith(".html") || name.endsWith(".htm"))
      return "text/html";
      
    return null;
  }
  
  
  public static Hashtable getActiveChannelsSessions()
  {
    // Maps each channel ID to the ID followed by its subscribed pages, e.g. channel "c1" with
    // pages "a" and "b" gives "c1 [a,b]", and null pages give "c1 []"; without a ChannelsManager
    // the table is empty.
    Hashtable sessions = new Hashtable();
    ServiceReference ref = bc.getServiceReference(ChannelsManager.class.getName());
      
    if (ref != null) 
    {
      ChannelsManager channelsManager = (ChannelsManager)bc.getService(ref);
        
      Enumeration enumeration = channelsManager.getSubscribedChannels("criticalID");
          
      Channel chan = null;
          
      while(enumeration.hasMoreElements())
      {
        chan = (Channel)enumeration.nextElement();
            
        if(chan != null)
        {
          StringBuffer sb = new StringBuffer();
              
          String[] pages = chan.getSubscribedPages();
          sb.append(" [");
              
          if(pages != null)
          {
            for(int i=0; i < pages.length; i++)
            {
              sb.append(pages[i]);
                  
              // The separator goes only between entries, so no trailing comma follows the last
              // page.
              if(i < pages.length-1)
                sb.append(",");
            }
          }
              
          sb.append("]");
              
          // Channels with the same ID overwrite each other, so the last one enumerated wins.
          sessions.put(chan.getChannelID(),chan.getChannelID() + sb.toString());
        }
      }
    }     
  
    return sessions;
  }
  
  public static Channel getChannel(String sessionId)
  {
    ServiceReference ref = bc.getServiceReference(ChannelsManager.class.getName());
    
    if (ref != null) 
    {
      ChannelsManager channelsManager = (ChannelsManager)bc.getService(ref);
      
      Enumeration enumeration = channelsManager.getSubscribedChannels("criticalID");
      
      Channel chan = null;
      
      while(enumeration.hasMoreElements())
      {
        chan = (Channel)enumeration.nextElement();
        
        if(chan != null)
        {
          // Returns the first channel whose ID equals sessionId; a null sessionId or no match
          // falls through to null.
          if(chan.getChannelID().equals(sessionId))
          {
            return chan;
          }
        }          
      }        
    }     
    
    return null;
  }
}
