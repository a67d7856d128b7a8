/*
 * Wraps an OSGi UPnPDevice and its registration property map for export, deriving a device type
 * and version from the UPnP.device.type property, an encoded UDN, and an identifier from
 * SSDPClient.genSID. The constructor wraps each service of the source in an ExportedService that
 * points back to this device. Embedded devices and the OSGi service reference are not set by the
 * constructor; callers attach them later through their setters. The HTML resource methods pass
 * calls on to the source only when it implements UPnPHTMLResource or UPnPHTMLResourceEx, and
 * otherwise return null or -1.
 */
package com.zalnoren.mbs.impl.services.upnp.export.api;

import com.zalnoren.mbs.impl.services.upnp.export.SSDPClient;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.mbs.services.upnp.export.UPnPHTMLResource;
import com.zalnoren.mbs.services.upnp.export.UPnPHTMLResourceEx;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

public class ExportedDevice {
  /**
   * The index of this class in the array with debug properties
   * <code>Logger.dbgProps</code>.
   */
  private static int      ___dbgindex   = Logger
      .addDebugProperty("mbs.upnp.debug.export.ExportedDevice");
  /**
   * Registration properties of the device; the UDN, presentation URL and parent UDN are read from
   * it on each call, not copied into fields.
   */
  private final Map       props;
  private final UPnPDevice  source;
  /**
   * Stays null until setEmbeddedDevices is called.
   */
  private ExportedDevice[] embDevs       = null;
  private ExportedService[] services     = null;
  /**
   * Device passed as the third constructor argument and returned by getParentDevice.
   */
  private final ExportedDevice root;
  private final boolean     extended;
  private final boolean     newEx;
  private final String      version;
  private final String      type;
  private final String      uuid;
  private String            encodedUDN;
  /**
   * Key of the additional DLNA defined property.
   */
  public static final Object  X_DLNADOC   = "X_DLNADOC";

  /**
   * UPnP service reference.
   */
  private      ServiceReference serviceReferance;

