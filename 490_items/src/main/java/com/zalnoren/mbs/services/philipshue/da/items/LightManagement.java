package com.zalnoren.mbs.services.philipshue.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * Item named PhilipsHueLightManagement for discovering lights; its state is read-only.
 */
@Item
@Name("PhilipsHueLightManagement")
@Description(value = "The item is responsible for light discovery operations.")
@Version("1.1.0")
public interface LightManagement extends FunctionalItem {

    @Property(access = "RE")
    @Description("Device State.")
    String PROPERTY_STATE = "state";

    /**
     * Must match the method names searchLights and searchLight.
     */
    String OPERATION_SEARCH_LIGHTS = "searchLights";
    String OPERATION_SEARCH_LIGHT = "searchLight";

    /**
     * Retrieves the light management state.
     * 
     * @return the state of light management
     */
    State getState();

    /**
     * Triggers device search on the network.
     * 
     * @throws IOException
     */
    @Operation
    @Description("Operation that triggers search for lights.")
    void searchLights() throws IOException;

    /**
     * Triggers device search on the network.
     * 
     * @param serialNumber
     *            the serial number of the lamp to search for
     * @throws IOException
     */
    @Operation
    @Description("Operation that triggers search for specific light.")
    void searchLight(@Description("Serial number of the light to search for.") String serialNumber) throws IOException;

    /**
     * Configurable property state values.
     */
    public enum State {
        /**
         * toString gives the display text, not the constant name; use name() to get the constant
         * name.
         */
        SEARCHING_LIGHTS("Searching Lights"),
        NORMAL("Normal");

        private String string;

        State(String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }
}
