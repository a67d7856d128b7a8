package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.network.WLANAccessPoint;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * GenericWLAN is a WLAN access point whose properties are queried
 * through scripts.
 */
public class GenericWLAN extends WLANAccessPoint {

  private final String ssid;
  private final String ifaceName;

  public GenericWLAN(String ssid, String ifaceName) {
    this.ssid = ssid;
    this.ifaceName = ifaceName;
  }

  public Dictionary getProperties() {
    Dictionary properties = Scripts.processProperties(Scripts.execScript("WLANAccessPoint_getProperties", new String[]{ //$NON-NLS-1$
                        this.ifaceName, this.ssid}, false));
        if (null == properties) {
          properties = new Hashtable(1, 1);
        }
        /* 
         * Overwrite (!) any possible user specified SSID property: 
         */
        properties.put("SSID", this.ssid);
        return properties;   
    }
    
    public String toString() {
        // Each call runs the properties script again.
        return getProperties().toString();
    }

}
