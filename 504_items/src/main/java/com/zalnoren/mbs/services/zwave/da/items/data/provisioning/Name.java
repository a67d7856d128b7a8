/*
 * Holds the name that the user gave a node, as a provisioning information value of type NAME. The
 * value is compared by content, and a null name is allowed.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Name the user gave to the node, as kept in its provisioning list entry.
 */
@Version("1.0.0")
public final class Name extends InformationType {
  private final String name;

  @Constructor({"name"})
  public Name(String name) {
    super(NAME);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Name other = (Name) o;
    // Names are equal when both are null or both strings are equal. The type code is always NAME,
    // so it is not compared.
    return name != null ? name.equals(other.name) : other.name == null;
  }

  @Override
  public int hashCode() {
    // A null name hashes to 0, which matches equals for two null names.
    return name != null ? name.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "Name{name=" + name + '}';
  }
}
