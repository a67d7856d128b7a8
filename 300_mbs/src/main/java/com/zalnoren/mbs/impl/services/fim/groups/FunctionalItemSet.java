/*
 * Stores items in a HashMap keyed by UID, so membership, removal and duplicate detection depend on
 * getUID rather than equals. Adding an item whose UID is already present replaces the stored
 * instance yet reports false. Iteration follows HashMap order.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;

/**
 * Specialization of set that maps the items by their UID.
 *
 * @param <T> the item type.
 */
class FunctionalItemSet<T extends FunctionalItem> extends AbstractSet<T>
{
  private final Map<String,T> items;

  public FunctionalItemSet()
  {
    items = new HashMap<>();
  }

  public FunctionalItemSet(Collection<T> c)
  {
    // The capacity is the collection size plus one, but never below 16. For example, 40 items give
    // 41 and 3 items give 16.
    items = new HashMap<>(Math.max(c.size() + 1, 16));
    addAll(c);
  }

  public FunctionalItemSet(int initialCapacity, float loadFactor)
  {
    items = new HashMap<>(initialCapacity, loadFactor);
  }

  @Override
  public Iterator<T> iterator()
  {
    return items.values().iterator();
  }

  @Override
  public Spliterator<T> spliterator()
  {
    return items.values().spliterator();
  }

  @Override
  public boolean contains(Object o)
  {
    if (o == null) { return false; }
    // Passing an object that is not a FunctionalItem throws ClassCastException here rather than
    // returning false.
    FunctionalItem i = (FunctionalItem)o;
    return items.containsKey(i.getUID());
  }

  @Override
  public boolean remove(Object o)
  {
    if (o == null) { return false; }
    FunctionalItem i = (FunctionalItem)o;
    return items.remove(i.getUID()) != null;
  }

  @Override
  public boolean add(T i)
  {
    String uid = i.getUID();
    // A null UID is rejected because it would become the map key.
    if (uid == null) { throw new NullPointerException(); }
    return items.put(uid, i) == null;
  }

  @Override
  public void clear()
  {
    items.clear();
  }

  @Override
  public boolean isEmpty()
  {
    return items.isEmpty();
  }

  @Override
  public int size()
  {
    return items.size();
  }
}
