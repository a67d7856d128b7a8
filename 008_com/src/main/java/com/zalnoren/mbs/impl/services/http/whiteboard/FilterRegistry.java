package com.zalnoren.mbs.impl.services.http.whiteboard;

import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Maintains all currently registered ServletFilter services to the
 * FiltersManagers and tries to register them. Keeps all list of filters which
 * cannot be registered to the FiltersManagers because requested HttpContext for
 * them was not found.
 * 
 */
public class FilterRegistry {

	private BundleContext context;
	private Log log;

	private ServiceTracker httpServiceTracker;
	/** tracks all available FiltersManagers */
	private ServiceTracker filterManagerTracker;
	/** all filters which are already added to the FilterManagers */
	private ArrayList filters;
	/**
	 * all ServletFilters which await for HttpContext with specific contextId to
	 * be registered to them
	 */
	private ArrayList delayedFilters;

	public FilterRegistry(BundleContext context,
			ServiceTracker filterManagerTracker, ServiceTracker httpServiceTracker) {
		log = new Log(context);

		this.context = context;
		this.httpServiceTracker = httpServiceTracker;
		this.filterManagerTracker = filterManagerTracker;
		this.filters = new ArrayList();
		this.delayedFilters = new ArrayList();
	}

	/**
	 * Performs as much as possible registration for the filter. Optimally it
	 * registers it to all known FiltersManagers so that filter is started to be
	 * used. Otherwise it keeps information about it to continue filter's
	 * registration as soon as last HttpContext which may be used by filter is
	 * added.
	 * 
	 * @param filterRef
	 *            the ServiceReference of the Filter service
	 * @param filter
	 *            the Filter object
	 */
	public synchronized void registerFilter(ServiceReference filterRef, Filter filter) {
		FilterProperties props = FilterProperties.extract(filterRef);
		FilterRegistration reg = new FilterRegistration(filter, filterRef, null, null, props);
		HttpContext httpContext = null;

		// if no contextId is used we will use HttpService.createDefaultHttpContext
		if(props.hasContextId()){
			httpContext = findContext(reg);
		} else {
			// With no HTTP service tracked the context stays null, and the FiltersManager uses its own
			// default.
			HttpService defaultService = (HttpService)httpServiceTracker.getService();
			httpContext = defaultService != null ? defaultService.createDefaultHttpContext() : null;
			reg.setHttpContext(httpContext);
		}
		// Only filters that ask for a contextId wait; without one, the default context is used
		// right away.
		if(httpContext == null && props.hasContextId()){
			delayRegistration(reg);
			return;
		}
	
		// try to register the filter to already available FilterManagers
		Object[] managers = filterManagerTracker.getServices();
		if(managers != null){
			for(int i = 0; i < managers.length; i++){
				performRegistration((FiltersManager)managers[i], reg);
			}
		}
		// Added even when there are no managers yet, so notifyNewFilterManager can register it
		// later.
		filters.add(reg);
	}

	/**
	 * Performs the needed actions when registered Filter service is modified.
	 * These include re-registration of the Filter to ensure that all
	 * properties' changes are appropriately handled.
	 * 
	 * @param filterRef
	 *            the ServiceReference of the Filter service
	 * @param filter
	 *            the Filter object
	 */
	public synchronized void notifyFilterModified(ServiceReference filterRef, Filter filter) {
		// Unregistering first releases the old context and the Filter service, which is taken
		// back here, so the new properties decide the context from scratch.
		int before = filters.size();
		unregisterFilter(filterRef, filter);
		if(filters.size() < before){
			context.getService(filterRef);
		}
		registerFilter(filterRef, filter);
	}

