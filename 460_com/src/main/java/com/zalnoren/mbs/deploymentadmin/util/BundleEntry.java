package com.zalnoren.mbs.deploymentadmin.util;

import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.jar.JarEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Version;
import org.osgi.service.deploymentadmin.DeploymentException;

/**
 * Internal framework class.
 */
public class BundleEntry extends ResourceEntry implements Serializable {

	private static final long serialVersionUID = 1L;

    /**
	 * Symbolic name from resource attributes
	 */
	private String symbName;

    /**
     * Version from resource attributes
     */
    private Version version;

    /**
     * Set if a customizer bundle
     */
    private boolean customizer;

    /**
     *  Set if the bundle is updated
     */
    private boolean isUpdated;

    /** Resource processor service PIDs */
    private String[] resourceProcessorPIDs;

    /**
     * The id on its previous startlevel
     */
    private long id = -1;

    public BundleEntry() {
    }

    /**
     * Constructor.
     * @param resourceAttributes The BUndle's manifest attributes.
     */
    public BundleEntry(Dictionary resourceAttributes) throws DeploymentException {
        this(null, resourceAttributes);
    }

    /**
     * Constructor.
     * @param jarEntry - JarEntry from the corresponding JAR stream
     * @param resourceAttributes The Bundle's manifest attributes.
     */
    public BundleEntry(JarEntry jarEntry, Dictionary resourceAttributes) throws DeploymentException {
        super(resourceAttributes, jarEntry);
        init(jarEntry);
    }

    /**
     * Cross-checks the bundle's own manifest against the deployment package entry. If the entry
     * has no Bundle-SymbolicName, the indexOf call fails with a NullPointerException.
     */
    protected void init(JarEntry jarEntry) throws DeploymentException {
        symbName = (String)resourceAttributes.get(DPConstants.BUNDLE_SYMBOLIC_NAME);
        version = Version.parseVersion((String)resourceAttributes.get(DPConstants.BUNDLE_VERSION));
        // Directives after the first ';' are dropped, so "a;singleton:=true" becomes "a".
        int index = symbName.indexOf(';');
        if(index != -1) {
            symbName = symbName.substring(0, index);
        }
        String customizerValue = (String)resourceAttributes.get(DPConstants.CUSTOMIZER);
        // Only "true", in any case, makes a customizer; a missing header gives false.
        customizer = Boolean.valueOf(customizerValue).booleanValue();

        if(jarEntry != null) {
            Dictionary attrs = jarEntry.getAttributes();
            String realSymbName = (String)attrs.get(DPConstants.BUNDLE_SYMBOLIC_NAME);
            // If the bundle has no Bundle-SymbolicName, this stays null and the equals check below
            // throws 457.
            index = (realSymbName != null) ? realSymbName.indexOf(';') : -1;
            if(index != -1) {
                realSymbName = realSymbName.substring(0, index);
            }
            if(!symbName.equals(realSymbName)) {
                throw new DeploymentException(457,
                        "The symbolic name in the deployment package manifest is not the same as the one in the bundle");
            }

            // Both versions go through parseVersion, so the comparison is by parsed value rather
            // than by text.
            Version realVersion = Version.parseVersion((String)attrs.get(DPConstants.BUNDLE_VERSION));
            if(!version.equals(realVersion)) {
                throw new DeploymentException(457,
                        "The version in the deployment package manifest is not the same as the one in the bundle");
            }
        }
    }

    /**
     * Returns symbolic name from resource attributes
     * @return Symbolic name from resource attributes
     */
    public String getSymbName() {
        return symbName;
    }

    /**
     * Returns version from resource attributes
     * @return Version from resource attributes
     */
    public Version getVersion() {
        return version;
    }

    /**
     * Returns true if a customizer bundle
     * @return True if a customizer bundle
     */
    public boolean isCustomizer() {
        return customizer;
    }

    /**
     * Returns an array of the resource processor's service
     * PIDs for the current bundle.
     *
     * @return an array of the service PIDs, or <code>null</code> if none were set
     */
    public String[] getResourceProcessorPIDs() {
    	return resourceProcessorPIDs;
    }

    /**
     * Set the resource processor PIDs for this bundle.
     */
    public void setResourceProcessorPIDs(String[] resourceProcessorPIDs) {
    	this.resourceProcessorPIDs = resourceProcessorPIDs;
    }

    /**
     * Sets the id on its's previous startlevel.
     */
    public void setId(long id){
    	this.id = id;
    }
    
    /**
     * Returns the id on its previous startlevel.
     */
    public long getId(){
    	return id;
    }
    
    /**
     * @return Returns the isUpdated.
     */
    public boolean isUpdated() {
        return isUpdated;
    }
    
    /**
     * Set isUpdated true.
     */
    public void setIsUpdated() {
        this.isUpdated = true;
    }

    /**
     * Must read fields in exactly the order writeObject writes them; a mismatch corrupts every
     * later field.
     */
    @Override
    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.name = readString(in);
        symbName = readString(in);
        pid = readString(in);
        resourceProcessorPIDs = readStringArray(in);
        missing = in.readBoolean();
        version = Version.parseVersion(readString(in));
        customizer = in.readBoolean();
        isUpdated = in.readBoolean();
        id = in.readLong();
        // The attributes arrive as a plain Hashtable and are copied back into an
        // ExternalizableDictionary.
        Hashtable temp = (Hashtable)in.readObject();
        ExternalizableDictionary saved = new ExternalizableDictionary();
        Enumeration tempKeys = temp.keys();
        while (tempKeys.hasMoreElements()) {
            Object nextKey = tempKeys.nextElement();
            Object nextValue = temp.get(nextKey);
            saved.put(nextKey, nextValue);
        }
        resourceAttributes = saved;
    }

    /**
     * version must be set before writing, because its toString is called unconditionally.
     */
    @Override
    public void writeObject(ObjectOutputStream out) throws IOException {
        writeString(out, name);
        writeString(out, symbName);
        writeString(out, pid);
        writeStringArray(out, resourceProcessorPIDs);
        out.writeBoolean(missing);
        writeString(out, version.toString());
        out.writeBoolean(customizer);
        out.writeBoolean(isUpdated);
        out.writeLong(id);
        out.writeObject(copyExtern(resourceAttributes));
    }

    /**
     * Copies the attributes into a plain Hashtable, so the stream holds a standard type.
     */
    protected Hashtable copyExtern(Dictionary attrs) {
        Hashtable toSave = new Hashtable();
        Enumeration keys = attrs.keys();
        while (keys.hasMoreElements()) {
            Object nextKey = keys.nextElement();
            Object nextValue = attrs.get(nextKey);
            toSave.put(nextKey, nextValue);
        }
        return toSave;
    }

    /**
     * Both null and empty arrays are written as -1, so an empty array reads back as null.
     */
    private static void writeStringArray(ObjectOutputStream out, String[] stringArr) throws IOException {
        if(stringArr != null && stringArr.length > 0) {
            out.writeInt(stringArr.length);
            for(int i=0; i < stringArr.length; i++) {
                out.writeUTF(stringArr[i]);
            }
        } else {
            out.writeInt(-1);
        }
    }

    /**
     * Any length of zero or less is read as "no PIDs" and returns null.
     */
    private static String[] readStringArray(ObjectInputStream in) throws IOException {
        int arrayLength = in.readInt();
        if(arrayLength <= 0) {
            return null;
        }
        String[] array = new String[arrayLength];
        for(int i=0; i < arrayLength; i++) {
            array[i] = in.readUTF();
        }
        return array;
    }
}
