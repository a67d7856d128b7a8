package com.zalnoren.mbs.impl.services.cameras;

import com.zalnoren.mbs.services.cameras.CameraInfo;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Implementation of the {@link CameraInfo} interface.
*/
public class CameraInfoImpl implements Externalizable, CameraInfo {
    private long               cid;
    private Map                props;
    private DriverInfo         driverInfo;

    /**
    * Create an empty CameraInfo object.
    */
    public CameraInfoImpl() {
    }

    /**
    * Construct a CameraInfo object.
    *
    * @param cid  the camera unique id
    * @param driverInfo the information about driver.
    * @param props  the camera properties
    */
    public CameraInfoImpl(long cid, DriverInfo driverInfo, Map props) {
        this.cid = cid;
        this.driverInfo = driverInfo;
        this.props = props;
    }

    /** {@link CameraInfo#getCameraID()} interfcae implementation. */
    public long getCameraID() {
        return cid;
    }

    /** {@link CameraInfo#getProperties()} interfcae implementation. */
    public Map getProperties() {
        return props;
    }

    /** {@link CameraInfo#getDriverInfo()} interface implementation. */
    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    /**
    * Get a copy of this object.
    *
    * @return CameraInfo a new CemeraInfo object
    * with the same fields as this
    */
    CameraInfoImpl copy() {
        CameraInfoImpl clone = new CameraInfoImpl();
        clone.cid = this.cid;
        // props is copied so the clone's map can be changed independently. driverInfo is shared.
        clone.props = new HashMap(props);
        clone.driverInfo = this.driverInfo;
        return clone;
    }

    /**
     * Get the vendor name of the driver
     * @return String - the vendor name
     */
    String getDriverVendor() {
        return driverInfo.getVendor();
    }

    /**
     * Get the driver version
     * @return String - the driver version
     */
    String getDriverVersion() {
        return driverInfo.getVersion();
    }

    /**
     * Set the driver information for this object
     * @param driverInfo the information about driver
     */
    public void setDriverInfo(DriverInfo driverInfo) {
        this.driverInfo = driverInfo;
    }

    public String toString() {
        // Throws NullPointerException if driverInfo is null, for example on an instance built with
        // the empty constructor.
        return ("id: " + cid +
                " driver info: " + getDriverVendor() + "(" + getDriverVersion() + ")" +
                " props: " + props);
    }

    /** Externalizable interface realization. */
    public void writeObject(OutputStream os) throws Exception {
        // The field order here must match readObject exactly: id, driver vendor, driver version,
        // then the map.
        PDataStream.writeLong(cid, os);
        PDataStream.writeUTF(driverInfo.getVendor(), os);
        PDataStream.writeUTF(driverInfo.getVersion(), os);
        writeMap(props, os);
    }

    /** Externalizable interface realization. */
    public void readObject(InputStream is) throws Exception {
        cid = PDataStream.readLong(is);
        String driverVendor = PDataStream.readUTF(is);
        String driverVersion = PDataStream.readUTF(is);
        // Only vendor and version are kept across serialization. Any other DriverInfo detail is
        // lost.
        driverInfo = new DriverInfoImpl(driverVendor, driverVersion);
        props = readMap(is);
    }

    /**
     * Helper method to remove the specific property from the props map.
     * @param key - the property key
     */
    protected void removeProperty(String key){
        if(props != null){
            props.remove(key);
        }
    }

    private static void writeMap(Map props, OutputStream os) throws Exception {
        int        n = 0;
        // The array is sized for every entry, but only String-to-String entries are filled and
        // written. Other entries are silently dropped.
        String[][] data = new String[ props.size() ][ 2 ];

        for (Iterator iter = props.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry)iter.next();
            Object    key = entry.getKey();

            if (key instanceof String) {
                Object value = entry.getValue();

                if (value instanceof String) {
                    data[ n ][ 0 ] = (String)key;
                    data[ n ][ 1 ] = (String)value;
                    n++;
                }
            }
        }
        PDataStream.writeInt(n, os);
        // Entries are written in reverse order of collection. readMap builds a map, so the order
        // does not matter.
        while (n-- > 0) {
            PDataStream.writeUTF(data[ n ][ 0 ], os);
            PDataStream.writeUTF(data[ n ][ 1 ], os);
        }
    }

    private static Map readMap(InputStream is) throws Exception {
        int n = PDataStream.readInt(is);
        // A load factor of 1 with capacity n holds all n entries without rehashing. A negative n
        // from a corrupt stream makes the HashMap constructor throw.
        Map map = new HashMap(n, 1F);
        while (n-- > 0) {
            map.put(PDataStream.readUTF(is), PDataStream.readUTF(is));
        }
        return map;
    }
}
