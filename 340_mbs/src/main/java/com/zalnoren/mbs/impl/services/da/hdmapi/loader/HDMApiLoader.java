package com.zalnoren.mbs.impl.services.da.hdmapi.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.BundleDeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.common.loader.GeneratingData;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.DeviceClassObjectApiImpl;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The API loader that generates the HDM API object classes and keeps their method indexes.
 *
 * @see com.zalnoren.mbs.impl.services.da.common.loader.ApiLoader
 */
public class HDMApiLoader implements ApiLoader<DeviceClassObjectApiImpl, DeviceClassDataManagerCore> {

  /**
   * The internal name of the implementation class.
   */
  private static final String DEVICE_CLASS_OBJECT_API_IMPL = "com/zalnoren/mbs/impl/services/da/hdmapi/devices/DeviceClassObjectApiImpl";

  /**
   * The internal name of the kernel class.
   */
  private static final String DEVICE_CLASS_OBJECT_API_KERNEL = "com/zalnoren/mbs/impl/services/da/hdmapi/devices/DeviceClassObjectApiKernel";

  /**
   * The prefix of the generated class names.
   */
  private static final String PREFIX = "generated.hdm.";

  /**
   * The suffix of the generated class names.
   */
  private static final String SUFFIX = "Impl";

  /**
   * The length of the prefix.
   */
  private static final int PREFIX_LENGTH = PREFIX.length();

  /**
   * The length of the suffix.
   */
  private static final int SUFFIX_LENGTH = SUFFIX.length();

  /**
   * The prefix and suffix data of the generated classes.
   */
  private GeneratingData generatingData;

  /**
   * The indexes for each device class name.
   */
  private HashMap<String, HDMApiIndexes> indexes;

  /**
   * The map and generating data are created here and only read or changed by the loader methods
   * below.
   */
  public HDMApiLoader() {
    generatingData = new GeneratingData(PREFIX, SUFFIX);
    indexes = new HashMap<String, HDMApiIndexes>(16);
  }

  @Override
  public GeneratingData getGeneratingData() {
    return generatingData;
  }

  @Override
  public byte[] generateClass(Method generateMethod, String generatedClassName, BundleDeviceClassLoader parent)
          throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
    // The device class name is the generated name minus the prefix and suffix, e.g.
    // "generated.hdm.a.B" + "Impl" gives "a.B"; a shorter name makes substring throw.
    int beginIndex = PREFIX_LENGTH;
    int endIndex = generatedClassName.length() - SUFFIX_LENGTH;
    String deviceClassName = generatedClassName.substring(beginIndex, endIndex);
    // Loaded through the bundle's loader so the interface resolves against the bundle that
    // declares it.
    Class dcInterface = parent.loadClass(deviceClassName);

    // The generator is a static method, hence the null receiver; it receives the interface, both
    // names and the internal names of the base and kernel classes.
    byte[] classData = (byte[])generateMethod.invoke(null, dcInterface, deviceClassName, generatedClassName,
            DEVICE_CLASS_OBJECT_API_IMPL, DEVICE_CLASS_OBJECT_API_KERNEL);
    return classData;
  }

  @Override
  public void createIndexes(DeviceClassObjectApiImpl generatedObject, String dcName,
          DeviceClassInternal<DeviceClassDataManagerCore> dcInternal) {
    // Indexes are built once per device class name; later objects of the same class reuse them
    // until removeIndexes is called.
    if(indexes.containsKey(dcName)) {
      return;
    }
    // This local hides the map field, which is reached through this.indexes below.
    HDMApiIndexes indexes = new HDMApiIndexes();
    indexes.createIndexes(generatedObject, dcInternal);
    this.indexes.put(dcName, indexes);
  }

  @Override
  public void removeIndexes(String dcName) {
    indexes.remove(dcName);
  }

  /**
   * Returns the indexes for the given device class.
   *
   * @param dcName the device class name for which the indexes is requested.
   *
   * @return the indexes.
   */
  public HDMApiIndexes getIndexes(String dcName) {
    return indexes.get(dcName);
  }
}
