/*
 * Starts and stops the HTTP bundle and applies its configuration. start reads system properties,
 * and optionally the common configuration from ConfigurationAdmin, into static fields here and in
 * HttpConstants. It then opens service trackers, registers the default HttpService factory with
 * its ServerManager, and registers this object as ManagedService for the common PID and as
 * ManagedServiceFactory for the plain and secure PIDs. Factory configurations arriving before the
 * common configuration are parked in plain_updates and secure_updates. Whichever runs first,
 * updated0(Dictionary) or the timer fallback, sets mimeUpdated and replays them or starts the
 * default servers. With a SecurityManager installed, configuration callbacks re-enter through
 * PrivilegedRunner and dispatchPrivileged.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.wiring.FrameworkWiringExt;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManagerRef;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.http.FiltersManager;
import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.mbs.services.http.ProtocolHandler;
import com.zalnoren.mbs.services.http.RequestFilter;
import com.zalnoren.mbs.services.http.TemplatePlaceHolderReplace;
import com.zalnoren.mbs.services.http.WebSocketHandler;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/** This class is the Activator for the MBS.base.http bundle. The main purpose it to register the
 *  HttpService and start the HTTP Server(s). Also it contains some common services for other classes.
 */
public class HttpActivator implements BundleActivator, ManagedService, ManagedServiceFactory,
        TimerListener, ServiceFactory, PrivilegedDispatcher
{
	/** Logging facility */
	public static Log log;

	/** If true, time measures will be logged */
	static boolean toTimeWatch = false;

	/** The HttpService will be registered to these classes */
	final static String[] REG_CLASSES_HTTP = new String[]{"org.osgi.service.http.HttpService", "com.zalnoren.mbs.services.http.HttpHelper"};

	/** If true, the Default HTTP Server will be activated to the HTTPS port, instead of the HTTP port */
	static boolean IS_SECURE = false;

	/** If true, the Default HTTP Server will be activated to the HTTP port, instead of the HTTPS port */
	static boolean ON_PLAIN = true;

	/** Timeout (in millisecconds) to wait the HTTP service to stop. */
	static long STOP_TIMEOUT;

	/** The PID for HTTP plain server */
	final static String PLAIN_PID = "mbs.http.plain";

	/** The common PID */
	final static String COMMON_PID = "mbs.http.pid";

	/** The PID for HTTPS Server */
	final static String SECURE_PID = "mbs.https.secure";

	/** The ServiceRegistration of the ManagedService for the common PID */
	private ServiceRegistration servRegMS;

	/** The ServiceRegistration of the ManagedServiceFactory for the plain server */
	private ServiceRegistration servRegMSFPlain;

	/** The ServiceRegistration of the ManagedServiceFactory for the secure server */
	private ServiceRegistration servRegMSFSecure;

	/** For synchronization purposes */
	private final Object synch = new Object();

	/** If true (does not have to be synchronized), then ConfigurationAdmin information has been read (or the default MIME types are put in the map). */
	private boolean mimeUpdated = false;

	/** Postponed configuration updates for plain servers, received before the initial configuration. */
	private HashMap plain_updates = new HashMap();

	/** Postponed configuration updates for secure servers, received before the initial configuration. */
	private final HashMap secure_updates = new HashMap();

	/**
	 * Read from mbs.so.timeout in start, after the default HttpService has been registered.
	 */
	static boolean setSoTimeout;

	/**
	 * Factory behind the default HttpService registration; updated0 uses it for root folder
	 * resources and alias alternatives. It is null after stop.
	 */
	static HttpServiceFactory defHttpServiceFactory;

    /**
     * ServerManager of the default server. Both updated0 methods return early while it is null,
     * that is before start creates it or after stop clears it.
     */
    static ServerManager defServerManager;

    /**
     * ServerManagers for configurations whose name differs from DEF_NAME, keyed by that name. It
     * is created lazily in updated0(String, Dictionary) and dropped in stop.
     */
    static Hashtable servManagers;

    /**
     * Registration of the default factory; its properties are replaced once when a factory
     * configuration first supplies a name for the default server.
     */
    ServiceRegistration defaultHttpReg;

    /**
     * Server name that selects the default ServerManager; a configuration with this name or with
     * no name goes to defServerManager. start overrides it from mbs.http.defaultServerName.
     */
    static String DEF_NAME = "default";

    /** Enables debug logging. */
    public static boolean LOG_DEBUG;

    /**
     * True when mbs.measurements.full or mbs.measurements.bundles is "true"; it gates every
     * timeLog call in start.
     */
    static boolean startup = false;

    /**
     * Ticks for timeLog: [0] is the last tick, [1] the previous one, [2] the tick when start
     * began. It exists only while start runs with startup enabled.
     */
    static long[] time = null;

    /**
     * Tracks ProtocolHandler services with httpUpgrade as the customizer; it is opened as the last
     * step of start.
     */
    static ServiceTracker<ProtocolHandler, ServiceReference<ProtocolHandler>> protocolHandlerServiceTracker;

    static HttpUpgrade httpUpgrade;

    /**
     * Flush timeout from mbs.http.flushtimeout; 0 when the property is absent or not a number.
     */
    static long flushTimeOut;

    /**
     * Logs the time since the previous call. The last tick is moved to time[1], the current tick
     * is stored in time[0], and the difference is appended to s. It requires time to be non-null,
     * so it is only usable inside start while startup is true.
     */
    static void timeLog(String s)
    {
    	time[1] = time[0];
    	log.measure(s + String.valueOf(( time[0] = Time.getTick() ) - time[1]));
    }

    /**
     * True when a SecurityManager was installed at start; configuration callbacks then run through
     * PrivilegedRunner, and the flag is passed on to the server managers.
     */
    static boolean security = false;

    public static ResourceManager resman;

    /**
     * Kept so stop can release the ResourceManager obtained in start.
     */
    private ServiceReference resmanRef;

    /** Reference to the bundle of the HTTP Server */
    public static Bundle httpBundle;

    ServiceRegistration filtersReg;
    ServiceRegistration pluggableReg;
    /**
     * Filters manager registered as FiltersManager when useFilters is on; cleared in stop.
     */
    static FiltersFactory filters;
	/**
	 * Defaults to true: only an mbs.http.useServletFilters value other than "true" disables it,
	 * and stop reads it to decide whether filtersReg exists.
	 */
	static boolean useFilters = false;

	/**
	 * True only for a case-insensitive "true"; a missing property or any other value gives false.
	 */
	boolean getBoolean(Properties props, String name)
	{
		String s = props.getProperty(name);
		return s != null && s.equalsIgnoreCase("true");
	}

	/**
	 * Default-true variant: only a case-insensitive "false" gives false, so a missing property
	 * counts as true.
	 */
	boolean getBooleanRev(Properties props, String name)
	{
		String s = props.getProperty(name);

		return s == null || !s.equalsIgnoreCase("false");
	}

	/**
	 * Returns def when the property is missing or does not parse as an int. For example "abc" or
	 * "99999999999" both yield def.
	 */
	int getInt(Properties props, String name, int def)
	{
		try
		{
			String s = props.getProperty(name);

			return s == null ? def : Integer.parseInt(s);
		}
		catch(Throwable nfe)
		{
			return def;
		}
	}

	/**
	 * Same rule as getInt for long values: missing or unparsable input gives def.
	 */
	long getLong(Properties props, String name, long def)
	{
		try
		{
			String s = props.getProperty(name);
			return s == null ? def : Long.parseLong(s);
		}
		catch(Throwable nfe)
		{
			return def;
		}
	}

	/**
	 * Read with getBooleanRev in start, so it is on unless mbs.http.session.useSessionCookies is
	 * "false".
	 */
	static boolean SESSION_COOKIES = false;

	static boolean SESSION_COOKIES_HTTPONLY = false;

	/**
	 * Length setting from mbs.http.session.idLen; it stays 32 when the property is missing or
	 * invalid.
	 */
	static int SESSION_ID_LEN = 32;

	/**
	 * Hash algorithm name for session ids; set in start before
	 * HttpServletRequestImpl.initSessionIdGen runs, with MD5 when the property is missing.
	 */
	static String SESSION_ID_HASH_ALG;

	final static String SESSION_ID_DEF_HASH_ALG = "MD5";

	/**
	 * Context of this bundle; it is set first in start and cleared last in stop's finally block.
	 */
	public static BundleContext bc;

    static ServiceTracker templatesTracker;
    /**
     * Map kept next to the template tracker; it is not touched anywhere in this class.
     */
    static HashMap templates = new HashMap();

    static ServiceTracker reqFilterTracker;

    /**
     * Cached snapshot of the RequestFilter services, rebuilt lazily by getRequestFilters and
     * cleared in stop.
     */
    static RequestFilter[] reqFilter;

    /**
     * Dirty flag consumed by getRequestFilters: when true, the next call rebuilds reqFilter from
     * the service registry.
     */
    static boolean checkReqFilter = false;

    /**
     * Tracks UserAdmin services without a customizer; opened in start and closed in stop.
     */
    static ServiceTracker uaTracker;

    static ServiceTracker errorHandlerTracker;

    /** The Error Handler to be used in the HTTP Server */
    static HttpErrorHandler errHandler;

    /**
     * Returns the cached filter array and rebuilds it only when checkReqFilter is set. The flag is
     * tested and cleared inside the tracker's lock, so per change a single caller performs the
     * rebuild; the registry lookup itself runs outside the lock.
     */
    static RequestFilter[] getRequestFilters()
    {
    	boolean check = false;

    	// Before start opens the tracker no check happens, and the current array is returned as
    	// is, possibly null.
    	if(reqFilterTracker != null)
    	{
	    	synchronized(reqFilterTracker)
	    	{
	    		if(checkReqFilter)
	    		{
	    			check = true;
	    			checkReqFilter = false;
	    		}
	    	}
    	}

    	if(check)
    	{
    		BundleContext bc = HttpActivator.bc;
    		// Once stop has cleared bc, the last array is returned unchanged.
    		if(bc == null)
    			return reqFilter;

    		try
    		{
    			ServiceReference[] reqFilterRefs = bc.getServiceReferences(RequestFilter.class.getName(), null);

    			// No registered filters gives an empty array rather than null.
    			int len = reqFilterRefs == null ? 0 : reqFilterRefs.length;
    			reqFilter = new RequestFilter[len];
            	for(int i = 0; i < len; i++)
            		reqFilter[i] = (RequestFilter)bc.getService(reqFilterRefs[i]);
    		}
    		catch(InvalidSyntaxException ise)
    		{
    		}
    		catch(IllegalStateException e)
    		{//the bundle is stopped
    		}

    		checkReqFilter = false;
    	}

    	return reqFilter;
    }

    static boolean checkErrHandler = false;

	/**
	 * Same lazy pattern as getRequestFilters, but the handler comes from
	 * ServiceTracker.getService, which picks a single tracked service by ranking. It synchronizes
	 * on errorHandlerTracker, so start must have run first.
	 */
	static HttpErrorHandler getErrorHandler()
    {
    	boolean check = false;

    	synchronized(errorHandlerTracker)
    	{
    		if(checkErrHandler)
    		{
    			check = true;
    			checkErrHandler = false;
    		}
    	}

    	if(check)
    	{
    		errHandler = (HttpErrorHandler)errorHandlerTracker.getService();
    		checkErrHandler = false;
    	}

    	return errHandler;
    }

    /**
     * Tracks HttpContext services; closed and set to null in stop.
     */
    static ServiceTracker<HttpContext, HttpContext> httpContextTracker;

    /**
     * Tracks WebSocketHandler services; closed and set to null in stop.
     */
    static ServiceTracker<WebSocketHandler, WebSocketHandler> wsTracker;

    /** Name of the DB storing cached resources to avoid heavy resource processing on each request when caching is enabled */
    final static String DB_NAME = "http.filteredResourcesCache";

    /** Actual DB storing cached resources */
    static DB filteredResourcesCache;

    /**
     * Gets a DBNode that represents the cached resources' folder for the specified path in the specified server.
     *
     * @param alias The alias (without server name) of the server to which the resources folder is registered
     * @param resourceName The path to the resource
     * @param id An id generated for the resource or <code>null</code> for error resources
     * @return The DBNode that serves as a folder for the cached resources
     */
    static DBNode getCahedResourcesNode(String alias, String resourceName, String id)
    {
    	// Opens the cache DB lazily through DBManagerRef and keeps it in filteredResourcesCache,
    	// fetching a new one when the kept one is closed. The node path is alias/resourceName/id,
    	// or alias/resourceName for error pages. It returns null when no DB can be obtained or an
    	// IOException occurs.
    	DB db = filteredResourcesCache;
    	try{
			if(db == null || db.isClosed()){
				db = DBManagerRef.getCustomDB(DB_NAME);
				
				if(db == null){
					// Warnings are logged only at log level 2 or higher.
					if(log.getLogLevel() >= 2){
						log.warning("Can't initialize cached resources DB!", null);
					}
					
					return null;
				}
				
				filteredResourcesCache = db;
			}

	    	if(id == null){//cached error page
				return db.getNode(new String[]{alias, resourceName});
			}
			
			return db.getNode(new String[]{alias, resourceName, id});
		}catch(IOException ioExc){
			if(log.getLogLevel() >= 2){
				log.warning("Can't initialize cached resources DB!", ioExc);
			}
			
			return null;
		}
    }

    /**
     * The servlet API version defaults to 2.5; start overrides it from the javax.servlet package
     * exported by the system bundle.
     */
    static int servletMajorVersion = 2;
    static int servletMinorVersion = 5;

    /** SoTimeout in milliseconds to be used for the sockets of all web sockets */
	static int WS_SO_TIMEOUT;

	/** Value of the mbs.servlet.spec.strict system property, read in start */
	static boolean exists;

	/** System property enabling strict servlet spec behaviour */
	  public static final String MBS_SERVLET_SPEC_STRICT = "mbs.servlet.spec.strict";

	/**
	 * Order matters here. The Log is created only after the first property reads, and nothing
	 * before that point logs. The default factory must be registered before ServerManager is
	 * created, and the managed services come after both, so configuration callbacks find
	 * defServerManager set.
	 */
	public void start (BundleContext bc) throws Exception {
		HttpActivator.bc = bc;		
	      // Strict mode defaults to true. Boolean.valueOf is true only for "true" ignoring case,
	      // so any other value, such as "yes", turns strict mode off.
	      String property = System.getProperty(MBS_SERVLET_SPEC_STRICT,"true");
	        exists = Boolean.valueOf(property);		
		security = System.getSecurityManager() != null;					
		
		// Adapts the system bundle (id 0) to learn the exported javax.servlet version; if the
		// adapt returns null or the package is missing, the defaults stay.
		FrameworkWiringExt androidWiring = bc.getBundle(0L).adapt(FrameworkWiringExt.class);
		if (androidWiring != null) {
			BundleCapability pkg = androidWiring.getExportedPackage("javax.servlet");
			if (pkg != null) {
				final Map<String, Object> attrs = pkg.getAttributes();
				Object version = attrs.get("version");
				// A string such as "3.1.0" gives major 3 and minor 1. "3.1" has no second dot, so
				// only the major changes. "3" has no dot at all and leaves both defaults. A
				// non-numeric part throws NumberFormatException out of start.
				if (version instanceof String) {
					String s = (String) version;
					int index = s.indexOf(".");
					int beginIndex = 0;
					if (index != -1) {
						servletMajorVersion = Integer.parseInt(s.substring(beginIndex, index));
						beginIndex = index+1;

						index = s.indexOf(".", beginIndex);
						if (index != -1) {
							servletMinorVersion = Integer.parseInt(s.substring(beginIndex, index));
						}
					}
				} else if (version instanceof Version) {
					Version v = (Version) version;
					servletMajorVersion = v.getMajor();
					servletMinorVersion = v.getMinor();					
				}
			}
		}
		
		Properties sysprops = PropertyUtils.getProperties(bc);
		SESSION_COOKIES = getBooleanRev(sysprops, "mbs.http.session.useSessionCookies");
		
		SESSION_COOKIES_HTTPONLY = getBooleanRev(sysprops, "mbs.http.session.cookie.httpOnly");
		
		SESSION_ID_LEN = getInt(sysprops, "mbs.http.session.idLen", 32);
		
		// The algorithm and length must be set before initSessionIdGen is called.
		SESSION_ID_HASH_ALG = sysprops.getProperty("mbs.http.session.hashAlgorythm", SESSION_ID_DEF_HASH_ALG);
		HttpServletRequestImpl.initSessionIdGen();

		startup = getBoolean(sysprops, "mbs.measurements.full") || getBoolean(sysprops, "mbs.measurements.bundles");
		if(startup)
		{
			long tmp = Time.getTick();
			time = new long[]{tmp, 0, tmp};
		}

		// IS_SECURE defaults to false and ON_PLAIN to true. checkSecure and checkPlainOn record
		// which of the two were not given as system properties; only those are then taken from the
		// common configuration, so system properties win.
		IS_SECURE = getBoolean(sysprops, "mbs.http.secureConnection");
		ON_PLAIN = !"false".equals(sysprops.getProperty("mbs.http.onPlainServer"));
		boolean checkSecure = sysprops.get("mbs.http.secureConnection") == null;
		boolean checkPlainOn = sysprops.get("mbs.http.onPlainServer") == null;

		log = new Log(bc);
		log.setPrintOnConsole(getBoolean(sysprops, "mbs.http.console"));

	    LOG_DEBUG = getBoolean(sysprops, "mbs.http.debug");
	    log.setDebug(LOG_DEBUG);

	    resmanRef = bc.getServiceReference(ResourceManager.class.getName());
	    if(resmanRef != null)
	    	resman = (ResourceManager) bc.getService(resmanRef);

	    httpBundle = bc.getBundle();

	    //register a ServiceTracker for the templates
        templatesTracker = new ServiceTracker(bc, TemplatePlaceHolderReplace.class.getName(), new TemplateTrackerCustomizer());
        templatesTracker.open();

        reqFilterTracker = new ServiceTracker(bc, RequestFilter.class.getName(), new ReqFilterTrackerCustomizer());
        reqFilterTracker.open();

        errorHandlerTracker = new ServiceTracker(bc, HttpErrorHandler.class.getName(), new ErrhandlerTrackerCustomizer());
        errorHandlerTracker.open();

        uaTracker = new ServiceTracker(bc, UserAdmin.class.getName(), null);
        uaTracker.open();

        wsTracker = new ServiceTracker(bc, WebSocketHandler.class.getName(), null);
        wsTracker.open();

        httpContextTracker = new ServiceTracker(bc, HttpContext.class.getName(), null);
        httpContextTracker.open();

	    ApplicationSession.initEventsThread();

		if(checkPlainOn || checkSecure)
		{
			try
			{
				ServiceReference ref = bc.getServiceReference(ConfigurationAdmin.class.getName());

				if(ref != null)
				{
					ConfigurationAdmin confAdmin = (ConfigurationAdmin)bc.getService(ref);

					if(confAdmin != null)
					{
						// Matches a configuration whose factory PID is COMMON_PID, bound to this
						// bundle's location, and lacking a name property. Only the first match is
						// read.
						String filter = "(&(&(service.factoryPid=" + COMMON_PID + ")(service.bundleLocation="
							+ bc.getBundle().getLocation() + "))(!(name=*)))";

						Configuration[] configs = confAdmin.listConfigurations(filter);

						if(configs != null && configs.length != 0)
						{
							Configuration configuration = configs[0];
							Dictionary props = configuration.getProperties();
							if(props != null)
							{
								if(checkPlainOn)
								{
									Object o = props.get("onPlainServer");
									if(o != null)
										ON_PLAIN = (Boolean)o;
								}

								if(checkSecure)
								{
									Object o = props.get("secureConnection");
									if(o != null)
										IS_SECURE= (Boolean)o;
								}
							}
						}
					}
					// The ConfigurationAdmin reference is released immediately after reading; it
					// is not kept.
					bc.ungetService(ref);
				}
			}
			catch(IOException exc)
			{
				log.warning("Error getting the configuration", exc);
			}
		}

		if(startup)
			timeLog("[HTTP Activator] [BEGIN - start method] Creating Log instance took ");

		toTimeWatch = getBoolean(sysprops, "mbs.http.timewatch");

		HttpConstants.workaround_schindler = getBoolean(sysprops, "mbs.cookies.nullvalues");
		HttpConstants.encrypt_cookies = getBoolean(sysprops, "mbs.cookies.encrypt");
		// Stop timeout in milliseconds, default 3000.
		HttpConstants.stopTimeout = getLong(sysprops, "mbs.http.stoptimeout", 3000);

		// Response and request buffer sizes both default to 1024.
		HttpConstants.RESP_BUFFER_SIZE = getInt(sysprops, "mbs.http.buffersize", 1024);
		HttpConstants.REQ_BUFFER_SIZE = getInt(sysprops, "mbs.http.request.buffersize", 1024);

		HttpConstants.resprops_cache = getBooleanRev(sysprops, "mbs.http.cache");
		if(HttpConstants.resprops_cache)
			HttpConstants.resprops_cache_seconds = 60L * getInt(sysprops, "mbs.http.cache.defaultExpires", 1440);//60 * 24

		HttpConstants.SET_UTF_CHARSET = getBoolean(sysprops, "mbs.http.mimes.setUTFCharset");

		try
		{
			String val = sysprops.getProperty("mbs.http.flushtimeout");
			// A non-numeric value throws inside new Long and falls back to 0.
			flushTimeOut = val == null ? 0L : new Long(val).longValue();
		}
		catch(Exception e)
		{
			flushTimeOut = 0;
		}

		HttpConstants.resprops_doNotChunk = getBoolean(sysprops, "mbs.http.doNotChunkResources");

		HttpConstants.noHostHeaderCheck = getBoolean(sysprops, "mbs.http.nohostcheck");

		HttpConstants.charEncoding = sysprops.getProperty("mbs.http.encoding", "UTF8");
		//check if the VM supports the configured encoding
			try
			{
				// Decoding an empty array with the configured charset name throws
				// UnsupportedEncodingException when the VM does not know that name.
				new String(new byte[0], HttpConstants.charEncoding);
			}
			catch(UnsupportedEncodingException uee)
			{
				if(log.getLogLevel() >= 2)
					log.warning(NLS.fmt("[HTTP] VM Does not support the encoding defined by mbs.http.encoding : {0}", HttpConstants.charEncoding), uee);

				// If UTF8 itself is unsupported, ISO8859_1 is used. Otherwise UTF8 is tried first,
				// with ISO8859_1 as the last resort.
				if(HttpConstants.charEncoding.equals("UTF8")) HttpConstants.charEncoding = "ISO8859_1";
				else
				{
					try
					{
						new String(new byte[0], "UTF8");
						HttpConstants.charEncoding = "UTF8";
					}
					catch(UnsupportedEncodingException uee1)
					{
						HttpConstants.charEncoding = "ISO8859_1";
					}
				}

				if(log.getLogLevel() >= 3)
					log.info(NLS.fmt("[HTTP] Fallback to encoding {0}", HttpConstants.charEncoding));
			}

		HttpConstants.anonymousConnect = getBoolean(sysprops, "mbs.useradmin.anonymousConnect");

		HttpConstants.checkAliasForLastAccess = getBoolean(sysprops, "mbs.http.session.checkAliasForLastAcess");

		String temp = sysprops.getProperty("mbs.http.address");
		// A single trimmed address from mbs.http.address replaces HttpConstants.address; without
		// the property the existing value stays.
		if(temp != null)
			HttpConstants.address = new String[] {temp.trim()};

		temp = sysprops.getProperty("mbs.http.certificateCheck");
			// Certificate chains are fetched only for the values jdk12 or prcrypt; a missing
			// property disables it.
			HttpConstants.getCertificateChain = "jdk12".equals(temp) || "prcrypt".equals(temp);

        temp = sysprops.getProperty("mbs.http.defaultServerName");
        if(temp != null)
        	DEF_NAME = temp;

        HttpConstants.disableDirlList = getBoolean(sysprops, "mbs.http.rootdir.disableList");
        HttpConstants.rootDirNoCache = getBoolean(sysprops, "mbs.http.rootdir.noCache");

        // The default is 600 * 10000 = 6,000,000 ms, which is 100 minutes.
        WS_SO_TIMEOUT = getInt(sysprops, "mbs.ws.SOTimeout", 600 * 10000);//100 minutes

        if(startup)
			timeLog("[HTTP Activator] Reading some system properties took ");

	    defHttpServiceFactory = new HttpServiceFactory(bc);
	    if(startup)
			timeLog("[HTTP Activator] Creating HttpServiceFactory took ");

	    // The factory gets its own registration back through httpReg.
	    defaultHttpReg = bc.registerService(REG_CLASSES_HTTP, defHttpServiceFactory, null);
	    defHttpServiceFactory.httpReg = defaultHttpReg;
		if(startup)
			timeLog("[HTTP Activator] Registering HttpService took ");

		setSoTimeout = getBoolean(sysprops, "mbs.so.timeout");

		// The default factory and defServerManager share this ServerManager; both updated0 methods
		// treat a null defServerManager as not started.
		defHttpServiceFactory.serverManager = defServerManager = new ServerManager(bc, this);
		if(startup)
			timeLog("[HTTP Activator] Creating ServerManager took ");

		Dictionary regProps = new Hashtable(1, 1f);
		String registerManagedServiceProp = sysprops.getProperty("mbs.http.registerManagedService");
		// Registration happens unless mbs.http.registerManagedService reads as false. The plain
		// and secure factories are registered only for enabled server types, while the common PID
		// is registered in every case.
		if(registerManagedServiceProp == null || Boolean.valueOf(registerManagedServiceProp)) {
			if(ON_PLAIN)
			{
				regProps.put(Constants.SERVICE_PID, PLAIN_PID);
				servRegMSFPlain = bc.registerService(ManagedServiceFactory.class.getName(), this, regProps);
			}

			if(startup)
				timeLog("[HTTP Activator] Registering ManagedService with PLAIN_PID took ");

			if(IS_SECURE)
			{
				regProps.put(Constants.SERVICE_PID, SECURE_PID);
				servRegMSFSecure = bc.registerService(ManagedServiceFactory.class.getName(), this, regProps);
			}

			regProps.remove(ConfigurationAdmin.SERVICE_FACTORYPID);
			regProps.put(Constants.SERVICE_PID, COMMON_PID);
			servRegMS = bc.registerService(ManagedService.class.getName(), this, regProps);

			if(startup)
				timeLog("[HTTP Activator] Registering ManagedService with COMMON_PID took ");

			// If the common configuration has not been applied yet, a timer fires after
			// mbs.http.waitForConfig ms (default 5000), and timer() applies the defaults.
			if(!mimeUpdated)
				TimerRef.notifyAfter(this, getLong(sysprops, "mbs.http.waitForConfig", 5000), 0);
		} else {
			// Without managed services nothing will deliver configuration, so the defaults are
			// applied at once by calling timer directly.
			timer(0);
		}

		// The console commands of the HTTP service (http.ls, http.rp).
		Hashtable pluggableProps = new Hashtable(1);
		pluggableProps.put("group", "http");
		// Registers the HTTP console commands under the group "http".
		pluggableReg = bc.registerService(PluggableCommands.class.getName(), new HttpPluggable(), pluggableProps);

		HttpConstants.csrf = getBoolean(sysprops, "mbs.http.csrf");

		useFilters = "true".equals(sysprops.getProperty("mbs.http.useServletFilters", "true"));
		if(useFilters){
			// The FiltersFactory is kept in filters and registered as FiltersManager.
			filtersReg = bc.registerService(FiltersManager.class.getName(), filters = new FiltersFactory(), null);
		}

		if(startup)
		{
			timeLog("[HTTP Activator] Updating props took ");
			log.measure("[HTTP Activator] [END - start method] HTTPActivator.start() method executed for " + String.valueOf(time[0] - time[2]));
			time = null;
		}
		// The upgrade handler and its ProtocolHandler tracker are set up last, after every other
		// service.
		httpUpgrade = new HttpUpgrade(bc, log);
		protocolHandlerServiceTracker = new ServiceTracker(bc, ProtocolHandler.class.getName(), httpUpgrade);
		protocolHandlerServiceTracker.open();	
	}

	/**
	 * Takes effect once. Under synch, if no common configuration has set mimeUpdated, it sets the
	 * flag and loads the default root resources and MIME types. Then, for each enabled server
	 * type, it replays the parked factory configurations or, when none were parked, reads ports
	 * from system properties and starts the default server. The type argument is ignored, and
	 * later calls do nothing.
	 */
	public void timer(int type) {
		synchronized(synch)
		{
			if(!mimeUpdated)//if no configuration information has been received - simulate receive of updates
			{
				mimeUpdated = true;
				loadDefaultResources();

				Properties sysProperties = PropertyUtils.getProperties(bc);
				if(ON_PLAIN)
				{
					if(plain_updates.isEmpty())
					{
						readPlainSystemProperties(sysProperties);
						// 1 is passed in the plain branch and 2 in the secure branch.
						defServerManager.startDefaultServers(security, 1);
					}
					else
						update(plain_updates);

					// Nulled after replay. update(null) does nothing, and parking needs
					// mimeUpdated to be false, which can no longer happen.
					plain_updates = null;
				}

				if(IS_SECURE)
				{
					if(secure_updates.isEmpty())
					{
						readSecureSystemProperties(sysProperties);
						defServerManager.startDefaultServers(security, 2);
					}
					else
						update(secure_updates);

					secure_updates.clear();
					plain_updates = null;
				}
			}
		}
	}

	/**
	 * Replays parked factory configurations through the public updated(pid, dict), so the
	 * privileged path is used when security is on. A ConfigurationException from one PID is
	 * dropped so the remaining PIDs are still applied. Callers hold synch, and updated0 re-enters
	 * the same monitor.
	 */
	void update(HashMap updates)
	{
		if(updates == null)
			return;

		Iterator pids = updates.keySet().iterator();
		String pid = null;

		while(pids.hasNext())
		{
			pid = (String)pids.next();

			try{ updated(pid, (Dictionary)updates.get(pid)); }
			catch(ConfigurationException e) {}
		}
	}

	/**
	 * ManagedService callback for COMMON_PID. With a SecurityManager it goes through
	 * PrivilegedRunner with type 0 into dispatchPrivileged, and any failure, including a
	 * ConfigurationException, is only logged. Without one, updated0's ConfigurationException
	 * reaches the caller.
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		if(security)
        {
            try
            {
                PrivilegedRunner.doPrivileged(
                    null, this,
                    0, props, null, null, null
                );
            }
            catch(Throwable e)
            {
                log.error(NLS.fmt("Error updating pid {0}", PLAIN_PID), e);
            }
        }
        else
            updated0(props);
	}

	/**
	 * Applies the common configuration under synch. It flags server-type changes, re-registers the
	 * root folder when needed, sets the session timeout, rebuilds the MIME map, gzip types and
	 * alias alternatives, then replays parked factory updates. Errors are collected in configExc,
	 * so later settings are still applied; only the last error is thrown, after the lock is
	 * released.
	 */
	void updated0(Dictionary props) throws ConfigurationException {
		if(defServerManager == null) {
			return;
		}

		ConfigurationException configExc = null;
		// A null dictionary changes nothing and leaves mimeUpdated false, so the timer fallback
		// can still apply the defaults.
		if(props == null) {
			return;
		}

		String propertyName = null;

		synchronized(synch) {//common pid
			mimeUpdated = true;

			try {
				Boolean temp = (Boolean)props.get("onPlainServer");
				Boolean temp_secure = (Boolean)props.get("secureConnection");

				// ServerManager is notified only on a real change; its first argument is true for
				// the plain flag and false for the secure one.
				if(temp != null && temp.booleanValue() != ON_PLAIN)
				{
					ServerManager.flagUpdated(true, ON_PLAIN = temp.booleanValue());
				}

				if(temp_secure != null && temp_secure.booleanValue() != IS_SECURE)
				{
					ServerManager.flagUpdated(false, IS_SECURE = temp_secure.booleanValue());
				}

				//MIME map
				if(HttpConstants.map == null)
					HttpConstants.map = new MimeMap(10);

				String newRootDirAlias = (String)props.get("rootdiralias");
				String newRootDirResource = (String)props.get("rootdirresource");

				// The root folder is re-registered when its alias or resource changed, or when
				// nothing is registered under the current alias.
				if(!HttpConstants.rootDirAlias.equals(newRootDirAlias) || !HttpConstants.rootDirResource.equals(newRootDirResource)
						|| defHttpServiceFactory.aliases.get(HttpConstants.rootDirAlias) == null)
				{
					// The block runs exactly once; break leaves it early after a successful
					// registration.
					do
					{
						try
						{
							// Alias free: any current root registration is dropped, then the new
							// alias is registered with its own RootHttpContextImpl.
							if(defHttpServiceFactory.aliases.get(newRootDirAlias) == null)
							{//not already registered root alias
								if(defHttpServiceFactory.aliases.get(HttpConstants.rootDirAlias) != null)//already one exist
								{
									defHttpServiceFactory.unregRootResources();
								}

								HttpConstants.rootDirAlias = newRootDirAlias;
								HttpConstants.rootDirResource = newRootDirResource;
								defHttpServiceFactory.registerRootResources(newRootDirAlias, newRootDirResource, new RootHttpContextImpl(bc, newRootDirResource));
								DefaultHttpContext.setBundleContext(bc);
								break;
							}
							else
							{
								AliasPropertiesImpl ap = (AliasPropertiesImpl)
									defHttpServiceFactory.aliases.get(newRootDirAlias);

								// Alias taken: it is replaced only if it already belongs to a root
								// folder context. If another context owns it, a
								// ConfigurationException on rootdiralias is recorded instead.
								if(ap.httpCtx instanceof RootHttpContextImpl)
								{
									defHttpServiceFactory.unregRootResources();
									HttpConstants.rootDirAlias = newRootDirAlias;
									HttpConstants.rootDirResource = newRootDirResource;
									defHttpServiceFactory.registerRootResources(newRootDirAlias, newRootDirResource,
										new RootHttpContextImpl(bc, newRootDirResource));
								}
								else
								{
									configExc = new ConfigurationException("rootdiralias",
										NLS.fmt("Root folder alias \"{0}\"  has already been registered by another bundle!", newRootDirAlias));
								}
							}
						}
						catch(Exception n)
						{
							log.error("[HTTP] Error while registering root resources!", n);
							configExc = new ConfigurationException("rootDirAlias",
								NLS.fmt("Root dir alias \"{0}\"  could not be registered: ", newRootDirAlias, n.getMessage()));
						}
					}
					while(false);
				}

				// Given in seconds; when absent, 1800 s (30 minutes) is used.
				Integer sessiontimeout = (Integer)props.get("sessiontimeout");
				//if not specified (some bad cfgAdmin) hardcode the default to 30min
				ApplicationSession.sessionTimeout = sessiontimeout != null ? sessiontimeout.intValue() : 1800;

				propertyName = "mimemap";
				String[] arr = (String[])props.get(propertyName);
				// The map is cleared before validation, so a missing or odd-length mimemap leaves
				// it empty and records an error. Entries are extension/type pairs, and arr[++i]
				// steps to the value. For example, {"txt","text/plain","css","text/css"} adds two
				// mappings.
				HttpConstants.map.clear();

				if(arr == null || arr.length % 2 != 0)
				{
					configExc = new ConfigurationException(propertyName, "MIME types are null or of odd length!");
				}
				else
				{
					for(int i = 0; i < arr.length ; i++)
						HttpConstants.map.addContentType(arr[i], arr[++i]);
				}

				//GZIP map properties (text/*)
				GZIPMap.setTypes((String[])props.get("gzipinclude"), (String[])props.get("gzipexclude"));

				//Aliases section
				propertyName = "aliases";
				arr = (String[])props.get(propertyName);

				// Entries are alias/alternative pairs, and a repeated alias appends to its array:
				// {"/a","/x","/a","/y"} gives /a → [/x, /y]. Old alternative registrations are
				// cleaned first and the new set is registered after the loop. A null array leaves
				// the current alternatives untouched.
				if(arr != null && arr.length % 2 != 0)
				{
					configExc = new ConfigurationException(propertyName, "Aliases must be even number!");
				}
				else if(arr != null)
				{
					defHttpServiceFactory.cleanAlternativeRegistrations();

					for(int i = 0; i < arr.length ; i += 2)
					{
						String[] alternatives = (String[])defHttpServiceFactory.aliasToAlternatives.get(arr[i]);

						if(alternatives == null)
						{
							defHttpServiceFactory.aliasToAlternatives.put(arr[i], new String[]{arr[i + 1]});
						}
						else
						{
							String[] str = new String[alternatives.length + 1];
							str[str.length - 1] = arr[i + 1];
							System.arraycopy(alternatives, 0, str, 0, alternatives.length);
							defHttpServiceFactory.aliasToAlternatives.put(arr[i], str);
						}
					}

					defHttpServiceFactory.registerAlternatives();
				}
			}
			catch(Exception e)
			{
				// Any other exception, such as a ClassCastException from a property of the wrong
				// type, is logged and reported under the property being processed when it
				// occurred.
				log.error("[HTTP] Error while configuring resource properties!", e);
				configExc = new ConfigurationException(propertyName,
					NLS.fmt("Error while getting property \"{0}\"", e.getMessage()));
			}

			// Parked factory configurations are replayed after the common settings, still under
			// synch, so servers start with the final flags. Only the enabled server types are
			// replayed.
			if(ON_PLAIN)
			{
				update(plain_updates);
				plain_updates = null;
			}

			if(IS_SECURE)
			{
				update(secure_updates);
				secure_updates.clear();
				plain_updates = null;
			}
		}

		if(configExc != null)
			throw configExc;
	}

	/**
	 * The main port is accepted only within 1..65535 and when it differs from the current value;
	 * invalid input such as 70000 or "x" keeps the current port. The secondary port also allows 0,
	 * but it is not taken when it equals the main port.
	 */
	private void readPlainSystemProperties(Properties props)
	{
		int temp = getInt(props, "org.osgi.service.http.port", HttpConstants.port);
		if (temp != HttpConstants.port && isCorrect(1, 65535, temp))
			HttpConstants.port = temp;

		temp = getInt(props, "mbs.http.secondaryPort", HttpConstants.secondaryPort);
		if (temp != HttpConstants.port && isCorrect(0, 65535, temp))
			HttpConstants.secondaryPort = temp;
	}

	/**
	 * Accepted only within 1..65535; the comparison is against the plain port, so a secure port
	 * equal to it is not taken.
	 */
	private void readSecureSystemProperties(Properties props)
	{
		int temp = getInt(props, "org.osgi.service.http.port.secure", HttpConstants.securePort);

		if (temp != HttpConstants.port && isCorrect(1, 65535, temp))
			HttpConstants.securePort = temp;
	}

	private void loadDefaultResources()
	{
		if(defHttpServiceFactory != null)
		{
			try
			{
				defHttpServiceFactory.registerRootResources(HttpConstants.rootDirAlias, HttpConstants.rootDirResource,
						new RootHttpContextImpl(bc, HttpConstants.rootDirResource));
				DefaultHttpContext.setBundleContext(bc);
			}
			catch(Exception e)//no rootdir resources
			{
				log.error("[HTTP] Error while registering Root Folder Resource!", e);
			}
		}

		if(HttpConstants.map == null)
			HttpConstants.map = new MimeMap(10);

		HttpConstants.map.addContentType("txt", "text/plain");
		HttpConstants.map.addContentType("html", "text/html");
		HttpConstants.map.addContentType("htm", "text/htm");
		HttpConstants.map.addContentType("css", "text/css");
		HttpConstants.map.addContentType("js", "text/javascript");
		HttpConstants.map.addContentType("xml", "text/xml");
		HttpConstants.map.addContentType("gif", "image/gif");
		HttpConstants.map.addContentType("jpg", "image/jpeg");
		HttpConstants.map.addContentType("jpe", "image/jpeg");
		HttpConstants.map.addContentType("jpeg", "image/jpeg");
		HttpConstants.map.addContentType("png", "image/png");
		HttpConstants.map.addContentType("ico", "image/x-icon");
		HttpConstants.map.addContentType("jar", "application/x-zip-compressed");

		String include[] = new String[2];
		String exclude[] = new String[1];

		include[0] = "text/*";
		include[1] = "application/*";
		exclude[0] = "application/x-zip-compressed";

		GZIPMap.setTypes(include, exclude);
	}

	public String getName() {
		return "HTTP Server Configuration";
	}

	/**
	 * ManagedServiceFactory callback for the plain and secure PIDs. With a SecurityManager it runs
	 * as privileged type 1 and failures are only logged; otherwise they reach the caller.
	 */
	public void updated(String pid, Dictionary properties) throws ConfigurationException {
		 if(security)
         {
             try
             {
                 PrivilegedRunner.doPrivileged(
                     null, this,
                     1, pid, properties, null, null
                 );
             }
             catch(Throwable e)
             {
                 log.error(NLS.fmt("Error updating pid {0}", pid), e);
             }
       }
       else
           updated0(pid, properties);
	}

	/**
	 * Under synch, null properties only wake one thread waiting on synch. The configuration's name
	 * selects the ServerManager, and its factory PID decides plain (true) or secure (false). Any
	 * other factory PID reaches no server.
	 */
	void updated0(String pid, Dictionary properties) throws ConfigurationException {
		 if(defServerManager == null) {
			return;
		}

		synchronized (synch) {
			if(properties == null) {
				synch.notify();
				return;
			}

			String fpid = (String)properties.get(ConfigurationAdmin.SERVICE_FACTORYPID);

			// Until the common configuration is applied, plain and secure configurations are
			// parked by PID, and a later update for the same PID replaces the earlier one.
			if (!mimeUpdated) {
				if(PLAIN_PID.equals(fpid)) {
					plain_updates.put(pid, properties);
					return;
				} else if(SECURE_PID.equals(fpid)) {
					secure_updates.put(pid, properties);
					return;
				}
			}

			String name = (String)properties.get("name");
			ServerManager sman = null;
			HttpServiceFactory factory = null;

			boolean register = false;

			// A name other than DEF_NAME gets its own ServerManager with a new HttpServiceFactory,
			// created on first use and registered only after the server has been updated.
			if(name != null && !name.equals(DEF_NAME)) {
				if(servManagers == null)
					servManagers = new Hashtable(3);

				sman = (ServerManager)servManagers.get(name);
				if(sman == null) {
					factory = new HttpServiceFactory();
					factory.serverManager = sman = new ServerManager(factory, name);
					servManagers.put(name, sman);
					register = true;
				} else factory = sman.factory;
			} else {
				sman = defServerManager;
			}

			if(PLAIN_PID.equals(fpid)) {
				sman.updated(pid, properties, true, security);
			} else if(SECURE_PID.equals(fpid)) {
				sman.updated(pid, properties, false, security);
			}//otherwise it's an invalid factory pid for the http service

			if (sman == defServerManager) {
				// The first name seen for the default server is written into its registration
				// properties; later names do not replace it.
				if(name != null && defServerManager.httpProps.get("name") == null) {
					defServerManager.httpProps.put("name", name);
					defaultHttpReg.setProperties(defServerManager.httpProps);
				}
			} else if(register) {
				// A new named factory is registered once per name, with the manager's httpProps.
				factory.httpReg = HttpServiceFactory.bc.registerService(REG_CLASSES_HTTP, factory, sman.httpProps);
			}
		}
	}

	/**
	 * Stops the server for the PID. The default manager is checked first, then each named manager,
	 * and only the first match is stopped. Unknown PIDs are ignored, and named managers keep their
	 * HttpService registration.
	 */
	public void deleted(String pid) {
		 if(defServerManager == null) {
			return;
		}

		synchronized (synch) {
			Server server = defServerManager.getServer(pid);

			if(server != null) {
				defServerManager.stopServer(server);
				return;
			} else if(servManagers != null) {//no server in this mgr, check others
				Enumeration smans = servManagers.elements();
				ServerManager sman = null;

				while(smans.hasMoreElements()) {
					sman = (ServerManager)smans.nextElement();
					if((server = sman.getServer(pid)) != null) {
						sman.stopServer(server);
						return;
					}
				}
			}
		}
	}

	/**
	 * Releases what start set up. If a step throws, the remaining steps are skipped, but the
	 * finally block still closes the log and clears bc.
	 */
	public void stop(BundleContext bc) throws Exception {
		DefaultHttpContext.setBundleContext(null);

		try
		{
			if(pluggableReg != null) {
				pluggableReg.unregister();
				pluggableReg = null;
			}

			if(templatesTracker != null)
				templatesTracker.close();

			if(reqFilterTracker != null)
			{
				reqFilterTracker.close();
				reqFilter = null;
			}

			if(errorHandlerTracker != null)
			{
				errorHandlerTracker.close();
				errHandler = null;
			}

			if(wsTracker != null) {
				wsTracker.close();
				wsTracker = null;
			}

			if(httpContextTracker != null) {
				httpContextTracker.close();
				httpContextTracker = null;
			}

			if(uaTracker != null) {
				uaTracker.close();
				uaTracker = null;
			}

			if(protocolHandlerServiceTracker != null) {
				protocolHandlerServiceTracker.close();
				protocolHandlerServiceTracker = null;
			}

			httpUpgrade = null;

			// filtersReg exists only when useFilters was true at start.
			if(useFilters)
			{
				FiltersManagerImpl.close();
				filtersReg.unregister();
				filters = null;
			}

			if(servRegMSFPlain != null) {
				servRegMSFPlain.unregister();
				servRegMSFPlain = null;
			}

			if(servRegMSFSecure != null) {
				servRegMSFSecure.unregister();
				servRegMSFSecure = null;
			}

			if(servRegMS != null) {
				servRegMS.unregister();
				servRegMS = null;
			}

			// Removes the waitForConfig timer listener, so timer() is not triggered after stop.
			TimerRef.removeListener(this, 0);
			Buffer.clear();

			// The default registration is withdrawn before its ServerManager is closed.
			defaultHttpReg.unregister();
			defaultHttpReg = null;
			defHttpServiceFactory = null;
			defServerManager.close();
			defServerManager = null;

			if(servManagers != null) {
				Enumeration smans = servManagers.elements();
				ServerManager sman = null;

				while(smans.hasMoreElements()) {
					sman = (ServerManager)smans.nextElement();
					try {
						// A named factory's registration may already be gone; the
						// IllegalStateException is ignored so every manager is still closed.
						sman.factory.httpReg.unregister();
					} catch(IllegalStateException e) {
					}//already unregistered
					sman.close();
				}
			}

			servManagers = null;

			ApplicationSession.stop();

			if(resmanRef != null)
			{
				bc.ungetService(resmanRef);
				resman = null;
				resmanRef = null;
			}

			httpBundle = null;
		}
		finally
		{
			log.close();
			HttpActivator.bc = null;
		}
	}

	/**
	 * Both bounds are inclusive: with 1 and 65535, the values 1 and 65535 pass and 0 fails.
	 */
	private boolean isCorrect(int min, int max, int value)
    {
    	return value >= min && value <= max;
    }

	/**
	 * ServiceFactory hook: returns this activator for the plain factory registration or for any
	 * registration carrying a service.pid property; otherwise it returns null.
	 */
	public Object getService(Bundle bundle, ServiceRegistration registration)
	{
		ServiceReference ref = registration.getReference();
		if(registration == servRegMSFPlain || registration == servRegMSFPlain || registration == servRegMSFPlain
				|| ref.getProperty(Constants.SERVICE_PID) != null)
		{
			return this;
		}

		return null;
	}

	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service)
	{
	}

	/**
	 * Target of PrivilegedRunner: type 0 runs the common update and type 1 the factory update,
	 * with the arguments cast back. Other types do nothing, and the result is always null.
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3,
			Object arg4) throws Exception
	{
		switch(type) {
		case 0:
            updated0((Dictionary)arg1);
            break;
		case 1:
            updated0((String)arg1, (Dictionary)arg2);
            break;
        }
        return null;
	}

}
