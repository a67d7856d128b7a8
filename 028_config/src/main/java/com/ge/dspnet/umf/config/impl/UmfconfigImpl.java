package com.ge.dspnet.umf.config.impl;

import com.ge.dspnet.umf.config.api.IUmfconfig;
import com.ge.dspnet.umf.config.api.IUmfconfigChangeListener;
import com.ge.dspnet.umf.config.api.UmfconfigFactory;
import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.ge.dspnet.umf.core.api.internal.FcsConfigOperationType;
import com.ge.dspnet.umf.core.api.internal.IEndpointRegistration;
import com.ge.dspnet.umf.core.api.internal.IEndpointRegistrationCallback;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>UmfconfigImpl</code> provides a configuration service.
 *
 */
public class UmfconfigImpl
   implements IUmfconfig, IEndpointRegistrationCallback
{
   private static Logger _logger = LoggerFactory.getLogger(UmfconfigImpl.class);
   private static UmfconfigResources _resources;
   static
   {
      _resources = UmfconfigResources.getInstance();
   }

   protected IEntityFactory entityFactory; /// < Factory instance to create entities.
   protected IEndpointConfig endpointConfig; /// < Endpoint configuration.
   protected IEndpointRegistration endpoint; /// < Endpoint instance to communicate with FCS.
   protected ArrayList<IUmfconfigChangeListener> configChangeListenerList; /// < List of action callback listeners.
   protected HashMap<String, String> runningServices = new HashMap<String, String>(); /// < List of running/active
                                                                                      // services

   /**
    * Contructor. You must initialize the object later by {@link #initUmfconfig(IEntityFactory, IEndpointConfig)}.
    */
   public UmfconfigImpl()
   {
   }

   /**
    * Contructor.
    *
    * @param factory Instance of entity factory.
    * @param config Configuration info for endpoint.
    */
   public UmfconfigImpl(IEntityFactory factory, IEndpointConfig config)
   {
      initUmfconfig(factory, config);
   }

   /**
    * Initializes the object with entity factory and endpoint configuration.
    *
    * @param factory Instance of entity factory.
    * @param config Configuration info for endpoint.
    *
    */
   public void initUmfconfig(IEntityFactory factory, IEndpointConfig config)
   {
      // check parameters
      if (factory == null)
      {
         throw new CoreException("IEntityFactory null.");
      }
      this.entityFactory = factory;

      if (config == null)
      {
         throw new CoreException("Endpoint configuration is null.");
      }
      this.endpointConfig = config;
   }

   /**
    * Adds config change notification listener.
    *
    * @param listener Listener to be notified.
    */
   public void addConfigChangeListener(IUmfconfigChangeListener listener)
   {
      if (listener == null)
         return;

      // check if the same listener is already added
      if (configChangeListenerList != null)
      {
         if (configChangeListenerList.contains(listener))
            return;
      }

      boolean bAdded = false;
      if (configChangeListenerList == null)
      {
         configChangeListenerList = new ArrayList<IUmfconfigChangeListener>();
      }

      // add the listener
      bAdded = configChangeListenerList.add(listener);

      if (bAdded && _logger.isDebugEnabled())
      {
         _logger.debug(_resources.getString("UmfconfigImpl.listener.added"));
      }
   }

   /**
    * Removes config change notification listener.
    *
    * @param listener Listener to be removed.
    */
   public void removeConfigChangeListener(IUmfconfigChangeListener listener)
   {
      if (listener == null)
         return;

      boolean bRemoved = false;
      if (configChangeListenerList != null)
      {
         bRemoved = configChangeListenerList.remove(listener);
      }

      if (bRemoved)
      {
         if (_logger.isDebugEnabled())
         {
            _logger.debug(_resources.getString("UmfconfigImpl.listener.removed"));
         }
      }
      else
      {
         _logger.warn(_resources.getString("UmfconfigImpl.listener.not.found"));
      }
   }

   // /////////////////////////////////////////////////////////////////////////////////
   // IUmfconfig interface
   // /////////////////////////////////////////////////////////////////////////////////
   /**
    * Starts listening the configuration from FCS.
    */
   @Override
   public void start()
   {
      if (_logger.isDebugEnabled())
      {
         _logger.debug(_resources.getString("UmfconfigImpl.endpoint.start"));
      }

      if (endpointConfig.isUseFcs())
      {
         endpoint = entityFactory.getEndpointRegistration(endpointConfig);
         endpoint.registerWithFcs(this);
      }
   }

   /**
    * Stops listening the configuration from FCS.
    */
   @Override
   public void stop()
   {
      if (_logger.isDebugEnabled())
      {
         _logger.debug(_resources.getString("UmfconfigImpl.endpoint.stop"));
      }

      stopAllServices();

      if (endpoint != null)
      {
         endpoint.destroy();
         endpoint = null;
      }
   }

   /**
    * Gets the endpoint info.
    *
    * @return EndpointInfo endpoint info.
    */
   @Override
   public IEndpointConfig getEndpointConfig()
   {
      return endpointConfig;
   }

   // /////////////////////////////////////////////////////////////////////////////////
   // IEndpointRegistrationCallback interface
   // /////////////////////////////////////////////////////////////////////////////////
   /**
    * Gets called when a configuration is sent from FCS. The information received is used to update the endpoint
    * configuration, end point, or service configuration.
    *
    * @param configType Configuration type action.
    * @param fileName Filename to which configuration is applied.
    * @param messageContent Content of the request.
    */
   @Override
   public synchronized void configAvailable(FcsConfigOperationType configType, String fileName, byte[] messageContent)
   {
      if (_logger.isDebugEnabled())
      {
         _logger.debug("Configuration received from FCS:\n\t configType=" + configType +
               "\n\t fileName=" + fileName +
               "\n\t messageContent=" +
               (messageContent == null ? "" : (new String(messageContent))));
      }

      // check name of the config file for this endpoint
      if (this.endpointConfig != null)
      {
         String endpointConfigFileName = endpointConfig.getConfigFileName();
         if (_logger.isDebugEnabled())
         {
            _logger.debug("endpointConfigFileName = " + endpointConfigFileName);
         }
         // A file named like the endpoint's own config file is always treated as an endpoint
         // update, even for DELETE or ERROR, and never reaches the switch below.
         if (endpointConfigFileName != null &&
               endpointConfigFileName.length() > 0 &&
               endpointConfigFileName.equals(fileName))
         {
            // fileName is same with endpointConfig.fileName, so the endpoint configuration is being updated
            // regardless of configType
            updateEndpointConfig(fileName, messageContent);
            return;
         }
      }
      else
      {
         _logger.debug("this.endpointConfig.getConfigFileName() is null");
      }

      // process it as a service configuration
      switch (configType)
      {
      case CREATE:
         // intentional fall through
      case UPDATE: {
         validateFileName(fileName);

         // check if the file is a config file or not. Consider the file a config file if the
         // file extension is ".cfg"
         boolean isConfigFile = fileName.endsWith(".cfg");

         // A ".cfg" file counts as existing only if this instance created it earlier. Other files
         // are checked on disk, so a leftover file from a previous run still counts as an update.
         if (isConfigFile)
         {
            // a config file is created or updated, depending on whether its service is already running
            if (runningServices.containsKey(fileName))
            {
               updateConfiguration(fileName, messageContent);
            }
            else
            {
               createConfiguration(fileName, messageContent);
            }
         }
         else
         {
            // check if the target file already exists
            File targetFile = new File(getFullFilePath(fileName));
            // The lookup goes through getFullFilePath, which throws on a name that escapes the
            // config directory before any file is touched.
            if (targetFile.exists())
            {
               updateConfiguration(fileName, messageContent);
            }
            else
            {
               createConfiguration(fileName, messageContent);
            }
         }
      }
         break;

      case DELETE:
         validateFileName(fileName);

         deleteConfiguration(fileName);
         break;

      case ERROR:
         handleFcsError(messageContent);
         break;

      // Reached only by an operation type this switch does not list, and the caller receives the
      // CoreException.
      default:
         String message = _resources.getString("UmfconfigImpl.unknown.fcs.operation.type");
         _logger.error(message);
         throw new CoreException(message);
      }
   }

   /**
    * Gets the URL of the endpoint configuration file from the class path.
    *
    * @param fileName File name
    * @return Endpoint configuration file URL
    */
   protected URL getEndpointConfigFileUrl(String fileName)
   {
      // get the current endpoint config file
      URL configFileURL =
            UmfconfigImpl.class.getClassLoader() != null ? UmfconfigImpl.class.getClassLoader()
                  .getResource(fileName) : ClassLoader.getSystemClassLoader().getResource(fileName);

      if (_logger.isDebugEnabled())
      {
         _logger.debug("configFileURL = " + configFileURL);
      }

      return configFileURL;
   }

   /**
    * Load the configuration currently in use - or that was loaded when the endpoint initially got its configuration.
    * 
    * @param fileName File name
    * @return Properties Current properties
    */
   private Properties loadCurrentProperties(String fileName)
   {
      Properties props = new Properties();
      // If the file is not on the class path, the URL is null and openStream throws. The catch
      // below turns that into a read-failure CoreException instead of the not-found message.
      try (InputStream inputStream = getEndpointConfigFileUrl(fileName).openStream();)
      {
         if (inputStream == null)
         {
            String errorMessage =
                  _resources.getString("UmfconfigImpl.config.file.not.found", new Object[]
                  {
                     fileName
                  });
            _logger.error(errorMessage);
            throw new CoreException(errorMessage);
         }
         props.load(inputStream);
      }
      catch (Exception e)
      {
         String errorMessage =
               _resources.getString("UmfconfigImpl.config.file.read.fail", new Object[]
               {
                  fileName
               });
         _logger.error(errorMessage, e);
         throw new CoreException(errorMessage, e);
      }

      return props;
   }

   /**
    * Load the new configuration.
    *
    * @param newProps Properties from its new configuration.
    * @return New property
    */
   protected Properties loadNewProperties(byte[] newProps)
   {
      Properties props = new Properties();

      try
      {
         props.load(new ByteArrayInputStream(newProps));
      }
      catch (IOException e)
      {
         String errorMessage = _resources.getString("UmfconfigImpl.endpointConfig.fcs.read.fail");
         _logger.error(errorMessage, e);
         throw new CoreException(errorMessage, e);
      }

      // remove the immutable props from the message - as they cannot be set via FCS
      for (String partialKey : IEndpointConfig.IMMUTABLE_PROPS)
      {
         String key = endpointConfig.getServiceId() + "." + partialKey;
         if (props.containsKey(key))
         {
            _logger.warn("UmfconfigImpl.unexpected.property", key, props.get(key));
            props.remove(key);
         }
      }

      return props;
   }

   /**
    * Merge current properties with new props, retaining the mandatory configFileName.
    * 
    * @param oldProps Current property
    * @param newProps New property
    * @return Properties Updated properties
    */
   private Properties mergeProperties(Properties oldProps, Properties newProps)
   {
      // merge props with new values overwriting old - updated properties will now have the same value in both variables
      Properties mergedProps = new Properties();
      // Old values go in first so that new ones overwrite them. configFileName is forced back
      // last, so FCS can never redirect the endpoint to another file.
      mergedProps.putAll(oldProps);
      mergedProps.putAll(newProps);
      mergedProps.put(endpointConfig.getServiceId() + "." + "configFileName",
            endpointConfig.getConfigFileName());

      if (_logger.isDebugEnabled())
      {
         StringWriter writer = new StringWriter();
         mergedProps.list(new PrintWriter(writer));
         _logger.debug("Merged properties: " + writer.getBuffer().toString());
      }

      return mergedProps;
   }

   /**
    * This gets called when an endpoint configuration change is made. The information received is used to update the
    * endpoint configuration, or to update the end point itself. In some cases the end point must be re-registered with
    * FCS.
    * 
    * @param fileName New configuration file name.
    * @param newFileContent New configuration file content.
    */
   protected void updateEndpointConfig(String fileName, byte[] newFileContent)
   {
      // get the current endpoint config file
      Properties oldProps = loadCurrentProperties(fileName);
      Properties newProps = loadNewProperties(newFileContent);

      boolean bReRegisterNeeded = false;

      // The prefix length includes the dot, so with id "svc" a key "svc.port" yields the partial
      // key "port".
      int keyPrefixLen = endpointConfig.getServiceId().length() + 1;
      ArrayList<String> updatedKeys = new ArrayList<String>();

      EndpointConfigImpl newEndpointConfig =
            new EndpointConfigImpl(endpointConfig.getServiceId(), newProps);

      // find the new properties (not in current properties, and perhaps a new value)
      for (Object k : newProps.keySet())
      {
         String key = (String) k;
         String newValue = newProps.getProperty(key);
         String oldValue = oldProps.getProperty(key);

         // newValue is never null here because it comes from the key set of the same Properties
         // object. A missing old value counts as changed.
         if (!newValue.equals(oldValue))
         {
            // the new and old values are different (or the key does not exist in current property set)
            if (key.startsWith(endpointConfig.getServiceId() + "."))
            {
               // key has same id - so check if property is already a part of the endpoint
               // Get actual property value from endpoint config so that value can be compared
               String partialKey = key.substring(keyPrefixLen);
               String newEndpointValue = newEndpointConfig.getPropertyString(partialKey);
               // A key the endpoint config does not recognise still counts as updated, but it
               // never triggers re-registration.
               if (newEndpointValue == null)
               {
                  updatedKeys.add(key);
               }
               else
               {
                  // This cast assumes the current config is an EndpointConfigImpl, which holds for
                  // configs built by UmfconfigFactory.
                  String oldEndpointValue = ((EndpointConfigImpl) endpointConfig).getPropertyString(partialKey);

                  if (!newEndpointValue.equals(oldEndpointValue))
                  {
                     // the value has changed - so update in endpoint config - as this is the live copy of config
                     updatedKeys.add(key);

                     if (Arrays.asList(IEndpointConfig.RE_REGISTER_PROPS).contains(partialKey))
                     {
                        if (_logger.isDebugEnabled())
                        {
                           _logger.debug(_resources.getString("UmfconfigImpl.endpointConfig.property.changed",
                                 new Object[]
                                 {
                                    key, oldEndpointValue, newEndpointValue
                                 }));
                        }
                        // Flag that re-registration will be required
                        bReRegisterNeeded = true;
                     }
                  }
               }
            }
            else
            {
               // property doesnt have same id - add it
               updatedKeys.add(key);
            }
         }
      }

      // Nothing is written to disk and no listener is told when every value matches the current
      // one.
      if (updatedKeys.size() == 0)
         return;

      // append the modified properties to the configuration file
      File configFile;
      try
      {
         URL configFileURL = getEndpointConfigFileUrl(fileName);
         if (_logger.isDebugEnabled())
         {
            _logger.debug("configFilePath URI = " + configFileURL.toURI());
         }
         // toURI to File works only for a plain file URL. A resource inside a jar throws
         // IllegalArgumentException, which this catch does not handle.
         configFile = new File(configFileURL.toURI());
      }
      catch (URISyntaxException e)
      {
         String errorMessage =
               _resources.getString("UmfconfigImpl.config.file.read.fail", new Object[]
               {
                  fileName
               });
         _logger.error(errorMessage, e);
         throw new CoreException(errorMessage, e);
      }

      // add the new properties
      appendNewPropsToConfigFile(configFile, newProps, updatedKeys);

      // merge old props with new props
      Properties mergedProps = mergeProperties(oldProps, newProps);

      // create a new Endpoint Config with the merged properties -- Note this does not validate the contents
      // The endpoint config will be updated for the any change - but registation will only be performed if required.
      IEndpointConfig mergedEndpointConfig =
            UmfconfigFactory.createEndpointConfig(endpointConfig.getServiceId(), mergedProps);

      // The new config replaces the old one before listeners run, so they and the restart below
      // see the merged values.
      endpointConfig = mergedEndpointConfig;

      // Notify of the endpoint config change
      if (configChangeListenerList != null)
      {
         for (IUmfconfigChangeListener callback : configChangeListenerList)
         {
            callback.endpointConfigurationUpdated(endpointConfig, bReRegisterNeeded);
         }
      }

      // re-registration if required
      if (bReRegisterNeeded)
      {
         if (_logger.isDebugEnabled())
         {
            _logger.debug(_resources.getString("UmfconfigImpl.endpointConfig.changed"));
         }
         // Stop and restart the endpoint
         stop();
         start();
      }
   }

   /**
    * Writes each key as "key=value", escaped as Properties.store does, so Properties.load reads
    * back the same key and value.
    */
   private void appendNewPropsToConfigFile(File configFile, Properties newProperties, ArrayList<String> addedKeys)
   {
      try
      {
         // The file is opened in append mode, so earlier contents and comments stay. Each update
         // adds a dated comment block after them.
         try (BufferedWriter out = new BufferedWriter(new FileWriter(configFile, true));)
         {
            out.newLine();
            out.append('#');
            out.newLine();
            out.append("# Added by UMF on " + new SimpleDateFormat().format(new Date()));
            out.newLine();
            out.append('#');

            for (String key : addedKeys)
            {
               // store writes a date comment line first and then the escaped entry on one line.
               Properties entry = new Properties();
               entry.setProperty(key, newProperties.getProperty(key));
               ByteArrayOutputStream entryOut = new ByteArrayOutputStream();
               entry.store(entryOut, null);
               out.newLine();
               out.write(entryOut.toString("ISO-8859-1").split("\\R")[1]);
            }
            out.newLine();
         }
      }
      catch (IOException e)
      {
         String msg =
               _resources.getString("UmfconfigImpl.config.file.update.fail", new Object[]
               {
                  configFile.getName()
               });
         _logger.error(msg, e);
         throw new CoreException(msg, e);
      }
   }

   /**
    * Creates a service configuration.
    * 
    * @param fileName Configuration file name.
    * @param fileContent Configuration file content.
    */
   protected void createConfiguration(String fileName, byte[] fileContent)
   {

      String filePath = getFullFilePath(fileName);
      // create the configuration file
      saveConfigFile(filePath, fileContent, true);

      // keep all configurations
      // for later reference for UPDATE and DELETE
      if (fileName.endsWith(".cfg"))
      {
         // Remembers the service id per file name so later UPDATE and DELETE messages treat this
         // file as running.
         runningServices.put(fileName, getServiceId(fileName));
      }

      if (configChangeListenerList != null)
      {
         for (IUmfconfigChangeListener callback : configChangeListenerList)
         {
            callback.configurationCreated(fileName, fileContent);
         }
      }
   }

   /**
    * Updates a service configuration.
    * 
    * @param fileName Configuration file name.
    * @param newFileContent New configuration file content.
    */
   protected void updateConfiguration(String fileName, byte[] newFileContent)
   {
      String filePath = getFullFilePath(fileName);
      // update the configuration file
      saveConfigFile(filePath, newFileContent, false);

      if (configChangeListenerList != null)
      {
         for (IUmfconfigChangeListener callback : configChangeListenerList)
         {
            callback.configurationUpdated(fileName, newFileContent);
         }
      }
   }

   /**
    * Deletes a service configuration.
    * 
    * @param fileName Configuration file name to be deleted.
    */
   protected void deleteConfiguration(String fileName)
   {
      // delete the configuration file;
      String filePath = getFullFilePath(fileName);
      // Old content is read only when listeners exist. Otherwise listeners are absent and null is
      // all that is needed.
      byte[] oldFileContent = deleteConfigFile(filePath, configChangeListenerList != null);

      // remove the stored configuration from the running services
      if (fileName.endsWith(".cfg"))
      {
         runningServices.remove(fileName);
      }

      if (configChangeListenerList != null)
      {
         for (IUmfconfigChangeListener callback : configChangeListenerList)
         {
            callback.configurationDeleted(fileName, oldFileContent);
         }
      }
   }

   /**
    * Stops all running services.
    */
   protected synchronized void stopAllServices()
   {
      // delete every active running services
      for (String fileName : runningServices.keySet())
      {
         // delete the configuration file
         String filePath = getFullFilePath(fileName);
         byte[] oldFileContent = deleteConfigFile(filePath, configChangeListenerList != null);

         if (configChangeListenerList != null)
         {
            for (IUmfconfigChangeListener callback : configChangeListenerList)
            {
               callback.configurationDeleted(fileName, oldFileContent);
            }
         }
      }

      // Cleared after the loop rather than inside it, because removing entries while iterating the
      // key set would throw.
      runningServices.clear();
   }

   /**
    * Handles an error sent from FCS.
    * 
    * @param messageContent The request content includes an error message.
    */
   protected void handleFcsError(byte[] messageContent)
   {
      Properties errorProps = new Properties();
      try
      {
         // An empty or null message still notifies listeners, but with no properties, so
         // PROPKEY_ERROR_MESSAGE reads as null.
         if (messageContent != null && messageContent.length > 0)
         {
            errorProps.load(new ByteArrayInputStream(messageContent));
         }
      }
      catch (IOException e)
      {
         String message = _resources.getString("UmfconfigImpl.error.properties.load.fail");
         _logger.error(message, e);
         throw new CoreException(message, e);
      }

      String errorMessage = errorProps.getProperty(IUmfconfigChangeListener.PROPKEY_ERROR_MESSAGE);
      if (configChangeListenerList != null)
      {
         if (_logger.isDebugEnabled())
         {
            _logger.debug(_resources.getString("UmfconfigImpl.fcs.returned.error", new Object[]
            {
               errorMessage
            }));
         }

         if (configChangeListenerList != null)
         {
            for (IUmfconfigChangeListener callback : configChangeListenerList)
            {
               callback.errorOccured(errorProps);
            }
         }
      }
      else
      {
         _logger.error(_resources.getString("UmfconfigImpl.fcs.returned.error", new Object[]
         {
            errorMessage
         }));
      }
   }

   /**
    * Saves/creates a configuration file.
    * 
    * @param filePath File path to be created or modified.
    * @param fileContent File contents.
    * @param bCreate <code>true</code> if the operation is create. Sets <code>false</code> to update an existing file.
    */
   private void saveConfigFile(String filePath, byte[] fileContent, boolean bCreate)
   {
      // ensure that the parent directory exist
      File outFile = new File(filePath);
      File parentDir = outFile.getParentFile();
      // getParentFile is non-null here because getFullFilePath always puts a separator before the
      // name.
      if (!parentDir.exists())
      {
         parentDir.mkdirs();
      }

      // The output stream replaces any existing contents, for both create and update.
      try (FileOutputStream fos = new FileOutputStream(filePath);)
      {
         fos.write(fileContent);
         fos.flush();
      }
      catch (IOException e)
      {
         String message =
               bCreate
                     ? _resources.getString("UmfconfigImpl.config.file.create.fail", new Object[]{filePath})
                     : _resources.getString("UmfconfigImpl.config.file.update.fail", new Object[]{filePath});
         _logger.error(message, e);
         throw new CoreException(message, e);
      }

      if (_logger.isDebugEnabled())
      {
         String message =
               bCreate
                     ? _resources.getString("UmfconfigImpl.config.file.create.successful", new Object[]{filePath})
                     : _resources.getString("UmfconfigImpl.config.file.update.successful", new Object[]{filePath});
         _logger.debug(message);
      }
   }

   /**
    * Deletes a configuration file.
    * 
    * @param filePath File path to be deleted.
    * @param bSaveOldContent <code>true</code> to return the old file content before deleted. <code>false</code> not to
    *           return.
    * @return The old content of the file if <code>bSaveOldContent</code> sets <code>true</code>.
    */
   private byte[] deleteConfigFile(String filePath, boolean bSaveOldContent)
   {
      byte[] deletedFileContent = null;

      File configFile = new File(filePath);
      if (configFile.exists())
      {
         if (bSaveOldContent)
         {
            try
            {
               // A read failure only logs a warning. The file is still deleted and null is
               // returned as the old content.
               deletedFileContent = Files.readAllBytes(configFile.toPath());
            }
            catch (IOException e)
            {
               _logger.warn(_resources.getString("UmfconfigImpl.config.file.read.fail",
                     new Object[]{filePath}), e);
            }
         }

         try
         {
            boolean bSuccess = configFile.delete();
            if (bSuccess)
            {
               if (_logger.isDebugEnabled())
               {
                  _logger.debug(_resources.getString("UmfconfigImpl.config.file.delete.successful",
                        new Object[]{filePath}));
               }
            }
            else
            {
               _logger.warn(_resources.getString("UmfconfigImpl.config.file.delete.fail",
                     new Object[]{filePath}));
            }
         }
         catch (Exception e)
         {
            _logger.warn(_resources.getString("UmfconfigImpl.config.file.delete.fail",
                  new Object[]{filePath}), e);
         }
      }

      return deletedFileContent;
   }

   /**
    * Validates a file name string.
    *
    * @param fileName File name string.
    */
   private void validateFileName(String fileName)
   {
      // Null and empty names are both rejected. This runs before any use of endsWith, which would
      // otherwise throw on null.
      if (fileName != null && fileName.length() != 0)
      {
         return;
      }

      String message = _resources.getString("UmfconfigImpl.file.name.empty");
      _logger.error(message);
      throw new CoreException(message);
   }

   /**
    * Gets service ID string from a file name passed by FCS.
    *
    * @param fileName A file name. This must end with ".cfg".
    * @return Service ID string.
    *
    */
   private String getServiceId(String fileName)
   {
      // extract the service PID from the filename by stripping the ".cfg" extension
      String serviceId = fileName.substring(0, fileName.length() - ".cfg".length());
      // Only the part before the first dash is kept, so "a.b-1.cfg" and "a.b-2.cfg" both map to
      // service id "a.b".
      if (serviceId.indexOf('-') != -1)
      {
         // extract the serviceId up to secondary config file identifier.
         serviceId = serviceId.substring(0, serviceId.indexOf('-'));
      }
      return serviceId;
   }

   protected String getFullFilePath(String fileName)
   {
      // The separator is always appended, so a base path that already ends with one yields a
      // doubled separator, which normalize removes before the check.
      String basePath = endpointConfig.getConfigFilePath() + File.separator;
      String fullPath = basePath + fileName;

      Path baseDir = Paths.get(basePath).toAbsolutePath().normalize();
      Path target = Paths.get(fullPath).toAbsolutePath().normalize();
      // Rejects names that resolve outside the config directory or to the directory itself, for
      // example "../x.cfg" or ".", so FCS cannot write or delete files elsewhere.
      if (!target.startsWith(baseDir) || target.equals(baseDir))
      {
         String message = "Invalid configuration file name: " + fileName;
         _logger.error(message);
         throw new CoreException(message);
      }

      return fullPath;
   }
}