	/**
	 * Performs the needed actions when unregistered Filter service is removed.
	 * These include removal of it from all FiltersManagers to which it is
	 * registered. Also if needed removes it from the list with the Filters
	 * which await for HttpContexts with matched contextId to be registered to
	 * them.
	 * 
	 * @param filterRef
	 *            the ServiceReference of the Filter service
	 * @param filter
	 *            the Filter object
	 */
	public synchronized void unregisterFilter(ServiceReference filterRef, Filter filter) {
		// checks if it is in delayedFilters; if is so removes it from there
		for(int i = 0; i < delayedFilters.size(); i++) {
			FilterRegistration current = (FilterRegistration) delayedFilters.get(i);
			if(current.getFilter().equals(filter)) {
				delayedFilters.remove(i);
				return;
			}
		}
		
		// if it is registered unregister from FilterManagers and remove
		// from filters.
		FilterRegistration reg = null;
		for(int i = 0; i < filters.size(); i++) {
			FilterRegistration current = (FilterRegistration) filters.get(i);
			if(current.getFilter().equals(filter)){
				reg = current;
				break;
			}
		}
		if(reg == null){
			return;
		} else {
			Object[] managers = filterManagerTracker.getServices();
			if(managers != null){
				for(int i = 0; i < managers.length; i++){
					((FiltersManager)managers[i]).unregisterFilter(filter);
				}
			}
			filters.remove(reg);
			// Releases the Filter service itself, so callers hand over their hold on it when
			// registering.
			context.ungetService(filterRef);
			if(reg.getHttpContextRef() != null){
				context.ungetService(reg.getHttpContextRef());
			}
		}
	}

	/**
	 * Performs the needed actions when new FiltersManager starts to be used.
	 * These include registration to the FiltersManager all known filters which
	 * may be performed.
	 * 
	 * @param manager the FiltersManager object
	 */
	public synchronized void notifyNewFilterManager(FiltersManager manager) {
		/* add all registered filters */
		for(int i = 0; i < filters.size(); i++){
			performRegistration(manager, (FilterRegistration)filters.get(i));
		}
	}

	/**
	 * Performs the needed actions when new FiltersManager stops to be used.
	 * These include deregistration of all filters from the FilterManager.
	 * 
	 * @param filterManagerRef
	 *            the ServiceReference object associated with the FiltersManager
	 * @param filterManager the FiltersManager object
	 */
	public synchronized void notifyFilterManagerRemoved(ServiceReference filterManagerRef, FiltersManager filterManager) {
		for(int i = 0; i < filters.size(); i++){
			filterManager.unregisterFilter(((FilterRegistration)filters.get(i)).getFilter());
		}
	}

	/**
	 * Performs the needed actions when new HttpContext service is registered.
	 * These include finding all filters which specified contextId corresponding
	 * to one of the properties of HttpContext and registering them as soon as
	 * possible.
	 * 
	 * @param httpContextRef  the ServiceReference of the HttpContext service
	 * @param httpContext  the HttpContext object
	 */
	public synchronized void notifyNewHttpContext(ServiceReference httpContextRef, HttpContext httpContext) {
		FilterRegistration[] readyFilters = findDelayedRegistrations(httpContextRef);
		if(readyFilters == null || readyFilters.length == 0){
			return;
		}
		/* 
		 * perform registration of all found filters to all FiltersManagers.
		 */
		Object[] managers = filterManagerTracker.getServices();
		// Each ready filter goes into filters before it is registered with the managers and is
		// taken out of delayedFilters afterwards; the list is never left holding it twice.
		for(int i = 0; i < readyFilters.length; i++){
			readyFilters[i].setHttpContext(httpContext);
			context.getService(httpContextRef);
			readyFilters[i].setHttpContextRef(httpContextRef);
			filters.add(readyFilters[i]);
			if(managers != null){
				for(int j = 0; j < managers.length; j++){
					performRegistration((FiltersManager)managers[j], readyFilters[i]);
				}
			}
			// Removal by object identity, since FilterRegistration does not override equals.
			delayedFilters.remove(readyFilters[i]);
		}
	}

	/**
	 * Performs the needed actions when HttpContext is modified.
	 * These include re-registration of all associated filters
	 * which means deregistration from all FiltersManagers and
	 * putting them to the list with filters which cannot be directly
	 * registered.
	 * 
	 * @param httpContextRef  the ServiceReference of the HttpContext service
	 * @param httpContext  the HttpContext object
	 */
	public synchronized void notifyHttpContextModified(ServiceReference httpContextRef, HttpContext httpContext) {
		// Removal followed by re-adding moves the filters back to the delayed list and then tries
		// to match them again against the changed properties.
		notifyHttpContextRemoved(httpContextRef, httpContext);
		notifyNewHttpContext(httpContextRef, httpContext);
	}

