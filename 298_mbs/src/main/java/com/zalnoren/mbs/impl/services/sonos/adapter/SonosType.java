/*
 * Kinds of Sonos device: a single player, a group player and a group manager.
 */
package com.zalnoren.mbs.impl.services.sonos.adapter;

public enum SonosType {

  SINGLE_PLAYER,
  GROUP_PLAYER,
  GROUP_MANAGER;
  
}
