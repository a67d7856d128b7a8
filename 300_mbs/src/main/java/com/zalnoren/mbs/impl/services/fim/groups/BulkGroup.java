package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.TypeConverter;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Internal handler for bulk operations on GroupImpl.<p>
 *
 * Provides routines for setting properties
 * and invoking operations on multiple items at once.
 */
class BulkGroup
{
  final GroupImpl          group;
  final FunctionalItemHelper helper;

  public BulkGroup(GroupImpl group, FunctionalItemHelper fiHelper)
  {
    this.group = Objects.requireNonNull(group);
    this.helper = Objects.requireNonNull(fiHelper);
  }

  /****************************************
   * GROUP CONFIGURATION ROUTINES.
   */

  /**
   * Sets the property 'property' of all items
   * of class 'itemClass' to have the value 'value'.
   *
   * @param itemClass the item class to apply setting to.
   * @param property the name of the property to set.
   * @param value the string representation of the value to set.
   */
  public void set(String itemClass, String property, String value)
  {
    // Items directly in this group are set first, then the same call is pushed into every nested
    // group, so each nested group applies it in turn.
    Set<FunctionalItem> items = GroupUtils.filterAccessible(group, itemClass, false);
    setBulk(null, items, property, value);
    setPropertyRecursive(itemClass, property, value);
  }

  /**
   * Sets the property 'property' of all items
   * of class 'itemClass' to have the value 'value'.
   *
   * @param itemClass the item class to apply setting to.
   * @param property the name of the property to set.
   * @param value the value to set.
   */
  public void set0(Class<?> itemClass, String property, Object value)
  {
    // Matches items by the class name only, so this typed variant selects the same items as set()
    // does for the same class.
    Set<FunctionalItem> items = GroupUtils.filterAccessible(group, itemClass.getName(), false);
    setBulk0(null, items, property, value);
    setPropertyRecursive0(itemClass, property, value);
  }

  /**
   * Invokes the operation 'operation' of all items
   * of class 'itemClass' with the string
   * representation of the parameters 'parameters'.
   *
   * @param itemClass the item class to apply invocation to.
   * @param operation the name of the operation to invoke.
   * @param parameters the set of string representation of the parameters to invoke the operation with.
   */
  public void invoke(String itemClass, String operation, String[] parameters)
  {
    Set<FunctionalItem> items = GroupUtils.filterAccessible(group, itemClass, false);
    invokeBulk(null, items, operation, parameters);
    invokeOperationRecursive(itemClass, operation, parameters);
  }

  /**
   * Invokes the operation 'operation' of all items
   * of class 'itemClass' with the parameters 'parameters'.
   *
   * @param itemClass the item class to apply invocation to.
   * @param operation the name of the operation to invoke.
   * @param parameters the set of parameters to invoke the operation with.
   */
  public void invoke0(Class<?> itemClass, String operation, Object[] parameters)
  {
    Set<FunctionalItem> items = GroupUtils.filterAccessible(group, itemClass.getName(), false);
    invokeBulk0(null, items, operation, parameters);
    invokeOperationRecursive0(itemClass, operation, parameters);
  }

  /**
   * Called when an item is added to the group.
   *
   * @param item the item that was added.
   */
  public void add(FunctionalItem item, boolean client)
  {
    //do nothing by default.
  }

  /**
   * Called when an item is removed from the group.
   *
   * @param item the item that was removed.
   */
  public void remove(FunctionalItem item, boolean client)
  {
    //do nothing by default.
  }

  /**
   * De-initializes the handler.
   */
  public void dispose()
  {
    //nothing to release.
  }

  /****************************************
   * OBJECT ROUTINES.
   */

  @Override
  public final boolean equals(Object obj)
  {
    return (this == obj);
  }

  @Override
  public final int hashCode()
  {
    return super.hashCode();
  }

  @Override
  public final String toString()
  {
    return getClass().getSimpleName() + '[' + group.toString() + ']';
  }

  /****************************************
    * INTERNAL CONFIGURATION ROUTINES.
    */

   /**
    * Sets the specified property of the
    * items in the specified set to have
    * the specified value.<p>
    *
    * @param md the metadata of the objects in the set.
    * @param items the set of items to apply setting to.
    * @param property the name of the property to set.
    * @param value the string representation of the value to set.
    */
   final void setBulk(ItemMetadata md, Collection<FunctionalItem> items, String property, String value)
   {
     items.forEach(i ->
     {
       // A null md means each item supplies its own metadata, so items of different interfaces in
       // one set each get their own lookup.
       ItemMetadata imd = md != null ? md : i.getItemMetadata();
       // The string is converted once per item, because the target type comes from that item's
       // metadata and can differ between items.
       setProperty(imd, i, property, convertToPropertyType(imd, property, value));
     });
   }

