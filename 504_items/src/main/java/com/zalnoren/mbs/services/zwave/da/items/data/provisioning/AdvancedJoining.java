/*
 * Holds the security classes for one advanced-joining information item, tagged with type code 53
 * through the base constructor; equality, hashing and toString all come from the set alone, and
 * toString labels it keys.
 */
package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.SecurityClass;

import java.util.Set;

@Version("1.0.0")
public final class AdvancedJoining extends InformationType {
  private final Set<SecurityClass> securityClasses;

  @Constructor("securityClasses")
  public AdvancedJoining(Set<SecurityClass> securityClasses) {
    super(ADVANCED_JOINING);
    // The set is kept as the same reference the caller passed, so later changes to it show through
    // the getter and change equality and hash; null is accepted and hashes to 0.
    this.securityClasses = securityClasses;
  }

  public Set<SecurityClass> getSecurityClasses() {
    return securityClasses;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AdvancedJoining that = (AdvancedJoining) o;
    return securityClasses != null ? securityClasses.equals(that.securityClasses) : that.securityClasses == null;
  }

  @Override
  public int hashCode() {
    return securityClasses != null ? securityClasses.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "AdvancedJoining{" +
           "keys=" + securityClasses +
           '}';
  }
}
