package com.zalnoren.mbs.services.fim.validator;

import com.zalnoren.mbs.services.fim.AsyncStatus;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Status;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.lang.annotation.Annotation;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.PrimitiveType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.type.TypeVariable;
import javax.lang.model.type.WildcardType;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

final class GenericTypeUtil {

  /** The message prefix. */
  private static final String FI_VALIDATOR = "[FI Validator]: ";

  /** The root FIM package name. */
  private static final String FIM_ROOT_PACKAGE_NAME = FunctionalItem.class.getPackage().getName();

  private static final String PROPERTY_TYPE = "type";
  private static final String PROPERTY_VALUE = "value";
  private static final String PROPERTY_MIN = "min";
  private static final String PROPERTY_MAX = "max";
  private static final String PROPERTY_STEP = "step";

  /** The minimum supported short value. */
  private static final Short MIN_S = new Short(Short.MIN_VALUE);

  /** The minimum supported integer value. */
  private static final Integer MIN_I = new Integer(Integer.MIN_VALUE);

  /** The minimum supported long value. */
  private static final Long MIN_L = new Long(Long.MIN_VALUE);

  /** The minimum supported float value. */
  private static final Float MIN_F = new Float(Float.NEGATIVE_INFINITY);

  /** The minimum supported double value. */
  private static final Double MIN_D = new Double(Double.NEGATIVE_INFINITY);

  /** The minimum supported big integer value. */
  private static final BigInteger MIN_BI = BigInteger.valueOf(Long.MIN_VALUE);

  /** The minimum supported big decimal value. */
  private static final BigDecimal MIN_BD = new BigDecimal(Long.MIN_VALUE);

  /** The maximum supported short value. */
  private static final Short MAX_S = new Short(Short.MAX_VALUE);

  /** The maximum supported integer value. */
  private static final Integer MAX_I = new Integer(Integer.MAX_VALUE);

  /** The maximum supported long value. */
  private static final Long MAX_L = new Long(Long.MAX_VALUE);

  /** The maximum supported float value. */
  private static final Float MAX_F = new Float(Float.POSITIVE_INFINITY);

  /** The maximum supported double value. */
  private static final Double MAX_D = new Double(Double.POSITIVE_INFINITY);

  /** The maximum supported big integer value. */
  private static final BigInteger MAX_BI = BigInteger.valueOf(Long.MAX_VALUE);

  /** The maximum supported big decimal value. */
  private static final BigDecimal MAX_BD = new BigDecimal(Long.MAX_VALUE);

  /** The supported float step value. */
  private static final Float STEP_F = new Float(0.1F);

  /** The supported double step value. */
  private static final Double STEP_D = new Double(0.1);

  /** The supported big decimal step value. */
  private static final BigDecimal STEP_BD = new BigDecimal("0.1");


  /** The void type array. */
  public final TypeArray voidType;
  
  /** The element type com.zalnoren.mbs.services.fim.FunctionalItem type */
  public final TypeMirror functionalItemType;

  /** The element type java.lang.Object type */
  private final TypeMirror objectType;
  
 
  /** The element type java.lang.String type */
  private final TypeMirror stringType;

  /** The element type java.lang.Number type */
  private final TypeMirror numberType;

  /** The element type com.zalnoren.mbs.services.fim.AsyncStatus type */
  private final TypeMirror asyncStatusType;
  
  /** The element type java.util.List type */
  private final TypeMirror listType;

  /** The element type java.util.Set type */
  private final TypeMirror setType;
  
  /** The element type java.util.Map type */
  private final TypeMirror mapType;

  /** The element type java.util.Collection type */
  private final TypeMirror collectionType;

  /** The verbose mode flag. */
  private final boolean verbose;

  /** The messager. */
  private final Messager msg;

  /** The types utils. */
  private final Types tUtils;

  /** The element utils. */
  private final Elements eUtils;
  
  /**
   * Instantiates a new generic type utility.
   * <p>
   * 
   * @param env processing environment
   */
  public GenericTypeUtil(ProcessingEnvironment env) {

    // Initialize fields
    msg = env.getMessager();
    tUtils = env.getTypeUtils();
    eUtils = env.getElementUtils();
    // Only the presence of the key matters, and a missing options map counts as not verbose.
    verbose = ((env.getOptions() != null) && env.getOptions().containsKey("verbose"));

    // Initialize types
  
    
    objectType = eUtils.getTypeElement(Object.class.getName()).asType();
    stringType = eUtils.getTypeElement(String.class.getName()).asType();
    listType = eUtils.getTypeElement(List.class.getName()).asType();
    setType = eUtils.getTypeElement(Set.class.getName()).asType();
    mapType = eUtils.getTypeElement(Map.class.getName()).asType();
    collectionType = eUtils.getTypeElement(Collection.class.getName()).asType();

    // Shared single-entry array holding the void NoType. It is returned wherever no usable type
    // exists.
    voidType = new TypeArray(this, Collections.<TypeMirror>singletonList(tUtils.getNoType(TypeKind.VOID)));
    numberType = eUtils.getTypeElement(Number.class.getName()).asType();
    functionalItemType =   eUtils.getTypeElement(FunctionalItem.class.getName()).asType();
    asyncStatusType = eUtils.getTypeElement(AsyncStatus.class.getName()).asType();
    
  }

