/*
 * Holds the location text that the user gave a node, as a provisioning information value of type
 * LOCATION. The value is compared by content, and a null text is allowed.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Location the user gave to the node, as kept in its provisioning list entry.
 */
@Version("1.0.0")
public final class Location extends InformationType {
  private final String location;

  @Constructor({"location"})
  public Location(String location) {
    super(LOCATION);
    this.location = location;
  }

  public String getLocation() {
    return location;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Location other = (Location) o;
    // Two locations are equal when both texts are null or both are equal. The type code is not
    // compared because every Location passes LOCATION to its superclass.
    return location != null ? location.equals(other.location) : other.location == null;
  }

  @Override
  public int hashCode() {
    // A null text hashes to 0, which agrees with equals treating two null texts as equal.
    return location != null ? location.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "Location{location=" + location + '}';
  }
}
