/*
 * Keeps one group's members of one item class in step with the multicast handler services tracked
 * for that class, and splits bulk calls between handler-built bulk items and the remaining
 * members. The constructor subscribes to the tracker, whose adding, modified and removed callbacks
 * update two maps keyed by service id: the bulk item per handler and the members handed to it.
 * add, addAll and remove apply group membership changes to every matching handler. set and invoke
 * send work to the bulk items with the item metadata and to unassigned members with null metadata.
 * dispose unsubscribes and tells each handler still tracked to drop its members.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MulticastItem implements MulticastHandlerListener {
  private final GroupImpl group;
  private final BulkGroup util;
  private final ItemMetadata imd;
  
  private final String itemClass;
  /**
   * Derived from the group and item class; equals, hashCode and toString rely on it alone.
   */
  private final String multicastItemUID;

  /**
   * Holds the bulk items created by the {@link MulticastHandlerWrapper services} that optimize this item.
   * <p>
   * The key holds the service id of the service that is tracked by the {@link MulticastHandlerTracker} and the value
   * holds the underlying bulk item.
   */
  private final Map<Long, FunctionalItem> bulkSpiItems = new ConcurrentHashMap<>();
  
  /**
   * Holds, per service id, the {@link FunctionalItem items} that are set at the bulk item of that service.
   * <p>
   * The {@link FunctionalItemSet} holds the {@link FunctionalItem items} that are set at a specific bulk item - this way
   * the method {@link MulticastHandlerWrapper#remove(String, Set, boolean)} can be invoked for the assigned item
   * instances.
   */
  private final Map<Long, Set<FunctionalItem>> itemsBulkSupport = new ConcurrentHashMap<>();
  
  public MulticastItem(GroupImpl group, BulkGroup util, ItemMetadata imd, String itemClass) {
    this.group = Objects.requireNonNull(group);
    this.util = Objects.requireNonNull(util);
    this.imd = Objects.requireNonNull(imd);
    this.itemClass = Objects.requireNonNull(itemClass);
    this.multicastItemUID = GroupUtils.generateBulkUID(group, itemClass);
    MulticastHandlerTracker bulkSpiTracker = Activator.getGroupSpiTracker();
    // Subscribing comes last, after every field is set, because the callbacks read those fields.
    bulkSpiTracker.addListener(this);
  }
  
  @Override
  public void adding(MulticastHandlerWrapper spi) {
    // Handlers for another object class are ignored here and in modified and removed.
    if (!spi.getObjectClass().equals(itemClass)) {
      return;
    }
    // Returning null from this function stores no mapping, so a handler whose filter or bundle
    // access leaves no members gets no bulk item yet; add0 may create one later.
    bulkSpiItems.computeIfAbsent(spi.getServiceId(), (v) -> {
      Set<FunctionalItem> filtered = GroupUtils.filter(group, spi.getObjectClass(), true, spi.getFilter());
      if (filtered.isEmpty()) {
        return null;
      }
      GroupUtils.filterAccessible(spi.getBundle(), filtered);
      if (filtered.isEmpty()) {
        return null;
      }
      // Members are recorded only when init returns a bulk item, so on a null result they stay
      // unassigned and receive direct set and invoke calls.
      FunctionalItem init = spi.init(group.getUID(), Collections.unmodifiableSet(filtered));
      if (init != null) {
        Set<FunctionalItem> it = itemsBulkSupport.computeIfAbsent(spi.getServiceId(), (ss) -> newItemSet());
        it.addAll(filtered);
      }
      return init;
    });
  }

  @Override
  public void modified(MulticastHandlerWrapper spi) {
    if (!spi.getObjectClass().equals(itemClass)) {
      return;
    }
    // Only handlers with a recorded member set are updated; the copy is made under the set's
    // monitor because iterating a synchronized set needs it.
    itemsBulkSupport.computeIfPresent(spi.getServiceId(), (s, it) -> {
      Set<FunctionalItem> oldIt = new FunctionalItemSet<>();
      synchronized (it) {
        oldIt.addAll(it);
      }
      // As in adding, newly matched items are added only after the filter check and the
      // accessibility check.
      Set<FunctionalItem> newIt = GroupUtils.filter(group, spi.getObjectClass(), true, spi.getFilter());
      // With old members {a, b} and new matches {b, c}, remove becomes {a} and add becomes {c},
      // before add is filtered for bundle access.
      Set<FunctionalItem> remove = new FunctionalItemSet<>(oldIt);
      remove.removeAll(newIt);
      if (!remove.isEmpty()) {
        spi.remove(group.getUID(), Collections.unmodifiableSet(remove), true);
        it.removeAll(remove);
      }
      Set<FunctionalItem> add = new FunctionalItemSet<>(newIt);
      add.removeAll(oldIt);
      GroupUtils.filterAccessible(spi.getBundle(), add);
      if (!add.isEmpty()) {
        spi.add(group.getUID(), Collections.unmodifiableSet(add), true);
        it.addAll(add);
      }
      // Returning the same set keeps the mapping in place.
      return it;
    });
  }

  @Override
  public void removed(MulticastHandlerWrapper spi) {
    if (!spi.getObjectClass().equals(itemClass)) {
      return;
    }
    // The bulk item is dropped first; the handler is told to remove all members, with a null set,
    // only if any were recorded, and returning null deletes the mapping.
    bulkSpiItems.remove(spi.getServiceId());
    itemsBulkSupport.computeIfPresent(spi.getServiceId(), (s, it) -> {
      if (!it.isEmpty()) {
        spi.remove(group.getUID(), null, false);
        it.clear();
      }
      return null;
    });
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof MulticastItem)) {
      return false;
    }
    return getUID().equals(((MulticastItem) obj).getUID());
  }
  
  @Override
  public int hashCode() {
    return getUID().hashCode();
  }
  
  @Override
  public String toString() {
    return getUID();
  }
  
  public void set(String property, String value) {
    // Both groups are taken before either bulk call, so members recorded between the two calls are
    // not used twice.
    List<FunctionalItem> bulkSpi = getSpiItems();
    Set<FunctionalItem> unassigned = getUnassignedItems();
    util.setBulk(imd, bulkSpi, property, value);
    util.setBulk(null, unassigned, property, value);
  }
  
  public void set0(String property, Object value) {
    List<FunctionalItem> bulkSpi = getSpiItems();
    Set<FunctionalItem> unassigned = getUnassignedItems();
    util.setBulk0(imd, bulkSpi, property, value);
    util.setBulk0(null, unassigned, property, value);
  }
  
  public void invoke(String operation, String[] parameters) {
    List<FunctionalItem> bulkSpi = getSpiItems();
    Set<FunctionalItem> unassigned = getUnassignedItems();
    util.invokeBulk(imd, bulkSpi, operation, parameters);
    util.invokeBulk(null, unassigned, operation, parameters);
  }
  
  public void invoke0(String operation, Object[] parameters) {
    List<FunctionalItem> bulkSpi = getSpiItems();
    Set<FunctionalItem> unassigned = getUnassignedItems();
    util.invokeBulk0(imd, bulkSpi, operation, parameters);
    util.invokeBulk0(null, unassigned, operation, parameters);
  }
  
  public String getUID() {
    return multicastItemUID;
  }

  public ItemMetadata getItemMetadata() {
    return imd;
  }

  public void add(FunctionalItem candidate, boolean client) {
    MulticastHandlerTracker bulkSpiTracker = Activator.getGroupSpiTracker();
    // A handler gets the candidate only if its filter matches and its bundle can access the
    // candidate.
    for (MulticastHandlerWrapper spi : bulkSpiTracker.getServicesExt(itemClass)) {
      if (GroupUtils.matchFilter(candidate, spi.getFilter()) && GroupUtils.isAccessible(spi.getBundle(), candidate)) {
        add0(spi, Collections.singleton(candidate), client);
      }
    }
  }
  
  public void addAll(Set<FunctionalItem> candidates, boolean client) {
    MulticastHandlerTracker bulkSpiTracker = Activator.getGroupSpiTracker();
    for (MulticastHandlerWrapper spi : bulkSpiTracker.getServicesExt(itemClass)) {
      // Candidates go through the same two checks as in add, applied to the whole set.
      Set<FunctionalItem> filtered = GroupUtils.filter(candidates, spi.getFilter());
      if (!filtered.isEmpty()) {
        GroupUtils.filterAccessible(spi.getBundle(), filtered);
        if (!filtered.isEmpty()) {
          add0(spi, Collections.unmodifiableSet(filtered), client);
        }
      }
    }
  }
  
  public void remove(FunctionalItem candidate, boolean client) {
    MulticastHandlerTracker bulkSpiTracker = Activator.getGroupSpiTracker();
    for (MulticastHandlerWrapper spi : bulkSpiTracker.getServicesExt(itemClass)) {
      // The handler is told only if the candidate was recorded for it; its bulk item stays even
      // when the set becomes empty.
      itemsBulkSupport.computeIfPresent(spi.getServiceId(), (s, it) -> {
        if (it.remove(candidate)) {
          spi.remove(group.getUID(), Collections.singleton(candidate), client);
        }
        return it;
      });
    }
  }
  
  public void dispose() {
    MulticastHandlerTracker bulkSpiTracker = Activator.getGroupSpiTracker();
    // The listener is removed before cleanup so no callback repopulates the maps meanwhile.
    bulkSpiTracker.removeListener(this);
    itemsBulkSupport.forEach((s, it) -> {
      MulticastHandlerWrapper spi = bulkSpiTracker.getService(s);
      // Handlers no longer tracked are skipped; their entries are dropped by the clear calls
      // below.
      if (spi == null) {
        return;
      }
      if (!it.isEmpty()) {
        spi.remove(group.getUID(), null, false);
        it.clear();
      }
    });
    bulkSpiItems.clear();
    itemsBulkSupport.clear();
  }
  
  private void add0(MulticastHandlerWrapper spi, Set<FunctionalItem> filtered, boolean client) {
    // compute locks this service id's mapping, so creating or extending a bulk item here cannot
    // interleave with adding for the same handler.
    bulkSpiItems.compute(spi.getServiceId(), (s, init) -> {
      if (init == null) {
        // no bulk item yet for this service: create it with the filtered items
        init = spi.init(group.getUID(), filtered);
        if (init != null) {
          Set<FunctionalItem> it = itemsBulkSupport.computeIfAbsent(spi.getServiceId(), (ss) -> newItemSet());
          it.addAll(filtered);
        }
      } else {
        // Members are recorded only when the handler's add reports success.
        if (spi.add(group.getUID(), filtered, client)) {
          Set<FunctionalItem> it = itemsBulkSupport.computeIfAbsent(spi.getServiceId(), (ss) -> newItemSet());
          it.addAll(filtered);
        }
      }
      return init;
    });
  }
  
  private Set<FunctionalItem> getUnassignedItems() {
    // Unassigned means accessible members of this class that no handler has recorded; each set is
    // locked while it is subtracted.
    Set<FunctionalItem> items = GroupUtils.filterAccessible(group, itemClass, true);
    if (!items.isEmpty()) {
      itemsBulkSupport.forEach((s, it) -> {
        synchronized (it) {
          items.removeAll(it);
        }
      });
    }
    return items;
  }
  
  private List<FunctionalItem> getSpiItems() {
    // A copy, so callers iterate a snapshot while callbacks change the map.
    return new ArrayList<>(bulkSpiItems.values());
  }

  private static Set<FunctionalItem> newItemSet() {
    // Synchronized because modified and getUnassignedItems lock on each set while other threads
    // may add to or clear it.
    return Collections.synchronizedSet(new FunctionalItemSet<>());
  }
}