  /**
   * Checks the types is same
   * <p>
   *
   * @param t1 first type
   * @param t2 second type
   * @return the result
   * @see Types#isSameType(TypeMirror, TypeMirror)
   */
  public boolean isSame(TypeMirror t1, TypeMirror t2) {
    return tUtils.isSameType(t1, t2);
  }

  /**
   * Checks the first type is assignable to second type
   * Note that identical primitive types are assignable
   * <p>
   * 
   * @param t1 first type
   * @param t2 second type
   * @return the result
   * @see Types#isAssignable(TypeMirror, TypeMirror)
   */
  public boolean isAssignable(TypeMirror t1, TypeMirror t2) {
    return tUtils.isAssignable(t1, t2);
  }

  /**
   * Checks the type is exactly instance of {@link FunctionalItem}
   * <p>
   * 
   * @param elementType the element type
   * @return the result
   * @see #isSame(TypeMirror, TypeMirror)
   */
  public boolean isExactlyFunctionalItem(TypeMirror elementType) {
    return isSame(elementType, functionalItemType);
  }

  /**
   * Checks the type is subtype of functional item
   * <p>
   * 
   * @param elementType the element type
   * @return the result
   * @see #isAssignable(TypeMirror, TypeMirror)
   */
  public boolean isFunctionalItem(TypeMirror elementType) {
    // Only declared types can be functional items. Primitives, arrays and type variables return
    // false.
    if (elementType.getKind() != TypeKind.DECLARED) {
      return false;
    }
    // NOTE: assignable only if the source type is declared
    if (isAssignable(elementType, functionalItemType)) {
      return true;
    }
    // A type that does not extend FunctionalItem still counts when it is an interface carrying
    // @Item, either directly or through an inherited interface.
    return isAnnotatedWithItem(elementType);
  }


  /**
   * Checks the type is void type
   * <p>
   *
   * @param elementType the element type
   * @return the result
   */
  public static boolean isVoid(TypeMirror elementType) {
    if (elementType.getKind() == TypeKind.VOID) {
      return true;
    }
    // The boxed form is matched by its qualified name, so both void and java.lang.Void count as
    // void. isChar and isBoolean do the same for their types.
    return Void.class.getName().equals(elementType.toString());
  }

  /**
   * Checks the type is char type
   * <p>
   *
   * @param elementType the element type
   * @return the result
   */
  public static boolean isChar(TypeMirror elementType) {
    if (elementType.getKind() == TypeKind.CHAR) {
      return true;
    }
    return Character.class.getName().equals(elementType.toString());
  }

  /**
   * Checks the type is boolean
   * <p>
   *
   * @param elementType the element type
   * @return the result
   */
  public static boolean isBoolean(TypeMirror elementType) {
    if (elementType.getKind() == TypeKind.BOOLEAN) {
      return true;
    }
    return Boolean.class.getName().equals(elementType.toString());
  }

  /**
   * Checks the type is generic type (boolean, character or string)
   * <p>
   * 
   * @param elementType the element type
   * @return the result
   */
  public static boolean isGeneric(TypeMirror elementType) {
    return isChar(elementType) || isBoolean(elementType) || String.class.getName().equals(
            elementType.toString());
  }

  /**
   * Checks the type is numeric type
   * <p>
   *
   * @param elementType the element type
   * @return the result
   * @see #isAssignable(TypeMirror, TypeMirror)
   */
  public boolean isNumeric(TypeMirror elementType) {
    // Primitives count as numeric except char and boolean. java.lang.Number itself is excluded
    // because its concrete type is unknown. Any proper subtype of Number counts as numeric.
    TypeKind kind = elementType.getKind();
    if (kind.isPrimitive()) {
      return (kind != TypeKind.CHAR) && (kind != TypeKind.BOOLEAN);
    }
    if (isSame(elementType, numberType)) {
      return false;
    }
    return tUtils.isSubtype(elementType, numberType);
  }

  /**
   * Checks the type is bean
   * <p>
   *
   * @param elementType the element type
   * @return the result
   * @see #isVoid(TypeMirror)
   * @see #isNumeric(TypeMirror)
   * @see #isJavaEnum(TypeMirror)
   * @see #isGeneric(TypeMirror)
   * @see #isFunctionalItem(TypeMirror)
   */
  public boolean isBean(TypeMirror elementType) {
    // A bean is anything not covered by the other categories. The order of the checks does not
    // change the result.
    return !isVoid(elementType) && !isNumeric(elementType) && !isJavaEnum(elementType)
            && !isGeneric(elementType) && !isFunctionalItem(elementType);
  }

  /**
   * Checks the type is java enum
   * <p>
   *
   * @param elementType the element type
   * @return the result
   */
  public static boolean isJavaEnum(TypeMirror elementType) {
    if (elementType instanceof DeclaredType) {
      return (((DeclaredType) elementType).asElement().getKind() == ElementKind.ENUM);
    }
    return false;
  }

