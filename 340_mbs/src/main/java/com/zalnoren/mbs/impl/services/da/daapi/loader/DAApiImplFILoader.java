/*
 * Same generator pipeline as the FI loader, but for names shaped
 * "generated.da.impl.fi.<interface>Impl". It hands ImplementFunctionalItemImpl rather than
 * FunctionalItemImpl to the generator, with the same kernel class name.
 */
package com.zalnoren.mbs.impl.services.da.daapi.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.BundleDeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.GeneratingData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DAApiImplFILoader extends DAApiLoader {

  private static final String IMPL_FUNCTIONAL_ITEM_IMPL = "com/zalnoren/mbs/impl/services/da/daapi/devices/ImplementFunctionalItemImpl";
  private static final String FUNCTIONAL_ITEM_KERNEL = "com/zalnoren/mbs/impl/services/da/daapi/devices/FunctionalItemKernel";

  /**
   * 21 characters long, which sets the start index used below.
   */
  private static final String PREFIX = "generated.da.impl.fi.";
  private static final String SUFFIX = "Impl";

  private static final int PREFIX_LENGTH = PREFIX.length();
  private static final int SUFFIX_LENGTH = SUFFIX.length();

  private GeneratingData generatingData;

  public DAApiImplFILoader() {
    generatingData = new GeneratingData(PREFIX, SUFFIX);
  }

  public GeneratingData getGeneratingData() {
    return generatingData;
  }

  public byte[] generateClass(Method generateMethod, String name, BundleDeviceClassLoader parent) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
    int beginIndex = PREFIX_LENGTH;
    int endIndex = name.length() - SUFFIX_LENGTH;
    // For "generated.da.impl.fi.a.LampImpl" this keeps characters 21 up to length-4, giving
    // "a.Lamp". Nothing checks that the name really has this prefix.
    String itemName = name.substring(beginIndex, endIndex);
    Class itemInterface = parent.loadClass(itemName);

    return (byte[])generateMethod.invoke(null, itemInterface, itemName, name, IMPL_FUNCTIONAL_ITEM_IMPL, FUNCTIONAL_ITEM_KERNEL);
  }

}
