/*
 * Serves as the invocation handler behind a proxy bulk item, turning each call on the proxy into a
 * group-wide call for one item class. Setters and operations are sent to the group's set0 or
 * invoke0 with the stored item class. Metadata queries are answered from the stored ItemMetadata,
 * and Object methods are answered from the bulk UID. Anything that would need a real per-item
 * result is rejected with UnsupportedOperationException.
 */
package com.zalnoren.mbs.impl.services.fim.groups;

import com.zalnoren.mbs.impl.services.fim.util.NumericUtil;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.Set;

/**
 * InvocationHandler for bulk items of a group.<p>
 *
 * Calls on the bulk item are forwarded to the corresponding
 * bulk set0/invoke0 method of the assigned GroupImpl instance.
 */
final class BulkItemHandler implements InvocationHandler
{
  private final GroupImpl    group;
  private final ItemMetadata imd;
  private final String       bulkItemUID;
  private final Class<?>     itemClass;

  public BulkItemHandler(GroupImpl group, Class<?> itemClass, ItemMetadata imd)
  {
    this.group = Objects.requireNonNull(group);
    this.imd = Objects.requireNonNull(imd);
    this.itemClass = Objects.requireNonNull(itemClass);
    // The UID is built from the group and the class name, so two handlers for the same group and
    // class get equal UIDs.
    this.bulkItemUID = GroupUtils.generateBulkUID(group, itemClass.getName());
  }

  /****************************************
   * BULK INVOCATION.
   */

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    Class<?> source = method.getDeclaringClass();
    // Object methods such as hashCode and toString are delegated to the bulk UID string, and
    // equals compares the bulk UIDs of two bulk item proxies, so two proxies with the same UID
    // compare equal.
    if (source == Object.class)
    {
      if ("equals".equals(name) && args != null && args.length == 1)
      {
        Object other = args[0];
        if (other != null && Proxy.isProxyClass(other.getClass())
            && Proxy.getInvocationHandler(other) instanceof BulkItemHandler)
        {
          return Boolean.valueOf(bulkItemUID.equals(((BulkItemHandler)Proxy.getInvocationHandler(other)).bulkItemUID));
        }
        return Boolean.FALSE;
      }
      return method.invoke(bulkItemUID, args);
    }
    else if (source == FunctionalItem.class)
    {
      if ("getObjectClass".equals(name))
      {
        // The metadata's interface list is returned as the object class.
        return imd.getInterfaces();
      }
      else if ("getItemMetadata".equals(name))
      {
        return imd;
      }
      else if ("setName".equals(name))
      {
        group.set0(itemClass, "name", (String)args[0]);
        return null;
      }
      else if ("setTags".equals(name))
      {
        group.set0(itemClass, "tags", (Set<String>)args[0]);
        return null;
      }

      // Every other FunctionalItem method would need a value read from one real item, which a bulk
      // item cannot supply.
      throw new UnsupportedOperationException(String.format("Method '%s' cannot return value for bulk items", method.getName()));
    }
    else if (method.isAnnotationPresent(Operation.class))
    {
      // The result of invoke0 is not used. For a zero-argument method args may be null, and it is
      // passed on unchanged.
      group.invoke0(itemClass, method.getName(), args);
      Class<?> returnType = method.getReturnType();
      // A proxy must not return null for a primitive return type, so a zero-like default is
      // chosen: false, char 0, or "0" parsed into the numeric return type. For example, an int
      // operation returns 0. Object return types get null.
      if (returnType == void.class)
      {
        return null;
      }
      else if (returnType == boolean.class || returnType == Boolean.class)
      {
        return Boolean.FALSE;
      }
      else if (returnType == char.class || returnType == Character.class)
      {
        return Character.valueOf((char)0);
      }
      else if (NumericUtil.isNumeric(returnType.getName()))
      {
        return NumericUtil.parseNumber(returnType, "0");
      }
      else
      {
        return null;
      }
    }

    // An explicit Setter annotation names the property directly and takes precedence over the
    // naming convention below.
    Setter setter = method.getAnnotation(Setter.class);
    if (setter != null)
    {
      group.set0(itemClass, setter.value(), args[0]);
      return null;
    }

    // The convention maps setVolume to property "volume". The length check guarantees charAt(3)
    // exists. The mapping is accepted only if the metadata records this exact method name as that
    // property's setter.
    if (name.length() > 3 && name.startsWith("set"))
    {
      String propName = Character.toLowerCase(name.charAt(3)) + name.substring(4);
      PropertyMetadata pmd = imd.getProperties().get(propName);
      if (pmd != null && name.equals(pmd.getSetter()))
      {
        group.set0(itemClass, propName, args[0]);
        return null;
      }
    }

    // This is reached for getters and for unannotated methods that match no known setter.
    throw new UnsupportedOperationException(String.format("Operation '%s' is not supported for bulk items", name));
  }
}