  /**
   * Checks the type is system type
   * <p>
   * 
   * @param elementType the element type
   * @return the result
   * @see System types starts with {@code java.} or FIM core package
   */
  public static boolean isSystemType(TypeMirror elementType) {
    String className = elementType.toString();
    // This is a prefix test on the type's string form. Parameterized types are included, because
    // "java.util.List<...>" still starts with "java.".
    if (className.startsWith("java.") || className.startsWith(FIM_ROOT_PACKAGE_NAME)) {
      return true;
    }
    return false;
  }

  /**
   * Gets the element from a given type
   * <p>
   * 
   * @param type the element type
   * @return the result
   */
  public TypeElement getElement(TypeMirror type) {
    return (TypeElement) tUtils.asElement(type);
  }

  /**
   * Gets all members (fields and methods) of a given element
   * <p>
   * 
   * @param type the element
   * @return the result
   */
  public List<? extends Element> getAllMembers(TypeElement type) {
    return eUtils.getAllMembers(type);
  }


  /**
   * Parses the item name
   * <p>
   * 
   * @param element the processing element
   * @return the result
   */
  public String parseItemName(TypeElement element) {
    String name = null;
    Name nameAnnotation = element.getAnnotation(Name.class);
    if (nameAnnotation != null) {
      name = formatString(nameAnnotation.value());
      // formatString turns an empty value into null, so an empty @Name counts as unset.
      if ((name == null) && (element.getAnnotation(Ignore.class) != null)) {
        warning("It is highly recommended to set name attribute", element, Name.class,
                PROPERTY_VALUE);
      }
    }
    // If no usable name is given, the fully qualified class name is used.
    return (name != null) ? name : element.getQualifiedName().toString();
  }

  /**
   * Parses the item version
   * <p>
   * 
   * @param element the processing element
   * @return the result
   */
  public String parseVersion(TypeElement element) {
    Version ver = element.getAnnotation(Version.class);
    boolean isFi = isFunctionalItem(element.asType());
    // A missing or empty version falls back to the OSGi empty version. A warning is issued only
    // for functional items.
    if (ver == null) {
      if (isFi) {
        warning("It's highly recommended to set functional item version", element);
      }
      return org.osgi.framework.Version.emptyVersion.toString();
    }
    String versionStr = formatString(ver.value());
    if (versionStr == null) {
      if (isFi) {
        warning("It's highly recommended to set functional item version", element);
      }
      return org.osgi.framework.Version.emptyVersion.toString();
    }
    try {
      // The version is normalized through the OSGi Version class. An unparsable version is
      // reported as an error, and the empty version is returned.
      return org.osgi.framework.Version.parseVersion(versionStr).toString();
    } catch (IllegalArgumentException e) {
      error("Version cannot be parsed " + quoteName(e.getMessage()), element, Version.class);
    }
    return org.osgi.framework.Version.emptyVersion.toString();
  }

  /**
   * Parses the custom attributes of processing element
   * <p>
   * 
   * @param element the processing element
   * @return the result
   */
  public Map<String, String> parseAttributes(Element element) {
    // @Attributes takes precedence, and a lone @Attribute is only read when @Attributes is absent.
    // Returns null when there is no annotation or the array is empty.
    Attributes attributes = element.getAnnotation(Attributes.class);
    if (attributes != null) {
      Attribute[] vals = attributes.value();
      if (vals.length > 0) {
        if (vals.length == 1) {
          return Collections.singletonMap(vals[0].name(), vals[0].value());
        }
        // The initial capacity equals the number of attributes and the load factor is 1.0, so the
        // map does not resize while it is filled.
        Map<String, String> attrs = new HashMap<String, String>(vals.length, 1.0f);
        for (Attribute attr : vals) {
          // On a duplicate name the later value replaces the earlier one, and an error is
          // reported. The returned map is unmodifiable.
          String oldValue = attrs.put(attr.name(), attr.value());
          if (oldValue != null) {
            error("Duplicated attribute name " + quoteName(attr.name()), element, Attributes.class,
                  PROPERTY_VALUE);
          }
        }
        return Collections.unmodifiableMap(attrs);
      }
    } else {
      Attribute attribute = element.getAnnotation(Attribute.class);
      if (attribute != null) {
        return Collections.singletonMap(attribute.name(), attribute.value());
      }
    }
    return null;
  }


  /**
   * Parses the element data type
   * <p>
   * 
   * @param type the array of data types
   * @return the result
   */
  public TypeMirror parseElementType(TypeArray type) {
    if (type == null) {
      return tUtils.getNoType(TypeKind.VOID);
    }
    // Array wrappers are stripped, so for example String[][] yields String. Void is returned when
    // no element type exists.
    TypeMirror elementType = type.getElementType();
    while (elementType instanceof ArrayType) {
      elementType = ((ArrayType) elementType).getComponentType();
    }
    return (elementType != null) ? elementType : tUtils.getNoType(TypeKind.VOID);
  }

