/*
 * Lists the two power transitions, DOWN and UP, as enum constants.
 */
package com.hg.osgi.fwk.services.power;

public enum PowerEvents
{
  DOWN,
  UP
}
