/*
 * Creates configurations for FileLogAppender instances and routes their updates, acting as a
 * configuration-admin factory whose factory pid is the FileLogAppender class name. Appenders are
 * added by pid, and for each one a factory configuration filled with metatype defaults is created
 * unless one already exists. That step needs both the extended configuration admin and the
 * defaults, so pids are queued until setConfigAdmin and setMTS have both run, in either order.
 * Configuration updates then reach the matching appender by pid, and dispose closes them all.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.cm.ExtConfigurationAdmin;
import com.zalnoren.mbs.services.metatype.AttributeDefinitionEx;
import com.zalnoren.mbs.services.metatype.Util;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.log.LogService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;

class FileLogAppenderFactory implements ManagedServiceFactory
{
	/**
	 * Appenders keyed by pid; updated ignores pids that are not in this map.
	 */
	private Map<String, FileLogAppender> appenders = new HashMap<String, FileLogAppender>();
	
	private ServiceRegistration<ManagedServiceFactory> reg;
	
	private ServiceTracker<MetaTypeService, MetaTypeService> tracker;
	
	private BundleContext context;
	
	private Dictionary<String, Object> defaultProperties;
	
	private ExtConfigurationAdmin ext;
	
	/**
	 * Pids added before the config admin and the defaults were both available; processPids empties
	 * it.
	 */
	private List<String> pidsToUpdate = new LinkedList<String>();
	
	private BaseLogger logger;
	
	FileLogAppenderFactory(BundleContext context, LogStackConfig config)
	{
		this.context = context;
		this.logger = new BaseLogger(this.getClass().getName(), config);
		
		// The tracker is opened here, before register, and closed in dispose.
		tracker = new ServiceTracker<MetaTypeService, MetaTypeService>(context, MetaTypeService.class, new MTSCustomizer(context, this));
		tracker.open();
	}
	
	void register()
	{
		Dictionary<String, String> properties = new Hashtable<String, String>(1);
		// This service.pid is the factory pid under which createFactoryConfigurationWithPid
		// creates configurations.
		properties.put(Constants.SERVICE_PID, FileLogAppender.class.getName());
		reg = context.registerService(ManagedServiceFactory.class, this, properties);
	}
	
	/**
	 * Gives every current appender its extension appender from the activator; appenders added
	 * later get none from this call.
	 */
	void createExtAppenders(LogExtensionActivator logExt)
	{
		for (FileLogAppender appender : appenders.values())
		{
			appender.extAppenderAdded(logExt.getExtensionAppender(appender));
		}
	}
	
	void clearExtAppenders()
	{
		for (FileLogAppender appender : appenders.values())
		{
			appender.extAppenderRemoved();
		}
	}
	
	/**
	 * Unregisters the factory, drops pending pids and stops tracking the metatype service, then
	 * closes every appender and empties the map.
	 */
	void dispose()
	{
		if (reg != null)
		{
			reg.unregister();
		}
		
		pidsToUpdate.clear();
		if (tracker != null)
		{
			tracker.close();
		}
		
		for (FileLogAppender appender : appenders.values())
		{
			appender.close();
		}
		appenders.clear();
	}
	
	public String getName()
	{
		return this.getClass().getName();
	}
	
	/**
	 * The map is read under the lock, but the appender is updated outside it.
	 */
	public void updated(String pid, Dictionary<String, ?> properties) throws ConfigurationException
	{
		FileLogAppender appender;
		synchronized (this)
		{
			appender = appenders.get(pid);
		}
		if (appender != null)
		{
			appender.updated(properties);
		}
	}
	
	/**
	 * Deleting a configuration leaves the appender as it is.
	 */
	public void deleted(String pid)
	{
	}
	
	/**
	 * Either creates the configuration at once or queues the pid for processPids.
	 */
	synchronized void addAppender(FileLogAppender appender)
	{
		String pid = appender.getPid();
		appenders.put(pid, appender);
		if (ext != null && defaultProperties != null)
		{
			createFileLogAppenderConfig(pid);
		}
		else
		{
			pidsToUpdate.add(pid);
		}
	}
	
	/**
	 * Passing null leaves queued pids waiting until a non-null admin arrives together with
	 * defaults.
	 */
	synchronized void setConfigAdmin(ExtConfigurationAdmin ext)
	{
		this.ext = ext;
		if (ext != null && defaultProperties != null)
		{
			processPids();
		}
	}
	
	/**
	 * Called only from synchronized methods, after both ext and defaultProperties are set.
	 */
	private void processPids()
	{
		for (String pid : pidsToUpdate)
		{
			createFileLogAppenderConfig(pid);
		}
		pidsToUpdate.clear();
	}
	
	/**
	 * An existing configuration with this pid is left untouched, so its settings are not replaced
	 * by defaults. A failure is logged, and the pid is not queued again.
	 */
	private void createFileLogAppenderConfig(String pid)
	{
		try
		{
			if (ext.findConfiguration(pid) == null)
			{
				ext.createFactoryConfigurationWithPid(FileLogAppender.class.getName(), pid).update(defaultProperties);
			}
		}
		catch (Exception e)
		{
			logger.log(LogService.LOG_ERROR, "Error creating file appender configuration with pid {0}", new Object[] { pid, e }, context
							.getBundle(), null);
		}
	}
	
	/**
	 * Builds defaultProperties from this bundle's metatype definition, whose id is the
	 * FileLogAppender class name; once built, later calls return at once. If the metatype
	 * information or the definition is missing, the defaults stay null and a later call can try
	 * again. The table is created before attributes are read, so a definition with no default
	 * values still counts as available.
	 */
	synchronized void setMTS(MetaTypeService mts)
	{
		if (defaultProperties != null)
		{
			return;
		}
		
		MetaTypeInformation mti = mts.getMetaTypeInformation(context.getBundle());
		if (mti == null)
		{
			return;
		}
		
		ObjectClassDefinition ocd = null;
		try
		{
			ocd = mti.getObjectClassDefinition(FileLogAppender.class.getName(), null);
		}
		catch (Exception e)
		{
			logger.log(LogService.LOG_ERROR, "Error getting file log appender ocd {0}", new Object[] { FileLogAppender.class.getName(), e },
							context.getBundle(), null);
		}
		if (ocd == null)
		{
			return;
		}
		defaultProperties = new Hashtable<String, Object>();
		
		// Required attributes are processed before optional ones, and a later attribute with the
		// same id overwrites the earlier value. Each definition is cast to AttributeDefinitionEx,
		// so any other implementation makes this method throw ClassCastException.
		AttributeDefinition[] ads = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
		if (ads != null)
		{
			for (AttributeDefinition ad : ads)
			{
				processAD((AttributeDefinitionEx) ad, true);
			}
		}
		
		ads = ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
		if (ads != null)
		{
			
			for (AttributeDefinition ad : ads)
			{
				processAD((AttributeDefinitionEx) ad, false);
			}
		}
		
		// Drains the queue here when the config admin arrived first.
		if (ext != null)
		{
			processPids();
		}
	}
	
	/**
	 * Converts an attribute's default strings into the typed object stored in defaultProperties.
	 * Attributes without a default are skipped, and a conversion failure is logged with the
	 * attribute name and leaves the attribute out.
	 */
	private void processAD(AttributeDefinitionEx ex, boolean required)
	{
		if (toLoad(ex, required) && ex.getDefaultValue() != null)
		{
			try
			{
				// 101: enumerated type, 100: skipped type
				if (ex.getType() == 101)
				{
					defaultProperties.put(ex.getID(), Util.getEnumObject(ex.getDefaultValue(), ex.getCardinality(), ex.getEnumType(), context
									.getBundle()));
				}
				else if (ex.getType() != 100)
				{
					defaultProperties.put(ex.getID(), Util.getRealObject(ex.getDefaultValue(), ex.getCardinality(), ex.getType(), null));
				}
			}
			catch (Exception e)
			{
				logger.log(LogService.LOG_ERROR, "Error getting attribute {0} default value", new Object[] { ex.getName(), e }, context
								.getBundle(), null);
			}
		}
	}
	
	private boolean toLoad(AttributeDefinitionEx ae, boolean isRequired)
	{
		return isRequired || !"false".equalsIgnoreCase("load");
	}
	
}
