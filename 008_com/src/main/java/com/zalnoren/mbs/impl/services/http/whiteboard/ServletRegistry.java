package com.zalnoren.mbs.impl.services.http.whiteboard;

import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Manages registering and unregistering servlets to/from all available
 * instances of the HTTP service.
 */
public class ServletRegistry
{
	/**
	 * The bundle context of the servlet whiteboard bundle.
	 */
	private BundleContext context;
	
	/**
	 * Tracker of all available HttpService instances.
	 */
	private ServiceTracker httpServiceTracker;
	
	/**
	 * Contains all servlets which were registered after all of the HTTP services
	 * without successfully resolving an HttpContext.
	 */
	private ArrayList delayedServlets;
	
	/**
	 * A map containing the registration information for each servlet
	 * currently registered.
	 * Alias --> ServletRegistration
	 */
	private Hashtable servlets;
	
	/**
	 * The OSGi logger.
	 */
	private Log log;
	
	/**
	 * Creates a new servlet registry which will manage servlets for the
	 * HTTP services tracked by the specified service tracker.
	 * @param context the bundle context of the http servlet whiteboard bundle
	 * @param httpTracker the http service tracker
	 */
	public ServletRegistry(BundleContext context, ServiceTracker httpTracker)
	{
		this.context = context;
		this.httpServiceTracker = httpTracker;
		
		this.log = new Log(this.context);
		
		servlets = new Hashtable();
		delayedServlets = new ArrayList();
	}
	
	/**
	 * Notifies the registry about a newly registered servlet.
	 * The servlet will be registered for all service instances currently tracked.
	 * @param servletRef the service reference of the servlet
	 * @param servlet the servlet service
	 */
	public synchronized void registerServlet(ServiceReference servletRef, Servlet servlet)
	{
		ServletProperties props = ServletProperties.extract(servletRef);
		
		if (!props.isAliasValid())
		{
			if (this.log.getLogLevel() >= 4)
			{
				this.log.info("Ignoring Servlet service with id " + servletRef.getProperty("service.id") + " from bundle " +
					servletRef.getBundle().getSymbolicName() + ": Invalid alias specified");
			}
			
			return;
		}
		
		ServletRegistration reg = new ServletRegistration(servlet, null, servletRef, props);
		HttpContext httpContext = null;
		
		if (props.hasContextId())
		{
			httpContext = findContext(reg, props.getContextId());
		} else
		{
			// Servlets without a contextId use a default context from one tracked HTTP service;
			// getService() returns null when none is tracked, and the context then stays null.
			HttpService defaultService = (HttpService) this.httpServiceTracker.getService();
			httpContext = defaultService != null ? defaultService.createDefaultHttpContext() : null;
		}
		
		reg.setHttpContext(httpContext);
		
		// Only servlets naming a contextId are delayed; a default context lookup never leads here.
		if (httpContext == null && props.hasContextId())
		{
			delayRegistration(reg);
				
			return;
		}
		
		// The map is keyed by alias, so a second servlet with the same alias is not registered
		// and does not replace the earlier entry.
		if (isAliasInUse(props.getAlias()))
		{
			return;
		}
		
		// If no HTTP service is tracked yet, the servlet is still stored below and is registered
		// later by notifyNewHttpService.
		Object[] httpServices = this.httpServiceTracker.getServices();
		
		for (int i = 0; httpServices != null && i < httpServices.length; i++)
		{
			performRegistration((HttpService) httpServices[i], reg);
		}
		
		servlets.put(props.getAlias(), reg);
	}
	
	/**
	 * Notifies the registry about an unregistered servlet.
	 * The servlet will be unregistered from all services tracked.
	 * @param servletRef the service reference of the servlet
	 */
	public synchronized void unregisterServlet(ServiceReference servletRef)
	{
		// The servlet is not registered for any HTTP service since its context
		// was never found.
		
		for (int i = 0; i < this.delayedServlets.size(); i++)
		{
			ServletRegistration current = (ServletRegistration) this.delayedServlets.get(i);
			
			if (current.getServletReference().equals(servletRef))
			{
				this.delayedServlets.remove(i);
				
				return;
			}
		}
		
		ServletRegistration reg = null;
		Set entries = servlets.entrySet();
		Iterator it = entries.iterator();
		
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			ServletRegistration entryVal = (ServletRegistration) entry.getValue();
			
			if (entryVal.getServletReference().equals(servletRef))
			{
				reg = entryVal;
			}
		}
		
