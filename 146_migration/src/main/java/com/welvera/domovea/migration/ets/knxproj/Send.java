/*
 * Connector subtype with no members of its own; only its class tells it apart from Receive.
 */
package com.welvera.domovea.migration.ets.knxproj;

public class Send extends Connector {

}
