package com.ge.dspnet.umf.config.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspnet.umf.config.api.IUmfconfig;
import com.ge.dspnet.umf.config.api.IUmfconfigChangeListener;
import com.ge.dspnet.umf.config.api.UmfconfigFactory;
import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.EndpointDeploymentType;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UMF endpoint configuration service. This OSGi configuration component is responsible for managing
 *  the lifetime of the UMF endpoint.  It reads its configuration information and creates a
 *  configuration object that is used to initialize the UMF configuration.  Once the
 *  endpoint configuration has been resolved, it's used to initialize the UMF instance and start
 *  the running of the UMF endpoint.
 *
 * This component requires an OSGi configuration.  Configuration files ending in ".cfg" are
 *  handed to the OSGi Configuration Admin Service; other files are resolved relative to the
 *  "appdata/umfEndpoint" directory below the Predix Machine home directory.
 */
@Component(
	name = "com.ge.dspnet.umf.endpoint",
	provide=IUmfconfig.class,
	designate = UmfconfigService.UMFConfiguration.class,
	configurationPolicy=ConfigurationPolicy.require
)
public class UmfconfigService extends UmfconfigImpl implements IUmfconfig {
	/** The logger **/
	private static Logger _logger = LoggerFactory.getLogger(UmfconfigService.class);
	/** Internationalized text provider **/
	private static UmfconfigResources _resources = UmfconfigResources.getInstance();
	/** The configuration folder for the UMF endpoint that stores the current endpoint settings **/
	private static final String APPDATA_FOLDER = "appdata";
	private static final String UMF_ENDPOINT_FOLDER = "umfEndpoint";

	/** Injected reference to the entity factory OSGi service **/
	private IEntityFactory factory;
	/** Injected reference to the configuration admin OSGi service **/
	private ConfigurationAdmin configAdmin;
	/** The endpoint configuration directory path **/
	private String umfEndpointDir;

