/*
 * Serialises a ConfigNode tree to a DataOutput and reads it back. Each node is written as its
 * name, then a property count with a key, a type name and a value for each property, then a child
 * count followed by each child in the same layout, recursively. Values are written through the
 * factory that ObjectFactoryTracker picks for the value, and read back through ImportExportUtil's
 * factory by type name. Both sides must therefore know the same type names.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ImportExportUtil;
import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Utility class to support the binary presentation of the configuration tree.
 */
public final class BinUtils {
    
    /**
     * Marker written in place of a null node, a null name, a null property value or a null type
     * name.
     */
    public static final String NULL = "null";
    
    private BinUtils() {
    }
    
    public static ConfigNode readBin(DataInput din) throws IOException {
        String name = null;
        name = din.readUTF();
        // A node with a null name is also written as NULL, so it reads back as a null child.
        if(NULL.equals(name))
            return null;
        ConfigNode cn = new ConfigNode(name);
        int propLen = din.readInt();
        // Zero or negative counts read no entries.
        if( propLen > 0) {
            for (int i = 0; i < propLen; i++) {
                String key = din.readUTF();
                Object value = readObject(din);
                cn.setProperty(key, value);
            }
        }
        int chLen = din.readInt();
        if( chLen > 0) {
            for (int i = 0; i < chLen; i++) {
                ConfigNode child = readBin(din);
                cn.addChild(child);
            }
        }
        
        return cn;
    }
    
    public static void writeBin(String configurableType, ConfigNode cn, DataOutput dout) throws IOException {
        if(cn == null) {
            dout.writeUTF(NULL);
            return;
        }
        if (cn.getName() != null) {
            dout.writeUTF(cn.getName());
        } else {
            dout.writeUTF(NULL);
        }
        if (cn.hasProperties()) {
            dout.writeInt(cn.propertiesSize());
            Iterator it = cn.keys().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Object value = cn.getProperty(key);
                dout.writeUTF(key);
                // A null value is written as the String NULL; CommonObjectFactory's string read
                // case turns that text back into null.
                if(value != null) {
                    writeObject(value, dout);
                } else {
                    writeObject(NULL, dout);
                }
            }
        } else {
            dout.writeInt(0);
        }
        if (cn.getChildrenCount() > 0) {
            dout.writeInt(cn.getChildrenCount());
            Iterator it = cn.children().iterator();
            while (it.hasNext()) {
                ConfigNode child = (ConfigNode) it.next();
                writeBin(configurableType, child, dout);
            }
        } else {
            dout.writeInt(0);
        }
    }
    
    public static void toBinFile(String configurableType, ConfigNode node, OutputStream os) throws IOException {
        DataOutputStream out = null;
        
        out = new DataOutputStream(os);
        // write Configurable as raw binary data
        writeBin(configurableType, node, out);
    }
    
    public static ConfigNode fromBin(InputStream is) throws IOException {
        DataInputStream in = null;
        
        in = new DataInputStream(is);
        // read the node tree
        ConfigNode configNode = readBin(in);
        
        return configNode;
    }
    
    public static Object readObject(DataInput din) throws IOException {
        String type = din.readUTF();
        // A stored NULL type name becomes a null type, which the factory is then asked to accept
        // like any other name.
        if(NULL.equals(type))
            type = null;
        ObjectFactory factory = ImportExportUtil.getObjectFactory();
        if (!factory.isSupported(type)) {
            throw new IOException("Unsupported type: " + type);
        }
        return factory.readObject(type, din);
    }
    
    public static void writeObject(Object value, DataOutput dout) throws IOException {
        // value must not be null, since its class is looked up; writeBin and the map case of
        // CommonObjectFactory pass NULL instead of null.
        ObjectFactory factory = ObjectFactoryTracker.getFactory(value);
        if (factory == null) {
            throw new IOException("Unsupported object: " + value.getClass().getName());
        }
        String type = factory.getConfigTypeName(value);
        dout.writeUTF(type);
        factory.writeObject(type, value, dout);
    }
    
}
