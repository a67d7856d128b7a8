/*
 * Reports whether a Hue bridge is searching for new lights and starts such searches. The
 * constructor reads the bridge state once. Later "state" notifications reach propertyChanged,
 * which converts the bridge state and posts a "state" event only when the converted value differs.
 * searchLights and searchLight only forward to the bridge; any resulting state change arrives
 * separately through propertyChanged. propertyChanged and getState synchronize on this instance,
 * not on the inherited lock.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.da.items.LightManagement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LightManagementImpl extends HueDCOSpi implements LightManagement {

    public static String DC = LightManagement.class.getName();
    private static final String[] PROP_NAMES = new String[]{"state"};
    private static final String[] OPERATION_NAMES = new String[]{
        "searchLight",
        "searchLights"
    };
    private PhilipsHueBridge philipsHueBridge;
    private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();

    /**
     * Cached adapter-side state, written by the constructor and by propertyChanged, and read by
     * getState.
     */
    private State state;

    public LightManagementImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl deviceSpiImpl) {
        super(adapterInternalFacade, deviceSpiImpl);

        Object driverDevice = getDeviceSpiImpl().getDriverDevice();
        if (driverDevice instanceof PhilipsHueBridge) {
            philipsHueBridge = (PhilipsHueBridge) getDeviceSpiImpl().getDriverDevice();
        }
        // Seeds the cache directly from the bridge, so getState has a value before any
        // notification arrives.
        state = doGetState();

    }

    @Override
    public String getDeviceClass() {
        return DC;
    }

    @Override
    public String[] getPropertyNames() {
        return PROP_NAMES;
    }

    @Override
    public String[] getOperationNames() {
        return OPERATION_NAMES;
    }

    
    @Override
    public void searchLights() throws IOException {
        try {
            // Returns once the bridge call returns; search progress shows up only as later "state"
            // changes.
            philipsHueBridge.searchLights();
        } catch (PhilipsHueException e) {
            // Bridge failures become an IOException that keeps both the driver message and the
            // original exception as its cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void searchLight(String serialNumber) throws IOException {
        try {
            philipsHueBridge.searchLight(serialNumber);
        } catch (PhilipsHueException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
    
    @Override
    public synchronized void propertyChanged(String name, Object value) {
        if ("state".equals(name)) {
            // Values of any other type are ignored, leaving the cached state and listeners
            // untouched.
            if (value instanceof PhilipsHueBridge.State) {
                PhilipsHueBridge.State stateIn = (PhilipsHueBridge.State) value;
                LightManagement.State newState = convertState(stateIn);
                // Only a change in the converted value posts an event; two different bridge states
                // that both map to NORMAL produce none.
                if (state != newState) {
                    state = newState;
                    deviceClassObjectPropertyChanged("state", state);
                }
            }
        }
    }

    @Override
    public String getUIDSuffix() {
        return "LightManagement";
    }

    @Override
    public void setTags(Set<String> tags
    ) {
    }

    @Override
    public Set<String> getTags() {
        return null;
    }

    @Override
    public List<String> getObjectClass() {
        return null;
    }

    @Override
    public ItemMetadata getItemMetadata() {
        return null;
    }

    @Override
    public Map<String, ?> getAttributes() {
        return ATTRIBUTES;
    }

    @Override
    public synchronized LightManagement.State getState() {
        return state;
    }

    private LightManagement.State doGetState() {
        return convertState(philipsHueBridge.getState());
    }

    private LightManagement.State convertState(PhilipsHueBridge.State state) {
        // Only SEARCHING_LIGHTS is passed through; every other bridge state is reported as NORMAL.
        switch (state) {
            case SEARCHING_LIGHTS:
                return LightManagement.State.SEARCHING_LIGHTS;
            default:
                return LightManagement.State.NORMAL;
        }
    }

}
