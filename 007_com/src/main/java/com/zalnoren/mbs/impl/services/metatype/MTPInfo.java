/*
 * Describes one metatype XML found for a bundle and writes or reads its persistent part through
 * the Externalizable stream methods. Only name, type, version, xmlLocation, id, external and
 * configOnly are stored, in that order. Bundle, bundleId and pid are not written, so readObject
 * leaves them at their defaults.
 */
package com.zalnoren.mbs.impl.services.metatype;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Bundle;

/**
* Holds information about a bundle's metatype XML.
*/
class MTPInfo implements Externalizable {
	Bundle bundle;   
	long bundleId;
	String pid;
	String type;
	String name;
	String version;
	String xmlLocation;
	boolean external;
	int id = -1;
	boolean configOnly = false;

	// 0 for the standard OSGI-INF/metatype location, 1 otherwise
	int getXMLType () {
	    // Uppercasing both sides makes the match case-insensitive. Example:
	    // "bundle/osgi-inf/metatype/a.xml" gives 0, while "res/meta.xml" gives 1.
	    return (xmlLocation.toUpperCase().indexOf("OSGI-INF/metatype".toUpperCase()) != -1) ?
                0 : 1;
    }

	public void writeObject(OutputStream os) throws Exception {
	    PDataStream.writeString (name, os);
	    PDataStream.writeString (type, os);
	    PDataStream.writeString (version, os);
	    PDataStream.writeString (xmlLocation, os);
	    PDataStream.writeInt    (id, os);
      PDataStream.writeBoolean (external, os);
      PDataStream.writeBoolean (configOnly, os);
	  }
	  
	/**
	 * Reads fields in the same order writeObject writes them; any change must be made in both
	 * methods.
	 */
	public void readObject(InputStream is) throws Exception {	    
	    name = PDataStream.readString  (is);
	    type = PDataStream.readString  (is);
    if (type != null)
      type.intern();
	    version = PDataStream.readString  (is);
	    xmlLocation = PDataStream.readString  (is);
	    id = PDataStream.readInt     (is);
      external = PDataStream.readBoolean (is);
      try {
        // Older data ends before this field. The IOException from the short stream is swallowed,
        // so configOnly keeps its false default.
        configOnly = PDataStream.readBoolean (is); // could be missing in legacy data
      } catch (IOException e) {
      } //ignore: default is false just set
	}

	public String toString () {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("MTPInfo{pid=").append(pid);
		buffer.append(", name=").append(name);
		buffer.append(", type=").append(type);
		buffer.append(", version=").append(version);
		buffer.append(", xml=").append(xmlLocation);
		buffer.append(", bundleId=").append(bundleId);
		buffer.append(", ID=").append(id);
    buffer.append(", external :").append(external);
		buffer.append("}");
		return buffer.toString();
	};
}
