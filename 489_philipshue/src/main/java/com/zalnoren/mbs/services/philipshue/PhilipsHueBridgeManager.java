/*
 * Describes the bridge manager, a device with one fixed id that searches for bridges and pairs,
 * unpairs or removes them. Its State enum has a separate value for searching, pairing and
 * unpairing, alongside NORMAL.
 */
package com.zalnoren.mbs.services.philipshue;

import java.util.Set;

public interface PhilipsHueBridgeManager extends PhilipsHueDevice {

    /**
     * This matches the id that PhilipsHueDevice documents for a bridge manager.
     */
    String BRIDGE_MANAGER_ID = "PhilipsHue::BridgeManager";

    enum State {
        SEARCHING_BRIDGES("Search Bridges"),
        PAIRING_BRIDGE("Pairing Bridge"),
        UNPAIRING_BRIDGE("Unpairing Bridge"),
        NORMAL("Normal")
        ;
        private String string;

        private State(String string) {
            this.string = string;
        }

        @Override public String toString() {
            return string;
        }
    }

    String STATE = "state";
    State getState();

    String BRIDGES = "bridges";
    Set<PhilipsHueBridge> getBridges();
    PhilipsHueBridge getBridge(String id) throws PhilipsHueException;
    void search() throws PhilipsHueException;
    /**
     * Pairing, unpairing and removal name a bridge by its MAC address, while getBridge takes an
     * id.
     */
    void pair(String macAddress) throws PhilipsHueException;
    void stopPair(String macAddress) throws PhilipsHueException;
    void unpair(String macAddress) throws PhilipsHueException;
    void remove(String macAddress) throws PhilipsHueException;
}
