package com.welvera.knx.system.api;

import com.welvera.knx.system.api.abstractclasses.AbstractKnxEntity;

/**
 * A KNX manufacturer: its manufacturer id and its name.
 */
public class Manufacturers extends AbstractKnxEntity {

  private final long id;
  private final String name;

  /**
   * @param id the manufacturer id.
   * @param name the manufacturer name.
   */
  public Manufacturers(long id, String name) {
    // Entity type name given to the base class; every instance uses the same one.
    super("manufacturers");
    this.id = id;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
