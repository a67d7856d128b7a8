package com.zalnoren.mbs.impl.services.fim.metadata;

import com.zalnoren.mbs.impl.services.fim.util.PrimaryTypeUtil;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Status;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.data.AsyncStatus;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class resolves types and annotation values
 */
public final class GenericTypeUtil {
  /**
   * The java package
   */
  private static final String JAVA_PACKAGE = "java.";

  //
  //---
  //
  private static final Map<Class<?>, Class<?>[]> PRIMITIVE_TYPE_MAP;

  static {
    // ready-made type arrays for types that need no generic type parsing
    final Map<Class<?>, Class<?>[]> prims = new HashMap<>(21, 1.0f);
    // Shared arrays returned directly by parseTypeArray; callers must not modify them.
    prims.put(void.class, new Class<?>[]{void.class});
    prims.put(byte.class, new Class<?>[]{byte.class});
    prims.put(Byte.class, new Class<?>[]{Byte.class});
    prims.put(short.class, new Class<?>[]{short.class});
    prims.put(Short.class, new Class<?>[]{Short.class});
    prims.put(int.class, new Class<?>[]{int.class});
    prims.put(Integer.class, new Class<?>[]{Integer.class});
    prims.put(long.class, new Class<?>[]{long.class});
    prims.put(Long.class, new Class<?>[]{Long.class});
    prims.put(float.class, new Class<?>[]{float.class});
    prims.put(Float.class, new Class<?>[]{Float.class});
    prims.put(double.class, new Class<?>[]{double.class});
    prims.put(Double.class, new Class<?>[]{Double.class});
    prims.put(char.class, new Class<?>[]{char.class});
    prims.put(Character.class, new Class<?>[]{Character.class});
    prims.put(boolean.class, new Class<?>[]{boolean.class});
    prims.put(Boolean.class, new Class<?>[]{Boolean.class});
    prims.put(BigInteger.class, new Class<?>[]{BigInteger.class});
    prims.put(BigDecimal.class, new Class<?>[]{BigDecimal.class});
    prims.put(String.class, new Class<?>[]{String.class});
    prims.put(FunctionalItem.class, new Class<?>[]{FunctionalItem.class});
    prims.put(AsyncStatus.class, new Class<?>[]{AsyncStatus.class});

    PRIMITIVE_TYPE_MAP = Collections.unmodifiableMap(prims);
  }

  //
  //--- Public
  //

  /**
   * @param type
   *
   * @return true if type is {@code void } or {@code java.lang.Void}
   */
  static boolean isVoid(Class<?> type) {
    return (type == Void.TYPE || type == Void.class);
  }

  /**
   * @param type
   *
   * @return true if type is {@code null} or {@code void} or {@code java.lang.Void}
   */
  static boolean isVoid(Class<?>[] type) {
    // Null or empty arrays count as void, because parseElementType returns void.class for them.
    return isVoid(parseElementType(type));
  }

  /**
   * Compares types for equality
   */
  static boolean areSame(final Class<?>[] a, final Class<?>[] b) {
    if (a == null) {
      return b == null;
    }

    if (b == null) {
      return false;
    }

    if (a.length != b.length) {
      return false;
    }

    for (int i = 0; i < a.length; i++) {
      // Compares classes by identity, entry by entry.
      if (a[i] != b[i]) {
        return false;
      }
    }

    return true;
  }

  /**
   * Compares {@code TypeMetadata} instances for equality
   */
  static boolean areSame(TypeMetadata a, TypeMetadata b) {
    if (a == b) {
      return true;
    }

    // The class lists must match first; NUMERIC then also compares min, max and step, and GENERIC
    // compares the regex, null matching only null.
    final List<Class<?>> aa = MetadataUtil.getTypeClasses(a);
    final List<Class<?>> bb = MetadataUtil.getTypeClasses(b);

    // A null aa matches only a null bb; identical references were already accepted above.
    if (aa == null) {
      return bb == null;
    }

    if (!aa.equals(bb)) {
      return false;
    }

    if (a.getType() == TypeMetadata.Type.NUMERIC) {
      return a.getMin().equals(b.getMin()) && a.getMax().equals(b.getMax()) && a.getStep().equals(b.getStep());
    }

    if (a.getType() == TypeMetadata.Type.GENERIC) {
      final String regex = a.getRegex();
      return (regex == null) ? b.getRegex() == null : regex.equals(b.getRegex());
    }

    return true;
  }

