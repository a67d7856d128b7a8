package com.ge.dspnet.umf.core.shared;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IServiceConfig;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.impl.UmfcoreResources;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class of service configuration bean. Provides methods to parse strings.
 */

public abstract class AbstractServiceConfig implements IServiceConfig
{
    private static Logger _logger = LoggerFactory.getLogger(AbstractServiceConfig.class);
    
    private static final UmfcoreResources _resources = UmfcoreResources.getInstance();
    
    /** Regular Expression pattern used to split strings into arrays. */
    public static final String STRING_ARRAY_PATTERN = "\\s*\\|\\s*";
    
    /** Configuration key to specify that the properties may be specified by an environment variable. */
    private final static String PROPKEY_USE_ENV_VAR = "use.environment.variables";
    /** Property key used to specify the Topic Domain ID by the environment variable. */
    private final static String ENV_VAR_TOPIC_DOMAIN_ID = "UMF_TOPIC_DOMAIN_ID";

    /** The service identification of this configuration.  Mandatory. */
    protected String serviceId;
    
    /** The umf Id of this service . Mandatory. */
    protected UUID umfId;
    
    protected Dictionary<?, ?> dictionary;
    
    /**
     * Create a ServiceConfig object from the given parameters.
     * 
     * @param serviceId
     *            the service identifier of the endpoint
     * @param config
     *            properties depicting properties of the endpoint
     * @throws CoreException
     *             if {@code serviceId} is null or empty.
     */
    public AbstractServiceConfig(String serviceId, Dictionary<?, ?> config) {
        if (isNullOrEmpty(serviceId)) {
            throw new CoreException("serviceId cannot be null or empty.");
        }
        this.serviceId = serviceId;
       
        this.dictionary = config;
        String umfIdString = getStringValue("umfId");
        // A missing or blank umfId yields a fresh random UUID per instance, not persisted; a
        // malformed value makes UUID.fromString throw IllegalArgumentException.
        this.umfId = isNullOrEmpty(umfIdString) ? UUID.randomUUID() : UUID.fromString(umfIdString);
    }
    
    @Override
    public String getServiceId() {
        return serviceId;
    }
    
    @Override
    public UUID getUmfId() {
        return umfId;
    }
    