   /**
    * Sets the specified property of the
    * items in the specified set to have
    * the specified value.<p>
    *
    * @param md the metadata of the objects in the set.
    * @param items the set of items to apply setting to.
    * @param property the name of the property to set.
    * @param value the value to set.
    */
   final void setBulk0(ItemMetadata md, Collection<FunctionalItem> items, String property, Object value)
   {
     items.forEach(i ->
     {
       ItemMetadata imd = md != null ? md : i.getItemMetadata();
       // Each item gets its own copy, so one item changing a mutable array or cloneable value does
       // not affect the others.
       setProperty(imd, i, property, copyParam(value));
     });
   }

   /**
    * Invokes an operation on a set of items.
    *
    * @param md the metadata of the objects in the set.
    * @param items the set of items to apply invocation to.
    * @param operation the name of the operation to invoke.
    * @param parameters the set of string representation of the parameters to invoke the operation with.
    */
   final void invokeBulk(ItemMetadata md, Collection<FunctionalItem> items, String operation, String[] parameters)
   {
     items.forEach(i ->
     {
       ItemMetadata imd = md != null ? md : i.getItemMetadata();
       invokeOperation(imd, i, operation, convertToParameterTypes(imd, operation, parameters));
     });
   }

   /**
    * Invokes an operation on a set of items.
    *
    * @param md the metadata of the objects in the set.
    * @param items the set of items to apply invocation to.
    * @param operation the name of the operation to invoke.
    * @param parameters the set of parameters to invoke the operation with.
    */
   final void invokeBulk0(ItemMetadata md, Collection<FunctionalItem> items, String operation, Object[] parameters)
   {
     items.forEach(i ->
     {
       ItemMetadata imd = md != null ? md : i.getItemMetadata();
       // copyParams fills a new array and leaves the caller's untouched, so every item gets fresh
       // copies of the caller's values.
       invokeOperation(imd, i, operation, copyParams(parameters));
     });
   }

   /**
    * Applies a property to all nested groups.
    *
    * @param itemClass the item class to apply the property to.
    * @param property the name of the property to set.
    * @param value the string representation value of the property to set.
    */
   final void setPropertyRecursive(String itemClass, String property, String value)
   {
     // Unlike the typed variant, this calls the public Group.set, so no cast to GroupImpl is
     // needed.
     invokeRecursive(property, true, (g) -> g.set(itemClass, property, value));
   }

   /**
    * Applies a property to all nested groups.
    *
    * @param itemClass the item class to apply the property to.
    * @param property the name of the property to set.
    * @param value the value of the property to set.
    */
   final void setPropertyRecursive0(Class<?> itemClass, String property, Object value)
   {
     // set0 exists only on GroupImpl, so every nested group reached here must be a GroupImpl or
     // the cast throws ClassCastException.
     invokeRecursive(property, true, (g) -> ((GroupImpl)g).set0(itemClass, property, value));
   }

   /**
    * Applies an operation on all nested groups.
    *
    * @param itemClass the item class to apply the operation to.
    * @param operation the name of the operation to invoke.
    * @param parameters the string representation of values of the parameters to invoke the operation with.
    */
   final void invokeOperationRecursive(String itemClass, String operation, String[] parameters)
   {
     invokeRecursive(operation, false, (g) -> g.invoke(itemClass, operation, parameters));
   }

   /**
    * Applies an operation on all nested groups.
    *
    * @param itemClass the item class to apply the operation to.
    * @param operation the name of the operation to invoke.
    * @param parameters the values of the parameters to invoke the operation with.
    */
   final void invokeOperationRecursive0(Class<?> itemClass, String operation, Object[] parameters)
   {
     invokeRecursive(operation, false, (g) -> ((GroupImpl)g).invoke0(itemClass, operation, parameters));
   }