	/**
	 * UMF endpoint configuration service OSGi component activation lifecycle method.  This method is
	 * called by OSGi when all the references to the OSGi services have been resolved.  It's
	 * responsible for obtaining the UMF endpoint configuration, setting up the configuration
	 * properties, and initializing the UMF endpoint using the configuration.
	 * @param ctx Contextual OSGi service component framework data
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		// The endpoint configuration is bound to this bundle's location before its properties are
		// read.
		factory.bindConfigurationToBundle(
							"com.ge.dspnet.umf.endpoint",
							ctx.getBundleContext().getBundle().getLocation());

		// Without the predix.home.dir property, the process working directory is used as the root.
		String predixMachineRoot = System.getProperty("predix.home.dir") == null ?
				System.getProperty("user.dir") : System.getProperty("predix.home.dir");
		umfEndpointDir = predixMachineRoot + File.separator +
		                 APPDATA_FOLDER + File.separator +
		                 UMF_ENDPOINT_FOLDER;

		Dictionary<String, Object> origDictionary = ctx.getProperties();
		// Activation does nothing when the context has no properties; the component is declared
		// with a required configuration, so this only guards against an absent dictionary.
		if (origDictionary != null) {
		    String umfId = (String)origDictionary.get("com.ge.dspnet.umf.endpoint.umfId");
		    if (umfId == null || umfId.length() == 0) {
		        // A missing or empty umfId is replaced once with a random UUID and written back to
		        // the endpoint configuration, so later activations reuse the same identity.
		        generateAndPersistUmfId();
		        // The properties are read again from Configuration Admin so the freshly persisted
		        // umfId is included; if configAdmin is not yet bound, nothing is persisted and the
		        // context properties are used as they are.
		        origDictionary = configAdmin == null ? ctx.getProperties() :
		                (Dictionary<String, Object>)(Dictionary)loadCurrentProperties();
		    }
			//
			// The dictionary returned by ctx.getProperties is immutable
			// We need a mutable copy.
			//
			Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
			Enumeration<String> en = origDictionary.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				dictionary.put(key, origDictionary.get(key));
			}

			//
			//
			// Some old configuration sets this element.  We need to take care of two things:
			// 1) if there is a value associated with the element, log a message indicating use
			// of the value will be ignored.
			// 2) remove the element from dictionary.
			//
			String key = "com.ge.dspnet.umf.endpoint.configFilePath";
			// Legacy keys are logged and removed only when they hold a value; an empty entry stays
			// in the copy but is harmless because configFileName is overwritten below.
			String value = (String)dictionary.get(key);
			if (value != null && value.length() > 0) {
				_logger.warn(_resources.getString("UmfconfigServices.unexpected.property", new Object[]{key, value}));
				dictionary.remove(key);
			}

			//
			// Some old configuration sets this element.  We need to take care of two things:
			// 1) if there is a value associated with the element, log a message indicating use
			// of the value will be ignored.
			// 2) remove the element from dictionary.
			//
			key = "com.ge.dspnet.umf.endpoint.configFileName";
			value = (String)dictionary.get(key);
			if (value != null && value.length() > 0) {
				_logger.warn(_resources.getString("UmfconfigServices.unexpected.property", new Object[]{key, value}));
				dictionary.remove(key);
			}
			// Whatever configFileName the configuration holds, the endpoint always reads its
			// settings from the Configuration Admin file of this component.
			dictionary.put("com.ge.dspnet.umf.endpoint.configFileName", "com.ge.dspnet.umf.endpoint.cfg");

            if (_logger.isDebugEnabled()) {
				_logger.debug("com.ge.dspnet.umf.endpoint activate()\n\t: " + dictionary);  //$NON-NLS-1$
			}
			IEndpointConfig epConfig = UmfconfigFactory.createEndpointConfig("com.ge.dspnet.umf.endpoint", dictionary);
			initUmfconfig(factory, epConfig);
			start();
		} // origDictionary != null
	}

	/**
	 * Handles the OSGi deactivation of this component by stopping the endpoint and
	 * clearing references.
	 * @param ctx Contextual OSGi service component framework data
	 */
	@Deactivate
    public void deactivate(ComponentContext ctx) {
	    // The endpoint is stopped first, while the factory and Configuration Admin references it
	    // may still use are set.
	    stop();
		factory = null;
		configAdmin = null;
		umfEndpointDir = null;
	}