  /**
   * Parses the array of data types of a given element and type
   * <p>
   * 
   * @param element the type declaration
   * @param type the element type
   * @param strict the strict mode flag
   * @return the result
   */
  public TypeArray parseTypeArray(Element element, TypeMirror type, boolean strict) {
    // Null and erroneous types are reported as void rather than failing, so callers always receive
    // a non-null TypeArray.
    if (type == null) {
      return voidType;
    }
    TypeKind kind = type.getKind();
    if (kind == TypeKind.ERROR) {
      return voidType;
    }
    // Void, null and primitive types have no components and form a single-entry array.
    if ((kind == TypeKind.VOID) || (kind == TypeKind.NULL) || kind.isPrimitive()) {
      return new TypeArray(this, Collections.singletonList(type));
    }

    List<TypeMirror> types = new ArrayList<TypeMirror>(2);
    // Walks the type from the outside in and records one entry per level. For example,
    // List<Map<String, Integer>> gives [List, Map, Integer]. Each container level is recorded by
    // parseParameterizedType, which returns the next type argument to walk. A plain declared type
    // is recorded and returns null, which ends the loop.
    while (type != null) {
      if (type.getKind() == TypeKind.ERROR) {
        return voidType;
      }
      // get generic component type
      if (type instanceof ArrayType) {
        // An array level is recorded as its erased array type. Its innermost component is then
        // walked with a null list, so a container under the array is not recorded again. For
        // example, String[] gives [String[]], and List<String>[] gives [List[], String].
        types.add(tUtils.erasure(type));

        // get component type
        for (; type instanceof ArrayType; type = ((ArrayType) type).getComponentType());
        // A primitive, none or null component ends the walk with only the array entry, so int[][]
        // gives [int[][]].
        if (type.getKind().isPrimitive() || (type.getKind() == TypeKind.NONE)
                || (type.getKind() == TypeKind.NULL)) {
          break;
        }
        if (type instanceof DeclaredType) {
          type = parseParameterizedType(element, (DeclaredType) type, null, strict);
        }

        // get generic type
      } else if (type instanceof DeclaredType) {
        type = parseParameterizedType(element, (DeclaredType) type, types, strict);
      } else if (type instanceof WildcardType) {
        WildcardType wt = (WildcardType) type;
        // The extends bound is null for an unbounded or "super" wildcard, which ends the walk with
        // whatever has been collected so far.
        type = wt.getExtendsBound();
      } else if (type instanceof TypeVariable) {
        TypeVariable tv = (TypeVariable) type;
        // A type variable is replaced by its upper bound, so an unbounded T continues as
        // java.lang.Object.
        type = tv.getUpperBound();

        // the generic type is java.lang.Object type that is not supported
      } else if (isSame(type, objectType)) {
        if (strict) {
          error(objectType.toString() + " type is not supported", element);
        }
        return voidType;

        // the generic type is supported type so return it
      } else {
        types.add(type);
        type = null;
      }
    }
    // Nothing collected means no usable type was found, and it is reported as void.
    return types.isEmpty() ? voidType : new TypeArray(this, Collections.unmodifiableList(types));
  }


  /**
   * Parses the property data type
   * <p>
   * 
   * @param element the property
   * @return the result
   */
  public TypeArray parsePropertyType(Element element) {
    // The element is expected to carry @Property, and the "type" member is read as an array of
    // class values. Defaults are included, so the member is always found.
    AnnotationValue value = findAnnotationValue(findAnnotation(element, Property.class),
            PROPERTY_TYPE);
    @SuppressWarnings("unchecked")
    List<? extends AnnotationValue> types = (List<? extends AnnotationValue>) value.getValue();
    // An empty type array is reported as void.
    if (!types.isEmpty()) {
      List<TypeMirror> result = new ArrayList<TypeMirror>(types.size());
      for (int i = 0; i < types.size(); i++) {
        result.add((TypeMirror) types.get(i).getValue());
      }
      return new TypeArray(this, Collections.unmodifiableList(result));
    }
    return voidType;
  }


  /**
   * Verifies the element data type for numeric property or parameter
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   */
  public void verifyNumeric(Element element, TypeMirror elementType) {
    verifyNumericType(element, elementType);

    Numeric numeric = element.getAnnotation(Numeric.class);
    if (numeric == null) {
      return;
    }

    // verify min value
    Number min = null;
    // If min cannot be parsed it stays null and the remaining checks are skipped, so one bad value
    // gives one error.
    try {
      min = parseMin(element, elementType, numeric.min());
    } catch (NumberFormatException e) {
      error("Failed to parse min " + quoteName(e.getMessage()), element, Numeric.class,
            PROPERTY_MIN);
    }
    // Min, max and step are all parsed for the same element type, so they are boxed in the same
    // class and can be compared with each other.
    if (!(min instanceof Comparable)) {
      return;
    }

    // verify max value
    Number max = null;
    try {
      max = parseMax(element, elementType, numeric.max());
    } catch (NumberFormatException e) {
      error("Failed to parse max " + quoteName(e.getMessage()), element, Numeric.class,
            PROPERTY_MAX);
    }
    if (!(max instanceof Comparable)) {
      return;
    }

    // verify min and max value
    if (((Comparable<Number>) max).compareTo(min) < 0) {
      error("Value of max " + quoteName(max) + " should be greater than or equal to value of min "
              + quoteName(min), element, Numeric.class, PROPERTY_MAX);
    }

    // verify step value
    Number step = null;
    try {
      step = parseStep(element, elementType, numeric.step());
    } catch (NumberFormatException e) {
      error("Failed to parse step " + quoteName(e.getMessage()), element, Numeric.class,
            PROPERTY_STEP);
    }
    // The step must lie within [min, max]. For example, the int defaults min Integer.MIN_VALUE,
    // max Integer.MAX_VALUE and step 1 pass both checks.
    if (step instanceof Comparable) {
      if (((Comparable<Number>) max).compareTo(step) < 0) {
        error("Value of max " + quoteName(max)
                + " should be greater than or equal to value of step " + quoteName(step), element,
              Numeric.class, PROPERTY_MAX);
      }
      if (((Comparable<Number>) min).compareTo(step) > 0) {
        error("Value of step " + quoteName(step) + " should be greater than or equal to value of "
                + "min '" + quoteName(min), element, Numeric.class, PROPERTY_STEP);
      }
    }
  }


