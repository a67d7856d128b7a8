/*
 * Event property table that is both a Dictionary and a Map and stores everything in a HashMap.
 * Only String keys are kept, and the event topic key is never stored, whether passed to put or
 * copied from a source map. Once lock() has run, put, remove, clear and putAll throw
 * IllegalStateException. The key, value and entry views are unmodifiable, so the lock can't be
 * bypassed through them.
 */
package com.zalnoren.mbs.services.eventadmin;

import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.EventConstants;

public class EventProperties extends Dictionary
                          implements Map, Cloneable {
  
  /**
   * Set only by package-private lock(); nothing clears it again.
   */
  private boolean locked = false;
  
  Map delegate;
  
  public EventProperties () {
    this(5);
  }
  
  public EventProperties (int initialCapacity) {
    delegate = new HashMap(initialCapacity);
  }
  
  public EventProperties (int initialCapacity,
                          float loadFactor) {
    delegate = new HashMap(initialCapacity, loadFactor);
  }
  
  public EventProperties (Map m) {
    // Copying skips non-String and topic keys instead of rejecting them; values are shared, not
    // copied.
    delegate = new HashMap(m.size() * 2);
    Iterator iterator = m.entrySet().iterator();
    
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next(); 
      Object key = entry.getKey();
      
      if (!(key instanceof String)) {
        continue;
      }
      
      if (EventConstants.EVENT_TOPIC.equals(key)) {
        continue;
      }
      
      delegate.put(key, entry.getValue());
    }
  }
  
  void lock() {
    locked = true;
  }
  
  public boolean isLocked() {
    return locked;
  }
  
  protected void prepare() {
  }

  // Override Object methods:

  public boolean equals(Object o) {
    // Compares contents only, so a locked and an unlocked table with the same entries are equal.
    if (!(o instanceof EventProperties))
      return false;
    return delegate.equals(((EventProperties) o).delegate);
  }

  public String toString() {
    return delegate.toString();
  }

  public int hashCode() {
    return delegate.hashCode();
  }

  // Override Map methods:

  public Object put(Object key, Object value) {
    if (locked) {
      throw new IllegalStateException("Object locked");
    }
    if (!(key instanceof String)) {
      throw new IllegalArgumentException("key must be String!");
    }
    if (EventConstants.EVENT_TOPIC.equals(key)) {
      // Nothing is stored for the topic key, and Boolean false comes back in place of a previous
      // value.
      return Boolean.valueOf(false);
    }
    return delegate.put(key, value);
  }

  public Object remove(Object key) {
    if (locked) {
      throw new IllegalStateException("Object locked");
    }
    return delegate.remove(key);
  }

  public void clear() {
    if (locked) {
      throw new IllegalStateException("Object locked");
    }
    delegate.clear();
  }

  public void putAll(Map map) {
    if (locked) {
      throw new IllegalStateException("Object locked");
    }
    // Every key is checked before any entry is added, so a bad key leaves the table unchanged.
    for (Iterator keys = map.keySet().iterator(); keys.hasNext();) {
      if (!(keys.next() instanceof String)) {
        throw new IllegalArgumentException("All keys must be String!");
      }
    }
    delegate.putAll(map);
  }

  public Collection values() {
    return Collections.unmodifiableCollection(delegate.values());
  }

  public Set keySet() {
    return Collections.unmodifiableSet(delegate.keySet());
  }

  public Set entrySet() {
    return Collections.unmodifiableSet(delegate.entrySet());
  }

  public boolean containsKey(Object key) {
    return delegate.containsKey(key);
  }

  public boolean containsValue(Object value) {
    return delegate.containsValue(value);
  }

  public int size() {
    return delegate.size();
  }

  public boolean isEmpty() {
    return delegate.isEmpty();
  }
  
  // Override Dictionary methods:

  public Enumeration keys() {
    return Collections.enumeration(delegate.keySet());
  }

  public Enumeration elements() {
    return Collections.enumeration(delegate.values());
  }
  
  public Object get(Object key) {
    return delegate.get(key);
  }

  public Object clone() {
    // Goes through the copying constructor, so the clone starts unlocked and shares the values.
    return new EventProperties(delegate);
  }
}
