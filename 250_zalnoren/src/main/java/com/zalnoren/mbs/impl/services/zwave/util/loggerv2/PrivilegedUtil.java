package com.zalnoren.mbs.impl.services.zwave.util.loggerv2;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Utility used for getting objects in privileged mode.
 */
final class PrivilegedUtil implements PrivilegedDispatcher
{	
	/**
	 * Operation codes passed through PrivilegedRunner back into dispatchPrivileged; each public
	 * method uses one code, and the switch must have a matching case or the call returns null.
	 */
	private static final int META_CLASSLOADER_INSTANCE = 101;
	private static final int GET_SERVICE_REFERENCE = 102;
	private static final int GET_CONFIGURATION = 103;
	private static final int GET_BUNDLE_CONTEXT = 104;
	private static final int GET_BUNDLE = 105;
	private static final int REGISTER_SERVICE = 106;
	
	private static final int LBI_REGISTER_SERVICES = 107;
	private static final int LBI_CREATE_CONFIG = 108;
	private static final int LBI_CLEAR_CONFIG = 109;
	/**
	 * Stays null when no security manager is installed or the no-copy constructor is used; it is
	 * handed to every doPrivileged call.
	 */
	private Object controlContext;
	/**
	 * Constructor that copies the security manager context.
	 */
	public PrivilegedUtil()
	{
		this(true);
	}
	
	/**
	 * Constructor based on the passed parameter control context.
	 * 
	 * @param copyControlContext if <code>true</code> the security manager context will be retrieved,
	 * 								otherwise it will be <code>null</code>.
	 */
	public PrivilegedUtil(boolean copyControlContext)
	{
		if(copyControlContext)
		{
			SecurityManager sm = System.getSecurityManager();
			if(sm != null)
			{
				// Captured once at construction, so later privileged calls run against the context
				// of the thread that created this instance.
				controlContext = sm.getSecurityContext();
			}
		}
	}
	
	/**
	 * Instantiates and returns the common extension classLoader in privileged mode.
	 * 
	 * @param parent classloader
	 * 
	 * @return instance of a common classLoader
	 */
	final public MetaClassLoader instantiateMetaClassLoader(ClassLoader parent)
	{
		if(parent == null)
		{
			throw new NullPointerException("ClassLoader is null");
		}
		
		try
		{
			// Checked exceptions from the privileged call are wrapped in a RuntimeException,
			// printed and rethrown, so callers never see a checked exception.
			return (MetaClassLoader)PrivilegedRunner.doPrivileged(controlContext, this, META_CLASSLOADER_INSTANCE, parent);
		}
		catch (Exception e)
		{
			RuntimeException rte = new RuntimeException(e); 
			rte.printStackTrace();
			throw rte;
		}
	}
	
