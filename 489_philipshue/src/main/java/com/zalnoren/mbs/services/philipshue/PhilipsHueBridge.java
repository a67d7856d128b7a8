/*
 * Describes a bridge device, which adds a search state, network identity (IP and MAC address), a
 * user and a paired flag to the common device fields, and also manages the bridge's lights and
 * light groups. Each property getter is paired with a String constant holding that property's
 * name. Light searches can cover all lights or one id, and stopSearch takes no id. Groups are
 * built from a set of light ids and are fetched, updated or removed by group id.
 */
package com.zalnoren.mbs.services.philipshue;

import java.util.Map;
import java.util.Set;

public interface PhilipsHueBridge extends PhilipsHueDevice {

    /**
     * The toString override returns the label rather than the constant name, so SEARCHING_LIGHTS
     * prints as "Search Lights".
     */
    enum State {
        SEARCHING_LIGHTS("Search Lights"),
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

    String IP_ADDRESS = "ipAddress";
    String getIpAddress();

    String USER = "user";
    String getUser();

    String MAC_ADDRESS = "macAddress";
    String getMacAddress();

    String PAIRED = "paired";
    boolean isPaired();

    String LIGHTS = "lights";
    Set<PhilipsHueLight> getLights();
    PhilipsHueLight getLight(String id) throws PhilipsHueException;
    void searchLights() throws PhilipsHueException;
    void searchLight(String id) throws PhilipsHueException;
    void stopSearch();
    void removeLight(String id) throws PhilipsHueException;

    void createGroup(String name, Set<String> lightsIds) throws PhilipsHueException;
    Set<PhilipsHueGroup> getGroups() throws PhilipsHueException;
    PhilipsHueGroup getGroup(String id) throws PhilipsHueException;
    void updateGroup(PhilipsHueGroup group) throws PhilipsHueException;
    void removeGroup(String id) throws PhilipsHueException;
    /**
     * The group's light state is given as a map from property name to value. The default-group
     * variant takes no group id.
     */
    void setGroupLightState(String groupId, Map<String, Object> properties) throws PhilipsHueException;
    void setDefaultGroupLightState(Map<String, Object> properties) throws PhilipsHueException;
}
