/*
 * A read-only Dictionary view of a device's name, vendor, version, type and tags plus two
 * DAPropertyArray stores, answering lookups by key. get trims the key, matches the five fixed keys
 * regardless of case, then searches the properties array and after it the attributes array. Of the
 * Dictionary methods, only get works; the rest throw UnsupportedOperationException.
 */
package com.zalnoren.mbs.impl.services.da.daspi.mapping;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Set;

/**
 * This object needs to use in the Filter of the device registering.
 */
public class MappingDeviceProperties extends Dictionary<String,Object> {

  private static final String NAME = "name";
  private static final String VENDOR = "vendor";
  private static final String VERSION = "version";
  private static final String TYPE = "type";
  private static final String TAGS = "tags";

  private String spiName;
  private String spiVendor;
  private String spiVersion;
  private String spiType;
  private DAPropertyArray<String> spiProperties;
  private Set<String> spiTags;
  private DAPropertyArray<Object> spiAttributes;

  public MappingDeviceProperties(
      String spiName,
      String spiVendor,
      String spiVersion,
      String spiType,
      DAPropertyArray<String> spiProperties,
      Set<String> spiTags,
      DAPropertyArray<Object> spiAttributes) {
    this.spiName = spiName;
    this.spiVendor = spiVendor;
    this.spiVersion = spiVersion;
    this.spiType = spiType;
    this.spiProperties = spiProperties;
    this.spiTags = spiTags;
    this.spiAttributes = spiAttributes;
  }

  @Override
  public Object get(Object key) {


    // The key must be a String; trimming lets " name " match like "name".
    String propKey = ((String)key).trim();
    String keyLower = propKey.toLowerCase();

    // Switch on the first character to find the pre-defined keys quickly.
    if (keyLower.length() == 0) {
      // An empty or all-blank key returns null without searching either array.
      return null;
    }

    // The first letter picks the candidate fixed keys, e.g. "Vendor" lowers to "vendor", lands on
    // 'v' and returns spiVendor; "nickname" matches no fixed key and falls through to the arrays.
    switch (keyLower.charAt(0)) {
    case 'n':
      if (keyLower.equals(NAME)) {
        return spiName;
      }
      break;

    case 't':
      if (keyLower.equals(TYPE)) {
        return spiType;
      }

      if (keyLower.equals(TAGS)) {
        return spiTags;
      }
      break;

    case 'v':
      if (keyLower.equals(VENDOR)) {
        return spiVendor;
      }

      if (keyLower.equals(VERSION)) {
        return spiVersion;
      }
      break;
    }

    // Try get the value by key.
    if (spiProperties != null) {
      // The trimmed key is tried as given, then in lowercase, both with the lowercase key's hash;
      // any non-null hit ends the search, so properties win over attributes.
      int hashCode = keyLower.hashCode();
      Object value = spiProperties.get(propKey, hashCode);
      value = value != null ? value :
        spiProperties.getLowercase(keyLower, keyLower.hashCode());

      if (value != null) {
        return value;
      }
    }

    // Try get the value by key.
    if (spiAttributes != null) {
      // Reached only when properties is null or yielded nothing; the same two-step lookup runs on
      // attributes.
      int hashCode = keyLower.hashCode();
      Object value = spiAttributes.get(propKey, hashCode);
      value = value != null ? value :
        spiAttributes.getLowercase(keyLower, keyLower.hashCode());

      if (value != null) {
        return value;
      }
    }

    // No fixed key or array entry matched.
    return null;
  }

  @Override
  public int size() {
    // This and the methods below throw, so the view can't be sized, enumerated or changed.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isEmpty() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Enumeration<String> keys() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Enumeration<Object> elements() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String put(String key, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String remove(Object key) {
    throw new UnsupportedOperationException();
  }

}
