package com.zalnoren.mbs.impl.services.configtree.resman;

import com.zalnoren.mbs.impl.services.configtree.resman.db.BundleResources;
import com.zalnoren.mbs.impl.services.configtree.resman.db.ConfigResourcesDBStorage;
import com.zalnoren.mbs.impl.services.configtree.resman.db.ConfigurationResource;
import com.zalnoren.mbs.impl.services.configtree.resman.db.TypeResources;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.hash.HashLongObjNS;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Iterator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.Version;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Provides functionality for importing the implicitly declared configurations of a bundle.
 * The bundle developer can specify one or more configuration resource files in the manifest file of the bundle.
 * Such bundle must have header MF_HEADER_CONFIG_TREE in the manifest file.
 * The format of this header is the following:
 * <br><code>ConfigTree: xml=&lt;resource&gt; [;type=&lt;configurable type&gt; [;version=&lt;x>.&lt;y>.&lt;z>]]</code>
 * <br>The "xml" attribute specifies the configuration resource of the bundle.
 * The "type" attribute is optional and specifies type of the configuration.
 * This value usually is the same as the name of the xml resource, but if not, the "type" is must be defined.
 * The "version" attribute is optional and is in free form.
 * For example, the "xml" resource file <code>configs/conf_name_1.0.0.xml</code> that holds configuration of type
 * <code>tp</code> of it version 2.3.0 can be declared in MF header as follows:
 * <br><code>
 * ConfigTree: xml=configs/conf_name.xml,
 *             xml=configs/conf1.xml;type=conf1,
 *             xml=configs/conf_name_1.0.0.xml;type=tp;version=2.3.0
 * </code>
 */
public class ConfigTreeResourcesManager implements SynchronousBundleListener, ServiceTrackerCustomizer {
	private static final int LOG_LEVEL = Log.RESOURCE_MANAGER_LEVEL;
    /**
     * Manifest header.
     */
    private static final String MF_HEADER_CONFIG_TREE = "ConfigTree";
    /**
     * Filter for Configurable services that have a configurable type property.
     */
    private static final String FILTER = "(&(" + Constants.OBJECTCLASS + '=' + Configurable.class.getName() +
    		")(" + "configurable_type" + "=*))";
    /**
     * Configurable bundle ids to resources map.
     */
    private final HashLongObjNS bundleConfigResources;
    /**
     * The ConfigTreeAdmin service.
     * The value is <code>null</code> after the manager is stopped.
     */
    private ConfigTreeAdmin configTreeAdmin;
    
    private final BundleContext bc;
    /**
     * Storage of the configuration resources.
     */
    private final ConfigResourcesDBStorage db;
    /**
     * The xml type. Constant "xml".
     */
    private static final String XML = "xml";
    /**
     * The configuration type. Constant "type".
     */
    private static final String TYPE = "type";
    /**
     * The configuration version. Constant "version".
     */
    private static final String VERSION = "version";
    /**
     * Synchronization object
     */
    private final Object lock;
    /**
     * Tracker of the Configurable services.
     */
    private ServiceTracker configurableServiceTracker;
    /**
     * Create manager.
     * @param bc BundleContext
     * @param configTreeAdmin {@link ConfigTreeAdmin}
     * @param dbManager {@link DBManager}
     * @throws IOException in case of an IO error.
     */
    public ConfigTreeResourcesManager(BundleContext bc, ConfigTreeAdmin configTreeAdmin, DBManager dbManager) throws IOException {
        this.bc = bc;
        // The constructor runs the whole initial import, so a failure here surfaces as an
        // exception to the caller and no manager is kept.
        this.lock = new Object();
        this.configTreeAdmin = configTreeAdmin;
        this.db = new ConfigResourcesDBStorage(dbManager);
        // Previously stored imports are loaded first so that hasResourceEqualVersionImported can
        // skip resources already imported at the same version.
        this.bundleConfigResources = this.db.load();
        //initialize implicit configuration resources management
		importConfigurationResources();
        //initialize type tracker
		addConfigurableTracker();
    }

    private void addConfigurableTracker() {
        try {
            configurableServiceTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
    		configurableServiceTracker.open();
		} catch (InvalidSyntaxException e) {
		    Log.error(LOG_LEVEL, "Unable to register Configurable service tracker with filter: " + FILTER, e);
		}
    }

