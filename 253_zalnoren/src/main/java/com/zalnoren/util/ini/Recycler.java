package com.zalnoren.util.ini;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Pool of reusable objects. Objects implementing the Recyclable interface
 * are reset when pooled and reinitialized when reused.
 * 
 */
final class Recycler {
  /**
   * The number of the objects who were recycled.
   */
  protected static int recycleHit = 0;
  /**
   * The number of the objects who were used again.
   */
  protected static int reusageHit = 0;

  /**
   * The initial size of the recycler pool table.
   */
  private static final int INIT_POOL_SIZE = 20;
  
  /**
   * The capacity ensured for a class pool when its capacity is reset to default.
   */
  private static final int INIT_POOL_SIZE_SIZES = 500;
  /**
   * The object pool with the recycled objects.
   */
  private static Map<Class<?>, Vector<Object>> pool = new Hashtable<Class<?>, Vector<Object>>(INIT_POOL_SIZE);

  /**
   * Configured capacities for the classes (for faster access).
   */
  private static Map<Class<?>, Integer> poolSizes = new Hashtable<Class<?>, Integer>(INIT_POOL_SIZE);
  
  /**
   * Default max capacities for all the pools.
   */
  private static int maxCapacity = -1;
  
  /**
   * Utility class, not to be instantiated.
   * 
   */
  private Recycler() {
  }
  
  /**
   * Gets the default max pool capacity for the classes.
   * 
   * @return {@link #maxCapacity}
   * @see #getClassCapacity(Class)
   */
  public static synchronized int getMaxCapacity() {
    return maxCapacity;
  }
  
  /**
   * Sets the default max capacity of the pools.
   * 
   * @param max the new max pool size for the pools.
   * @see #setClassCapacity(Class, int)
   */
  public static synchronized void setMaxCapacity(int max) {
    // -1 means no limit. For a non-negative max, each pool is passed through setSize(max) when its
    // class capacity, or otherwise its current size, is above max.
    if (maxCapacity == max) return;
    
    maxCapacity = max;
    if (max >= 0) synchronized (pool) {
      for(Map.Entry<Class<?>, Vector<Object>> entry : pool.entrySet()) {
        Class<?> c = entry.getKey();
        Vector<?> v = entry.getValue();
        
        Integer classCapacity = poolSizes.get(c);
        int size = classCapacity == null ? v.size() : classCapacity.intValue();
        
        if (size > max) {
          v.setSize(max);
          v.trimToSize();
        }
      }
    }
  }
  
  /**
   * Clears table's classes.
   */
  public static synchronized void clearStoredClasses() {
    pool.clear();
  }
  
  /**
   * Clears the pool's storage capacities.
   */
  public static synchronized void clearStoredCapacities() {
    poolSizes.clear();
  }
  
  /**
   * Gets the capacity of the pool for the corresponding class.
   * 
   * @param clazz the class of which the pool capacity must be obtained
   * @return the class particular capacity for the pool or -1 if there is none.
   */
  public static synchronized int getClassCapacity(Class<?> clazz) {
    Integer classCapacity = poolSizes.get(clazz);
    
    return classCapacity == null ? -1 : classCapacity.intValue(); 
  }
  
  /**
   * Sets the size of the pool for the corresponding class.
   * 
   * @param clazz the class to set corresponding pool class.
   * @param capacity the new capacity for the pool for the corresponding class.
   * If not specified the value the recycler's default is used. Passing -1 resets the capacity to default.
   */
  public static synchronized void setClassCapacity(Class<?> clazz, int capacity) {
    if (clazz == null)
      return;
    
    if (capacity != -1) {
      // A per-class capacity overrides maxCapacity for that class. A capacity of 0 empties the
      // pool and stops pooling the class.
      poolSizes.put(clazz, new Integer(capacity));
      
      Vector<?> vector = pool.get(clazz);
      
      if (vector != null) {
        if (vector.size() > capacity) {
          // setSize drops the objects at the end, which are the ones getRecycled would hand out
          // first.
          vector.setSize(capacity);
          vector.trimToSize();
        } else {
          vector.ensureCapacity(capacity);
        }
      }
    } else {
      // -1 removes the override, so the class falls back to maxCapacity.
      poolSizes.remove(clazz);
      
      Vector<?> vector = pool.get(clazz); 
      if (vector != null) {
        vector.ensureCapacity(INIT_POOL_SIZE_SIZES);
      }
    }
  }
  
  /**
   * Puts an object into the recycler pool.
   * Note that the object is pooled only if the capacity for its class is not zero
   * and the pool for its class is not full.
   * 
   * @param object object to be recycled
   * @see Recyclable#recycle()
   */
  public static void recycle(Object object) {
    if (object == null)
      return;
    
    // The object is reset before the capacity check, so this happens even when it is then not
    // pooled because the pool is full or pooling is off.
    if (object instanceof Recyclable) {
      ((Recyclable) object).recycle();
    }
    
    Class<?> clazz = object.getClass();

    // The class's own capacity is used if set, else maxCapacity. 0 disables pooling, -1 means
    // unbounded, and a positive value caps the pool size.
    int currentCapacity = maxCapacity;
    
    Integer capacity = poolSizes.get(clazz);
    if (capacity != null)
      currentCapacity = capacity.intValue();
    
    if (currentCapacity != 0) 
    {
      Vector<Object> vector;
      
      // Creating and registering the pool under one lock keeps two threads from making separate
      // pools for the same class.
      synchronized (pool) {
        vector = pool.get(clazz);
        if (vector == null) {
          // An unbounded pool starts with room for INIT_POOL_SIZE objects.
          vector = new Vector<Object>(currentCapacity >= 0 ? currentCapacity : INIT_POOL_SIZE);
          pool.put(clazz, vector);
        }
      }
      
      synchronized (vector) {
        if ((currentCapacity == -1) || (vector.size() < currentCapacity)) { 
          vector.add(object);
          recycleHit++;
        }
      }
    }
  }

  /**
   * Retrieves a reused object from the recycler if such exists.
   * 
   * @param clazz
   *          the class of the objects to be checked.
   * @return the retrieved object, or null if there is no pooled object of the given class.
   * @see Recyclable#initCycle()
   */
  public static Object getRecycled(Class<?> clazz) {
    Object object = null;
    Vector<Object> vector = pool.get(clazz);
    
    if (vector == null)
      return null;

    synchronized (vector) {
      int size = vector.size();
      if (size >0) {
        // Takes the most recently pooled object, last in, first out.
        object = vector.elementAt(size-1);
        vector.removeElementAt(size-1);
        reusageHit++;
      }
    }
    
    // initCycle runs outside the lock, after the object has left the pool.
    if (object instanceof Recyclable) {
      ((Recyclable) object).initCycle();
    }

    return object;
  }

  /**
   * Gets the recycle hit of the object
   * 
   * @return int - number of the recycled objects
   */
  public static int getRecycleCount() {
    return Recycler.recycleHit;
  }

  /**
   * Gets the reusage hit of the object
   * 
   * @return int - number of the reused objects
   */
  public static int getReusageCount() {
    return Recycler.reusageHit;
  }

  /**
   * Returns statistics of the number of recyclable objects and reusable objects.
   */
  public static String getStats() {
    StringBuffer result = new StringBuffer()
        .append("Recycled objects: ").append(getRecycleCount()).append('\n')
        .append("Reused objects: ").append(getReusageCount());
    
    return result.toString();
  }
  
  /**
   * Resets the stored statistics for the recycler's operations.
   */
  public static synchronized void resetStats() {
    recycleHit = reusageHit = 0;
  }
}