  /**
   * Verifies the element data type for fake enum property or parameter
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   */
  public void verifyFakeEnumType(Element element, TypeMirror elementType) {
    com.zalnoren.mbs.services.fim.annotations.Enum enumType =
            element.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
    EnumConst[] elements = enumType.value();
    List<String> enumConstants = new ArrayList<String>(elements.length);
    // An error is reported for each repeated @EnumConst value, and each repeat counts as a
    // separate occurrence.
    for (int i = 0; i < elements.length; i++) {
      String enumField = elements[i].value();
      if (enumConstants.contains(enumField)) {
        error("Duplicated @EnumConst value " + quoteName(enumField), element,
              com.zalnoren.mbs.services.fim.annotations.Enum.class);
      }
      enumConstants.add(enumField);
    }
  }

  /**
   * Verifies the element data type for bean type property or parameter
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   */
  public void verifyBeanType(Element element, TypeMirror elementType) {
    // These checks read the modifiers and kind of the given element. The element type is not
    // inspected.
    Set<Modifier> mods = element.getModifiers();
    if (!mods.contains(Modifier.PUBLIC)) {
      error("Bean type must be public", element);
    }
    if (element.getKind() == ElementKind.ENUM) {
      error("Bean type cannot be enum", element);
    }
    if (element.getKind() == ElementKind.ANNOTATION_TYPE) {
      error("Bean type cannot be annotation", element);
    }
  }

  /**
   * Verifies the AsyncStatus property.<br>
   * Checks if property is readable and eventable and its type is subclass of AsyncStatus class.
   * <p>
   * 
   * @param propName the property name
   * @param prop the property container
   */
  public void verifyAsyncStatusProperty(String propName, PropertyContainer prop) {
    // The three checks are independent, so all violations are reported together.
    if (!prop.isReadable()) {
      error("AsyncStatus property " + prop.getName() + " must be readable", prop.getField(),
            Status.class, PROPERTY_VALUE);
    }

    if (!prop.isEventable()) {
      error("AsyncStatus property " + prop.getName() + " must be eventable", prop.getField(),
            Status.class, PROPERTY_VALUE);
    }

    // The check uses the first entry of the property's type array.
    if (!tUtils.isSubtype(prop.getType().getElementType(), asyncStatusType)) {
      error("AsyncStatus property " + prop.getName() + " type must be subclass of "
              + AsyncStatus.class.getName(), prop.getField(), Status.class, PROPERTY_VALUE);
    }
  }

  /**
   * Prints error message to log
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @see Diagnostic.Kind#ERROR
   */
  public <T extends Annotation> void error(String message, Element element) {
    error(message, element, null);
  }

  /**
   * Prints error message to log
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @param annotation the parsed annotation
   * @see Diagnostic.Kind#ERROR
   */
  public <T extends Annotation> void error(String message, Element element, Class<T> annotation) {
    error(message, element, annotation, null);
  }

  /**
   * Prints error message to log
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @param annotation the parsed annotation
   * @param name the property name
   * @see Diagnostic.Kind#ERROR
   */
  public <T extends Annotation> void error(String message, Element element, Class<T> annotation,
                                           String name) {
    msg(Diagnostic.Kind.ERROR, message, element, annotation, name);
  }

  /**
   * Prints info message to log in verbose mode - {@code verbose} option
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @see #verbose
   * @see Diagnostic.Kind#NOTE
   */
  public <T extends Annotation> void info(String message, Element element) {
    info(message, element, null);
  }

  /**
   * Prints info message to log in verbose mode - {@code verbose} option
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @param annotation the parsed annotation
   * @see #verbose
   * @see Diagnostic.Kind#NOTE
   */
  public <T extends Annotation> void info(String message, Element element, Class<T> annotation) {
    info(message, element, annotation, null);
  }

