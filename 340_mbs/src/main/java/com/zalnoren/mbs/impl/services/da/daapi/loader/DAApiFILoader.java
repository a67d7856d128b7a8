/*
 * Builds the byte code for generated classes whose names look like
 * "generated.da.fi.<interface>Impl". GeneratingData carries that prefix and suffix, generateClass
 * recovers the interface from a requested name, and a static generator is then invoked
 * reflectively. Index bookkeeping is inherited from DAApiLoader.
 */
package com.zalnoren.mbs.impl.services.da.daapi.loader;

import com.zalnoren.mbs.impl.services.da.common.loader.BundleDeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.loader.GeneratingData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DAApiFILoader extends DAApiLoader {

  /**
   * Internal-form (slash-separated) class names, passed as the last two generator arguments.
   */
  private static final String FUNCTIONAL_ITEM_IMPL = "com/zalnoren/mbs/impl/services/da/daapi/devices/FunctionalItemImpl";
  private static final String FUNCTIONAL_ITEM_KERNEL = "com/zalnoren/mbs/impl/services/da/daapi/devices/FunctionalItemKernel";

  private static final String PREFIX = "generated.da.fi.";
  private static final String SUFFIX = "Impl";

  private static final int PREFIX_LENGTH = PREFIX.length();
  private static final int SUFFIX_LENGTH = SUFFIX.length();

  private GeneratingData generatingData;

  public DAApiFILoader() {
    generatingData = new GeneratingData(PREFIX, SUFFIX);
  }

  public GeneratingData getGeneratingData() {
    return generatingData;
  }

  public byte[] generateClass(Method generateMethod, String name, BundleDeviceClassLoader parent) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
    int beginIndex = PREFIX_LENGTH;
    int endIndex = name.length() - SUFFIX_LENGTH;
    // Cut by position only, so the prefix is not checked; for "generated.da.fi.a.LampImpl", 16 to
    // length-4 gives "a.Lamp". A name shorter than 20 characters throws
    // StringIndexOutOfBoundsException.
    String itemName = name.substring(beginIndex, endIndex);
    Class itemInterface = parent.loadClass(itemName);

    // A null receiver means generateMethod must be static.
    return (byte[])generateMethod.invoke(null, itemInterface, itemName, name, FUNCTIONAL_ITEM_IMPL, FUNCTIONAL_ITEM_KERNEL);
  }

}