  /**
   * @param elementType the array element which is analysed if it is functional item,
   *                    implements FunctionalItem interface or is annotated with @Item
   *
   * @return true if elementType is functional item
   */
  public static boolean isFunctionalItem(final Class<?> elementType) {
    if (FunctionalItem.class.isAssignableFrom(elementType)) {
      //interface assignable to FunctionalItem
      return true;
    }

    return isAnnotatedWithItem(elementType);
  }

  /**
   * @param clazz
   *
   * @return true if clazz is with reserved java.* package prefix
   */
  static boolean isIgnored(Class<?> clazz) {
    // Any class whose name starts with "java." is never treated as an item interface.
    return clazz.getName().startsWith(JAVA_PACKAGE);
  }

  /**
   * The value types could be, but not limited to: {@code Void.TYPE}, {@code Boolean.class}, {@code Byte.class},
   * {@code Byte[].class}, {@code Short.class}, {@code Short[].class}, {@code Integer.class}, {@code Integer[].class},
   * {@code Long.class}, {@code Long[].class}, {@code Float.class}, {@code Float[].class}, {@code Double.class},
   * {@code Double[].class}, {@code BigInteger.class}, {@code BigInteger[].class}, {@code BigDecimal.class},
   * {@code BigDecimal[].class}, {@code String.class}, {@code String[].class}, {@code Map.class}, {@code Map[].class},
   * {@code Set.class}, {@code Set[].class}, {@code List.class}, {@code List[].class}, {@code FunctionalItem.class},
   * {@code FunctionalItem[].class} or any interface class annotated with {@code @Item} annotation, or any array of them
   * (in any deep).
   *
   * @param typeArray Class array
   *
   * @return the {@code typeArray} last non-array types
   */
  public static Class<?> parseElementType(Class<?>[] typeArray) {
    if (typeArray == null || typeArray.length == 0) {
      return void.class;
    }

    final Class<?> clazz = typeArray[typeArray.length - 1];
    return MetadataUtil.getComponentType(clazz);
  }

  /**
   * @return the array class of {@code componentClass} with {@code dims} dimensions, e.g. int, 2 gives int[][]
   */
  public static Class<?> getRealType(Class<?> componentClass, int dims) {
    return java.lang.reflect.Array.newInstance(componentClass, new int[dims]).getClass();
  }

  /**
   * Resolves member metadata attributes, from {@code Attributes} and {@code Attribute} annotations
   */
  static Map<String, String> parseAttributes(AnnotatedElement element) {
    final Attributes attributes = element.getAnnotation(Attributes.class);
    // @Attributes takes precedence: when present, a lone @Attribute is not read, and an empty
    // @Attributes yields the empty map.
    if (attributes != null) {
      final Attribute[] vals = attributes.value();
      if (vals.length > 0) {
        final Map<String, String> attrs = new HashMap(vals.length, 1.0f);
        for (final Attribute attr : vals) {
          attrs.put(attr.name(), attr.value());
        }

        return attrs;
      }
    } else {
      final Attribute attribute = element.getAnnotation(Attribute.class);
      if (attribute != null) {
        return Collections.singletonMap(attribute.name(), attribute.value());
      }
    }

    return Collections.EMPTY_MAP;
  }

  /**
   * Resolves functional item, property or method description which marked with {@code @Description}
   *
   * @param element property or method
   *
   * @return the description value
   */
  static String parseDescription(final AnnotatedElement element) {
    return parseDescription(element.getAnnotation(Description.class));
  }

  /**
   * Resolves functional item, property or method description which marked with {@code @Description}
   *
   * @param desc functional item, property or method description
   *
   * @return the description value
   */
  static String parseDescription(final Description desc) {
    return desc != null ? desc.value() : null;
  }

  /**
   * Resolves functional item {@code interface} class which marked with {@code @Version}
   *
   * @param element functional item {@code interface} class
   *
   * @return the version value
   */
  public static String parseVersion(Class<?> element) {
    final Version ver = element.getAnnotation(Version.class);
    if (ver == null) {
      return null;
    }

    final String versionStr = formatString(ver.value());
    if (versionStr == null) {
      return null;
    }

    // Parsed as an OSGi version so that the result is normalized, e.g. "1.2" becomes "1.2.0"; an
    // invalid string throws.
    org.osgi.framework.Version version = org.osgi.framework.Version.parseVersion(versionStr);
    return version.toString();
  }

  /**
   * Resolves functional item {@code interface} class which marked with {@code @Item}
   *
   * @param element functional item {@code interface} class
   *
   * @return the item name value
   */
  static String parseItemName(final Class<?> element) {
    final String name = parseName(element);
    // Falls back to the fully qualified class name when @Name is absent or empty.
    return (name != null) ? name : element.getName();
  }

