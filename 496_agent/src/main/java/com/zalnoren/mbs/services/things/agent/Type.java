/*
 * Value type for an id with an optional version; equality and hashing cover both fields, so
 * instances work as map or set keys.
 */
package com.zalnoren.mbs.services.things.agent;

public class Type {

  private final String id;
  private final String version;

  public Type(String id, String version) {
    if (id == null) {
      throw new IllegalArgumentException("Type id must not be null!");
    }
    this.id = id;
    this.version = version;
  }

  public String id() {
    return id;
  }
  
  public String version() {
    return version;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Type) {
      Type uid = (Type)obj;
      // Two null versions match, but Type('x', null) is not equal to Type('x', '1').
      return id.equals(uid.id) 
          && (version == null ? uid.version == null : version.equals(uid.version));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Consistent with equals: 'a' with a null version hashes to 97*31 = 3007, and with version '1'
    // to 3007+49 = 3056.
    return id.hashCode() * 31 + (version == null ? 0 : version.hashCode());
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("Type{")
        .append("id='").append(id).append('\'')
        .append(", version='").append(version).append('\'')
        .append('}').toString();
  }
  
}