   /**
    * Invokes the property setter on a single item.
    *
    * @param imd the metadata of the item.
    * @param item the item to change.
    * @param property the name of the property to change.
    * @param value the value of the property.
    */
   private void setProperty(ItemMetadata imd, FunctionalItem item, String property, Object value)
   {
     try
     {
       // "name" and "tags" are handled through the FunctionalItem API and never go through
       // property metadata.
       if ("name".equals(property))
       {
         item.setName((String)value);
         return;
       }
       else if ("tags".equals(property))
       {
         item.setTags((Set<String>)value);
         return;
       }

       // An unknown property throws IllegalArgumentException, which is not caught here, so it
       // stops the whole bulk loop at this item.
       PropertyMetadata pmd = imd.getProperties().get(property);
       if (pmd == null)
       {
         // The error names the first interface listed in the metadata, so that list must not be
         // empty.
         String clazz = imd.getInterfaces().get(0);
         throw new IllegalArgumentException(String.format("Property '%s' not supported by %s", property, clazz));
       }

       Method setter = MetadataUtil.getSetter(pmd);
       if (setter == null)
       {
         String clazz = imd.getInterfaces().get(0);
         throw new IllegalArgumentException(String.format("Property '%s' of %s is read only", property, clazz));
       }

       setter.invoke(item, value);
     }
     catch (InvocationTargetException e)
     {
       // The cause is logged rather than the wrapper. A failing setter on one item is logged and
       // the loop goes on to the next item.
       String err = String.format("Failed to set property '%s' on item '%s'",
                                  property, getDesc(imd, item));
       Log.errorGroups(err, e.getCause());
     }
     catch (IllegalStateException | IllegalAccessException | SecurityException e)
     {
       String err = String.format("Failed to set property '%s' on item '%s'",
                                  property, getDesc(imd, item));
       Log.errorGroups(err, e);
     }
   }

   /**
    * Invokes the operation method on a single item.
    *
    * @param imd the metadata of the item.
    * @param item the item to change.
    * @param operation the name of the operation to invoke.
    * @param parameters the values of the parameters.
    */
   private void invokeOperation(ItemMetadata imd, FunctionalItem item, String operation, Object[] parameters)
   {
     try
     {
       OperationMetadata omd = imd.getOperations().get(operation);
       if (omd == null)
       {
         String clazz = imd.getInterfaces().get(0);
         throw new IllegalArgumentException(String.format("Operation '%s' not supported by item %s", operation, clazz));
       }

       Method op = MetadataUtil.getOperationMethod(omd);
       if (op == null)
       {
         String clazz = imd.getInterfaces().get(0);
         throw new IllegalArgumentException(String.format("Operation '%s' not supported by item %s", operation, clazz));
       }

       // A null parameters array, as returned for zero-argument operations, is accepted by
       // Method.invoke as no arguments.
       op.invoke(item, parameters);
     }
     catch (InvocationTargetException e)
     {
       String err = String.format("Failed to invoke operation '%s' on item '%s'",
                                  operation, getDesc(imd, item));
       Log.errorGroups(err, e.getCause());
     }
     catch (IllegalStateException | IllegalAccessException | SecurityException e)
     {
       String err = String.format("Failed to invoke operation '%s' on item '%s'",
                                  operation, getDesc(imd, item));
       Log.errorGroups(err, e);
     }
   }

   /**
    * Applies an invoke action to all nested groups.
    *
    * @param name the name of the action to apply.
    * @param set true if the action is set, false if it is invocation.
    * @param configurator the configurator that applies the action.
    */
   private void invokeRecursive(String name, boolean set, Consumer<Group> configurator)
   {
     // The true flag matches items whose first object class is Group. Only the groups directly in
     // this group are taken; each one then recurses into its own children.
     Set<Group> nested = GroupUtils.filter(group, Group.class, true, null);
     nested.forEach(g ->
     {
       try
       {
         configurator.accept(g);
       }
       catch (IllegalArgumentException e)
       {
         // A nested group with no matching property or operation is expected, so this is logged
         // only at debug level and skipped.
         if (Log.getDebugGroups())
         {
           Log.debugGroups(String.format("Failed to %s '%s' on group '%s'",
                                         (set ? "set property" : "invoke operation"),
                                         name, g.getUID()), e);
         }
       }
       catch (SecurityException e)
       {
         // Security failures are logged as errors, but they still do not stop the remaining
         // groups.
         Log.errorGroups(String.format("Failed to %s '%s' on group '%s'",
                                       (set ? "set property" : "invoke operation"),
                                       name, g.getUID()), e);
       }
     });
   }

   /****************************************
    * VALUE CONVERSION ROUTINES.
    */

   private Object convertToPropertyType(ItemMetadata imd, String property, String value)
   {
     if ("name".equals(property))
     {
       return value;
     }
     else if ("tags".equals(property))
     {
       TypeConverter converter = helper.getConverter();
       List<Class<?>> typeClasses = Arrays.asList(Set.class, String.class);
       // Tags arrive as a JSON string and are decoded into a Set of String.
       return converter.fromJSONString(value, TypeMetadata.Type.GENERIC, typeClasses);
     }

     PropertyMetadata pmd = imd.getProperties().get(property);
     if (pmd == null)
     {
       String clazz = imd.getInterfaces().get(0);
       throw new IllegalArgumentException(String.format("Property '%s' not supported by %s", property, clazz));
     }
     else if (value == null)
     {
       // A null value passes through without conversion, but only after the property has been
       // confirmed to exist.
       return null;
     }

     return getCorrectValue(getTypeClasses(pmd, null), value, pmd);
   }