  /**
   * Resolves metadata identity name. It is applied to functional items, metadata properties and methods
   *
   * @param element {@code interface} class, property or method
   *
   * @return the {@code element} value of the {@code @Name} annotation
   */
  static String parseName(final AnnotatedElement element) {
    final Name it = element.getAnnotation(Name.class);
    return (it != null) ? formatString(it.value()) : null;
  }

  /**
   * Resolves functional item property which marked @Regex
   *
   * @param element functional item property
   *
   * @return the regex value
   */
  static String parseRegex(final AnnotatedElement element) {
    return parseRegex(element.getAnnotation(Regex.class));
  }

  /**
   * Resolves functional item property which marked @Regex
   *
   * @param regex functional item property regex
   *
   * @return the regex value
   */
  static String parseRegex(final Regex regex) {
    return regex != null ? regex.value() : null;
  }

  /**
   * @param element the method annotated member
   *
   * @return the @Status annotation value
   */
  static String parseStatus(Method element) {
    final Status st = element.getAnnotation(Status.class);
    return (st != null) ? formatString(st.value()) : null;
  }

  /**
   * @param element the method or property element annotated member
   * @param def     the name used when the annotation value is empty
   *
   * @return the @OperationEvent annotation value, {@code def} if it is empty, or null if not annotated
   */
  public static String parseOperationEvent(AnnotatedElement element, String def) {
    final OperationEvent e = element.getAnnotation(OperationEvent.class);
    if (e == null) {
      return null;
    }

    final String name = formatString(e.value());

    // An annotation with an empty value yields def, while a missing annotation yields null.
    return (name != null) ? name : def;
  }

  /**
   * The type array concept is required for properties, as well as for method parameters or return values. It stores
   * entries of each Class&lt;?&gt; or container Class&lt;?&gt;[] detected during generic type processing. The
   * implementation of Type is recursive. So, we should do the same. This means that each annotated parameter should
   * have its own Class&lt;?&gt;[].
   *
   * @param t the type
   *
   * @return the TypeArray of processed annotated parameter
   */
  public static Class<?>[] parseTypeArray(Type t) {
    //fast check
    if (t instanceof Class) {
      // Common leaf types skip generic parsing and get a one-element array.
      final Class<?>[] typeArray = PRIMITIVE_TYPE_MAP.get(t);
      if (typeArray != null) {
        return typeArray;
      }
    }

    Type type = t;

    // Collects containers from the outside in, ending with the leaf class; for example
    // List<Map<String, Integer>> gives [List, Map, Integer].
    final List<Class<?>> types = new ArrayList(2);

    while (type != null) {
      if (type instanceof Class<?>) {
        final Class<?> clazz = Class.class.cast(type);
        // Raw containers are rejected because their element type cannot be known.
        if (Set.class == clazz) {
          throw new IllegalArgumentException("Set " + type + " must have exactly 1 type argument");
        }

        if (List.class == clazz) {
          throw new IllegalArgumentException("List " + type + " must have exactly 1 type argument");
        }

        if (Collection.class == clazz) {
          throw new IllegalArgumentException("Collection " + type + " must have exactly 1 type argument");
        }

        if (Map.class == clazz) {
          throw new IllegalArgumentException(
            "Map " + type + " must have exactly 2 type arguments");
        }

        types.add(clazz);
        type = null;

      } else if (type instanceof ParameterizedType) {
        type = parseParameterizedType(ParameterizedType.class.cast(type), types);

      } else if (type instanceof TypeVariable) {
        final TypeVariable<?> tv = TypeVariable.class.cast(type);
        final Type[] bounds = tv.getBounds();
        if (bounds.length > 0) {
          // Type variables and wildcards resolve to their first bound and continue through the
          // loop.
          type = bounds[0];
        } else {
          throw new IllegalArgumentException("Cannot detect first bound of generic type " + t);
        }
      } else if (type instanceof WildcardType) {
        final WildcardType wt = WildcardType.class.cast(type);
        final Type[] bounds = wt.getUpperBounds();
        if (bounds.length > 0) {
          type = bounds[0];
        } else {
          throw new IllegalArgumentException("Cannot detect upper bound for generic type " + t);
        }

      } else if (type instanceof GenericArrayType) {
        int dims = 0;

        //resolve to Class<?>
        Type component = GenericArrayType.class.cast(type);
        type = null;
        // Counts array dimensions, e.g. List<T>[][] gives dims = 2 with component List<T>.
        while (component instanceof GenericArrayType) {
          component = GenericArrayType.class.cast(component).getGenericComponentType();
          dims++;
        }

        //component could be Class,ParameterizedType,TypeVariable

        //4 TypeVariable
        if (component instanceof TypeVariable) {
          final TypeVariable<?> tv = TypeVariable.class.cast(component);
          final Type[] bounds = tv.getBounds();
          if (bounds.length > 0) {
            component = bounds[0];
          } else {
            throw new IllegalArgumentException("Cannot detect first bound of generic type " + component);
          }
        }

        //4 parameterized type
        if (component instanceof ParameterizedType) {
          // The container class just added is taken back off the list and becomes the array's
          // component, e.g. List<X>[] is stored as List[] and parsing then continues with X.
          type = parseParameterizedType(ParameterizedType.class.cast(component), types);
          component = types.remove(types.size() - 1);
        }

        //now component should be a class
        if (!(component instanceof Class)) {
          throw new IllegalArgumentException("Generic array type is not supported " + component);
        }

        // Stores the component as an array class with dims dimensions.
        types.add(PrimaryTypeUtil.getMultiArrayType(Class.class.cast(component), dims));
      } else {
        throw new IllegalArgumentException("Unsupported generic type " + t);
      }
    }

    return types.toArray(new Class<?>[types.size()]);
  }

