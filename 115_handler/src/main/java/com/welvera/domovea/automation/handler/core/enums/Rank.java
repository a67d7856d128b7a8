/*
 * Five ordered constants, FIRST through LAST, their ordinals following declaration order.
 */
package com.welvera.domovea.automation.handler.core.enums;

public enum Rank {
  FIRST,
  SECOND,
  THIRD,
  FOURTH,
  LAST;

}