   private Object[] convertToParameterTypes(ItemMetadata imd, String operation, String[] values)
   {
     OperationMetadata op = imd.getOperations().get(operation);
     if (op == null)
     {
       String clazz = imd.getInterfaces().get(0);
       throw new IllegalArgumentException(String.format("Operation '%s' not supported by item %s", operation, clazz));
     }

     List<TypeMetadata> paramsMeta = op.getParametersMetadata();
     int valueCount = (values == null ? 0 : values.length);
     // Null and an empty array both count as zero arguments and must match the declared parameter
     // count exactly.
     if (valueCount != paramsMeta.size())
     {
       String err = "Incorrect number of arguments for operation '%s': %d, expected %d";
       err = String.format(err, operation, valueCount, paramsMeta.size());
       throw new IllegalArgumentException(err);
     }

     if (values == null || valueCount == 0)
     {
       // Returns null rather than an empty array for zero arguments, which Method.invoke treats
       // the same way.
       return null;
     }
     else
     {
       // One buffer is reused across parameters, but only when a type resolves to a single class.
       // Otherwise a fresh array is allocated.
       Class<?>[] typesBuf = new Class[1];
       Object[] ret = new Object[valueCount];
       for (int i = 0; i < valueCount; ++i)
       {
         if (values[i] == null)
         {
           ret[i] = null; //shortcut for null
         }
         else
         {
           TypeMetadata md = paramsMeta.get(i);
           ret[i] = getCorrectValue(getTypeClasses(md, typesBuf), values[i], md);
         }
       }

       return ret;
     }
   }

   private Object getCorrectValue(Class<?>[] parameter, String value, TypeMetadata metadata)
   {
     // Conversion is driven only by the metadata. The parameter array argument is not used.
     return helper.getConverter().fromJSONString(value, metadata.getType(),
                                                 MetadataUtil.getTypeClasses(metadata));
   }

   private String getDesc(ItemMetadata imd, FunctionalItem item)
   {
     try
     {
       // A UID that throws or is null falls back to the synthetic bulk UID, so the error message
       // always names something.
       String uid = item.getUID();
       if (uid != null)
       {
         return uid;
       }
     }
     catch (RuntimeException e)
     {
       //the item UID is not available.
     }

     // The fallback uses the same scheme BulkItemHandler uses for its own bulk UID.
     return GroupUtils.generateBulkUID(group, imd.getInterfaces().get(0));
   }

   /****************************************
    * STATIC UTILITIES.
    */

   private static Object[] copyParams(Object[] value)
   {
     if (value != null)
     {
       value = value.clone();
       for (int i = 0; i < value.length; ++i)
       {
         value[i] = copyParam(value[i]);
       }
     }

     return value;
   }

   private static Object copyParam(Object value)
   {
     //shortcuts for static immutable values.
     if (value == null)
     {
       return null;
     }
     else if (value instanceof Number)
     {
       return value;
     }

     Class<?> clazz = value.getClass();

     //don't copy generic values.
     if (MetadataUtil.isGeneric(clazz)) { return value; }

     //allocate a new array and copy the value.
     if (clazz.isArray())
     {
       Class<?> componentType = clazz.getComponentType();
       int length = Array.getLength(value);
       // This is a shallow copy: elements of an object array are shared, not copied.
       Object copy = Array.newInstance(componentType, length);
       System.arraycopy(value, 0, copy, 0, length);
       return copy;
     }
     else if (!(value instanceof Cloneable))
     {
       return value; //don't copy non-cloneable item.
     }

     //attempt a clone of the value.
     try
     {
       // clone is looked up as a public method. If it is missing, not public or fails, the
       // original value is used instead.
       return clazz.getMethod("clone", (Class[])null)
                   .invoke(value, (Object[])null);
     }
     catch (Exception ignore) { return value; }
   }

   private static Class<?>[] getTypeClasses(TypeMetadata metadata, Class<?>[] buf)
   {
     List<Class<?>> classes = MetadataUtil.getTypeClasses(metadata);
     // For example, one class plus a non-null buf fills buf. Two classes allocate a Class[2].
     Class<?>[] classesArr = (classes.size() == 1 && buf != null ? buf: new Class[classes.size()]);
     return classes.toArray(classesArr);
   }
}
