package com.zalnoren.mbs.services.knx.dpt;

import java.util.Dictionary;

/**
 * A DPT whose settings can be read and written by property name. This lets custom DPT classes
 * loaded through Creator be configured generically.
 */
public interface CustomDPT extends DPT {
  public String[] getPropertyKeys();
  
  public Object getProperty(String name);

  /**
   * The value arrives as a String and the implementation has to convert it.
   */
  public Object setProperty(String name, String sValue);

  /**
   * @param dict - Dictionary containing names of properties which will be set and their values
   */  
  public void setProperties(Dictionary dict);
}//interface
