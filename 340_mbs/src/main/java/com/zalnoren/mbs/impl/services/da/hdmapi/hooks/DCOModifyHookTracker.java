/*
 * Attaches DeviceClassObjectModifyHook services to the device class objects of visible API
 * devices. Each object's kernel holds two index-aligned arrays: one of hooks and one of their
 * service references. When a hook is added, every device from the device manager is checked
 * against the reference's properties, and each of its objects against the "device.classes"
 * property. The hook is then inserted into each matching kernel. deviceAdded and dcoAdded replay
 * the hooks already held onto devices or objects that appear later. removeHook takes a hook out of
 * every kernel by identity, shrinking both arrays together.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.hooks;

import com.zalnoren.mbs.impl.services.da.common.hdm.util.HDMUtility;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.DeviceClassObjectApiImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.DeviceClassObjectApiKernel;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.services.hdm.hooks.DeviceClassObjectModifyHook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

public class DCOModifyHookTracker extends HookTracker<DeviceClassObjectModifyHook> {

  private HDMApiDeviceManager apiDeviceManager;

  public DCOModifyHookTracker(HookManager hookManager, HDMApiDeviceManager apiDeviceManager,
      BundleContext bc) {
    super(hookManager, bc, null, DeviceClassObjectModifyHook.class.getName());
    this.apiDeviceManager = apiDeviceManager;
    // open() comes after the device manager is assigned, because addHook and removeHook read that
    // field.
    open();
  }

  @Override
  protected String getHookName() {
    return "DeviceClassObjectModifyHook";
  }

  @Override
  protected boolean isFilterHook() {
    return false;
  }

  /**
   * The index matches getReference(i) in deviceAdded and dcoAdded, so each hook is paired with the
   * reference at the same position.
   */
  private DeviceClassObjectModifyHook getHook(int index) {
    return this.hookList.get(index);
  }

  @Override
  protected void hookTracked(ServiceReference<DeviceClassObjectModifyHook> reference,
      DeviceClassObjectModifyHook hookObject) {}

  @Override
  protected void hookUntracked(DeviceClassObjectModifyHook hook) {

  }

  @Override
  protected void addHook(ServiceReference<DeviceClassObjectModifyHook> reference,
      DeviceClassObjectModifyHook hook, Filter filter) {
    // A null result means the reference sets no device classes, and matchDCO then accepts every
    // object of a matching device.
    String[] referenceDC = getReferenceDC(reference);
    HashMap<HomeDeviceInternal, HomeDeviceImpl> devices = apiDeviceManager.getApiDevices();
    HomeDeviceInternal deviceInternal = null;
    HomeDeviceImpl device = null;
    for (Map.Entry<HomeDeviceInternal, HomeDeviceImpl> entry : devices.entrySet()) {
      deviceInternal = entry.getKey();
      device = entry.getValue();

      // Invisible devices get no hooks here, and removeHook skips them in the same way.
      if (!deviceInternal.isVisible()) {// impl filter
        continue;
      }

      if (!matchDevice(device, deviceInternal, reference)) {
        continue;
      }

      addDCOModifyHook(device, referenceDC, hook, reference);
    }
  }

  private void addDCOModifyHook(HomeDeviceImpl device, String[] referenceDC,
      DeviceClassObjectModifyHook dcoModifyHook,
      ServiceReference<DeviceClassObjectModifyHook> reference) {
    DeviceClassObjectApiImpl[] dcos = device.getDeviceClassObjectsArray();
    if (dcos == null) {
      return;
    }
    for (int i = dcos.length; i-- > 0;) {
      if (!matchDCO(dcos[i], referenceDC)) {
        continue;
      }
      // Only kernels that report a real DCO SPI receive the hook on this path.
      if (dcos[i].kernel.hasRealDCOSpi()) {
        addDCOModifyHook(dcos[i].kernel, dcoModifyHook, reference);
      }
    }
  }

  private void addDCOModifyHook(DeviceClassObjectApiKernel dcoKernel,
      DeviceClassObjectModifyHook dcoModifyHook,
      ServiceReference<DeviceClassObjectModifyHook> reference) {
    DeviceClassObjectModifyHook[] hooks = dcoKernel.getModifyHooks();
    ServiceReference<DeviceClassObjectModifyHook>[] refs = dcoKernel.getModifyHookReferences();
    // No hooks yet, so both arrays start with one element each. The reference array is assumed to
    // be the same length as the hook array.
    if (hooks == null) {
      dcoKernel.setModifyHooks(new DeviceClassObjectModifyHook[] {dcoModifyHook},
          new ServiceReference[] {reference});
      return;
    }
    // insert the hook and its reference at the same position in both arrays
    int index = searchIndex(hooks, dcoModifyHook);
    // Example: hooks [A,B] with index 1 become [A,X,B]. The reference array is shifted the same
    // way, so positions still line up.
    DeviceClassObjectModifyHook[] updateHooks = new DeviceClassObjectModifyHook[hooks.length + 1];
    System.arraycopy(hooks, 0, updateHooks, 0, index);
    updateHooks[index] = dcoModifyHook;
    // When index equals hooks.length the new hook is appended and there is no tail left to copy.
    if (index < hooks.length) {
      System.arraycopy(hooks, index, updateHooks, index + 1, hooks.length - index);
    }
    ServiceReference<DeviceClassObjectModifyHook>[] updateReferences =
        new ServiceReference[hooks.length + 1];
    System.arraycopy(refs, 0, updateReferences, 0, index);
    updateReferences[index] = reference;
    if (index < hooks.length) {
      System.arraycopy(refs, index, updateReferences, index + 1, hooks.length - index);
    }
    dcoKernel.setModifyHooks(updateHooks, updateReferences);
  }

  /**
   * A device matches only if every recognised key (name, vendor, version, type, UID, adapter)
   * matches. Unrecognised keys are ignored, and a reference with no keys matches every device.
   */
  private static boolean matchDevice(HomeDeviceImpl device, HomeDeviceInternal deviceInternal,
      ServiceReference<DeviceClassObjectModifyHook> reference) {
    String[] keys;
    keys = reference.getPropertyKeys();
    if (keys == null) {
      return true;
    }
    for (int j = keys.length; j-- > 0;) {
      // An empty key is skipped, since charAt(0) would throw on it.
      if (keys[j].length() == 0) {
        continue;
      }
      // Switching on the first character means equals() runs only for the one or two names that
      // share that letter.
      switch (keys[j].charAt(0)) {

        case 'n':
          if (keys[j].equals("name")) {
            if (notMatchProperty(device.getName(), reference.getProperty(keys[j]))) {
              // The rejected key and value are logged only when hook debugging is on, and the
              // device is rejected either way.
              if (HDMApiLog.getDebugHooks()) {
                HookManager.debugHook(device, keys[j], reference.getProperty(keys[j]));
              }
              return false;
            }
          }
          break;
        case 'v':
          if (keys[j].equals("vendor")) {
            if (notMatchProperty(device.getVendor(), reference.getProperty(keys[j]))) {
              if (HDMApiLog.getDebugHooks()) {
                HookManager.debugHook(device, keys[j], reference.getProperty(keys[j]));
              }
              return false;
            }
          } else if (keys[j].equals("version")) {
            if (notMatchProperty(device.getVersion(), reference.getProperty(keys[j]))) {
              if (HDMApiLog.getDebugHooks()) {
                HookManager.debugHook(device, keys[j], reference.getProperty(keys[j]));
              }
              return false;
            }
          }
          break;
        case 't':
          if (keys[j].equals("type")) {
            if (notMatchProperty(device.getType(), reference.getProperty(keys[j]))) {
              if (HDMApiLog.getDebugHooks()) {
                HookManager.debugHook(device, keys[j], reference.getProperty(keys[j]));
              }
              return false;
            }
          }
          break;
        case 'U':
          if (keys[j].equals("UID")) {
            if (notMatchProperty(device.getUID(), reference.getProperty(keys[j]))) {
              if (HDMApiLog.getDebugHooks()) {
                HookManager.debugHook(device, keys[j], reference.getProperty(keys[j]));
              }
              return false;
            }
          }
          break;
        case 'a':
          if (keys[j].equals("adapter")) {
            // The adapter is taken from the internal device, not from the API device.
            if (notMatchProperty(deviceInternal.getAdapterName(), reference.getProperty(keys[j]))) {
              if (HDMApiLog.getDebugHooks()) {
                HookManager.debugHook(device, keys[j], reference.getProperty(keys[j]));
              }
              return false;
            }
          }
          break;
      }
    }
    return true;
  }

  /**
   * Any-of match. For example, referenceDC ["a","b"] against an object whose full classes include
   * "b" returns true. An object with no class list never matches a restricted reference.
   */
  private static boolean matchDCO(DeviceClassObjectApiImpl dco, String[] referenceDC) {
    if (referenceDC == null) {
      return true;
    }
    ArrayList<String> dc = HDMUtility.getFullDeviceClassesAsArrayList(dco);
    if (dc == null) {
      return false;
    }
    for (int i = 0; i < referenceDC.length; i++) {
      if (dc.contains(referenceDC[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * A single String becomes a one-element array. A missing property or any other type yields null,
   * which means no class restriction.
   */
  private static String[] getReferenceDC(ServiceReference<DeviceClassObjectModifyHook> reference) {
    Object value = reference.getProperty("device.classes");
    if (value instanceof String) {
      return new String[] {(String) value};
    } else if (value instanceof String[]) {
      return (String[]) value;
    } else {
      return null;
    }
  }

  /**
   * Returns true for a mismatch. A String value must equal the property, and a String[] value must
   * contain it. Any other value type counts as a mismatch, which rejects the device.
   */
  private static boolean notMatchProperty(String property, Object value) {
    if (value instanceof String) {
      return !property.equals(value);
    } else if (value instanceof String[]) {
      return CommonUtility.notContainsString((String[]) value, property);
    }
    return true;
  }

  /**
   * Replays every held hook onto a newly added device, using the same device and class matching as
   * addHook. No visibility check is made here.
   */
  public void deviceAdded(HomeDeviceImpl device) {
    HomeDeviceInternal deviceInternal = device.getDeviceInternal();
    // The size is read once, and positions 0 to size-1 are used for both getReference and getHook.
    int size = size();
    for (int i = 0; i < size; i++) {
      ServiceReference<DeviceClassObjectModifyHook> reference = getReference(i);
      if (!matchDevice(device, deviceInternal, reference)) {
        continue;
      }
      String[] referenceDC = getReferenceDC(reference);
      DeviceClassObjectModifyHook dcoModifyHook = getHook(i);
      addDCOModifyHook(device, referenceDC, dcoModifyHook, reference);
    }
  }

  /**
   * Handles a single new object. The hook goes straight into that object's kernel once both the
   * device and the class filters pass.
   */
  public void dcoAdded(HomeDeviceImpl device, HomeDeviceInternal deviceInternal,
      DeviceClassObjectApiImpl dco) {
    int size = size();
    for (int i = 0; i < size; i++) {
      ServiceReference<DeviceClassObjectModifyHook> reference = getReference(i);
      if (matchDevice(device, deviceInternal, reference) && matchDCO(dco, getReferenceDC(reference))) {
        DeviceClassObjectModifyHook dcoModifyHook = getHook(i);
        addDCOModifyHook(dco.kernel, dcoModifyHook, reference);
      }
    }
  }

  @Override
  protected void removeHook(DeviceClassObjectModifyHook hook) {
    // Walks the same visible devices as addHook. Kernels that do not hold the hook are left
    // unchanged by removeDCOModifyHook.
    HashMap<HomeDeviceInternal, HomeDeviceImpl> devices = apiDeviceManager.getApiDevices();
    DeviceClassObjectApiImpl[] dcos;
    for (Map.Entry<HomeDeviceInternal, HomeDeviceImpl> entry : devices.entrySet()) {
      HomeDeviceInternal deviceInternal = entry.getKey();
      if (!deviceInternal.isVisible()) {// impl filter
        continue;
      }
      dcos = entry.getValue().getDeviceClassObjectsArray();
      if (dcos == null) {
        continue;
      }
      for (int i = dcos.length; i-- > 0;) {
        removeDCOModifyHook(dcos[i].kernel, hook);
      }
    }

  }

  /**
   * Hooks are compared by identity, and only the first occurrence is removed. Removing the last
   * hook sets both arrays back to null, which is the empty state the add path checks for.
   */
  private static void removeDCOModifyHook(DeviceClassObjectApiKernel dcoKernel,
      DeviceClassObjectModifyHook dcoModifyHook) {
    DeviceClassObjectModifyHook[] hooks = dcoKernel.getModifyHooks();
    ServiceReference<DeviceClassObjectModifyHook>[] refs = dcoKernel.getModifyHookReferences();
    if (hooks == null) {
      return;
    }
    for (int h = 0; h < hooks.length; h++) {
      if (hooks[h] == dcoModifyHook) {
        if (hooks.length == 1) {
          dcoKernel.setModifyHooks(null, null);
        } else {
          // Example: hooks [A,B,C] with h=1 become [A,C], and the references are compacted at the
          // same positions.
          DeviceClassObjectModifyHook[] updateHooks =
              new DeviceClassObjectModifyHook[hooks.length - 1];
          System.arraycopy(hooks, 0, updateHooks, 0, h);
          // When h is the last position there is no tail left to shift down.
          if (h < hooks.length - 1) {
            System.arraycopy(hooks, h + 1, updateHooks, h, hooks.length - 1 - h);
          }
          ServiceReference<DeviceClassObjectModifyHook>[] updateReferences =
              new ServiceReference[hooks.length - 1];
          System.arraycopy(refs, 0, updateReferences, 0, h);
          if (h < hooks.length - 1) {
            System.arraycopy(refs, h + 1, updateReferences, h, hooks.length - 1 - h);
          }
          dcoKernel.setModifyHooks(updateHooks, updateReferences);
        }
        return;
      }
    }

  }

}