	/**
	 * Gets ServiceReference object in privileged mode.
	 * 
	 * @param bc BundleContext of the instantiating bundle
	 * @param clazz class to obtain the instance of
	 * 
	 * @return ServiceReference of the passed class
	 */
	final public ServiceReference getServiceReference(BundleContext bc, Class clazz)
	{
		if((bc != null) && (clazz != null))
		{
			try
			{
				// The third and fourth slots are unused for this code and passed as null.
				return (ServiceReference)PrivilegedRunner.doPrivileged(controlContext, this, GET_SERVICE_REFERENCE, bc, clazz, null, null); 
			 
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			throw new NullPointerException("BundleContext or Class parameter is null.");
		}
	}
	
	/**
	 * Gets Configuration object in privileged mode
	 * 
	 * @param configAdmin ConfigurationAdmin instance of the operating bundle
	 * @param pid configuration identifier
	 * 
	 * @return Configuration of the passed pid
	 */
	final public Configuration getConfiguration(ConfigurationAdmin configAdmin, String pid)
	{
		if(configAdmin != null && pid != null)
		{
			try
			{
				return (Configuration)PrivilegedRunner.doPrivileged(controlContext, this, GET_CONFIGURATION, configAdmin, pid, null, null); 
			 
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			throw new NullPointerException("Configuration Admin or Class parameter is null.");
		}
	}
	
	/**
	 * Despite its name this overload registers a service through REGISTER_SERVICE; props may be
	 * null and is passed through unchecked.
	 */
	@SuppressWarnings("unchecked")
	final public <S> ServiceRegistration<S> getConfiguration(BundleContext bc, Class<S> cl, S service, Dictionary props)
	{
		if(bc != null && cl != null)
		{
			try
			{
				// The unchecked cast relies on registerService being called with the Class object,
				// so the registration is typed to S.
				return (ServiceRegistration<S>)PrivilegedRunner.doPrivileged(controlContext, this, REGISTER_SERVICE, bc, cl, service, props); 
			 
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			throw new NullPointerException("Configuration Admin or Class parameter is null.");
		}
	}
	
	private void invokeLogBundleInfoRegisterServices(LogBundleInfo lbi)
	{
		lbi.registerServices();
	}
	
	private void invokeLogBundleInfoCreateOrReadConfig(LogBundleInfo lbi)
	{
		lbi.createOrReadConfiguration();
	}
	/**
	 * Unlike the two private helpers above it, this one is public, though it is also reached
	 * through LBI_CLEAR_CONFIG.
	 */
	public void invokeLogBundleInfoClearConfigs(LogBundleInfo lbi)
	{
		lbi.clearConfigs();
	}

	/**
	 * Used for instantiating and retrieving objects in privileged mode.
	 * 
	 * @param code int identifying the object type
	 * @param firstParam object in which the call is dispatched
	 */
	final public Object dispatchPrivileged(int code, Object firstParam, 
			Object secondParam, Object thirdParam, Object fourthParam) throws Exception
	{
		// Parameters are cast by position with no type checks; a caller passing the wrong types
		// for a code gets a ClassCastException wrapped by the public method.
		switch (code)
		{
			case META_CLASSLOADER_INSTANCE:
				
				ClassLoader cl = (ClassLoader)firstParam;
				return constructMetaClassLoader(cl);
			case GET_SERVICE_REFERENCE:
				
				BundleContext bc = (BundleContext)firstParam;
				Class<?> cl1 = (Class<?>)secondParam;
				// Looks up by class name, so only the first matching reference picked by the
				// framework is returned, or null when none is registered.
				return bc.getServiceReference(cl1.getName());
			case GET_CONFIGURATION:
				
				ConfigurationAdmin configAdmin = (ConfigurationAdmin)firstParam;
				return configAdmin.getConfiguration((String)secondParam);
			case GET_BUNDLE_CONTEXT:
				return acuireBundleContext((Bundle)firstParam);
			case GET_BUNDLE:
				return acuireBundle((Class<?>)firstParam);
			case REGISTER_SERVICE:
				BundleContext bc1 = (BundleContext)firstParam;
				// secondParam is the service class, thirdParam the service object and fourthParam
				// the properties.
				return bc1.registerService((Class)secondParam, thirdParam, (Dictionary)fourthParam);
		// ----------------- LogBundleInfo Methods ------------------------------			
			case LBI_REGISTER_SERVICES:
				invokeLogBundleInfoRegisterServices((LogBundleInfo)firstParam);
				break;
			case LBI_CREATE_CONFIG:
				invokeLogBundleInfoCreateOrReadConfig((LogBundleInfo)firstParam);
				break;
			case LBI_CLEAR_CONFIG:
				invokeLogBundleInfoClearConfigs((LogBundleInfo)firstParam);
				break;
			// Unknown codes are ignored and return null rather than failing.
			default:
				break;
		}
		
		//default
		return null;
	}
	
	/**
	 * Gets Bundle object which loaded the given class.
	 * 
	 * @return Bundle which loaded the <code>clazz</code> class
	 */
	private Bundle acuireBundle(Class<?> clazz) {
		// Can return null when the class was not loaded by a bundle class loader.
		return FrameworkUtil.getBundle(clazz);
	}
	
	/**
	 * Acquires BundleContext of the passed bundle
	 * 
	 * @param bundle bundle to get the BundleContext of
	 * 
	 * @return BundleContext of the passed bundle
	 */
	private BundleContext acuireBundleContext(Bundle bundle) {
		// Can return null when the bundle is not started or is stopping.
		return bundle.getBundleContext();
	}
	
	/**
	 * Instantiates a new MetaClassLoader with the given parent.
	 */
	private Object constructMetaClassLoader(ClassLoader parent)
	{
		return new MetaClassLoader(parent);
	}
	/**
	 * Gets the BundleContext of the passed bundle in privileged mode
	 * 
	 * @param bundle bundle to get the BundleContext of
	 * 
	 * @return BundleContext of the passed bundle
	 */
	public BundleContext getBundleContext(Bundle bundle)
	{
		if (bundle != null)
		{
			try
			{
				return (BundleContext)PrivilegedRunner.doPrivileged(controlContext, this, GET_BUNDLE_CONTEXT, bundle, null, null, null); 
			 
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			// The message mentions BundleContext or Class even though only the bundle is checked
			// here.
			throw new NullPointerException("BundleContext or Class parameter is null.");
		}
	}
	
	/**
	 * Gets the bundle that has loaded the given source <code>Class</code> in privileged mode.
	 * 
	 * @return acquired Bundle
	 */
	public Bundle getBundle(Class<?> source)
	{
		if (source != null)
		{
			try
			{
				return (Bundle)PrivilegedRunner.doPrivileged(controlContext, this, GET_BUNDLE, source, null, null, null); 
			 
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			throw new NullPointerException("BundleContext or Class parameter is null.");
		}
	}
	/**
	 * The three lbi methods run the matching LogBundleInfo operation inside the stored control
	 * context; null input throws NullPointerException before any privileged call.
	 */
	public void lbiRegisterServices(LogBundleInfo log)
	{
		if (log != null)
		{
			try
			{
				 PrivilegedRunner.doPrivileged(controlContext, this, LBI_REGISTER_SERVICES, log, null, null, null); 
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			throw new NullPointerException("BundleContext or Class parameter is null.");
		}
	}
	public void lbiCreateOrReadConfig(LogBundleInfo log)
	{
		if (log != null)
		{
			try
			{
				 PrivilegedRunner.doPrivileged(controlContext, this, LBI_CREATE_CONFIG, log, null, null, null);
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			throw new NullPointerException("BundleContext or Class parameter is null.");
		}
	}
	public void lbiClearConfigs(LogBundleInfo log)
	{
		if (log != null)
		{
			try
			{
				 PrivilegedRunner.doPrivileged(controlContext, this, LBI_CLEAR_CONFIG, log, null, null, null); 
			}
			catch (Exception e)
			{
				RuntimeException rte = new RuntimeException(e); 
				rte.printStackTrace();
				throw rte;
			}
		}
		else
		{
			throw new NullPointerException("BundleContext or Class parameter is null.");
		}
	}
}
