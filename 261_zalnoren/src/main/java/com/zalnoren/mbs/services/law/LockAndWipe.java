package com.zalnoren.mbs.services.law;

/**
 * Implementations of LockAndWipe interface can be used for remote 
 * lock and wipe of the device. Implementations are registered in 
 * the OSGi service registry.
 */
public interface LockAndWipe {
  /**
   * Represents a fully locked state. When invoking setLockState(...) 
   * with this parameter the device should be fully locked - no content 
   * can be accessed and no new content can be added.
   */
  public static int STATE_FULLY_LOCK = 1;
  
  /**
   * Represents a partially locked state. When invoking 
   * setLockState(...) with this parameter the device should be 
   * partially locked.
   * Partial lock is vendor specific. It could be implemented by 
   * allowing only PIM services.
   */
  public static int STATE_PARTIALLY_LOCK = 2;
  
  /**
   * Represents an unlocked state.
   */
  public static int STATE_UNLOCK = 3;
  
  /**
   * Returns the current lock state. It should be one of the 
   * states defined by LockAndWipe interface.
   * 
   * @return the current lock state
   * @throws LockAndWipeException if one occurs checking the state
   */
  public int getLockState() throws LockAndWipeException;

  /**
   * Locks or unlocks the device.
   * 
   * @param lockType a state defined by LockAndWipe interface
   * @throws LockAndWipeException if an exception occurs during locking, 
   *         partial locking or unlocking
   */
  public void setLockState(int lockType) throws LockAndWipeException;

  /**
   * Returns an array of items that can be wiped when a  wipe device
   * is required.
   * 
   * @return the wipe items of the LockAndWipe implementation
   * @throws LockAndWipeException if an error occurs while returning 
   * the wipe items
   */
  public WipeItem[] getWipeItems() throws LockAndWipeException;

  /**
   * Causes a factory reset.
   * 
   * @throws LockAndWipeException if an error occurs during reset
   */
  public void factoryReset() throws LockAndWipeException;
}
