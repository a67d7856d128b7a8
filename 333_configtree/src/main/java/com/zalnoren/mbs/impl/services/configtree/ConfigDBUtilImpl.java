package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigDBUtil;
import com.zalnoren.mbs.services.configtree.ConfigNode;

import java.io.IOException;

/**
 * The implementation of the abstract ConfigDBUtil class.
 * <p>
 * It is used to load, save, delete configurations as well as keep a reference
 * to a configurable object, delegating to ConfigDBUtils.
 */
public class ConfigDBUtilImpl extends ConfigDBUtil {
    
    /**
     * Created in Activator.start before the DBManager tracker is opened.
     */
    public ConfigDBUtilImpl() {
        super();
    }

    /**
     * Calls the corresponding ConfigDBUtils method to keep a link to the
     * configurable object associated with the specified name.
     * @param name the name of the configurable associated with a reference
     * to some object.
     * @param configurable the reference to the object associated with the name
     */
    protected void setBackupImpl(String name, BaseConfigurable configurable) {
        // Every delegate below works on the static ConfigDBUtils state. Activator sets and clears
        // ConfigDBUtils.dbm as the DBManager comes and goes. BackupProviderImpl raises
        // ConfigDBUtils.restore during a restore.
        ConfigDBUtils.setBackup(name, configurable);
    }
    
    /**
     * Calls the corresponding ConfigDBUtils method to load the configuration
     * as a node tree by the specified configurable name and node path.
     * @param configurableName the name to identify the configurable in the
     * configuration tree
     * @param nodePath the path to the node for which the operation is to be done
     * @return the ConfigNode corresponding to the specified path
     */
    protected ConfigNode loadConfigImpl(String configurableName, String[] nodePath)
            throws IOException {
        // IOException from the delegate is passed on unchanged.
        return ConfigDBUtils.loadConfig(configurableName, nodePath);
    }
    
    /**
     * Calls the corresponding ConfigDBUtils method to dispose the
     * configurable corresponding to the name specified as argument.
     * @param configurableName the name to identify the configurable in the
     * configuration tree.
     */
    protected void disposeConfigurableImpl(String configurableName) {
        ConfigDBUtils.disposeConfigurable(configurableName);
    }
    
    /**
     * Calls the corresponding ConfigDBUtils method to save the configuration
     * as a node tree for the specified configurable name and node path.
     * @param configurableName the name to identify the configurable in the
     * configuration tree
     * @param nodePath the path to the node for which the operation is to be done
     * @param configNode the configuration data to be persisted as the root node
     * of the configuration tree.
     */
    protected void saveNodeImpl(String configurableName, String[] nodePath,
            ConfigNode configNode)
            throws IOException, CftException {
        // Both IOException and CftException from the delegate reach the caller unchanged.
        ConfigDBUtils.saveConfig(configurableName, nodePath, configNode);
    }
    
    /**
     * Calls the corresponding ConfigDBUtils method to delete the part of the
     * configuration corresponding to the nodePath.
     * @param configurableName the name to identify the configurable in the
     * configuration tree.
     * @param nodePath the path to the node for which the operation is to be done
     */
    protected boolean deleteNodeImpl(String configurableName, String[] nodePath)
            throws IOException {
        // The delegate's result is returned as is.
        return ConfigDBUtils.deleteConfig(configurableName, nodePath);
    }
    
    /**
     * Calls the corresponding ConfigDBUtils method to check whether a
     * configuration node exists in the configuration tree of a configurable.
     * @param configurableName the name to identify the configurable in the
     * configuration tree.
     * @param nodePath the path to the node for which the operation is to be done
     * @return true if the configuration specified by the nodePath exists,
     * otherwise, false.
     */
    protected boolean hasNodeImpl(String configurableName, String[] nodePath) {
        return ConfigDBUtils.hasConfig(configurableName, nodePath);
    }
    
    /**
     * Calls the corresponding ConfigDBUtils method to set a property
     * in a specified node in the configuration tree of a configurable.
     * @param configurableName the name to identify the configurable in the
     * configuration tree.
     * @param nodePath the path to the node for which the operation is to be done
     * @param name the name of the property to be set in the specified node
     * @param value the value of the property
     */
    protected void setPropertyImpl(String configurableName, String[] nodePath,
            String name, Object value) throws IOException, CftException {
        // The value goes to the delegate unconverted. Its type must be one the registered object
        // factories can write, or BinUtils.writeObject throws.
        ConfigDBUtils.updateConfigProperty(configurableName, nodePath, name,
                value);
    }
    
}