  //
  //--- private
  //

  /**
   * @param elementType functional item {@code interface} class
   *
   * @return detects if {@code elementType} is with {@code @Item} annotation
   */
  private static boolean isAnnotatedWithItem(final Class<?> elementType) {
    if (isIgnored(elementType)) {
      return false;
    }

    // Only interfaces can be items; super-interfaces are searched recursively for @Item.
    if (!elementType.isInterface()) {
      return false;
    }

    if (elementType.isAnnotationPresent(Item.class)) {
      return true;
    }

    //
    //check the super interfaces
    //
    final Class<?>[] interfaces = elementType.getInterfaces();
    for (final Class<?> iface : interfaces) {
      if (isAnnotatedWithItem(iface)) {
        return true;
      }
    }

    return false;
  }

  /**
   * @param pt    type
   * @param types result class set
   *
   * @return parameterized class of Set/List/Collection/Map. If parameterizedType is not container then it is array
   * component class, which is added to the array
   */
  private static Type parseParameterizedType(ParameterizedType pt, List<Class<?>> types) {
    final Class<?> rawType = Class.class.cast(pt.getRawType());
    final Type[] arguments = pt.getActualTypeArguments();

    // Only the exact Set, List, Collection or Map interfaces are accepted; subtypes such as
    // ArrayList throw. Set and List are checked before Collection so they are recorded as
    // themselves.
    if (Set.class.isAssignableFrom(rawType)) {
      if (Set.class != rawType) {
        throw new IllegalArgumentException("Container " + pt + " type should be " + Set.class.getName());
      }

      if (arguments.length != 1) {
        throw new IllegalArgumentException("Set " + pt + " must have exactly 1 type argument" + pt);
      }

      types.add(Set.class);
      return arguments[0];
    }

    if (List.class.isAssignableFrom(rawType)) {
      if (List.class != rawType) {
        throw new IllegalArgumentException("Container " + pt + " type should be " + List.class.getName());
      }

      if (arguments.length != 1) {
        throw new IllegalArgumentException("List " + pt + " must have exactly 1 type argument" + pt);
      }

      types.add(List.class);
      return arguments[0];
    }

    if (Collection.class.isAssignableFrom(rawType)) {
      if (Collection.class != rawType) {
        throw new IllegalArgumentException("Container " + pt + " type should be " + Collection.class.getName());
      }

      if (arguments.length != 1) {
        throw new IllegalArgumentException("Collection " + pt + " must have exactly 1 type argument" + pt);
      }

      types.add(Collection.class);
      return arguments[0];
    }

    if (Map.class.isAssignableFrom(rawType)) {
      if (Map.class != rawType) {
        throw new IllegalArgumentException("Container " + pt + " type should be " + Map.class.getName());
      }

      if (arguments.length != 2) {
        throw new IllegalArgumentException("Map " + pt + " must have exactly 2 type arguments");
      }

      // Map keys must be exactly String; only the value type is parsed further.
      if (arguments[0] != String.class) {
        throw new IllegalArgumentException("Map " + pt + " key type must be string");
      }

      types.add(Map.class);
      return arguments[1];
    }

    // A non-container parameterized type is recorded as its raw class, and its type arguments are
    // ignored; returning null ends the parse loop.
    types.add(rawType);
    return null;
  }

  /**
   * @param str the source string
   *
   * @return null if {@code str} is null or empty, otherwise {@code str}
   */
  private static String formatString(String str) {
    return (str == null || str.length() == 0) ? null : str;
  }

  private GenericTypeUtil() {
  }
}
