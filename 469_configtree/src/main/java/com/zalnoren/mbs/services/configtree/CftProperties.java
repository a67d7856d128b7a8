package com.zalnoren.mbs.services.configtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the <code>key/value</code> pairs of a {@link Configurable Configuration Service} configuration. This class
 * implements all the methods of its superclass {@link Dictionary} (<code>put()</code> and <code>remove</code> throw
 * UnsupportedOperationException).
 */
@Deprecated
public class CftProperties extends Dictionary {

  /**
   * TreeNode that holds the properties.
   */
  private final ConfigNode cn;
  /**
   * Name of the TreeNode.
   */
  private final String cnName;

  /**
   * Constructor
   *
   * @param cn {@link ConfigNode} holding declared properties
   */
  public CftProperties(ConfigNode cn) {
    this(cn, null);
  }

  /**
   * Constructor
   *
   * @param cn {@link ConfigNode} holding declared properties
   * @param cnName {@link ConfigNode}'s name
   */
  public CftProperties(ConfigNode cn, String cnName) {
    this.cn = cn;
    this.cnName = cnName;
  }

  /**
   * Gets the number of <code>key/value</code> pairs in the TreeNode
   *
   * @return the <code>key/value</code> pairs count in the TreeNode.
   */
  public int size() {
    return getKeys().size();
  }

  /**
   * Tests if this dictionary is empty.
   *
   * @return true if there are no values in this dictionary; false otherwise.
   */
  public boolean isEmpty() {
    return size() == 0;
  }

  /**
   * Returns an enumeration of the keys in this dictionary.
   *
   * @return an Enumeration of the keys.
   */
  public Enumeration keys() {
    return Collections.enumeration(getKeys());
  }

  /**
   * Returns an enumeration of the values in this dictionary.
   *
   * @return an Enumeration of the values.
   */
  public Enumeration elements() {
    List result = new ArrayList();
    Iterator keys = getKeys().iterator();
    while (keys.hasNext()) {
      result.add(get(keys.next()));
    }
    return Collections.enumeration(result);
  }

  /**
   * Keys are the union over the node and every descendant, so a key used in several nodes counts
   * once in size().
   */
  private Set getKeys() {
    List configNodes = new ArrayList();
    getNodes(cn, configNodes);
    Set result = new HashSet();
    for (int i = 0; i < configNodes.size(); i++) {
      result.addAll(((ConfigNode)configNodes.get(i)).keys());
    }
    // The name key is a synthetic entry answered by get() with the node's name.
    if (cnName != null) {
      result.add(cnName);
    }
    return result;
  }

  /**
   * Post-order walk: children are collected before their parent.
   */
  private void getNodes(ConfigNode parent, List configNodes) {
    Iterator it = parent.children().iterator();
    while (it.hasNext()) {
      ConfigNode child = (ConfigNode) it.next();
      getNodes(child, configNodes);
    }
    // The start node itself is always included, so a leaf still contributes its own keys.
    configNodes.add(parent);
  }

  /**
   * Returns the value to which the key is mapped in this dictionary. For the node name key the name of the node is
   * returned; for any other key a list with the values of that key found in the node and all its descendants is
   * returned.
   *
   * @param key a key in this dictionary.
   * @return the node name, or a list of the values mapped to the key (empty if there are none).
   * @see #put(Object, Object)
   */
  public Object get(Object key) {
    // The name key takes priority over a property with the same key.
    if (cnName != null && cnName.equals(key)) {
      return cn.getName();
    }
    // A fresh list is returned each time, empty when no node holds the key.
    List l = new ArrayList(11);
    get0(key, cn, l);
    return l;
  }

  private void get0(Object key, ConfigNode cn, List list) {
    // Keys must be strings; any other type fails with ClassCastException.
    String sKey = (String) key;
    Object value = cn.getProperty(sKey);
    // Null values are skipped, so the list length counts only nodes holding the key.
    if (value != null) {
      list.add(value);
    }
    Iterator it = cn.children().iterator();
    while (it.hasNext()) {
      ConfigNode childCn = (ConfigNode) it.next();
      get0(sKey, childCn, list);
    }
  }

  /**
   * Maps the specified key to the specified value in this dictionary. Neither the key nor the value can be null.
   * <p>
   * This implementation is not supported
   *
   * @param key   the dictionary key. Can not be null.
   * @param value the value. Can not be null.
   * @return the previous value of the specified key in this dictionary, or null if it did not have one.
   * @throws UnsupportedOperationException if the method is called on this {@link CftProperties}
   * @see #get(Object)
   */
  public Object put(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Removes the {@link java.lang.Object key} (and its corresponding value) from this dictionary.
   * <p>
   * This implementation is not supported
   *
   * @param key the key that needs to be removed
   * @return the value to which the key had been mapped in this dictionary, or null if the key did not have a mapping
   * @throws UnsupportedOperationException if the method is called on this {@link CftProperties}
   */
  public Object remove( Object key ) {
    throw new UnsupportedOperationException();
  }
}