	/**
	 * Performs the needed actions when HttpContext is removed.
	 * These include:
	 * <ul> 
	 * <li> deregistering of all associated filters from all FiltersManagers
	 * <li> putting the Filter objects which have no more HttpContext in
	 * 		a separate list for additional processing for the case 
	 *      when new HttpContext will be registered
	 * </ul>
	 * 
	 * @param httpContextRef  the ServiceReference of the HttpContext service
	 * @param httpContext  the HttpContext object
	 */
	public synchronized void notifyHttpContextRemoved(ServiceReference httpContextRef, HttpContext httpContext) {
		// iterate backwards as unregisterFilter removes entries from filters
		for(int i = filters.size() - 1; i >= 0; i--){
			FilterRegistration reg = ((FilterRegistration)filters.get(i));
			// Filters without a contextId hold the default context, or none, which can never equal
			// a removed HttpContext service.
			if(httpContext.equals(reg.getHttpContext())){
				// unregister
				unregisterFilter(reg.getFilterReference(), reg.getFilter());
				reg.setHttpContext(null);
				reg.setHttpContextRef(null);
				// The filter goes back to waiting, so it is registered again if a matching context
				// shows up later.
				delayRegistration(reg);
			}
		}
	}

	/**
	 * Tries to retrieve the HttpContext object according to the contextId
	 * property. If no appropriate HttpContext is found returns null.
	 * 
	 * @param reg FilterRegistration
	 */
	private HttpContext findContext(FilterRegistration reg) {
		String contextId = reg.getProperties().getContextId();
		HttpContext httpContext = null;
		
		// The contextId is escaped so that '*', '(', ')' or '\' in it are matched literally
		// instead of acting as wildcards or breaking the filter. Example: "a*b" becomes
		// "(contextId=a\*b)".
		String ldapFilter = "(contextId=" + escapeFilterValue(contextId) + ")";
		// cannot use getServiceReference as multiple HttpContexts may have same contextId property
		ServiceReference[] references;
		try{
			references = context.getServiceReferences(HttpContext.class.getName(), ldapFilter);
		}catch(InvalidSyntaxException e){
			// should never occur as we control that syntax
			if(log.getDebug()) {
				log.debug("Invalid LDAP filter syntax encountered when looking for servlet HttpContext with contextId \"" + contextId + "\"", e);
			}
			return null;
		}
		
		if(references == null || references.length == 0){
			return null;
		}
		
		// find the foreign context (if any) with max ranking and min id 
		ServiceReference contextRef = null;
		// These seeds are only read after contextRef has been set by the first usable reference,
		// so their starting values never decide the choice.
		long currentServiceId = 0;
		int currentRanking = 0;
		// Picks among usable contexts the highest service.ranking, and on a tie the lowest
		// service.id; an absent ranking counts as 0. Example: rankings 5 and 5 with ids 12 and 7
		// pick id 7; ranking 6 with id 30 beats both.
		for(int i = 0; i < references.length; i++){
			if(canContextBeUsed(reg, references[i])){
				if(contextRef == null){
					contextRef = references[i];
					currentServiceId = ((Long)contextRef.getProperty("service.id")).longValue();
					Object rankingObj = contextRef.getProperty("service.ranking");
					if(rankingObj != null){
						currentRanking = ((Integer)contextRef.getProperty("service.ranking")).intValue();						
					} else {
						currentRanking = 0;
					}
				} else {
					Integer rankingI = ((Integer)references[i].getProperty("service.ranking"));
					int ranking = (rankingI == null)? 0 : rankingI.intValue();
					if(ranking > currentRanking){
						contextRef = references[i];
						currentRanking = ranking;
						currentServiceId = ((Long)contextRef.getProperty("service.id")).longValue();
					} else if (ranking == currentRanking){
						long candidateServiceId = ((Long)references[i].getProperty("service.id")).longValue();
						if(candidateServiceId < currentServiceId){
							contextRef = references[i];
							currentServiceId = candidateServiceId;
						}
					}
				}
			}
		}
		
		if (contextRef != null) {
			// The context service is taken here and released in unregisterFilter through
			// getHttpContextRef, so every reference stored by reg must have been obtained this
			// way.
			httpContext = (HttpContext) context.getService(contextRef);
		}
		
		// Runs even when nothing matched, which sets both the context and its reference to null on
		// reg.
		reg.setHttpContext(httpContext);
		reg.setHttpContextRef(contextRef);
		return httpContext;
	}