		if (reg == null)
		{
			return;
		}
		
		String alias = reg.getProperties().getAlias();
		Object[] httpServices = this.httpServiceTracker.getServices();
		
		for (int i = 0; httpServices != null && i < httpServices.length; i++)
		{
			try
			{
				((HttpService) httpServices[i]).unregister(alias);
			} catch (IllegalArgumentException iae)
			{
			}
		}
		
		this.servlets.remove(alias);
	}
	
	/**
	 * Notifies the registry about a modified servlet.
	 * This is done by simply unregistering and re-registering the servlet
	 * prodiding it with the updated properties.
	 * @param servletRef the servlet service reference
	 * @param servlet the servlet service
	 */
	public synchronized void notifyServletModified(ServiceReference servletRef, Servlet servlet)
	{
		// Unregistering first clears both the waiting list and the alias map, so the
		// re-registration sees the new properties from a clean state.
		unregisterServlet(servletRef);
		registerServlet(servletRef, servlet);
	}
	
	/**
	 * Notifies the registry about a new HTTP service.
	 * The newly tracked HTTP service will be used to register all
	 * servlets which are currently known by the registry.
	 * @param httpService the HTTP service
	 */
	public synchronized void notifyNewHttpService(HttpService httpService)
	{
		Set entrySet = servlets.entrySet();
		Iterator i = entrySet.iterator();
		
		while (i.hasNext())
		{
			ServletRegistration reg = (ServletRegistration) ((Map.Entry) i.next()).getValue();
			
			performRegistration(httpService, reg);
		}
	}
	
	/**
	 * Notifies the registry about an HTTP service being removed.
	 * All servlets currently registered will be unregistered from 
	 * the specified HTTP service.
	 * @param httpService the removed HTTP service
	 */
	public synchronized void notifyHttpServiceRemoved(HttpService httpService)
	{
		Set entrySet = servlets.entrySet();
		Iterator i = entrySet.iterator();
		
		while (i.hasNext())
		{
			ServletRegistration reg = (ServletRegistration) ((Map.Entry) i.next()).getValue();
			httpService.unregister(reg.getProperties().getAlias());
		}
	}
	
	public synchronized void notifyNewHttpContext(ServiceReference httpContextRef, HttpContext httpContext)
	{
		// Null and an empty array both mean no servlet was waiting for this context id.
		ServletRegistration[] readyServlets = findDelayedRegistations(httpContextRef);
		
		if (readyServlets == null || readyServlets.length == 0)
		{
			return;
		}
		
		Object[] httpServices = this.httpServiceTracker.getServices();
			
		for (int i = 0; i < readyServlets.length; i++)
		{
			// As in registerServlet, a servlet whose alias is already in use is dropped and does
			// not replace the earlier entry.
			if (isAliasInUse(readyServlets[i].getProperties().getAlias()))
			{
				this.delayedServlets.remove(readyServlets[i]);
				continue;
			}
			
			readyServlets[i].setHttpContext(httpContext);
			// Add the servlet to the registered servlet list
			servlets.put(readyServlets[i].getProperties().getAlias(), readyServlets[i]);
			
			// Register the servlet with all HTTP services
			for (int j = 0; httpServices != null && j < httpServices.length; j++)
			{
				performRegistration((HttpService) httpServices[j], readyServlets[i]);
			}
			
			// No more delayed
			this.delayedServlets.remove(readyServlets[i]);
		}
	}
	
	public synchronized void notifyHttpContextRemoved(ServiceReference httpContextRef, HttpContext httpContext)
	{
		Set entrySet = servlets.entrySet();
		// Iterate over a copy, since unregisterServlet removes entries from the map
		Iterator it = new ArrayList(entrySet).iterator();
		
		while (it.hasNext())
		{
			ServletRegistration reg = (ServletRegistration) ((Map.Entry) it.next()).getValue();
			
			// Registrations made without a contextId hold a default context from the HTTP service,
			// or none, so they fall through here unless that object equals the removed one.
			if (httpContext.equals(reg.getHttpContext()))
			{
				// The servlet is unregistered from every HTTP service and dropped from the map
				// before being parked, so it is not both active and delayed.
				unregisterServlet(reg.getServletReference());
				reg.setHttpContext(null);
				delayRegistration(reg);
				
				this.log.info("Servlet " + reg.getProperties().getAlias() + " was unregistered and is waiting for context " + reg.getProperties().getContextId());
			}
		}
	}
	
	public synchronized void notifyHttpContextModified(ServiceReference httpContextRef, HttpContext httpContext)
	{
		// A modified context is handled as removal then re-addition, so servlets whose bundle or
		// shared setting no longer matches stay delayed.
		notifyHttpContextRemoved(httpContextRef, httpContext);
		notifyNewHttpContext(httpContextRef, httpContext);
	}
	
	private ServletRegistration[] findDelayedRegistations(ServiceReference httpContextRef)
	{
		LinkedList matching = new LinkedList();
		String contextId = (String) httpContextRef.getProperty("contextId");
		
		if (contextId == null || contextId.equals(""))
		{
			// A context service without a usable contextId can never satisfy a delayed servlet.
			return null;
		}
		
		for (int i = 0; i < delayedServlets.size(); i++)
		{
			ServletRegistration reg = (ServletRegistration) delayedServlets.get(i);
			
			// Delayed registrations always carry a non-empty contextId, because only servlets with
			// hasContextId() are delayed; the cast and equals cannot meet a null.
			if (((String) reg.getProperties().getContextId()).equals(contextId))
			{
				// The same id is not enough: the context must be shared and accepted as shared, or
				// come from the servlet's own bundle.
				boolean validContext = canContextBeUsed(reg, httpContextRef);
				
				if (validContext)
				{
					matching.add(reg);
				}
			}
		}
		
		if (matching.size() == 0)
		{
			return null;
		}
		
		ServletRegistration[] ret = new ServletRegistration[matching.size()];
		
		matching.toArray(ret);
		
		return ret;
	}
	
	/**
	 * Delays the registration of the specified servlet.
	 * @param reg the servlet registration
	 */
	private void delayRegistration(ServletRegistration reg)
	{
		this.delayedServlets.add(reg);
	}
	
	/**
	 * Tells whether a servlet is already registered under the alias, and logs it if so.
	 * @param alias the servlet alias
	 * @return true if the alias is in use
	 */
	private boolean isAliasInUse(String alias)
	{
		if (!servlets.containsKey(alias))
		{
			return false;
		}
		this.log.error("The alias \"" + alias + "\" is already in use", null);
		return true;
	}
	
	/**
	 * Registers the specified servlet with the specified http service.
	 * @param httpService the http service
	 * @param reg the servlet registration
	 */
	private synchronized void performRegistration(HttpService httpService, ServletRegistration reg)
	{
		// Failures are logged and not rethrown, so one HTTP service refusing the servlet does not
		// stop registration with the others.
		try
		{
			httpService.registerServlet(reg.getProperties().getAlias(), reg.getServlet(), reg.getProperties().getInitProperties(), reg.getHttpContext());
		} catch (ServletException se)
		{
			this.log.error("Servlet registration caused an exception", se);
		} catch (NamespaceException ne)
		{
			this.log.error("The alias \"" + reg.getProperties().getAlias() + "\" is already in use", ne);
		}
	}
	
	private HttpContext findContext(ServletRegistration reg, String contextId)
	{
		HttpContext httpContext = null;
		// The contextId is put into the LDAP filter as given; characters with a meaning in filter
		// syntax raise InvalidSyntaxException, handled below.
		String filter = "(contextId=" + contextId + ")";
		ServiceReference[] references = null;
		
		try
		{
			references = context.getServiceReferences(HttpContext.class.getName(), filter);
		} catch (InvalidSyntaxException ise)
		{
			if (this.log.getLogLevel() >= 4)
			{
				this.log.debug("Invalid LDAP filter syntax encountered when looking for servlet HttpContext with contextId \"" + contextId + "\"", ise);
			}
			return null;
		}
		
		if (references == null || references.length == 0)
		{
			return null;
		}
		
		// Among usable contexts, the highest service.ranking wins, with a missing ranking counted
		// as 0; ties go to the larger service.id. For example, rankings 5 and 5 with ids 12 and 40
		// pick id 40.
		ServiceReference contextRef = null;
		long currentServiceId = 0;
		int currentRanking = 0;
		
		for (int i = 0; i < references.length; i++)
		{
			boolean accept = canContextBeUsed(reg, references[i]);
			
			if (!accept)
			{
				continue;
			}
			
			if (contextRef == null)
			{
				contextRef = references[i];
				currentServiceId = ((Long) contextRef.getProperty("service.id")).longValue();
				Object rankingObj = contextRef.getProperty("service.ranking");
				if (rankingObj != null)
				{
					currentRanking = ((Integer) contextRef.getProperty("service.ranking")).intValue();
				} else
				{
					currentRanking = 0;
				}
			} else
			{
				Object candidateRankingObj = references[i].getProperty("service.ranking");
				int ranking = candidateRankingObj != null ? ((Integer) candidateRankingObj).intValue() : 0;
				
				if (ranking > currentRanking)
				{
					contextRef = references[i];
					currentRanking = ranking;
					currentServiceId = ((Long) contextRef.getProperty("service.id")).longValue();
				} else if (ranking == currentRanking)
				{
					long candidateServiceId = ((Long) references[i].getProperty("service.id")).longValue();
					
					if (candidateServiceId > currentServiceId)
					{
						contextRef = references[i];
						currentServiceId = candidateServiceId;
					}
				}
			}
		}
		
		if (contextRef != null)
		{
			// The service obtained here is not released by this class.
			httpContext = (HttpContext) this.context.getService(contextRef);
		}
		
		return httpContext;
	}
	
	private boolean canContextBeUsed(ServletRegistration reg, ServiceReference contextRef)
	{
		ServiceReference servletRef = reg.getServletReference();
		
		boolean isShared = false;
		// Only a Boolean or a String is understood; "true" in any letter case counts as shared,
		// and any other type or a missing value means not shared.
		Object contextShared = contextRef.getProperty("context.shared");
		
		if (contextShared != null)
		{
			if (contextShared instanceof Boolean)
			{
				isShared = ((Boolean) contextShared).booleanValue();
			} else if (contextShared instanceof String)
			{
				isShared = Boolean.valueOf((String) contextShared).booleanValue();
			}
		}
		
		boolean servletContextShared = reg.getProperties().acceptSharedContext();
		
		// A context from the servlet's own bundle is always usable; a context from another bundle
		// needs both sides to agree to sharing.
		return (isShared && servletContextShared) || servletRef.getBundle().equals(contextRef.getBundle());
	}
	
	/**
	 * Contains the servlet registration properties.
	 */
	private static class ServletProperties
	{
		private String alias;
		private boolean contextShared;
		private String contextId;
		private Dictionary initProperties;
		
		/**
		 * Default constructor.
		 */
		private ServletProperties()
		{
			
		}
		
		/**
		 * Constructs a new ServletProperties object with the specified properties.
		 * @param alias the alias of the servlet, not null
		 * @param contextShared indicates whether the servlet would like to use
		 * shared HttpContexts
		 * @param contextId the contextId of the servlet, null if none was provided
		 * @param initProperties the servlet init properties, not null
		 */
		private ServletProperties(String alias, boolean contextShared, String contextId, Dictionary initProperties)
		{
			this.alias = alias;
			this.contextShared = contextShared;
			this.contextId = contextId;
			this.initProperties = initProperties;
		}
		
		/**
		 * Constructs a new ServletProperties object extracting all of the
		 * properties from the specified servlet service reference.
		 * @param servletRef the servlet service reference
		 * @return a new ServletProperties object
		 */
		public static ServletProperties extract(ServiceReference servletRef)
		{
			String alias = extractAlias(servletRef);
			String contextId = (String) servletRef.getProperty("contextId");
			boolean contextShared = extractContextShared(servletRef);
			
			Hashtable initProps = new Hashtable();
			String[] keys = servletRef.getPropertyKeys();
			// Only "init."-prefixed properties become init parameters, with the prefix cut off;
			// for example "init.debug" becomes "debug".
			int prefixLength = "init.".length(); 
			
			for (int i = 0; i < keys.length; i++)
			{
				if (keys[i].startsWith("init."))
				{
					initProps.put(keys[i].substring(prefixLength), servletRef.getProperty(keys[i]));
				}
			}
			
			return new ServletProperties(alias, contextShared, contextId, initProps);
		}
		
		public static String extractAlias(ServiceReference servletRef)
		{
			String alias = (String) servletRef.getProperty("alias");
			
			return alias;
		}
		
		public static boolean extractContextShared(ServiceReference servletRef)
		{
			// Unlike for contexts, a servlet accepts shared contexts when the property is missing
			// or of an unknown type.
			boolean contextShared = true;
			Object contextSharedObj = servletRef.getProperty("context.shared");
			
			if (contextSharedObj != null)
			{
				if (contextSharedObj instanceof Boolean)
				{
					contextShared = ((Boolean) contextSharedObj).booleanValue();
				} else if (contextSharedObj instanceof String)
				{
					contextShared = Boolean.valueOf((String) contextSharedObj).booleanValue();
				}
			}
			
			return contextShared;
		}
		
		public String getAlias()
		{
			return alias;
		}
		
		public String getContextId()
		{
			return contextId;
		}
		
		public Dictionary getInitProperties()
		{
			return initProperties;
		}
		
		/**
		 * Checks the validity of the servlet alias.
		 * A valid alias:
		 * -> Is not null
		 * -> Starts with a forward slash (/)
		 * -> Does not end with a forward slash (that cannot be the root context)
		 * @return true if the alias is valid, false otherwise
		 */
		public boolean isAliasValid()
		{
			if (alias == null)
			{
				return false;
			}
			
			if (!alias.startsWith("/"))
			{
				return false;
			}
			
			// A lone "/" is valid as the root alias; longer aliases may not end with a slash.
			if (alias.length() > 1 && alias.endsWith("/"))
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * Checks whether this servlet uses an HttpContext specified by an Http context service.
		 * @return true if there is a contextId property, false otherwise
		 */
		public boolean hasContextId()
		{
			return contextId != null && !contextId.equals("");
		}
		
		/**
		 * Checks whether the a shared context can be used for this servlet.
		 * @return true if a shared context is acceptable, false otherwise
		 */
		public boolean acceptSharedContext()
		{
			return this.contextShared;
		}
	}
	
	/**
	 * Contains information about a servlet currently registered by this
	 * servlet registry.
	 */
	private static class ServletRegistration
	{
		private Servlet servlet;
		private HttpContext httpContext;
		private ServiceReference servletReference;
		private ServletProperties properties;
		
		/**
		 * Constructs a new servlet registration object which holds information
		 * about a specific servlet.
		 * @param servlet the servlet
		 * @param httpContext the http context. Can be null in case a nonexisting contextId is specified.
		 * @param servletRef the servlet service reference
		 * @param properties the properties of the servlet
		 */
		public ServletRegistration(Servlet servlet, HttpContext httpContext, ServiceReference servletRef, ServletProperties properties)
		{
			this.servlet = servlet;
			this.httpContext = httpContext;
			this.servletReference = servletRef;
			this.properties = properties;
		}
		
		/**
		 * Returns the servlet service object.
		 * @return the servlet
		 */
		public Servlet getServlet()
		{
			return this.servlet;
		}
		
		/**
		 * Returns the servlet service reference.
		 * @return the servlet service reference
		 */
		public ServiceReference getServletReference()
		{
			return this.servletReference;
		}
		
		/**
		 * Returns the servlet properties.
		 * @return the servlet properties
		 */
		public ServletProperties getProperties()
		{
			return this.properties;
		}
		
		public HttpContext getHttpContext()
		{
			return this.httpContext;
		}
		
		public void setHttpContext(HttpContext context)
		{
			this.httpContext = context;
		}
	}
}
