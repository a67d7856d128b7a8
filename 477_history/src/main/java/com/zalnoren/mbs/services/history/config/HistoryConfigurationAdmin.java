package com.zalnoren.mbs.services.history.config;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.history.HistoryException;

import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * {@link HistoryConfigurationAdmin} maintains the history configurations.
 * <br>
 * Provides an API for reading, creating, updating and deleting configurations.
 */
@Item
@Name("History Configuration Admin")
@Version("1.1.0")
@Description("Maintains the history configurations.")
@ProviderType
public interface HistoryConfigurationAdmin extends FunctionalItem {

    /**
     * Defines the metadata name of database management operation for adding a new configuration.
     */
    String ADD_CONFIGURATION = "addConfiguration";

    /**
     * Defines the metadata name of database management operation for updating an existing configuration.
     */
    String UPDATE_CONFIGURATION = "updateConfiguration";

    /**
     * Defines the metadata name of database management operation for removing configurations.
     */
    String REMOVE_CONFIGURATION = "removeConfiguration";

    /**
     * Defines the well known functional item unique identifier.
     */
    String HISTORY_CONFIGURATION_ADMIN_UID = "history:configuration:admin";

    /**
     * {@link OperationEventProperty} for configuration id (uses {@link #ADD_CONFIGURATION}, {@link #UPDATE_CONFIGURATION}
     * and {@link #REMOVE_CONFIGURATION} operations).
     * <table border="1">
     * <tr><td colspan='2'><b>Supported properties</b></td></tr>
     * <tr><td>{@link #CONFIGURATION_ID}</td><td>Specifies the mandatory id of the created entry.</td></tr>
     * <tr><td>{@link #CONFIGURATION_GROUP}</td><td>Specifies the mandatory group of the created entry.</td></tr>
     * <tr><td>{@link #CONFIGURATION_NAMESPACE_PATTERN}</td><td>Specifies the optional namespace pattern of the created entry.</td></tr>
     * <tr><td>{@link #CONFIGURATION_TOKEN_PATTERNS}</td><td>Specifies the optional tokens patterns of the created entry.</td></tr>
     * <tr><td>{@link #CONFIGURATION_PROPERTIES}</td><td>Specifies the optional properties of the created entry.</td></tr>
     * </table>
     */
    @OperationEventProperty({ADD_CONFIGURATION, UPDATE_CONFIGURATION, REMOVE_CONFIGURATION})
    String CONFIGURATION_ID = "configuration.id";

    /**
     * {@link OperationEventProperty} for configuration group (uses {@link #ADD_CONFIGURATION}, {@link #UPDATE_CONFIGURATION}
     * and {@link #REMOVE_CONFIGURATION} operations).
     * <b>The content of this property is the same as what is specified by {@link #CONFIGURATION_ID} property.</b>
     */
    @OperationEventProperty({ADD_CONFIGURATION, UPDATE_CONFIGURATION, REMOVE_CONFIGURATION})
    String CONFIGURATION_GROUP = "configuration.group";

    /**
     * {@link OperationEventProperty} for configuration namespace pattern (uses {@link #ADD_CONFIGURATION}
     * and {@link #UPDATE_CONFIGURATION} operations).
     * <b>The content of this property is the same as what is specified by {@link #CONFIGURATION_ID} property.</b>
     */
    @OperationEventProperty({ADD_CONFIGURATION, UPDATE_CONFIGURATION})
    String CONFIGURATION_NAMESPACE_PATTERN = "configuration.namespacePattern";

    /**
     * {@link OperationEventProperty} for configuration tokens (uses {@link #ADD_CONFIGURATION}
     * and {@link #UPDATE_CONFIGURATION} operations).
     * <b>The content of this property is the same as what is specified by {@link #CONFIGURATION_ID} property.</b>
     */
    @OperationEventProperty(value = {ADD_CONFIGURATION, UPDATE_CONFIGURATION}, type = {Map.class, String.class})
    String CONFIGURATION_TOKEN_PATTERNS = "configuration.tokenPatterns";

    /**
     * {@link OperationEventProperty} for configuration properties (uses {@link #ADD_CONFIGURATION}
     * and {@link #UPDATE_CONFIGURATION} operations).
     * <b>The content of this property is the same as what is specified by {@link #CONFIGURATION_ID} property.</b>
     */
    @OperationEventProperty(value = {ADD_CONFIGURATION, UPDATE_CONFIGURATION}, type = {Map.class, String.class})
    String CONFIGURATION_PROPERTIES = "configuration.properties";

    /**
     * Returns an existing configuration.
     * @param id the mandatory configuration unique identifier.
     * @return an existing configuration.
     * @throws HistoryException in case no configuration was found or in case of any other error.
     */
    @Operation
    @Description("Returns an existing configuration.")
    HistoryConfiguration getConfiguration(@Description("Mandatory configuration unique identifier.") String id) throws HistoryException;

    /**
     * Returns all configurations for the given filter.
     * @param filter the optional configurations LDAP filter defined by configuration.id and configuration.group keys.
     * @return all configurations that correspond to the given filter.
     * @throws HistoryException in case of any error.
     */
    @Operation
    @Description("Returns all configurations for the given filter.")
    Set<HistoryConfiguration> getConfigurations(@Description(
        "Optional configurations LDAP filter defined by configuration.id and configuration.group keys. If it's missed, all configurations are returned.")
            String filter) throws HistoryException;

    /**
     * Adds a new configuration and returns the configuration unique identifier.
     * @param group the mandatory configuration group.
     * @param namespacePattern the optional configuration namespace pattern.
     * @param tokenPatterns the optional configuration token patterns.
     * @param properties the optional configuration properties.
     * @return the configuration unique identifier.
     * @throws HistoryException in case of any error.
     */
    @Operation
    @OperationEvent
    @Description("Adds a new configuration and returns the configuration unique identifier.")
    String addConfiguration(@Description("Mandatory configuration group.")
                            @Regex("[a-zA-Z0-9_.-]+(\\/[a-zA-Z0-9_.-]+)*") String group,
                            @Description("Optional configuration namespace pattern.") String namespacePattern,
                            @Description("Optional configuration token patterns.") Map<String, String> tokenPatterns,
                            @Description("Optional configuration properties.") Map<String, String> properties) throws HistoryException;

    /**
     * Updates an existing configuration.
     * @param id the mandatory configuration id.
     * @param namespacePattern the optional configuration namespace pattern.
     * @param tokenPatterns the optional configuration token patterns.
     * @param properties the optional configuration properties.
     * @throws HistoryException in case no configuration was found or in case of any other error.
     */
    @Operation
    @OperationEvent
    @Description("Updates an existing configuration.")
    void updateConfiguration(@Description("Mandatory configuration unique identifier.") String id,
                             @Description("Optional configuration namespace pattern.") String namespacePattern,
                             @Description("Optional configuration token patterns.") Map<String, String> tokenPatterns,
                             @Description("Optional configuration properties.") Map<String, String> properties) throws HistoryException;

    /**
     * Removes the configuration, which is selected by the given unique identifier.
     * @param id the mandatory configuration unique identifier.
     * @throws HistoryException in case no configuration was found or in case of any other error.
     */
    @Operation
    @OperationEvent
    @Description("Removes the configuration, which is selected by the given unique identifier.")
    void removeConfiguration(@Description("Mandatory configuration unique identifier.") String id) throws HistoryException;

}
