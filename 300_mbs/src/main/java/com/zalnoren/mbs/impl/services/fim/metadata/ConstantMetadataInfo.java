/*
 * Holds reflective metadata for one constant field of a functional item: its name, field, access
 * letters, resolved type array, getter and setter, and the operation events it may be bound to.
 * Each of the three constructors matches one annotation kind. Getters and setters are attached
 * afterwards, and each such call replaces the stored type with the array it passes. For operation
 * event properties, setBound records each declared operation as it is matched, and isBound reports
 * when all declared names are recorded.
 */
package com.zalnoren.mbs.impl.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

final class ConstantMetadataInfo {
  //
  //--- access flags: READABLE, WRITABLE, EVENTABLE
  //
  private static final char READABLE_CHAR = 'R';
  private static final char WRITABLE_CHAR = 'W';
  private static final char EVENTABLE_CHAR = 'E';

  /**
   * These defaults apply only when access is null, as the OperationEventProperty constructor sets
   * it, so such a property is readable and eventable but not writable.
   */
  private static final boolean READABLE_DEFAULT = true;
  private static final boolean WRITABLE_DEFAULT = false;
  private static final boolean EVENTABLE_DEFAULT = true;

  private final String name;
  private final Field field;
  private final String access;

  /**
   * Null when the last class of the most recently given type array is void or Void; see
   * updateType.
   */
  private Class<?>[] type;
  private Method getter, setter;
  private String asyncStatusProp;

  /**
   * Starts as the shared immutable empty set and is swapped for a HashSet on the first setBound
   * call, so nothing is ever added to the shared empty set.
   */
  private Set<String> bound = Collections.EMPTY_SET;
  final Set<String> eventableOperationNames;

  /**
   * The constructor is for simple property.
   */
  public ConstantMetadataInfo(final String name, final Field field, final Property annotation) {
    this.name = name;
    this.field = field;

    // Upper-casing lets lower-case letters match the access characters, e.g. "rw" becomes "RW":
    // readable and writable true, eventable false.
    String access = annotation.access();
    if (access != null) {
      access = access.toUpperCase();
    }

    this.access = access;

    this.eventableOperationNames = Collections.EMPTY_SET;
    updateType(annotation.type());
  }

  /**
   * The constructor is for property based or noop operation based events.
   */
  public ConstantMetadataInfo(final String name, final Field field, final OperationEventProperty annotation) {
    this.name = name;
    this.field = field;
    this.access = null;

    final String[] operations = annotation.value();
    if (operations == null || operations.length == 0) {
      throw new IllegalArgumentException("Operation event property "
        + MetadataBuilder.quoteName(name) + " of class " + MetadataBuilder.quoteName(field.getDeclaringClass()) + " is unbound");
    } else {
      // Keeps declaration order and collapses duplicate names, so isBound compares against the
      // count of distinct operations.
      final Set<String> bound = new LinkedHashSet<>(operations.length, 1.0f);
      for (final String s : operations) {
        bound.add(s);
      }
      this.eventableOperationNames = Collections.unmodifiableSet(bound);
    }
    updateType(annotation.type());
  }

  /**
   * The constructor is for simple noop operation
   */
  public ConstantMetadataInfo(final String name, final Field field, final OperationEvent annotation) {
    this.name = name;
    this.field = field;
    // Access "E" makes this entry eventable only, and its empty operation set makes isBound true
    // from the start (0 bound versus 0 declared).
    this.access = "E";

    this.eventableOperationNames = Collections.EMPTY_SET;
  }

  public void setGetter(final Method method, final Class<?>[] type) {
    updateType(type);
    this.getter = method;
  }

  public void setSetter(final Method method, final Class<?>[] type) {
    updateType(type);
    this.setter = method;
    // Setting a setter also reads its @Status value, which stays null when the method lacks that
    // annotation.
    this.asyncStatusProp = GenericTypeUtil.parseStatus(method);
  }

  public Method getGetter() {
    return this.getter;
  }

  public Method getSetter() {
    return this.setter;
  }

  public String getAsyncStatusProp() {
    return asyncStatusProp;
  }

  public Field getField() {
    return this.field;
  }

  public String getName() {
    return this.name;
  }

  public Class<?>[] getType() {
    return this.type;
  }

  public boolean isEventable() {
    return (this.access != null) ? this.access.indexOf(EVENTABLE_CHAR) != -1 : EVENTABLE_DEFAULT;
  }

  public boolean isReadable() {
    return (this.access != null) ? this.access.indexOf(READABLE_CHAR) != -1 : READABLE_DEFAULT;
  }

  public boolean isWritable() {
    return (this.access != null) ? this.access.indexOf(WRITABLE_CHAR) != -1 : WRITABLE_DEFAULT;
  }

  /**
   * Compares counts only, which works because setBound accepts declared names alone, e.g. declared
   * {a, b} with {a} bound gives 1 versus 2, so false.
   */
  public boolean isBound() {
    return this.bound.size() == this.eventableOperationNames.size();
  }

  public void setBound(final String operationEventName) {
    //only operation events declared for this property can be bound
    if (!this.eventableOperationNames.contains(operationEventName)) {
      throw new IllegalArgumentException("Operation event property "
        + MetadataBuilder.quoteName(name) + " of class " + MetadataBuilder.quoteName(field.getDeclaringClass()) + " is unbound");
    }

    if (this.bound.isEmpty()) {
      this.bound = new HashSet<>(this.eventableOperationNames.size(), 1.0f);
    }

    // Binding the same name twice changes nothing, since bound is a set.
    this.bound.add(operationEventName);
  }


  /**
   * Uses only the type array, which equals also compares element by element, so equal objects hash
   * alike; a null type hashes to 0.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(this.type);
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof ConstantMetadataInfo)) {
      return false;
    }

    final ConstantMetadataInfo o = (ConstantMetadataInfo) obj;

    // Declaring classes are compared by identity, so same-named constants of different classes
    // never compare equal.
    if (this.field.getDeclaringClass() != o.field.getDeclaringClass()) {
      return false;
    }

    return this.name.equals(o.name) && GenericTypeUtil.areSame(this.type, o.type);
  }

  /**
   * The array must hold at least one class; only its last entry decides whether the type is
   * treated as void, e.g. {void.class} stores null.
   */
  private void updateType(final Class<?>[] type) {
    //make void type null
    this.type = (GenericTypeUtil.isVoid(type[type.length - 1])) ? null : type;
  }
}