    /**
     * Close this manager.
     */
    public void stop() {
        if (Log.isDebugOn(LOG_LEVEL)) {
            Log.debug(LOG_LEVEL, "Stop ConfigTreeResourceManager");
        }
        // Clearing configTreeAdmin under the lock makes imports still in progress return at their
        // next check instead of calling the admin.
        synchronized (lock) {
            this.configTreeAdmin = null;
        }
        stopResourcesImporting();
        try {
            db.close();
        } catch (IOException ex) {
            Log.error(LOG_LEVEL, "Error on closing ConfigTreeResource DB", ex);
        }
    }

    private void importConfigurationResources() {
        try {
            // The listener is added before the bundle scan so that a bundle installed during the
            // scan is not missed; such a bundle may be handled twice.
            bc.addBundleListener(this);
        } catch (IllegalStateException ex) {
            // ignore
        }
        final Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].getState() != Bundle.UNINSTALLED) {
                importBundleConfigurationResources(bundles[i]);
            }
        }
    }

    private void stopResourcesImporting() {
        if (configurableServiceTracker != null) {
            configurableServiceTracker.close();
        }
        try {
            bc.removeBundleListener(this);
        } catch (IllegalStateException ex) {
            // ignore
        }
    }
    
    /* (non-Javadoc)
     * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
     */
    public void bundleChanged(BundleEvent event) {
        // Only INSTALLED and UPDATED trigger an import; uninstalled bundles keep their stored
        // entries.
        switch (event.getType()) {
            case BundleEvent.INSTALLED:
            case BundleEvent.UPDATED:
                importBundleConfigurationResources(event.getBundle());
            break;
        }
    }

    /**
     * Import configuration resources of the specified bundle.
     * @param bundle the Bundle
     */
    private void importBundleConfigurationResources(final Bundle bundle) {
        final Dictionary manifest = bundle.getHeaders();
        Object hdr = manifest == null ? null : manifest.get(MF_HEADER_CONFIG_TREE);
        if (hdr == null) {
            return;
        }
        final long bid = bundle.getBundleId();
        if (Log.isDebugOn(LOG_LEVEL)) {
            Log.debug(LOG_LEVEL, "Start parsing " + MF_HEADER_CONFIG_TREE + " manifest header of bundle " + bid);
        }
        final BundleResources installedResources = getBundleResources(bid, hdr.toString());
        if (installedResources.size() == 0) {
            return;
        }
        // This check is made without the lock; importTypeResources checks it again under the lock
        // before each import.
        if (configTreeAdmin == null) {
            if (Log.isDebugOn(LOG_LEVEL)) {
                Log.debug(LOG_LEVEL, "ConfigTreeAdmin is not available and stop parsing manifest of bundle " + bid);
            }
            return;
        }
        final Collection newTypeResources = installedResources.getBundleResources().values();
        for (Iterator iterator = newTypeResources.iterator(); iterator.hasNext();) {
            importTypeResources(bundle, (TypeResources) iterator.next(), true);
        }
    }

    /**
     * Imports the given configuration resources from the bundle.
     * @param bundle the Bundle to import resource from.
     * @param typeRes the specified resources.
     * @param aNewResourceInstalled if <code>true</code> the resource file is new installed.
     */
    private void importTypeResources(final Bundle bundle, TypeResources typeRes, boolean aNewResourceInstalled) {
        InputStream in = null;
        Configurable type = null;
        final long bid = bundle.getBundleId();
        int len = typeRes == null ? 0 : typeRes.size();
        for (int i = 0; i < len; i++) {
            try {
                ConfigurationResource confRes = typeRes.get(i);
                // search for already imported resource with the same version
                if (aNewResourceInstalled && hasResourceEqualVersionImported(bid, confRes)) {
                    continue;
                }
                if (confRes.isImported()) {
                    if (Log.isDebugOn(LOG_LEVEL)) {
                        Log.debug(LOG_LEVEL, "Already imported resource for type '" + confRes.getType() + "' from bundle " + bid +
                                ", resource '" + confRes.getXML() + "', version " + confRes.getVersion());
                    }
                    continue;
                }
                // import resource
                URL entry = null;
                try {
                    // getEntry throws IllegalStateException once the bundle is uninstalled, so the
                    // remaining resources of that bundle are abandoned.
                    entry = bundle.getEntry(confRes.getXML());
                } catch (IllegalStateException e) {
                    if (aNewResourceInstalled && Log.isDebugOn(LOG_LEVEL)) {
                        Log.debug(LOG_LEVEL, "Bundle " + bid + " is uninstalled");
                    }
                    // bundle uninstalled
                    return;
                }
                if (entry == null) {
                    if (aNewResourceInstalled) {
                        Log.error(LOG_LEVEL, "The bundle " + bid + " doesn't have the configuration entry " + confRes.getXML(), null);
                    } else if (Log.isDebugOn(LOG_LEVEL)) {
                        Log.debug(LOG_LEVEL, "The bundle " + bid + " doesn't have the configuration entry " + confRes.getXML());
                    }
                    continue;
                }
                try {
                    in = entry.openStream();
                } catch (IOException e) {
                    Log.error(LOG_LEVEL, "It is not possible to open stream in bundle " + bid + " for configuration entry " + confRes.getXML(), e);
                    continue;
                }
                if (Log.isDebugOn(LOG_LEVEL)) {
                    Log.debug(LOG_LEVEL, "Invoke configuration import from resource '" + confRes.getXML() + "' of bundle " + bid);
                }
                Status status = null;
                boolean imported = false;
                // The admin lookup and import run under the lock so stop() cannot clear
                // configTreeAdmin between the check and the call.
                synchronized (lock) {
                    if (configTreeAdmin == null) {
                        return;
                    }
                    String confType = confRes.getType();
                    type = configTreeAdmin.getConfigurable(confType);
                    if (type != null) {
                        // The stream is only read when the Configurable type is registered;
                        // otherwise imported stays false and the stream is still closed in
                        // finally.
                        status = configTreeAdmin.importConfig(confType, in, XML);
                        imported = true;
                        // Status code 0 is logged as an error, 1 as success, and any other code
                        // only at debug level.
                        switch (status.getStatusCode()) {
                            case 0:
                                Log.error(LOG_LEVEL, status.toString(), null);
                            break;
                            case 1:
                                if (Log.isDebugOn(LOG_LEVEL)) {
                                    Log.debug(LOG_LEVEL, "Imported configuration '" + confRes.getXML() + "' of bundle " + bid, null);
                                }
                            break;
                            default:
                                if (Log.isDebugOn(LOG_LEVEL)) {
                                    Log.debug(LOG_LEVEL, status.toString(), null);
                                }
                            break;
                        }
                    }
                }
                confRes.setImported(imported);
                // Replays of stored resources are written back only when they actually import; new
                // resources are always stored so they can be replayed later.
                if (!aNewResourceInstalled && !imported) {
                   continue;
                }
                // store imported resources to storage
                storeNewConfigResource(bid, confRes, aNewResourceInstalled);
            } finally {
                // The stream is closed on every iteration, including continue and return paths.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {/*ignore*/}
                }
            }
        }
    }

    private void storeNewConfigResource(long bid, ConfigurationResource confRes, boolean addResource) {
        synchronized (lock) {
            // A bundle's first stored resource creates its BundleResources entry on demand.
            BundleResources storedBundleResources = (BundleResources) bundleConfigResources.get(bid);
            if (storedBundleResources == null) {
                storedBundleResources = new BundleResources(0);
                bundleConfigResources.put(bid, storedBundleResources);
            }
            if (addResource) {
                storedBundleResources.add(confRes);
            }
            // Only the changed type's resources are written, not the whole bundle entry.
            db.store(bid, storedBundleResources.getConfigTypeResources(confRes.getType()));
        }
    }

    /**
     * Analyzes new installed resource for which it has already imported resource of the same xml id.
     * @param bid the bundle id of the current resource.
     * @param newTypeRes the installed new resource.
     * @return <code>true</code> if already imported resource of the same version already exists.
     */
    private boolean hasResourceEqualVersionImported(long bid, ConfigurationResource newTypeRes) {
        synchronized (lock) {
            BundleResources storedBundleResources = (BundleResources) bundleConfigResources.get(bid);
            if (storedBundleResources == null) {
                return false;
            }
            String type = newTypeRes.getType();
            TypeResources storedTypeRes = storedBundleResources.getConfigTypeResources(type);
            int len = storedTypeRes != null ? storedTypeRes.size() : 0;
            if (len == 0) {
                return false;
            }
            ConfigurationResource storedResource = null;
            // Scanned from the end so that remove(i) does not shift the indexes still to be
            // visited; only the first match by xml is handled.
            for (int i = len - 1; i >= 0; i--) {
                storedResource = storedTypeRes.get(i);
                // search for the same resource id
                if (storedResource.getXML().equals(newTypeRes.getXML())) {
                    // Versions are compared with OSGi Version; a version that is not in valid
                    // Version format is compared as plain text instead.
                    int ret;
                    try {
                        ret = new Version(newTypeRes.getVersion()).compareTo(new Version(storedResource.getVersion()));
                    } catch (IllegalArgumentException e) {
                        ret = newTypeRes.getVersion().compareTo(storedResource.getVersion());
                    }
                    if (ret == 0) {
                        if (Log.isDebugOn(LOG_LEVEL)) {
                            Log.debug(LOG_LEVEL, "The bundle " + bid + " has the same resource '" + newTypeRes.getXML() + "' with version " + newTypeRes.getVersion());
                        }
                        return true;
                    } else if (ret < 0) {
                        if (Log.isDebugOn(LOG_LEVEL)) {
                            Log.debug(LOG_LEVEL, "The bundle " + bid + " is downgrading resource '" + newTypeRes.getXML() + "' to version " + newTypeRes.getVersion());
                        }
                    } else if (ret > 0) {
                        if (Log.isDebugOn(LOG_LEVEL)) {
                            Log.debug(LOG_LEVEL, "The bundle " + bid + " is upgrading resource '" + newTypeRes.getXML() + "' to version " + newTypeRes.getVersion());
                        }
                    }
                    // remove old resource and insert new one.
                    boolean updateDB = true;
                    // A differing version removes the old entry and returns false, so the caller
                    // imports and stores the new one.
                    storedTypeRes.remove(i);
                    if (storedTypeRes.size() == 0) {
                        storedBundleResources.remove(type);
                        if (storedBundleResources.size() == 0) {
                            bundleConfigResources.remove(bid);
                            db.delete(bid);
                            updateDB = false;
                        }
                        //delete entry
                        storedBundleResources.remove(type);
                        db.delete(bid, type);
                        updateDB = false;
                    }
                    if (updateDB) {
                        db.store(bid, storedBundleResources);
                    }
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Creates and returns the {@link BundleResources} for the specified bundle id.
     * @param bundleID bundle id for error message.
     * @param header from the manifest of the bundle that describes the resources for import.
     * @return a {@link BundleResources} object that describes the resources for import.
     */
    private static BundleResources getBundleResources(long bundleID, String header) {
        // Parses the header character by character with a small state machine. attribute is -1
        // while reading a name, 1 to 3 while reading an xml, type or version value, and 4 after an
        // unknown name until the next ','.
        final BundleResources resources = new BundleResources(0);

        int len = header.length();
        String xml = null;
        String type = null;
        String version = null;
        final StringBuffer sb = new StringBuffer(64);
        boolean quoted = false;
        byte attribute = -1;
        for (int i = 0; i < len; i++) {
            char ch = header.charAt(i);
            // Quotes toggle a literal mode in which ',', ';', '=' and blanks are kept as value
            // characters; the quote characters themselves are dropped.
            if (ch == '"') {
                quoted = !quoted;
                continue;
            }
            if (quoted) {
                sb.append(ch);
                continue;
            }
            // Every control character and blank outside quotes is skipped, so "xml = a.xml" parses
            // the same as "xml=a.xml".
            if (ch <= ' '/* blank ' ', runes 9-13*/) {
                continue;
            }
            switch (ch) {
                // add new resource
                case ',' :
                    // A trailing ',' is only logged; the entry before it is still added.
                    if (i + 1 == len) {
                        Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " must not end with ','");
                    }
                    // read last attribute
                    switch (attribute) {
                        case 1: 
                            xml = sb.toString();
                        break;
                        case 2: 
                            type = sb.toString();
                        break;
                        case 3: 
                            version = sb.toString();
                        break;
                        default : break;
                    }
                    if (attribute == -1) {
                        Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has unexpected ',' position");
                    } else if (attribute != 4) {
                        addConfigResource(bundleID, xml, type, version, resources);
                    }
                    sb.setLength(0);
                    xml = null;
                    type = null;
                    version = null;
                    attribute = -1;
                break;
                case ';' :
                    if (i + 1 == len) {
                        Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " ends with unexpected ';' symbol.");
                    }
                    switch (attribute) {
                        case -1:
                            Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has unexpected ';' position");
                        break;
                        case 1: 
                            xml = sb.toString();
                            attribute = -1;
                        break;
                        case 2: 
                            type = sb.toString();
                            attribute = -1;
                        break;
                        case 3: 
                            version = sb.toString();
                            attribute = -1;
                        break;
                        default: break;
                    }
                    sb.setLength(0);
                break;
                case '=' :
                    String name = sb.toString();
                    // '=' is accepted only after a name; a second '=' inside a value is logged and
                    // the text before it is discarded.
                    switch (attribute) {
                        case -1:
                            if (XML.equalsIgnoreCase(name)) {
                                attribute = 1;
                            } else if (TYPE.equalsIgnoreCase(name)) {
                                attribute = 2;
                            } else if (VERSION.equalsIgnoreCase(name)) {
                                attribute = 3;
                            } else {
                                Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has invalid " + name, null);
                                attribute = 4;
                            }
                        break;
                        case 4:
                            // invalid
                        break;
                        default: 
                            Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has '=' in wrong position.", null);
                        break;
                    }
                    sb.setLength(0);
                break;
                default :
                    sb.append(ch);
            }
        }
        // read last attribute
        switch (attribute) {
            case 1: 
                xml = sb.toString();
            break;
            case 2: 
                type = sb.toString();
            break;
            case 3: 
                version = sb.toString();
            break;
            default : break;
        }
        // An empty header or one ending in ',' leaves attribute at -1, so this is logged and no
        // extra resource is added.
        if (attribute == -1) {
            Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has invalid " + sb.toString());
        } else if (attribute != 4) {
            addConfigResource(bundleID, xml, type, version, resources);
        }
        return resources;
    }
    
    private static void addConfigResource(long bundleID, String xml, String type, String version, BundleResources resources) {
    	if (xml == null) {
            Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has no '" + XML + "' resource specified.", null);
    	} else if (type == null) {
            // The type defaults to the file name without directory or extension, e.g.
            // "configs/conf_name.xml" gives "conf_name".
            type = getResourceName(xml, bundleID);
            if (type.length() == 0) {
                Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has no '" + TYPE + 
                		"' specified or '" + XML + "' resource name is invalid.", null);
            }
    	}
    	// A missing version becomes "0.0.0" so it can be compared with Version.
    	if (version == null) {
    		version = "0.0.0";
    	}
    	// Added even when xml is null or the type could not be derived; those cases are only
    	// logged.
    	final ConfigurationResource imRes = new ConfigurationResource(bundleID, xml, type, version, false);
        resources.add(imRes);
    }
    	
    private static String getResourceName(String xml, long bundleID) {
        int slash = xml.lastIndexOf('/');
        int dot = xml.lastIndexOf('.');
        String type = null;
        try {
            // A dot that comes before the last slash, such as "a.b/c", is not taken as the
            // extension, so the whole file name is used.
            if (dot <= slash) {
                type = xml.substring(slash + 1);
            } else {
                type = xml.substring(slash + 1, dot);
            }
        } catch(StringIndexOutOfBoundsException ex) {
            Log.error(LOG_LEVEL, getMFHeaderDescription(bundleID) + " has no '" + TYPE + 
            		"' specified or '" + XML + "' resource name is invalid.", null);
        }
    	return type;
    }
    
    private static String getMFHeaderDescription(long bundleID) {
        return "The manifest header '" + MF_HEADER_CONFIG_TREE + "' of bundle " + bundleID;
    }

    public Object addingService(ServiceReference reference) {
        Configurable service = null;
        String type = (String) reference.getProperty("configurable_type");

        synchronized(lock) {
            if (configTreeAdmin == null) {
                // The reference is still returned so the tracker keeps tracking the service after
                // the manager is stopped.
                return reference;
            }
            if (type != null) {
            	service = configTreeAdmin.getConfigurable(type);
            }
        }
        
        // A newly registered Configurable triggers replay of stored resources of its type that
        // were not imported yet.
        if (service != null) {
            importStoredTypeConfigurations(type);
        }
        
        return reference;
    }

    /**
     * Import all stored for the specified type implicitly declared configurations.
     * @param type The type of the configurations to import.
     */
    private void importStoredTypeConfigurations(String type) {
        // Iterates the hash table's raw key and value arrays; empty slots have null values and are
        // skipped. This is done without holding lock.
        for (int i = 0, len = bundleConfigResources.keys.length; i < len; i++) {
            long bundleId = bundleConfigResources.keys[i];
            BundleResources bundleRes = (BundleResources) bundleConfigResources.values[i];
            if ( bundleRes != null ) {
                Bundle bundle = bc.getBundle(bundleId);
                if ( bundle != null ) {
                    TypeResources typeRes = bundleRes.getConfigTypeResources(type);
                    importTypeResources(bundle, typeRes, false);
                }
            }
        }
    }

    public void modifiedService(ServiceReference reference, Object service) {}

    public void removedService(ServiceReference reference, Object service) {}

}