    /**
     * Determine if an object is null or empty.  An object is empty if it is a String with 0
     * length after trimming any leading or trailing white space.
     *
     * @param value the object to test for null or empty.
     * @return true if the value is null or an empty String; false otherwise.
     */
    protected boolean isNullOrEmpty(Object value) {
        // The object is null
        if (value == null) {
            return true;
        }
        // the object is a String and the trimmed length is 0.
        else if (value instanceof String && ((String) value).trim().length() == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Extract a property as a string.
     * 
     * @param propertyKey Property key to extract without the Service ID.
     * @return the properties value as a string value.
     */
    protected String getStringValue(String propertyKey) {
        if (null == dictionary || null == propertyKey)
            return null;
        
        // insert var as ${serviceID}.propertyKey
        Object obj = dictionary.get(serviceId + "." + propertyKey);
        if (obj == null)
            return null;
        return obj.toString();
    }
    
    /**
     * Load properties from the configuration file.
     * 
     * @param serviceId
     *            Service ID to use in the properties
     * @param configFileName
     *            name of the config file to load
     * @return the loaded properties
     * @throws CoreException
     *             if the service ID is missing
     * @throws CoreException
     *             if the file name is missing or not found
     * @throws CoreException
     *             if the file can not be read
     */
    protected static Dictionary<? super String, ? super String> loadConfigFile(final String serviceId, final String configFileName) {

        if (serviceId == null || serviceId.length() == 0) { // Check the incoming serviceId
            final String errorMessage = _resources.getString("AbstractServiceConfig.service.id.missing");
            _logger.error(errorMessage);
            throw new CoreException(errorMessage);
        }

        if (configFileName == null) {
            final String errorMessage = _resources.getString("AbstractServiceConfig.file.name.empty");
            _logger.error(errorMessage);
            throw new CoreException(errorMessage);
        }

        // Create a Properties object from the file
        Properties props = new Properties();
        // Falls back to the system class loader when this class was loaded by the bootstrap
        // loader, which getClassLoader reports as null.
        URL configFileURL = AbstractServiceConfig.class.getClassLoader() != null ? AbstractServiceConfig.class.getClassLoader().getResource(
                configFileName) : ClassLoader.getSystemClassLoader().getResource(configFileName);
        if (_logger.isDebugEnabled()) {
            _logger.debug("configFileURL = " + configFileURL);
        }

        // If no resource matches, configFileURL is null and openStream throws a
        // NullPointerException, which the catch below reports as a read error.
        try (InputStream inputStream = configFileURL.openStream();) {
            if (inputStream == null) {
                final String errorMessage = _resources.getString("AbstractServiceConfig.file.not.found", configFileName);
                _logger.error(errorMessage);
                throw new CoreException(errorMessage);
            }

            props.load(inputStream);

            final String configFileKey = serviceId + "." + "configFileName";
            // Any configFileName entry in the file is dropped with a warning, so the stored value
            // always records the name actually loaded.
            if (props.containsKey(configFileKey)) {
                _logger.warn(_resources.getString("AbstractServiceConfig.unexpected.property", configFileKey,
                        props.get(configFileKey), configFileName));
                props.remove(configFileKey);
            }
            props.put(serviceId + "." + "configFileName", configFileName);

        } catch (Exception e) {
            final String errorMessage = _resources.getString("AbstractServiceConfig.file.read.error", configFileName);
            _logger.error(errorMessage, e);
            throw new CoreException(errorMessage, e);
        }

        // Check if there is an existing umfId for this service
        String umfId = props.getProperty(serviceId + "." + "umfId");

        // Check if this umfId is not missing in the config file.
        UUID uuid = null;
        File configFile = null;
        // A new UUID is only generated and persisted when the file has no usable umfId, so later
        // loads reuse the same identity.
        if (umfId == null || umfId.length() == 0) {
            uuid = UUID.randomUUID();
            props.put(serviceId + "." + "umfId", uuid.toString());

            try {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("configFilePath URI = " + configFileURL.toURI());
                }
                // Turning the URL into a File only works when the resource is a plain file on
                // disk; a resource inside a jar does not give a usable file path here.
                configFile = new File(configFileURL.toURI());
            } catch (URISyntaxException e) {
                final String errorMessage = _resources.getString("AbstractServiceConfig.file.read.error", configFileName);
                _logger.error(errorMessage, e);
                throw new CoreException(errorMessage, e);
            } catch (IllegalArgumentException e) {
                // The resource is not a plain file on disk, so the new UUID is kept in memory only.
                _logger.warn("Config file " + configFileName + " is not a plain file; generated umfId is not persisted.", e);
            }
        }

        // Update the file with the new UUID
        if (configFile != null && umfId == null) {
            appendUmfIdToConfigFile(serviceId, uuid, configFile);
        } else if (configFile != null && umfId.length() == 0) {
            updateUmfIdInConfigFile(serviceId, uuid, configFile);
        }

        // Hang on to the bag of properties
        return props;
    }
    
    private static void appendUmfIdToConfigFile(String serviceId, UUID uuid, File configFile) {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(configFile, true));) {
            out.newLine();
            out.append("#");
            out.newLine();
            out.append("# Generated by UMF on " + new SimpleDateFormat().format(new Date()));
            out.newLine();
            out.append("#");
            out.newLine();

            out.append(serviceId + "." + "umfId" + "=" + uuid.toString());
            out.newLine();
        } catch (IOException e) {
            final String msg = _resources.getString("AbstractServiceConfig.file.update.error", configFile.getName());
            _logger.error(msg, e);
            throw new CoreException(msg, e);
        }
    }
    
    private static void updateUmfIdInConfigFile(String serviceId, UUID uuid, File configFile) {
        boolean bUmfIdLineFound = false;
        // The temporary file sits beside the original, named by the absolute path plus a random
        // double, and the loop retries until the name is unused.
        String newConfigFilePath = configFile.getAbsolutePath() + Math.random();
        File newConfigFile = new File(newConfigFilePath);
        while (newConfigFile.exists()) {
            newConfigFilePath = configFile.getAbsolutePath() + Math.random();
            newConfigFile = new File(newConfigFilePath);
        }

        try (BufferedReader br = new BufferedReader(new FileReader(configFile));
            BufferedWriter bw = new BufferedWriter(new FileWriter(newConfigFilePath));) {            
            String line = null;
            while ((line = br.readLine()) != null) {
                // Any line starting with the key prefix is replaced, including comments-free
                // variants such as "svc.umfIdOld", so every matching line gets the new UUID.
                if (line.startsWith(serviceId + "." + "umfId")) {
                    bUmfIdLineFound = true;
                    bw.write(serviceId + "." + "umfId" + "=" + uuid.toString());
                    bw.newLine();
                } else {
                    bw.write(line);
                    bw.newLine();
                }
            }

            // No trailing newline is written here, unlike the replaced-line branch.
            if (!bUmfIdLineFound) {// umfId entry was missing in the config file
                bw.write(serviceId + "." + "umfId" + "=" + uuid.toString());
            }
        } catch (FileNotFoundException e) {
            final String msg = _resources.getString("EndpointConfigImpl.config.update.failed.fileNotFound", configFile.getAbsolutePath());
            _logger.error(msg, e);
            throw new CoreException(msg, e);
        } catch (IOException e) {
            final String msg = _resources.getString("EndpointConfigImpl.config.update.failed", configFile.getAbsolutePath());
            _logger.error(msg, e);
            throw new CoreException(msg, e);
        }

        // The original is deleted before the rename, so if the rename then fails, only the
        // temporary file holds the configuration.
        boolean bSuccess = configFile.delete();
        if (!bSuccess) {
            _logger.warn(_resources.getString("AbstractServiceConfig.file.delete.error", newConfigFile.getAbsolutePath()));
        }

        bSuccess = newConfigFile.renameTo(configFile);
        if (!bSuccess) {
            _logger.warn(_resources.getString("AbstractServiceConfig.file.delete.error", newConfigFile.getAbsolutePath()));
        }
    }
    
    /**
     * Convert the transport types string from a configuration file or environment variable into a type safe
     * TransportType set.
     * 
     * @param transportTypesProperty the string value for the transport types as described in a configuration file or
     *        environment variable.
     * @param resources Resource helper from the caller's bundle.
     * @param messageKey the message key to use for the error message if the {@code transportTypesProperty} value does
     *        not map to a supported TransportType.
     * @param transportPropertyKey the property key into the string declaring the transport types.  It will be included
     *        in the translated message.
     * @return the type safe Set<TransportType> description of the property string.
     * 
     * @throws CoreException if the {@code transportTypesProperty} contains an unsupported value.
     */
    public static Set<TransportType> parseTransportTypesProperty(String transportTypesProperty, AbstractResourceHelper resources,
            String messageKey, String transportPropertyKey) {
        Set<TransportType> transports = null;

        // A null or blank property gives an empty set, never null.
        if (transportTypesProperty == null || transportTypesProperty.trim().length() == 0) {
            // No specified transport types
            transports = new HashSet<>();
        } else {
            // At least one transport type was specified
            transports = new HashSet<>();
            // Splits on a pipe with optional surrounding whitespace, so "A | B|C" gives three
            // entries; duplicates collapse in the set.
            String[] transportTypeStrs = transportTypesProperty.trim().split(STRING_ARRAY_PATTERN);
            for (String typeStr : transportTypeStrs) {
                TransportType transportType = TransportType.getTransportType(typeStr);
                if (transportType == null) {
                    // Source transport type is not supported
                    String errorMsg = resources.getString(messageKey, typeStr, transportPropertyKey);
                    _logger.error(errorMsg);
                    throw new CoreException(errorMsg);
                }
                transports.add(transportType);
            }
        }
        // Returned the filled set of transport types.
        return transports;
    }
    
    /**
     * Get the topic domain ID from the environment variable or from the configuration property.
     * 
     * @param propertyKey the configuration property key used to access the topic domain ID to override when loading an
     *        environment variable.
     * @param defaultDomainId the default domain ID to return if the property is not found.
     * @return the retrieved property, or the default domain ID if it is not found.
     * @throws CoreException if the configured value is not a non-negative integer.
     */
    protected int loadDomainId(String propertyKey, int defaultDomainId) {
        final boolean isDebugEnabled = _logger.isDebugEnabled();
        if (isDebugEnabled) {
            _logger.debug("In loadDomainId()");
        }

        // Check if we are supposed to override the topic domain ID from an environment variable.
        boolean useEnvVar = Boolean.parseBoolean(getStringValue(PROPKEY_USE_ENV_VAR));

        // If the environment variable is to be used to override the configured property, check for it now.
        if (useEnvVar) {
            try {
                // See if we have an override environment variable to use.
                String domainIdStr = System.getenv(ENV_VAR_TOPIC_DOMAIN_ID);
                if (domainIdStr != null && domainIdStr.length() > 0) {
                    // The environment variable overrides the configured property.

                    // Parse the property into an integer value.
                    final int domainId = Integer.parseInt(domainIdStr);

                    // Log that the topic domain ID was overridden by the environment variable (so we can detect the
                    // environment variable was processed).
                    _logger.info("Overriding domain ID with environment variable " + ENV_VAR_TOPIC_DOMAIN_ID + "="
                            + domainId);

                    // Return it and exit
                    return domainId;
                }
            }
            catch (NumberFormatException | SecurityException | NullPointerException e) {
                // If we failed on loading the environment variable, just log it and proceed to the configured property.
                _logger.warn("Load environment variable " + ENV_VAR_TOPIC_DOMAIN_ID + " failed with "
                        + e.getClass().getName() + ".  Using specified domain ID.");
            }
        }

        // Not using the environment variable override, so retrieve the configured topic domain ID
        String domainIdStr = getStringValue(propertyKey);
        // A configured value must be a non-negative integer, otherwise a CoreException is thrown;
        // only a missing key uses the default.
        if (domainIdStr != null) {
            try {
                int newDomainId = Integer.parseInt(domainIdStr);
                if (newDomainId < 0) {
                    final String errorMessage = _resources.getString("AbstractServiceConfig.topic.domainIdInvalid");
                    _logger.error(errorMessage);
                    throw new CoreException(errorMessage);
                }
                return newDomainId;
            } catch (NumberFormatException e) {
                final String errorMessage = _resources.getString("AbstractServiceConfig.topic.domainIdInvalid");
                _logger.error(errorMessage, e);
                throw new CoreException(errorMessage, e);
            }
        }

        return defaultDomainId;
    }
    
    /**
     * Extract the property as an int value.  If it is missing or unparseable, return the default value.
     * 
     * @param propertyKey the property key to use for the extraction, which will be prefixed with the service ID for
     *        multipart service configurations.  Mandatory.
     * @param defaultValue the default value to use if the property is not present or is unparseable.
     * @return the integer value associated with the property key, or the {@code defaultValue} if the value is not
     *         present, or is unparseable.
     */
    protected int getIntValue(String propertyKey, int defaultValue) {
        // Unlike loadDomainId, a bad value here is only logged and the default is returned, e.g.
        // "12x" with default 5 gives 5.
        String intStr = getStringValue(propertyKey);
        if (isNullOrEmpty(intStr)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            String errorMessage = _resources.getString("AbstractServiceConfig.property.invalidInteger", propertyKey,
                    intStr, defaultValue);
            _logger.error(errorMessage, e);
            return defaultValue;
        }
    }
}
