/*
 * Checks the input for creating a device and turns it into a resolved protocol adapter plus the
 * item descriptors to create. The input is either a raw property map or a DeviceDescriptor. Both
 * paths look up the named adapter and require it to support creation. They then convert each
 * DeviceItemDescriptor into a DeviceItemDescriptorCreate, using the adapter's own class data or a
 * mapping from the MappingManager. addElement sorts those results into a parent list and a child
 * list, depending on whether their adapter class arrays report a duplicate class with another
 * item. Bad input goes through Utility.throwIllegalArgumentException, and callers read the results
 * through the getters after construction.
 */
package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.common.TagsVerifier;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AdapterInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceItemDescriptorCreateData;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;
import com.zalnoren.mbs.services.da.DeviceDescriptor;
import com.zalnoren.mbs.services.da.DeviceItemDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InitialDeviceProperties {
  private AdapterInternal adapterInternal;
  /**
   * These are items whose adapter class array reported no duplicate class against any other item
   * added so far. The field stays null when no items were given or the collection was empty.
   */
  private ArrayList<DeviceItemDescriptorCreate> parentItemDescriptors;
  /**
   * These are items that share a duplicate class with at least one other item. The field stays
   * null in the same cases as the parent list.
   */
  private ArrayList<DeviceItemDescriptorCreate> childItemDescriptors;

  /**
   * The map passed in is changed: the adapter.name and items entries that are used are removed, so
   * afterwards the caller's map holds only the remaining properties.
   */
  public InitialDeviceProperties(final DAApiDeviceManager apiDeviceManager, final HashMap<?, ?> deviceProperties) {
    init(apiDeviceManager, deviceProperties);
  }

  public InitialDeviceProperties(final DAApiDeviceManager apiDeviceManager, final DeviceDescriptor deviceDescriptor) {
    final String adapterName = deviceDescriptor.getAdapterName();
    final Collection<?> items = deviceDescriptor.getItems();
    // Passing false selects the DeviceDescriptor wording for the missing-name error.
    initAdapterInternal(apiDeviceManager, adapterName, false);
    if (items != null) {
      initItemsDescriptor(apiDeviceManager, adapterInternal, adapterName, items);
    }
  }

  private void init(final DAApiDeviceManager apiDeviceManager, final HashMap<?, ?> deviceProperties) {
    String adapterName = null;
    Object itemsValue = null;
    // An explicit iterator is used so that matched entries can be removed in place through
    // it.remove() while the loop runs.
    for (Iterator it = deviceProperties.entrySet().iterator(); it.hasNext();) {
      final Map.Entry<?, ?> current = (Map.Entry<?, ?>) it.next();

      final Object key = current.getKey();
      // Entries whose keys are not Strings are skipped and stay in the map.
      if (!(key instanceof String)) {
        continue;
      }

      String keyString = (String) key;
      // Keys are trimmed and compared ignoring case, so " Adapter.Name " matches adapter.name.
      keyString = keyString.trim();

      // This branch is taken unless this is the first adapter.name key seen. A later adapter.name
      // is then tested as a possible items key, fails that test and stays in the map. The same
      // holds for a second items key.
      if (adapterName != null ? true : !"adapter.name".equalsIgnoreCase(keyString)) {
        if (itemsValue != null ? true : !"items".equalsIgnoreCase(keyString)) {
          continue;
        } else {
          // The items entry is removed from the map. The loop stops early only once both keys have
          // been found; otherwise it keeps scanning.
          itemsValue = current.getValue();
          it.remove();
          if (adapterName != null) {
            break;
          } else {
            continue;
          }
        }
      }

      final Object value = current.getValue();
      if (!(value instanceof String)) {
        Utility.throwIllegalArgumentException("The value of property 'adapter.name' must be instance of String. It's '" + (value == null ? "null" : value.getClass().getName()) + '\'', DAApiLog.DEVICES);
        return;
      }
      adapterName = (String) value;
      it.remove();
      if (itemsValue != null) {
        break;
      }
    }

    // This runs after the loop, so a missing adapter.name is reported only once every entry has
    // been scanned. Passing true selects the property-map wording of the error.
    initAdapterInternal(apiDeviceManager, adapterName, true);

    if (itemsValue != null) {
      if (!(itemsValue instanceof Collection)) {
        Utility.throwIllegalArgumentException("The value of property 'items' must be instance of Collection<DeviceItemDescriptor>. It's '" + itemsValue.getClass().getName() + '\'', DAApiLog.DEVICES);
        return;
      }

      initItemsDescriptor(apiDeviceManager, adapterInternal, adapterName, (Collection<?>) itemsValue);
    }
  }

  private void initAdapterInternal(final DAApiDeviceManager apiDeviceManager, final String adapterName, final boolean isProperty) {
    if (adapterName == null) {
      if (isProperty) {
        Utility.throwIllegalArgumentException("The property 'adapter.name' must be provided in itemProperties", DAApiLog.DEVICES);
      }
      Utility.throwIllegalArgumentException("The 'adapter.name' must be provided in the DeviceDescriptor", DAApiLog.DEVICES);
    }

    adapterInternal = apiDeviceManager.getDeviceManager().getAdapterInternalBlocking(adapterName);
    // A null result from the lookup is reported as an adapter that does not exist.
    if (adapterInternal == null) {
      Utility.throwIllegalArgumentException("An application creates device for protocol adapter '" + adapterName +
        "' that doesn't exist.", DAApiLog.DEVICES);
    }

    // The adapter must offer the create operation, or the request is rejected.
    if (!Utility.hasCreateOperation(adapterInternal)) {
      Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName +
          "' doesn't support operation add", DAApiLog.DEVICES);
    }
  }

  private void initItemsDescriptor(final DAApiDeviceManager apiDeviceManager, final AdapterInternal adapterInternal,
                                   final String adapterName, final Collection<?> itemDescriptors) {
    final int itemDescriptorSize = itemDescriptors.size();
    // An empty collection sets both lists to null rather than to empty lists, so callers of the
    // getters must handle null.
    if (itemDescriptorSize == 0) {
      parentItemDescriptors = null;
      childItemDescriptors = null;
      return;
    }
    // Both lists are sized for the worst case, where every item lands in a single list.
    parentItemDescriptors = new ArrayList<DeviceItemDescriptorCreate>(itemDescriptorSize);
    childItemDescriptors = new ArrayList<DeviceItemDescriptorCreate>(itemDescriptorSize);
    // This may be null. In that case, item classes the adapter does not declare fall back to the
    // default create data below.
    final MappingManager mappingManager = apiDeviceManager.getDeviceManager().getMappingManager();

    final DACore da = apiDeviceManager.getDA();
    final DeviceClassLoader loader = da.getDeviceClassLoader();
    final ClassArrayPool classArrayPool = da.getPoolManager().getClassArrayPool();
    try {
      for (Object object : itemDescriptors) {
        if (object instanceof DeviceItemDescriptor) {
          final DeviceItemDescriptor itemDescriptor = (DeviceItemDescriptor) object;
          Set<String> tags = itemDescriptor.getTags();
          // The verified tag set replaces the descriptor's tags before they are used for the
          // mapping lookup and for creation.
          tags = TagsVerifier.verify(tags, LogInternal.log, DAApiLog.DEVICES).getTags();
          Map<?, ?> attributes = itemDescriptor.getAttributes();
          // When getAttributes returns null, getAttributesValues is used instead.
          if (attributes == null) {
            attributes = itemDescriptor.getAttributesValues();
          }

          final String objectClassName = itemDescriptor.getObjectClass();
          // If this load fails, the ClassNotFoundException leaves the loop and is turned into an
          // IllegalArgumentException below.
          final Class<?> objectClass = loader.loadDeviceClass(objectClassName);
          DeviceItemDescriptorCreateData itemDescriptorData;
          // A class the adapter lists among its own device classes uses the default create data
          // directly. Any other class is first looked up in the MappingManager, and the default is
          // used when there is no manager or no mapping.
          if (Utility.containsString(adapterInternal.getDeviceClasses(), objectClassName)) {
            itemDescriptorData = new DeviceItemDescriptorCreateDataDefault(classArrayPool, objectClassName, objectClass);
          } else {
            itemDescriptorData = mappingManager == null ? null : mappingManager.getItemDescriptorCreateData(loader, adapterName, objectClassName, objectClass, tags);
            itemDescriptorData = itemDescriptorData != null ? itemDescriptorData : new DeviceItemDescriptorCreateDataDefault(classArrayPool, objectClassName, objectClass);
          }

          final DeviceItemDescriptorCreate itemDescriptorCreate =
              new DeviceItemDescriptorCreate(da, adapterInternal, itemDescriptorData, itemDescriptor.getUID(),
                  itemDescriptor.getName(), tags, attributes);

          addElement(itemDescriptorCreate);
        } else {
          // Every element that is not a DeviceItemDescriptor, null included, is rejected, and its
          // class name appears in the message.
          Utility.throwIllegalArgumentException("The element value '" + object + "' of '" + "items" + "' must be instance of DeviceItemDescriptor. It's '" + (object == null ? "null" : object.getClass().getName()) + '\'', DAApiLog.DEVICES);
        }
      }
    } catch (ClassNotFoundException ex) {
      // The failure is logged and rethrown as IllegalArgumentException, so callers see the same
      // exception type as for other bad input.
      final String message = "ClassNotFoundException " + ex.getMessage();
      DAApiLog.errorDevices(message, ex);
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Places a new item X into a list. If X shares a duplicate class with any child, X becomes a
   * child too. Otherwise, every parent that shares one with X moves to the child list, followed
   * once by X. With no match at all, X becomes a parent. Example: parent A, then B that duplicates
   * A, leaves A and B as children and no parents; a later unrelated D becomes a parent.
   */
  private void addElement(final DeviceItemDescriptorCreate itemDescriptor) {
    final ClassArray adapterObjectClassArray = itemDescriptor.getDescriptorData().getAdapterObjectClassArray();

    for (int i = 0; i < childItemDescriptors.size(); i++) {
      final Class<?> duplicateClass =
        childItemDescriptors.get(i).getDescriptorData().getAdapterObjectClassArray().getDuplicateClass(adapterObjectClassArray);
      if (duplicateClass != null) {
        childItemDescriptors.add(itemDescriptor);
        return;
      }
    }
    boolean isNotAdded = true;
    // The scan runs backwards so that remove(i) shifts only entries that have already been
    // checked.
    for (int i = parentItemDescriptors.size() - 1; i >= 0; i--) {
      final Class<?> duplicateClass =
        parentItemDescriptors.get(i).getDescriptorData().getAdapterObjectClassArray().getDuplicateClass(adapterObjectClassArray);
      if (duplicateClass != null) {
        childItemDescriptors.add(parentItemDescriptors.remove(i));
        // X is added only once, right after the first parent that moved, even when several parents
        // match.
        if (isNotAdded) {
          childItemDescriptors.add(itemDescriptor);
          isNotAdded = false;
        }
      }
    }
    if (isNotAdded) {
      parentItemDescriptors.add(itemDescriptor);
    }
  }

  public ArrayList<DeviceItemDescriptorCreate> getParentItemDescriptors() {
    return parentItemDescriptors;
  }

  public ArrayList<DeviceItemDescriptorCreate> getChildItemDescriptors() {
    return childItemDescriptors;
  }

  public AdapterInternal getAdapterInternal() {
    return adapterInternal;
  }
}
