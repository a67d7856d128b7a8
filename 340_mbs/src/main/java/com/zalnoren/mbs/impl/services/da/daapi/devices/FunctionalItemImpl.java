package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common base class for functional item implementations.
 */

public abstract class FunctionalItemImpl {

  /**
   * Actual implementation.
   */
  public FunctionalItemKernel kernel;

  /**
   * Each instance owns a fresh kernel; the methods below all forward to it.
   */
  protected FunctionalItemImpl() {
    kernel = new FunctionalItemKernel();
  }  

  /**
   * Invokes the method with the given index.
   */
  public abstract Object methodSecure(int index, Object proxy, Object[] args) throws Throwable;

  public abstract int getMethodIndex(Method method);

  /**
   * Delegates to kernel.getUID().
   */
  public final String getUID() {
    return kernel.getUID();
  }

  /**
   * Delegates to kernel.getName().
   */
  public final String getName() {
    return kernel.getName();
  }

  /**
   * Delegates to kernel.setName(String).
   */
  public final void setName(String name) {
    kernel.setName(name);
  }

  /**
   * Delegates to kernel.getTags().
   */
  public final Set<String> getTags() {
    return kernel.getTags();
  }

  /**
   * Delegates to kernel.setTags(Set).
   */
  public final void setTags(Set<String> tags) {
    kernel.setTags(tags);
  }

  /**
   * Delegates to kernel.getAttributes().
   */
  public final Map<String, Object> getAttributes() {
    return kernel.getAttributes();
  }

  /**
   * Delegates to kernel.getObjectClass().
   */
  public final List<String> getObjectClass() {
    return kernel.getObjectClass();
  }

  /**
   * Delegates to kernel.getItemMetadata().
   */
  public final ItemMetadata getItemMetadata() {
    return kernel.getItemMetadata();
  }

}