  /**
   * Prints info message to log in verbose mode - {@code verbose} option
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @param annotation the parsed annotation
   * @param name the property name
   * @see #verbose
   * @see Diagnostic.Kind#NOTE
   */
  public <T extends Annotation> void info(String message, Element element, Class<T> annotation,
                                          String name) {
    // Notes are printed only when the "verbose" processor option is present, whatever its value.
    if (verbose) {
      msg(Diagnostic.Kind.NOTE, message, element, annotation, name);
    }
  }


  /**
   * Prints warning message to log
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @see Diagnostic.Kind#WARNING
   */
  public void warning(String message, Element element) {
    warning(message, element, null);
  }

  /**
   * Prints warning message to log
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @param annotation the parsed annotation
   * @see Diagnostic.Kind#WARNING
   */
  public <T extends Annotation> void warning(String message, Element element, Class<T> annotation) {
    warning(message, element, annotation, null);
  }

  /**
   * Prints warning message to log
   * <p>
   * 
   * @param message the message
   * @param element the processing element
   * @param annotation the parsed annotation
   * @param name the property name
   * @see Diagnostic.Kind#WARNING
   */
  public <T extends Annotation> void warning(String message, Element element, Class<T> annotation,
                                             String name) {
    msg(Diagnostic.Kind.WARNING, message, element, annotation, name);
  }

  /**
   * Prints message to log of given type
   * <p>
   * 
   * @param kind the message type
   * @param message the message
   * @param element the processing element
   * @param annotation the parsed annotation
   * @param name the property name
   * @see Diagnostic.Kind
   */
  public <T extends Annotation> void msg(Diagnostic.Kind kind, String message, Element element,
                                         Class<T> annotation, String name) {
    // The diagnostic points as precisely as possible. It points at the annotation value if found,
    // then at the annotation, and otherwise at the element.
    AnnotationMirror annotationMirror = (annotation != null) ? findAnnotation(element, annotation)
            : null;
    if (annotationMirror != null) {
      AnnotationValue annotationValue = (name != null) ? findAnnotationValue(annotationMirror, name)
              : null;
      if (annotationValue != null) {
        msg.printMessage(kind, FI_VALIDATOR + message, element, annotationMirror, annotationValue);
      } else {
        msg.printMessage(kind, FI_VALIDATOR + message, element, annotationMirror);
      }
    } else {
      msg.printMessage(kind, FI_VALIDATOR + message, element);
    }
  }

  /**
   * Gets quoted {@code typeElement} qualified name string.
   * 
   * @param type the element
   * @return the quoted qualified name string.
   * @see #quoteName(Object)
   * @see TypeElement#getQualifiedName()
   */
  public static String quoteName(TypeElement type) {
    return quoteName(type.getQualifiedName().toString());
  }

  /**
   * Gets quoted {@code obj} string representation.
   * 
   * @param obj the object
   * @return the quoted string representation.
   * @see #quoteName(Object)
   * @see TypeElement#getQualifiedName()
   */
  public static String quoteName(Object obj) {
    return quoteName(obj.toString());
  }

  /**
   * Gets quoted the {@code name}.
   * 
   * @param name the name
   * @return the quoted name.
   */
  public static String quoteName(String name) {
    // Wraps the text in single quotes, so "x" becomes 'x'.
    return '\'' + name + '\'';
  }

