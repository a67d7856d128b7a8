/*
 * Declares a contract for handlers that are switched on by activate and off by deactivate.
 */
package com.welvera.knxng.domovea.mapping.eventhandler.activator;

public interface ActivatableEventHandler {

    public void activate();

    public void deactivate();

}