  public UPnPDevice getSource() {
    return source;
  }
  public ExportedDevice(final UPnPDevice source, final Map props, final ExportedDevice root) {
    super();
    this.source = source;
    this.extended = source instanceof UPnPHTMLResource;
    this.newEx = source instanceof UPnPHTMLResourceEx;
    // Encoded before setRootURL because the root URL embeds it, as the HTTP server root plus
    // "resource/" plus the encoded UDN plus '/'.
    this.encodedUDN = Shared.encode((String) props.get("UPnP.device.UDN"));
    if(newEx) {
      ((UPnPHTMLResourceEx)source).setRootURL(Shared.httpServer.getRoot(null)
          + "resource/" + encodedUDN + '/');
    }
    this.uuid = SSDPClient.genSID(source, this);
    Object typo = props.get("UPnP.device.type");
    String version = "";
    String type = "";
    // A String[] type value may list several device types; type and version are parsed from each
    // entry.
    if (typo instanceof String[]) {
      String[] t = (String[]) typo;
      if (t != null && t.length > 0) {
        long[] vers = new long[t.length];
        for (int i = 0; i < t.length; i++) {
          try {
            // The text before the last colon becomes the type and the text after it goes to
            // Shared.parseLong; "urn:schemas-upnp-org:device:MediaServer:2" gives type
            // "urn:schemas-upnp-org:device:MediaServer" and the text "2" to parse.
            int pos = t[i].lastIndexOf(':');
            type = t[i].substring(0, pos);
            vers[i] = Shared.parseLong(t[i].substring(pos + 1), 0);
          } catch (StringIndexOutOfBoundsException siobe) {
            Logger.trace(2, "ExportedDevice.java", 89,
                "ExportedDevice", "ExportedDevice",
                "The UPnP device type cannot be parsed: " + t[i], siobe);
            // With no colon, lastIndexOf gives -1, substring(0, -1) throws, and the whole entry
            // becomes the type while its vers slot keeps 0.
            type = t[i];
          }
        }
        // The version is the largest parsed value, starting from 0, so entries ending in ":1" and
        // ":3" give "3", while type keeps the prefix of the last entry only.
        long verx = 0;
        for (int i = 0; i < vers.length; i++) {
          verx = vers[i] > verx ? vers[i] : verx;
        }
        // In the array case a version is always set, even when every entry failed to parse (then
        // "0"); an empty array leaves it "".
        version = String.valueOf(verx);
      }
    } else if (typo instanceof String) {
      String t = (String) typo;
      long ver = 0;
      try {
        int pos = t.lastIndexOf(':');
        type = t.substring(0, pos);
        ver = Shared.parseLong(t.substring(pos + 1), 0);
        version = String.valueOf(ver);
      } catch (StringIndexOutOfBoundsException siobe) {
        Logger.trace(2, "ExportedDevice.java", 108,
            "ExportedDevice", "ExportedDevice",
            "The UPnP device type cannot be parsed: " + t, siobe);
        // Unlike the array case, a plain String without a colon leaves version as "".
        type = t;
      }
    }
    this.version = version;
    this.type = type;
    this.props = props;
    this.root = root;
    // When the source reports no services, services stays null rather than an empty array.
    UPnPService[] se = source.getServices();
    if (se != null) {
      services = new ExportedService[se.length];
      for (int i = 0; i < se.length; i++) {
        services[i] = new ExportedService(se[i], this);
      }
    }
  }
  /**
   * Encodes lazily only if the constructor left encodedUDN null.
   */
  public String getEncodedUDN() {
    return encodedUDN == null ? encodedUDN = Shared.encode(getUDN())
                              : encodedUDN;
  }
  public String getUUID() {
    return uuid;
  }
  public String getHtmlUrl() {
    return (String) props.get("UPnP.presentationURL");
  }
  public boolean isExtended() {
    return extended || newEx;
  }
  public boolean isNewEx() {
    return newEx;
  }
  /**
   * A device counts as root exactly when its properties carry no parent UDN.
   */
  public boolean isRoot() {
    return props.get("UPnP.device.parentUDN") == null;
  }
  public ExportedDevice[] getEmbeddedDevices() {
    return embDevs;
  }
  public void setEmbeddedDevices(final ExportedDevice[] embDevs) {
    this.embDevs = embDevs;
  }
  public ExportedService[] getServices() {
    return services;
  }
  public String getUDN() {
    return (String) props.get("UPnP.device.UDN");
  }
  public String getDeviceType() {
    return type;
  }
  public String getVersion() {
    return version;
  }
  public UPnPIcon[] getIcons(final String locale) {
    return source.getIcons(locale);
  }
  public ExportedDevice getParentDevice() {
    return root;
  }
  public String getPresentationalHTMLResourceName() {
    // UPnPHTMLResource is checked before UPnPHTMLResourceEx, so a source that implements both is
    // served through the first.
    if (extended) {
      return ((UPnPHTMLResource) source).getPresentationalHTMLResourceName();
    } else if (newEx) {
      return ((UPnPHTMLResourceEx) source)
          .getPresentationalHTMLResourceName();
    } else {
      return null;
    }
  }
  public InputStream getResourceInputStream(final String name,
      final String locale) {
    if (extended) {
      return ((UPnPHTMLResource) source).getResourceInputStream(name, locale);
    } else if (newEx) {
      return ((UPnPHTMLResourceEx) source)
          .getResourceInputStream(name, locale);
    } else { return null; }
  }

  public long getResourceSize(final String name, final String locale) {
    // -1 unless the source implements UPnPHTMLResourceEx.
    return !newEx ? -1 : ((UPnPHTMLResourceEx) source)
        .getResourceSize(name, locale);
  }
  public String getResourceMIMEType(final String name) {
    if (this.source instanceof UPnPHTMLResource) {
      return ((UPnPHTMLResource) source).getResourceMIMEType(name);
    } else if (newEx) {
      return ((UPnPHTMLResourceEx) source)
          .getResourceMIMEType(name, null);
    } else { return null; }
  }
  public Dictionary getProperties(final String locale) {
    return source.getDescriptions(locale);
  }

  public String getResourceMIMEType(final String resName, final String locale) {
    // Casts without checking, so callers must use it only when isNewEx() is true.
    return ((UPnPHTMLResourceEx) source).getResourceMIMEType(resName, locale);
  }

  /**
   * Sets the service reference of this device instance.
   *
   * @param child the service reference
   */
  public void setServiceReference(final ServiceReference child) {
    this.serviceReferance = child;

  }

  /**
   * Gets the service reference of this device instance.
   *
   * @return the service reference
   */
  public ServiceReference getServiceReferance() {
    return this.serviceReferance;
  }

  public Map getDefaultProperties() {
    return props;
  }
}
