/*
 * Holds one attribute of an object class definition. Name, ID and type are fixed at construction,
 * while description, cardinality, default value, option pairs and extra properties are set
 * afterwards through setters. Both validate methods return null for any input, getType(String)
 * returns -1 for any key, and both modifier getters return null.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Arrays;
import java.util.Dictionary;

import org.welnetra.services.metatype.AttributeDefinitionEx;

/**
 * Default, basic implementation of the AttributeDefinition OSGi interface.
 */
public class AttributeDefinitionImpl implements AttributeDefinitionEx {

  private final String name;

  private final String id;

  private final int type;

  private String description;

  /**
   * Starts at 0, which the OSGi metatype model reads as a single value. The factory sets
   * Integer.MAX_VALUE for arrays and collections.
   */
  private int cardinality;

  private String[] defaultValue;

  /**
   * Created on the first setProperty call, so getProperties returns null for a definition that
   * never had a property set.
   */
  private ExternalizableDictionary properties;

  private String[] labels;

  private String[] values;

  public AttributeDefinitionImpl(String name, String id, int type) {
    this.name = name;
    this.id = id;
    this.type = type;
  }

  /**
   * Stores both arrays as given, and the option getters return these same references. Labels and
   * values pair up by index.
   */
  public void setSelectedPairs(String[] labels, String[] values) {
    this.labels = labels;
    this.values = values;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public String getDescription() {
    return description;
  }

  protected void setDescription(String description) {
    this.description = description;
  }

  @Override
  public int getCardinality() {
    return cardinality;
  }

  protected void setCardinality(int cardinality) {
    this.cardinality = cardinality;
  }

  /**
   * Creates the dictionary lazily. A second put with the same name replaces the earlier value.
   */
  protected void setProperty(String name, String value) {
    if (properties == null) {
      properties = new ExternalizableDictionary();
    }
    properties.put(name, value);
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public String[] getOptionValues() {
    return values;
  }

  @Override
  public String[] getOptionLabels() {
    return labels;
  }

  @Override
  public String validate(String value) {
    // Returns null for every value, which in the OSGi metatype model means no validation is
    // performed.
    return null;
  }

  @Override
  public Dictionary getProperties() {
    return properties;
  }

  @Override
  public int getType(String key) {
    // Returns -1 for every key, whatever properties were set.
    return -1;
  }

  @Override
  public String[] validate(String[] values) {
    return null;
  }

  @Override
  public String[] getDefaultValue() {
    return defaultValue;
  }

  protected void setDefaultValue(String[] defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  public String[] getModifierKeys() {
    return null;
  }

  @Override
  public String getModifier(String key) {
    return null;
  }

  @Override
  public String toString() {
    return "AttributeDefinitionImpl [name=" + name + ", id=" + id + ", type=" + type + ", description=" + description + ", cardinality=" +
           cardinality + ", defaultValue=" + Arrays.toString(defaultValue) + ", properties=" + properties + ", labels=" +
           Arrays.toString(labels) + ", values=" + Arrays.toString(values) + "]";
  }
}
