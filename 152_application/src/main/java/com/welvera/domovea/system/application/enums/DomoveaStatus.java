package com.welvera.domovea.system.application.enums;

/**
 * Domovea status.
 */
public enum DomoveaStatus {
  /** Domovea is starting. **/
  STARTING,
  /** Domovea is resetting. **/
  RESETTING,
  /** Domovea is importing. **/
  IMPORTING,
  /** Domovea is active. **/
  ACTIVE,
  /** Domovea is stopping. **/
  STOPPING
}
