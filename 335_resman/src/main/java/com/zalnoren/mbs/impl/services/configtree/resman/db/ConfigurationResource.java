package com.zalnoren.mbs.impl.services.configtree.resman.db;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A configuration resource class. Contains the XML description of a configuration
 * bound to a bundle and a configuration type, together with its version and
 * imported flag.
 * @see TypeResources
 */

public class ConfigurationResource implements Externalizable  {
  
  private long bid;
  private String type;
  private String xml;
  private String version;
  private boolean imported;

  public ConfigurationResource() {
  }

  /**
   * Creates constant ConfigurationResource.
   * @param bid The id of the configuring bundle.
   * @param xml The XML description of the configuration for the bundle.
   * @param type The configuration type associated with the resource.
   * @param version The version of the resource.
   * @param imported The imported flag of the resource.
   */
  public ConfigurationResource(long bid, String xml, String type,
      String version, boolean imported) {
    this.bid = bid;
    this.xml = xml;
    this.type = type;
    this.version = version;
    this.imported = imported;
  }

  /**
   * Returns the bundle id of the bundle to which the current resource is attached.
   * @return ID of bundle
   */
  public long getBundleID() {
    return bid;
  }

  /**
   * Returns the XML, which represents the configuration of the resource.
   * @return XML description of the resource.
   * @see #getType()
   */
  public String getXML() {
    return xml;
  }

  /**
   * Returns the configuration type of the current resource.
   * @see #ConfigurationResource(long, String, String, String, boolean)
   * @return type of the resource.
   */
  public String getType() {
    return type;
  }

  /**
   * Returns the version of the resource.
   * @return version of the resource.
   * @see #ConfigurationResource(long, String, String, String, boolean)
   */
  public String getVersion() {
    return version;
  }

  /**
   * Checks whether the resource is marked as imported.
   *
   * @return the imported flag
   * @see #ConfigurationResource(long, String, String, String, boolean)
   */
  public boolean isImported() {
    return imported;
  }

  /**
   * Marks the resource with the imported flag.
   * @param imported flag
   */
  public void setImported(boolean imported) {
    this.imported = imported;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.util.io.Externalizable#writeObject(java.io.OutputStream)
   */
  public void writeObject(OutputStream out) throws Exception {
    // Field order is the wire format and must match readObject exactly; changing it would make
    // stored data unreadable.
    PDataStream.writeLong(bid, out);
    PDataStream.writeUTF(xml, out);
    PDataStream.writeUTF(type, out);
    // The version is written with writeString rather than writeUTF, matching the readString call
    // in readObject.
    PDataStream.writeString(version, out);
    PDataStream.writeBoolean(imported, out);
  }

  /* (non-Javadoc)
   * @see com.zalnoren.util.io.Externalizable#readObject(java.io.InputStream)
   */
  public void readObject(InputStream in) throws Exception {
    bid = PDataStream.readLong(in);
    xml = PDataStream.readUTF(in);
    type = PDataStream.readUTF(in);
    version = PDataStream.readString(in);
    imported = PDataStream.readBoolean(in);
  }
 
}
