package com.zalnoren.mbs.services.philipshue.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

/**
 * Exposed as a functional item named PhilipsHueBridgeManagement; the constants below are the
 * property and operation names used to address it.
 */
@Item
@Name("PhilipsHueBridgeManagement")
@Description(value = "The item is responsible for management operations over bridge like pairing/unparing and searching.")
@Version("1.0.1")
public interface BridgeManagement extends FunctionalItem {

    /**
     * Read-only property that can also report changes (access "RE"), unlike the write-enabled
     * modes elsewhere.
     */
    @Property(access = "RE")
    @Description("Device State.")
    String PROPERTY_STATE = "state";
    @Property(access = "RE")
    @Description("Bridges Info.")
    String PROPERTY_BRIDGES_INFO = "bridgesInfo";

    /**
     * These strings must match the method names of the operations they refer to.
     */
    String OPERATION_SEARCH_BRIDGES = "searchBridges";
    String OPERATION_PAIR_BRIDGE = "pairBridge";
    String OPERATION_UNPAIR_BRIDGE = "unpairBridge";

    /**
     * Retrieves the bridge management state.
     * 
     * @return the state of bridge management
     */
    State getState();

    /**
     * Retrieves the available bridges and their info.
     * 
     * @return the possible to pair with bridges along with their info
     */
    Set<BridgeInfo> getBridgesInfo();

    /**
     * Triggers device search on the network.
     */
    @Operation
    @Description("Trigger bridge search request.")
    void searchBridges() throws IOException;

    /**
     * Triggers bridge pairing.
     * 
     * @param macAddress
     *            the MAC address of the bridge to request pairing with
     * @throws IOException
     */
    @Operation
    @Description("Trigger bridge pairing request.")
    void pairBridge(@Description("MAC address of the bridge to pair") String macAddress) throws IOException;

    /**
     * Triggers bridge unpairing.
     * 
     * @param macAddress
     *            the MAC address of the bridge to unpair
     * @throws IOException
     */
    @Operation
    @Description("Trigger bridge unpairing request.")
    void unpairBridge(@Description("MAC address of the bridge to unpair") String macAddress) throws IOException;

    /**
     * Configurable property state values.
     */
    public enum State {
        /**
         * The display text returned by toString differs from the constant name, so anything
         * parsing the state must use name() or valueOf on the constant name, not the display text.
         */
        SEARCHING_BRIDGES("Searching Bridges"),
        PAIRING("Pairing Bridge"),
        UNPAIRING("Unpairing Bridge"),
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