	/**
	 * Updates the UMF endpoint service with configuration changes detected by OSGi.
	 * @param ctx Contextual OSGi service component framework data
	 */
	@Modified
	public void modified(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("UmfconfigServices.endpointConfig.changed");
		}
		stop();
		// A settings change is applied as a full stop followed by a fresh activation, which
		// re-reads the properties, rebuilds the endpoint config and restarts it.
		activate(ctx);
	}

	/**
	 * The UMF OSGi bind point for the entity factory service.
	 * @param factory The entity factory OSGi service.
	 */
	@Reference
	public void setEntityFactory(IEntityFactory factory) {
		this.factory = factory;
	}

	/**
	 * The UMF OSGi unbind point for the entity factory service.
	 * @param factory The entity factory OSGi service.
	 */
	public void unsetEntityFactory(IEntityFactory factory) {
		this.factory = null;
	}

	/**
	 * The UMF OSGi bind point for the configuration admin service.
	 * @param configAdmin The configuration admin OSGi service.
	 */
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	/**
	 * The UMF OSGi unbind point for the configuration admin service.
	 * @param configAdmin The configuration admin OSGi service.
	 */
	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	/**
	 * Creates an OSGi Configuration instance using a configuration file.
	 * A '-' in the file name marks a factory configuration.
	 * @param fileName The relative name of the OSGi configuration file.
	 * @param fileContent The OSGi configuration settings as a byte array.
	 */
	@Override
	protected void createConfiguration(String fileName, byte[] fileContent) {
		if (!fileName.endsWith(".cfg")) {
			super.createConfiguration(fileName, fileContent);
			return;
		}

		boolean isServiceFactory = false;
		String serviceId = fileName.substring(0, fileName.length() - ".cfg".length());

		if (serviceId.indexOf('-') != -1) {
			// Everything from the first '-' on is dropped to form the factory PID, so "a.b-1.cfg"
			// and "a.b-2.cfg" both map to factory "a.b" and each gets its own instance.
			serviceId = serviceId.substring(0, serviceId.indexOf('-'));
			isServiceFactory = true;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug("Service ID = " + serviceId);  //$NON-NLS-1$
			_logger.debug("isServiceFactory = " + isServiceFactory);  //$NON-NLS-1$
		}

		String pid;
		try {
			Configuration config = isServiceFactory ?
			    configAdmin.createFactoryConfiguration(serviceId, null) : configAdmin.getConfiguration(serviceId, null);
			config.update(loadFileContentIntoProperties(fileName, fileContent));
			pid = config.getPid();
		} catch (IOException e) {
			String message = _resources.getString("UmfconfigServices.config.file.create.fail", new Object[]{fileName});
			_logger.error(message, e);
			throw new CoreException(message, e);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("UmfconfigServices.config.file.create.successful", new Object[]{fileName}));
		}

		// This mapping is the only link from a file name back to its configuration; update, delete
		// and stopAllServices all resolve the PID through it.
		runningServices.put(fileName, pid);

		if (configChangeListenerList != null) {
			for (IUmfconfigChangeListener callback : configChangeListenerList) {
				callback.configurationCreated(fileName, fileContent);
			}
		}
	}

	/**
	 * Called when a configuration file has been modified, this method will update the OSGi
	 * configuration using the fileName and fileContent as the Key-Value settings to
	 * update the current OSGi configuration.
	 * @param fileName The OSGi configuration file.
	 * @param newFileContent The configuration settings as a byte array.
	 */
	@Override
	protected void updateConfiguration(String fileName, byte[] newFileContent) {
		if (!fileName.endsWith(".cfg")) {
			super.updateConfiguration(fileName, newFileContent);
			return;
		}

		// The key is the file name and the value is the PID stored at creation, which for factory
		// configurations differs from the file name; a file never created through
		// createConfiguration yields a null PID here.
		String serviceId = runningServices.get(fileName);

		try {
			Configuration config = configAdmin.getConfiguration(serviceId);
			config.update(loadFileContentIntoProperties(fileName, newFileContent));
		} catch (IOException e) {
			String message = _resources.getString("UmfconfigServices.config.file.update.fail", new Object[]{fileName});
			_logger.error(message, e);
			throw new CoreException(message, e);
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("UmfconfigServices.config.file.update.successful", new Object[]{fileName}));
		}

		if (configChangeListenerList != null) {
			for (IUmfconfigChangeListener callback : configChangeListenerList) {
				callback.configurationUpdated(fileName, newFileContent);
			}
		}
	}

	/**
	 * Deletes the configuration file.
	 * @param fileName The OSGi configuration file name.
	 */
	@Override
	protected void deleteConfiguration(String fileName) {
		if (!fileName.endsWith(".cfg")) {
			super.deleteConfiguration(fileName);
			return;
		}

		// Old content is serialized only when listeners exist to receive it; otherwise null is
		// passed along.
		byte oldFileContent[] = deleteConfigSettings(fileName, (configChangeListenerList != null));
		runningServices.remove(fileName);

		if (configChangeListenerList != null) {
			for (IUmfconfigChangeListener callback : configChangeListenerList) {
				callback.configurationDeleted(fileName, oldFileContent);
			}
		}
	}

	/**
	 * Stops and removes the OSGi configuration.
	 */
	@Override
	protected void stopAllServices() {
		for (String fileName : runningServices.keySet()) {
			byte oldFileContent[] = deleteConfigSettings(fileName, (configChangeListenerList != null));
			if (configChangeListenerList != null) {
				for (IUmfconfigChangeListener callback : configChangeListenerList) {
					callback.configurationDeleted(fileName, oldFileContent);
				}
			}
		}
		// The map is cleared after the loop because removing entries while iterating its key set
		// would fail.
		runningServices.clear();
	}

	@Override
	protected void handleFcsError(byte[] errorContent) {
		super.handleFcsError(errorContent);
	}

	private byte[] deleteConfigSettings(String fileName, boolean bSaveOldContent) {
		byte oldFileContent[] = null;
		String serviceId = runningServices.get(fileName);

		// A file with no recorded PID is only logged, so deleting an unknown file never throws.
		if (serviceId == null) {
			_logger.warn(_resources.getString("UmfconfigServices.config.file.not.found", new Object[]{fileName}));
		} else {
			try {
				Configuration config = configAdmin.getConfiguration(serviceId);
				// A configuration that Configuration Admin has just created and never updated has
				// no properties, so there is no old content to capture.
				if (bSaveOldContent && config.getProperties() != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					Properties properties = new Properties();
					properties.putAll((Map<?, ?>) config.getProperties());
					properties.store(bos, null);
					oldFileContent = bos.toByteArray();
				}
				config.delete();
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("UmfconfigServices.config.file.delete.successful", new Object[]{fileName}));
				}
			} catch (IOException e) {
				// Delete failures are only logged, so stopAllServices keeps removing the remaining
				// configurations.
				_logger.warn(_resources.getString("UmfconfigServices.config.file.delete.fail", new Object[]{fileName}), e);
			}
		}
		return oldFileContent;
	}

	private Properties loadCurrentProperties() {
		Properties props = null;

		try {
			Configuration config = configAdmin.getConfiguration("com.ge.dspnet.umf.endpoint");
			props = new Properties();
			// Properties are copied into a fresh Properties so they can be compared with the new
			// file's values key by key.
			props.putAll((Map<?, ?>) config.getProperties());
			return props;
		} catch (IOException e) {
			String msg = _resources.getString("UmfconfigServices.endpointConfig.framework.read.fail");
			_logger.error(msg, e);
			throw new CoreException(msg, e);
		}
	}

	private Properties mergeProperties(Properties oldProps, Properties newProps) {
		Properties mergedProps = new Properties();
		// New values overwrite old ones key by key; keys present only in the stored configuration
		// are kept.
		mergedProps.putAll(oldProps);
		mergedProps.putAll(newProps);

		// The legacy path key is dropped and the file name pinned, matching the rules applied
		// during activation.
		String key = "com.ge.dspnet.umf.endpoint.configFilePath";
		if (mergedProps.containsKey(key)) {
			mergedProps.remove(key);
		}

		String value = "com.ge.dspnet.umf.endpoint.cfg";
		mergedProps.put("com.ge.dspnet.umf.endpoint.configFileName", value);

		if (_logger.isDebugEnabled()) {
			StringWriter writer = new StringWriter();
			mergedProps.list(new PrintWriter(writer));
			_logger.debug("Merged properties: " + writer.getBuffer().toString());  //$NON-NLS-1$
		}

		return mergedProps;
	}

	@Override
	protected void updateEndpointConfig(String fileName, byte[] fileContent) {
		Properties oldProps = loadCurrentProperties();
		Properties newProps = loadNewProperties(fileContent);

		//Detect if endpoint changed
		boolean bReRegisterNeeded = false;
		// The extra character covers the '.' after the service ID, so for service ID "x.y" the key
		// "x.y.port" gives the partial key "port".
		int keyPrefixLen = endpointConfig.getServiceId().length()+1;
		ArrayList<String> updatedKeys = new ArrayList<String>();
		EndpointConfigImpl newEndpointConfig = new EndpointConfigImpl(endpointConfig.getServiceId(), newProps);
		for (Object k : newProps.keySet()) {
			String key = (String)k;
			String newValue = newProps.getProperty(key);
			String oldValue = oldProps.getProperty(key);
			// Only keys whose values differ from the stored configuration are examined; keys
			// missing from the new file are not treated as changes.
			if (!newValue.equals(oldValue)) {
				if (key.startsWith(endpointConfig.getServiceId()+".")) {
					String partialKey = key.substring(keyPrefixLen);
					String newEndpointValue = newEndpointConfig.getPropertyString(partialKey);
					// A value the endpoint config cannot resolve is still counted as an update,
					// but it can never trigger re-registration.
					if (newEndpointValue == null) {
						updatedKeys.add(key);
						continue;
					}
					String oldEndpointValue = ((EndpointConfigImpl)endpointConfig).getPropertyString(partialKey);
					if (!newEndpointValue.equals(oldEndpointValue)) {
						updatedKeys.add(key);
						// Only properties listed in RE_REGISTER_PROPS force listeners to
						// re-register the endpoint; other changes are passed on as plain updates.
						if (Arrays.asList(IEndpointConfig.RE_REGISTER_PROPS).contains(partialKey)) {
							if (_logger.isDebugEnabled()) {
								_logger.debug(_resources.getString("UmfconfigImpl.endpointConfig.property.changed", new Object[]{key, oldEndpointValue, newEndpointValue}));
							}
							bReRegisterNeeded = true;
						}
					}
				} else {
					updatedKeys.add(key);
				}
			}
		}

		// An unchanged file leaves the endpoint config, the listeners and Configuration Admin
		// untouched.
		if (updatedKeys.size() == 0) {
			return;
		}

		Properties mergedProps = mergeProperties(oldProps, newProps);
		IEndpointConfig mergedEndpointConfig = UmfconfigFactory.createEndpointConfig("com.ge.dspnet.umf.endpoint", mergedProps);
		// The in-memory config is replaced and listeners are notified before the merged settings
		// are persisted, so a failed update leaves memory ahead of the stored configuration.
		this.endpointConfig = mergedEndpointConfig;

		if (configChangeListenerList != null) {
			for (IUmfconfigChangeListener callback : configChangeListenerList) {
				callback.endpointConfigurationUpdated(this.endpointConfig, bReRegisterNeeded);
			}
		}

		try {
			Configuration config = configAdmin.getConfiguration("com.ge.dspnet.umf.endpoint");
			config.update((Dictionary<String, Object>)(Dictionary)mergedProps);
		} catch (IOException e) {
			String msg = _resources.getString("UmfconfigServices.endpointConfig.update.failed");
			_logger.error(msg, e);
			throw new CoreException(msg, e);
		}
	}

	private Dictionary<String, Object> loadFileContentIntoProperties(String fileName, byte[] fileContent) {
		Properties props = new Properties();
		try {
			props.load(new ByteArrayInputStream(fileContent));
			// Properties is a Hashtable and so a Dictionary; the double cast lets it be passed
			// straight to Configuration.update.
			return (Dictionary<String, Object>)(Dictionary)props;
		} catch (IOException e) {
			String message = _resources.getString("UmfconfigServices.config.file.read.failed", new Object[]{fileName});
			_logger.error(message, e);
			throw new CoreException(message, e);
		}
	}

    private void generateAndPersistUmfId() {
        // Without Configuration Admin the ID can be neither stored nor reloaded, so the endpoint
        // starts with whatever umfId the context already holds.
        if (this.configAdmin == null) {
            return;
        }

        UUID uuid = UUID.randomUUID();
        Configuration config = null;

        try {
            config = configAdmin.getConfiguration("com.ge.dspnet.umf.endpoint");
        } catch (IOException ie) {
            String msg = _resources.getString("UmfconfigServices.endpointConfig.framework.read.fail");
            _logger.error(msg, ie);
            throw new CoreException(msg, ie);
        }

        if (config != null) {
            Dictionary<String, Object> configProps = config.getProperties();
            // The new ID is added to the configuration's existing properties and written back
            // whole, which keeps every other endpoint setting intact.
            configProps.put("com.ge.dspnet.umf.endpoint.umfId", uuid.toString());

            try {
                config.update(configProps);
            } catch (IOException ie) {
                String msg = _resources.getString("UmfconfigServices.endpointConfig.update.failed");
                _logger.error(msg, ie);
                throw new CoreException(msg, ie);
            }
        }
    }

	@Override
	protected String getFullFilePath(String relPath) {
		// Returning null for ".cfg" names marks them as Configuration Admin entries with no file
		// below the endpoint directory.
		if (relPath.endsWith(".cfg")) {
			return null;
		}
		// For example, home "/opt/pm" and "sec.xml" give "/opt/pm/appdata/umfEndpoint/sec.xml" on
		// a system using '/'.
		return umfEndpointDir + File.separator + relPath;
	}

	/**
	 * The UMF configuration settings interface that is used by OSGi to read and
	 * write the configuration settings.
	 */
	@Meta.OCD(name = "%component.name")
	interface UMFConfiguration {

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.useFcs",
				name = "%useFcs.name",
				description = "%useFcs.description",
				required = false,
				deflt = "true"
		)
		boolean useFcs();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.fcsDomainId",
				name = "%fcsDomainId.name",
				description = "%fcsDomainId.description",
				required = false,
				deflt = "0",
				min = "0"
		)
		int fcsDomainId();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.fcsDiscoveryTransports",
				name = "%fcsDiscoveryTransports.name",
				description = "%fcsDiscoveryTransports.description",
				required = false,
				deflt = "udpv4"
		)
		String fcsDiscoveryTransports();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.fcsDataTransports",
				name = "%fcsDataTransports.name",
				description = "%fcsDataTransports.description",
				required = false,
				deflt = "udpv4"
		)
		String fcsDataTransports();

		/**
		 * Port values are limited to the TCP/UDP range 0 to 65535.
		 */
		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.fcsTcpServerBindPort",
				name = "%fcsTcpServerBindPort.name",
				description = "%fcsTcpServerBindPort.description",
				required = false,
				deflt = "8401",
				min = "0", max = "65535"
		)
		int fcsTcpServerBindPort();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.fcsTlsServerBindPort",
				name = "%fcsTlsServerBindPort.name",
				description = "%fcsTlsServerBindPort.description",
				required = false,
				deflt = "8501",
				min = "0", max = "65535"
		)
		int fcsTlsServerBindPort();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.fcsMatchCriteria",
				name = "%matchCriteria.name",
				description = "%matchCriteria.description",
				required = false,
				deflt = ""
		)
		String fcsMatchCriteria();

		/**
		 * The default must match a value that EndpointDeploymentType accepts for this attribute.
		 */
		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.deploymentType",
				name = "%deploymentType.name",
				description = "%deploymentType.description",
				required = false,
				deflt = "Peer-to-peer"
		)
		EndpointDeploymentType deploymentType();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.initialPeers",
				name = "%initialPeers.name",
				description = "%initialPeers.description",
				required = false,
				deflt = "udpv4://239.255.0.1"
		)
		String initialPeers();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.discoveryTransports",
				name = "%discoveryTransports.name",
				description = "%discoveryTransports.description",
				required = false,
				deflt = ""
		)
		String discoveryTransports();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.tcpServerBindPort",
				name = "%tcpServerBindPort.name",
				description = "%tcpServerBindPort.description",
				required = false,
				deflt = "8400",
				min = "0", max = "65535"
		)
		int tcpBindServerPort();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.tlsServerBindPort",
				name = "%tlsServerBindPort.name",
				description = "%tlsServerBindPort.description",
				required = false,
				deflt = "8500",
				min = "0", max = "65535"
		)
		int tlsBindServerPort();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.securityConfigFile",
				name = "%securityConfigFile.name",
				description = "%securityConfigFile.description",
				required = false,
				deflt = ""
		)
		String securityConfigFile();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.friendlyName",
				name = "%friendlyName.name",
				description = "%friendlyName.description",
				required = false,
				deflt = ""
		)
		String friendlyName();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.dnsEntry",
				name = "%dnsEntry.name",
				description = "%dnsEntry.description",
				required = false,
				deflt = ""
		)
		String dnsEntry();

		@Meta.AD(	id="com.ge.dspnet.umf.endpoint.reuseDataWriter",
				name = "%reuseDataWriter.name",
				description = "%reuseDataWriter.description",
				required = false,
				deflt = "false"
		)
		boolean reuseDataWriter();
	}
}
