package com.welvera.domovea.system.application.enums;

/**
 * Installation type in domovea.
 */
public enum InstallationType {
  /** Normal installation. **/
  NORMAL,
  /** Installation from imported ETS files. **/
  ETS,
  /** Installation from a TXA100. **/
  TXA100,
  /** Import from the previous domovea version. **/
  DOMOVEAV1
}
