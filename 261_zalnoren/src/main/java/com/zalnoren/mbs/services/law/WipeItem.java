package com.zalnoren.mbs.services.law;

/**
 * WipeItems are registered with "family"s of items. For 
 * example, one WipeItem may be the storage card removal, 
 * another - PIM data and etc.
 */
public interface WipeItem {
  /**
   * Returns the name of the wipe item (e.g Call History, 
   * Speed Dials, Contacts, etc). 
   * 
   * @return the name of the wipe item
   */
  public String getName();
  
  /**
   * Perform wipe.
   * 
   * @throws LockAndWipeException if the wipe operation fails
   */
  public void wipe() throws LockAndWipeException;
}