  /**
   * Checks the type is annotated with Item annotation
   * <p>
   * 
   * @param elementType the element type
   * @return the result
   */
  private static boolean isAnnotatedWithItem(TypeMirror elementType) {
    // Types starting with "java." are never searched. Only interfaces are considered, and
    // super-interfaces are searched recursively.
    String className = elementType.toString();
    if (className.startsWith("java.")) {
      return false;
    }
    if (elementType.getKind() != TypeKind.DECLARED) {
      return false;
    }
    TypeElement type = (TypeElement) ((DeclaredType) elementType).asElement();
    if (type.getKind() != ElementKind.INTERFACE) {
      return false;
    }
    if (type.getAnnotation(Item.class) != null) {
      return true;
    }

    // iterate over declared interfaces
    for (TypeMirror iface : type.getInterfaces()) {
      if (isAnnotatedWithItem(iface)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Formats the given text
   * <p>
   * 
   * @param text the element text
   * @return the result
   */
  private static String formatString(String text) {
    // Maps null and "" to null, so callers need only one unset check.
    return ((text == null) || (text.length() == 0)) ? null : text;
  }

  /**
   * Verifies the element data type for numeric property or parameter
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   */
  private void verifyNumericType(Element element, TypeMirror elementType) {
    // if primitive element type is verified
    if (elementType.getKind().isPrimitive()) {
      return;
    }

    // if declared element type
    if (elementType.getKind() == TypeKind.DECLARED) {
      // A declared numeric type must be a public, non-abstract class.
      DeclaredType dt = (DeclaredType) elementType;
      Set<Modifier> mods = dt.asElement().getModifiers();
      if (!mods.contains(Modifier.PUBLIC)) {
        error("Numeric types must be public", element);
      }
      if (mods.contains(Modifier.ABSTRACT)) {
        error("Numeric type cannot be abstract", element);
      }
    }
  }

  /**
   * Parse maximal number value string
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   * @param val the maximal number value string
   * @return the result
   * @throws NumberFormatException
   */
  private Number parseMax(Element element, TypeMirror elementType, String val) {
    // An empty string means the annotation left max unset, so the widest value of the type is
    // used. Float and double use positive infinity. BigInteger and BigDecimal are capped at
    // Long.MAX_VALUE.
    if ((val == null) || (val.length() == 0)) {
      if (elementType.getKind().isPrimitive()) {
        elementType = tUtils.boxedClass((PrimitiveType) elementType).asType();
      }
      String typeName = elementType.toString();
      if (Integer.class.getName().equals(typeName)) {
        return MAX_I;
      }
      if (Long.class.getName().equals(typeName)) {
        return MAX_L;
      }
      if (Short.class.getName().equals(typeName)) {
        return MAX_S;
      }
      if (Byte.class.getName().equals(typeName)) {
        return new Byte(Byte.MAX_VALUE);
      }
      if (Float.class.getName().equals(typeName)) {
        return MAX_F;
      }
      if (Double.class.getName().equals(typeName)) {
        return MAX_D;
      }
      if (BigDecimal.class.getName().equals(typeName)) {
        return MAX_BD;
      }
      if (BigInteger.class.getName().equals(typeName)) {
        return MAX_BI;
      }
      throw new NumberFormatException("Unsupported numeric type " + quoteName(elementType));
    }
    return parseNumber(element, elementType, val);
  }

  /**
   * Parse step number value string
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   * @param val the step number value string
   * @return the result
   * @throws NumberFormatException
   */
  private Number parseStep(Element element, TypeMirror elementType, String val) {
    // An empty string means step is unset. Integral types then step by 1, and float, double and
    // BigDecimal step by 0.1.
    if ((val == null) || (val.length() == 0)) {
      if (elementType.getKind().isPrimitive()) {
        elementType = tUtils.boxedClass((PrimitiveType) elementType).asType();
      }
      String typeName = elementType.toString();
      if (Integer.class.getName().equals(typeName)) {
        return new Integer(1);
      }
      if (Long.class.getName().equals(typeName)) {
        return new Long(1);
      }
      if (Short.class.getName().equals(typeName)) {
        return new Short((short) 1);
      }
      if (Byte.class.getName().equals(typeName)) {
        return new Byte((byte) 1);
      }
      if (Float.class.getName().equals(typeName)) {
        return STEP_F;
      }
      if (Double.class.getName().equals(typeName)) {
        return STEP_D;
      }
      if (BigDecimal.class.getName().equals(typeName)) {
        return STEP_BD;
      }
      if (BigInteger.class.getName().equals(typeName)) {
        return BigInteger.ONE;
      }
      throw new NumberFormatException("Unsupported numeric type " + quoteName(elementType));
    }
    return parseNumber(element, elementType, val);
  }

  /**
   * Parse minimal number value string
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   * @param val the minimal number value string
   * @return the result
   * @throws NumberFormatException
   */
  private Number parseMin(Element element, TypeMirror elementType, String val) {
    // An empty string means min is unset, which mirrors parseMax. The minimum is negative infinity
    // for float and double, and Long.MIN_VALUE for BigInteger and BigDecimal.
    if ((val == null) || (val.length() == 0)) {
      if (elementType.getKind().isPrimitive()) {
        elementType = tUtils.boxedClass((PrimitiveType) elementType).asType();
      }
      String typeName = elementType.toString();
      if (Integer.class.getName().equals(typeName)) {
        return MIN_I;
      }
      if (Long.class.getName().equals(typeName)) {
        return MIN_L;
      }
      if (Short.class.getName().equals(typeName)) {
        return MIN_S;
      }
      if (Byte.class.getName().equals(typeName)) {
        return new Byte(Byte.MIN_VALUE);
      }
      if (Float.class.getName().equals(typeName)) {
        return MIN_F;
      }
      if (Double.class.getName().equals(typeName)) {
        return MIN_D;
      }
      if (BigDecimal.class.getName().equals(typeName)) {
        return MIN_BD;
      }
      if (BigInteger.class.getName().equals(typeName)) {
        return MIN_BI;
      }
      throw new NumberFormatException("Unsupported numeric type " + quoteName(elementType));
    }
    return parseNumber(element, elementType, val);
  }

  /**
   * Parse number value string
   * <p>
   * 
   * @param element the processing element
   * @param elementType the element type
   * @param val the number value string
   * @return the result
   * @throws NumberFormatException
   */
  private Number parseNumber(Element element, TypeMirror elementType, String val) {
    // Primitives are boxed first, so int and Integer share one branch. Types are matched by their
    // qualified name.
    if (elementType.getKind().isPrimitive()) {
      elementType = tUtils.boxedClass((PrimitiveType) elementType).asType();
    }
    String typeName = elementType.toString();
    if (Integer.class.getName().equals(typeName)) {
      return Integer.valueOf(val);
    }
    if (Long.class.getName().equals(typeName)) {
      return Long.valueOf(val);
    }
    if (Short.class.getName().equals(typeName)) {
      return Short.valueOf(val);
    }
    if (Byte.class.getName().equals(typeName)) {
      return Byte.valueOf(val);
    }
    if (Float.class.getName().equals(typeName)) {
      return Float.valueOf(val);
    }
    if (Double.class.getName().equals(typeName)) {
      return Double.valueOf(val);
    }
    if (BigDecimal.class.getName().equals(typeName)) {
      return new BigDecimal(val);
    }
    if (BigInteger.class.getName().equals(typeName)) {
      return new BigInteger(val);
    }
    // Any other Number subtype is rejected. The exception is caught in verifyNumeric and reported
    // as a parse error on the annotation member.
    throw new NumberFormatException("Unsupported numeric type " + quoteName(elementType));
  }


  /**
   * Parses generic data type
   * <p>
   * 
   * @param element the type declaration
   * @param dt the generic type
   * @param types the array of supported types
   * @param strict the strict mode flag
   * @return the result
   */
  private TypeMirror parseParameterizedType(Element element, DeclaredType dt, List<TypeMirror> types,
                                          boolean strict) {
    // Returns the type argument to continue the walk with, or null to stop. Only the exact
    // container interfaces Map, Set, List and Collection are accepted. A subtype such as HashMap
    // stops the walk, and strict mode also reports an error.
    List<? extends TypeMirror> typeArguments = dt.getTypeArguments();

    // If the component type is generic
    if (isAssignable(dt, mapType)) {
      if (!isSame(tUtils.erasure(dt), mapType)) {
        if (strict) {
          error("Container type should be " + Map.class.getName(), element);
        }
        return null;
      }
      if (typeArguments.size() != 2) {
        if (strict) {
          error("Map container must have exactly 2 type arguments", element);
        }
        return null;
      }
      // A non-String map key is always an error, even when not in strict mode. The walk still
      // continues with the value type.
      if (!isSame(typeArguments.get(0), stringType)) {
        error("Map key type must be string", element);
      }
      // The types list is null when called for an array component. In that case the container is
      // checked but not recorded.
      if (types != null) {
        types.add(mapType);
      }
      // For a map, only the value type is walked further. The key has just been checked against
      // String.
      return typeArguments.get(1);
    }
    if (isAssignable(dt, setType)) {
      if (!isSame(tUtils.erasure(dt), setType)) {
        if (strict) {
          error("Container type should be " + Set.class.getName(), element);
        }
        return null;
      }
      if (typeArguments.size() != 1) {
        if (strict) {
          error("Set container must have exactly 1 type argument", element);
        }
        return null;
      }
      if (types != null) {
        types.add(setType);
      }
      return typeArguments.get(0);
    }
    if (isAssignable(dt, listType)) {
      if (!isSame(tUtils.erasure(dt), listType)) {
        if (strict) {
          error("Container type should be " + List.class.getName(), element);
        }
        return null;
      }
      if (typeArguments.size() != 1) {
        if (strict) {
          error("List container must have exactly 1 type argument", element);
        }
        return null;
      }
      if (types != null) {
        types.add(listType);
      }
      return typeArguments.get(0);
    }
    if (isAssignable(dt, collectionType)) {
      if (!isSame(tUtils.erasure(dt), collectionType)) {
        if (strict) {
          error("Container type should be " + Collection.class.getName(), element);
        }
        return null;
      }
      if (typeArguments.size() != 1) {
        if (strict) {
          error("Collection container must have exactly 1 type argument", element);
        }
        return null;
      }
      if (types != null) {
        types.add(collectionType);
      }
      return typeArguments.get(0);
    }

    // the generic type is java.lang.Object type that is not supported
    if (isSame(dt, objectType)) {
      if (strict) {
        error(objectType.toString() + " type is not supported", element);
      }
      return null;

      // the generic type is supported type so return it
    } else {
      // Any other declared type is a leaf. It is recorded, and the null return ends the walk.
      if (types != null) {
        types.add(dt);
      }
    }
    return null;
  }

  /**
   * Finds value by the given name from annotation
   * <p>
   * 
   * @param annotation the annotation
   * @param name the property name
   * @return the result
   */
  private AnnotationValue findAnnotationValue(AnnotationMirror annotation, String name) {
    // Defaults are included, so a member the source left unset is still found.
    Map<? extends ExecutableElement, ? extends AnnotationValue> elementValues =
            eUtils.getElementValuesWithDefaults(annotation);
    Iterator<? extends Map.Entry<? extends ExecutableElement, ? extends AnnotationValue>> it =
            elementValues.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry = it.next();
      if (name.contentEquals(entry.getKey().getSimpleName())) {
        return entry.getValue();
      }
    }
    return null;
  }

  /**
   * Finds annotation by given annotation class
   * <p>
   * 
   * @param element the element
   * @param annotationClass the annotation class
   * @return the result
   */
  private static <T extends Annotation> AnnotationMirror findAnnotation(Element element,
                                                                        Class<T> annotationClass) {
    for (AnnotationMirror annotation : element.getAnnotationMirrors()) {
      // Annotations are matched by qualified name rather than by Class identity.
      if (annotationClass.getName().equals(annotation.getAnnotationType().toString())) {
        return annotation;
      }
    }
    return null;
  }

}
