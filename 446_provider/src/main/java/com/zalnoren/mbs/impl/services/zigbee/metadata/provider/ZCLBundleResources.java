package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Version;

/**
 * Holds internal information about files, stored in the metadata storage (XML, CSV, etc.)
 * Additionally stores information about the description (XML, CSV, etc.) last modification
 * date, the metadata provider version and the way of prioritizing the stored by the provider descriptions.
 *
 */
public class ZCLBundleResources extends ZCLExternalizable {
     /**
     * Path separator of the DB path.
     */
    private static final String PATH_SEPARATOR = "/";

    /**
     * List of descriptions files, converted to strings by the pathToString() method
     */
    private List resources;

    /**
     * The time when the description has been modified for the last time.
     */
    private long lastModified;

    /**
     * The version of the provider
     */
    private Version version;

    /** 
     * True value of this field envolves this provider is default and
     * if there would be duplicate description from another provider, then this provider's
     * description would be used and the other would be ignored and logger.
     */
    private boolean isDefaultProvider;

    /**
     * The name of the provider
     */
    private String providerName;

    /**
     * Creates a ZigBee bundle resources related DB.
     */
    ZCLBundleResources() {
    }

    /**
     * Creates a ZigBee bundle resources related DB.
     *
     * @param dbPath The db path the object will be registered in.
     *
     * @throws IOException If the DB cannot be restored.
     * 
     * @see com.zalnoren.mbs.impl.services.zigbee.metadata.provider.ZCLExternalizable
     */
    ZCLBundleResources(String[] dbPath) throws IOException {
        super(dbPath);
    }


    /**
     * Adds a resource path to the list of resources.
     *
     * @param resDBPath The DB path of the resource.
     */
    public void addResource(String[] resDBPath) {
        // Paths are held as "/"-joined strings so the list can be written as plain strings.
        if (resources == null) {
            resources = new ArrayList();
        }
        resources.add(pathToString(resDBPath));
    }
    /**
     * Return the DB paths of the bundle resources.
     *
     * @return the DB paths of the bundle resources in case at least one resource is registered for the bundle or null
     * otherwise.
     * 
     */
    public String[][] getResourcesPaths() {
        // Returns null, not an empty array, when there are no resources.
        if (resources == null || resources.size() == 0) {
            return null;
        }
        String[][] resPaths = new String[resources.size()][];
        for (int i = 0; i < resPaths.length; i++) {
            // Empty path segments are lost on the way back, since StringTokenizer skips them; a
            // segment containing "/" is split in two.
            resPaths[i] = stringToPath((String) resources.get(i));            
        }
        return resPaths;
    }

    /**
     * Sets the last modification time
     *
     * @param lastModified The new value for the last modification time field.
     * 
     */
    void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns the version of the provider
     *
     * @return The version of the provider.
     * 
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Sets the Version of the provider
     * 
     * @param version The new value for the version field.
     * 
     */
    void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Returns a boolean value indicating whether this provider is marked as
     * default, if there would be duplicate description from another provider,
     * then this provider's description would be used and the other would be
     * ignored and logger.
     *
     * @return <code>true</code> if the provider is marked as default provider;
     * <code>false</code> otherwise.
     * 
     */
    public boolean isDefaultProvider() {
        return isDefaultProvider;
    }

    /**
     * In case this field is set to true and a resource registered to this
     * provider exists in DB marked priority, then this resource is ignored,
     * otherwise the new one is used.
     *
     * @param isDefaultProvider True when the resource has priority over
     * resources with same ids and versions, and false otherwise.
     * 
     */
    void setDefaultProvider(boolean isDefaultProvider) {
        this.isDefaultProvider = isDefaultProvider;
    }

    /**
     * Returns the name of the provider
     *
     * @return The name of the provider.
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * Sets the name of the provider
     * 
     * @param providerName The new value for the name field.
     */
    void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * {@inheritDoc}
     */
    public void readObject(InputStream is) throws Exception {
        int size = PDataStream.readInt(is);
        // An empty list is read as null, matching getResourcesPaths, which gives null for both.
        if (size == 0) {
            resources = null;
        } else {
            resources = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                resources.add(PDataStream.readString(is));
            }
        }
        // Older records end after the resource list, so each later field is read in its own try
        // and left at its default if the read fails.
        try { // to support backwards
            lastModified = PDataStream.readLong(is);
        } catch (Exception e) {
        }
        
        // The version is stored as a string; a null or blank string leaves the version null.
        try { //  to support backwards the field will store string of the version
            String versionStr = PDataStream.readString(is);
            if (versionStr != null && versionStr.trim().length() != 0) {
                // An unparsable version string is swallowed by the catch below, leaving the
                // version null.
                this.version = Version.parseVersion(versionStr);
            }
        } catch (Exception e) {
        }
        
        try { //  to support backwards
            this.isDefaultProvider = PDataStream.readBoolean(is);
        } catch (Exception ex) {
        }
        
        try { //  to support backwards
            this.providerName = PDataStream.readString(is);
        } catch (Exception ex) {
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeObject(OutputStream os) throws Exception {
        // A null list and an empty list are both written as count 0.
        if (resources == null || resources.size() == 0) {
            PDataStream.writeInt(0, os);
        } else {
            int size = resources.size();
            PDataStream.writeInt(size, os);
            for (int i = 0; i < size; i++) {
                PDataStream.writeString((String) resources.get(i), os);
            }
        }
        // The trailing fields must stay in this order and only be appended to, since readObject
        // treats them as optional from this point on.
        PDataStream.writeLong(lastModified, os);
        // A null version is written as a null string, which readObject turns back into a null
        // version.
        PDataStream.writeString(version == null ? null : version.toString(), os);
        PDataStream.writeBoolean(isDefaultProvider, os);
        PDataStream.writeString(providerName, os);
    }


    /**
     * Converts a zigbee db path into String.
     *
     * @param resDBPath THe db path to be converted.
     *
     * @return a the string version of the db path.
     */
    private static String pathToString(String[] resDBPath) {
        // Each segment gets a leading separator, e.g. {"a","b"} becomes "/a/b".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < resDBPath.length; i++) {
            builder.append(PATH_SEPARATOR).append(resDBPath[i]);
        }
        return builder.toString();
    }


    /**
     * Converts a String into zigbee db path.
     *
     * @param value The string representation of a zigbee db path.
     *
     * @return a the db path.
     */
    private static String[] stringToPath(String value) {
        List pathItems = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(value, PATH_SEPARATOR);
        while(tokens.hasMoreTokens()) {
            pathItems.add(tokens.nextToken());
        }
        String[] path = new String[pathItems.size()];
        pathItems.toArray(path);
        return path;
    }
}
