/*
 * Base class that stores the entity name each subclass passes to its constructor and exposes it
 * read-only.
 */
package com.welvera.knx.system.api.abstractclasses;

public abstract class AbstractKnxEntity {

  private String entityName = null;

  /**
   * @param entityName the entity name.
   */
  protected AbstractKnxEntity(String entityName) {
    this.entityName = entityName;
  }

  public String getEntityName() {
    return this.entityName;
  }
}