	/**
	 * Escapes the characters which have special meaning in LDAP filter values.
	 * 
	 * @param value the raw value
	 * @return the escaped value
	 */
	private static String escapeFilterValue(String value) {
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			// Escapes the characters with special meaning in an LDAP filter value. A null value
			// throws here.
			if(c == '\\' || c == '*' || c == '(' || c == ')'){
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns true if and only if the Filter associated with the first parameter
	 * may use the HttpContext service associated with the second parameter.
	 * HttpContext is foreign to the Filter's bundle if it is registered by
	 * another bundle not by the Filter's and has defined context.shared=true.
	 * 
	 * @param reg FilterRegistration 
	 * @param httpContextRef ServiceReference
	 * @return boolean
	 */
	private boolean canContextBeUsed(FilterRegistration reg, ServiceReference httpContextRef) { 
		boolean acceptForeign = reg.getProperties().acceptSharedContext();
		boolean contextShared = false;
		// A Boolean or a String is accepted; any other type, or no value, counts as not shared.
		Object sharedObj = httpContextRef.getProperty("context.shared");
		if(sharedObj != null){
			if(sharedObj instanceof Boolean){
				contextShared = ((Boolean)sharedObj).booleanValue(); 
			} else if(sharedObj instanceof String){
				contextShared = Boolean.valueOf((String)sharedObj).booleanValue();
			}
		}
		// A context is usable when it is shared and the filter accepts shared contexts, or when
		// both come from the same bundle, whatever the shared flags say.
		return (acceptForeign && contextShared) ||
			   (reg.getFilterReference().getBundle()).equals(httpContextRef.getBundle());
	}

	/**
	 * Delays a registration of a filter until new HttpContext service may be
	 * retrieved according to the contextId property.
	 * 
	 * @param reg
	 *            the FilterRegistration
	 */
	private void delayRegistration(FilterRegistration reg) {
		delayedFilters.add(reg);
	}

	/**
	 * Tries to register a filter to a specified FiltersManager
	 * 
	 * @param manager
	 *            the FilterManager
	 * @param reg
	 *            the FilterRegistration
	 */
	private void performRegistration(FiltersManager manager, FilterRegistration reg) {
		try {
			// A failing manager is logged and skipped; the filter stays recorded, and the other
			// managers still get it.
			manager.registerFilter(reg.getFilter(), reg.getProperties().getPattern(), reg.getProperties().getInitProperties(), reg.getProperties().getServiceRanking(), reg.getHttpContext());
		} catch (ServletException e) {
			// TODO check exceptions processing
			log.error("ServletException occurred while trying to register filter with pattern \""  + reg.getProperties().getPattern() + "\"", e);
		}
	}

	/**
	 * Tries to find all the Filters which wait for HttpContext with specified
	 * contextId and which may be registered to the newly registered HttpContext
	 * 
	 * @param httpContextRef the ServiceReference of the new registered HttpContext
	 * @return FilterRegistrations which may be registered
	 */
	private FilterRegistration[] findDelayedRegistrations(ServiceReference httpContextRef) {
		LinkedList matching = new LinkedList();
		String contextId = (String)httpContextRef.getProperty("contextId");
		// Contexts with no contextId are never matched against delayed filters.
		if(contextId == null || contextId.equals("")) {
			return null;
		}
		for(int i = 0; i < delayedFilters.size(); i++)//needed filters
		{
			FilterRegistration reg = ((FilterRegistration)delayedFilters.get(i));
			// Delayed filters always have a non-empty contextId, since registerFilter only delays
			// those.
			if(reg.getProperties().getContextId().equals(contextId) &&
			   canContextBeUsed(reg, httpContextRef)){
				matching.add(reg);
			}
		}
		if(matching.size() == 0){
			return null;
		} else {
			FilterRegistration[] ret = new FilterRegistration[matching.size()];
			matching.toArray(ret);
			return ret;
		}
	}
	
	/**
	 * Inner class used to store filter services references, properties and other info 
	 */
	private static class FilterRegistration {
		private Filter filter;
		private ServiceReference filterRef;
		private HttpContext httpContext;
		private ServiceReference httpContextRef;
		private FilterProperties props;

		public FilterRegistration(Filter filter, ServiceReference filterRef, ServiceReference httpContextRef, HttpContext httpContext, FilterProperties props){
			this.filter = filter;
			this.filterRef = filterRef;
			this.httpContext = httpContext;
			this.httpContextRef = httpContextRef;
			this.props = props;
		}

		public Filter getFilter() {
			return filter;
		}

		public ServiceReference getFilterReference() {
			return filterRef;
		}

		public HttpContext getHttpContext() {
			return httpContext;
		}

		public void setHttpContext(HttpContext httpContext) {
			this.httpContext = httpContext;
		}	
		public FilterProperties getProperties() {
			return props;
		}
		

		public ServiceReference getHttpContextRef() {
			return httpContextRef;
		}

		public void setHttpContextRef(ServiceReference httpContextRef) {
			this.httpContextRef = httpContextRef;
		}
	}
	
	private static class FilterProperties {
		private String pattern;
		private int serviceRanking;
		private String contextId;
		private Dictionary initProperties;
		private boolean contextShared;

		private FilterProperties(){
		}

		private FilterProperties(String pattern, int serviceRanking, String contextId, Dictionary initProperties, boolean contextShared) {
			this.pattern = pattern;
			this.serviceRanking = serviceRanking;
			this.contextId = contextId;
			this.initProperties = initProperties;
			this.contextShared = contextShared;
		}
		
		public static FilterProperties extract(ServiceReference filterRef){
			return new FilterProperties(extractPattern(filterRef), extractServiceRanking(filterRef),
										extractContextId(filterRef), extractInitProperties(filterRef), 
										extractContextShared(filterRef));
		}
		
		public static String extractPattern(ServiceReference filterRef){
			return (String)filterRef.getProperty("pattern");
		}
		
		public static int extractServiceRanking(ServiceReference filterRef){
			int serviceRanking = 0;
			Object rankingObj = filterRef.getProperty("service.ranking");
			if(rankingObj != null){
				if(rankingObj instanceof Integer){
					serviceRanking = ((Integer)rankingObj).intValue(); 
				} else if(rankingObj instanceof String){
					// A non-numeric String throws NumberFormatException.
					serviceRanking = Integer.valueOf((String)rankingObj).intValue();
				}
			}
			return serviceRanking;
		}

		public static String extractContextId(ServiceReference filterRef){
			return (String)filterRef.getProperty("contextId");
		}
		
		public static Dictionary extractInitProperties(ServiceReference filterRef){
			Hashtable initProps = new Hashtable();
			String[] keys = filterRef.getPropertyKeys();
			// Keys beginning with "init." are passed on without that prefix. Example:
			// "init.encoding" becomes "encoding".
			int prefixLength = "init.".length();
			for(int i = 0; i < keys.length; i++) {
				if(keys[i].startsWith("init.")) {
					initProps.put(keys[i].substring(prefixLength), filterRef.getProperty(keys[i]));
				}
			}
			return initProps;
		}
		
		public static boolean extractContextShared(ServiceReference filterRef){
			// Filters accept shared contexts unless they set context.shared to false.
			boolean contextShared = true;
			Object sharedObj = filterRef.getProperty("context.shared");
			if(sharedObj != null){
				if(sharedObj instanceof Boolean){
					contextShared = ((Boolean)sharedObj).booleanValue(); 
				} else if(sharedObj instanceof String){
					contextShared = Boolean.valueOf((String)sharedObj).booleanValue();
				}
			}
			return contextShared;
		}
		
		public boolean hasContextId(){
			// An empty contextId counts the same as a missing one.
			return (contextId != null) && !(contextId.equals(""));
		}

		public String getPattern() {
			return pattern;
		}

		public int getServiceRanking() {
			return serviceRanking;
		}

		public String getContextId() {
			return contextId;
		}

		public Dictionary getInitProperties() {
			return initProperties;
		}

		public boolean acceptSharedContext() {
			return contextShared;
		}
		
		
	}
}
