package com.zalnoren.mbs.services.onvif.da.items.ptz;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * PtzService for a given profile.
 * <p>
 * set of ptz operations associated with current profile.
 *
 */
@Item
@Name("PtzService")
@Version("2.0.0")
@Description("PtzService for a given profile.")
@ProviderType
public interface PtzService extends FunctionalItem {
    /**
     * These values are the operation names exposed by the item; renaming a method without updating
     * its constant breaks lookups by name.
     */
    String OPERATION_SET_PRESET = "setPreset";
    String OPERATION_REMOVE_PRESET = "removePreset";
    String OPERATION_GET_PRESETS = "getPresets";
    /**
     * The value is "gotoPreset", not "goToPreset", to match the method name exactly.
     */
    String OPERATION_GO_TO_PRESET = "gotoPreset";
    String OPERATION_GO_TO_HOME_POSITION = "gotoHomePosition";
    String OPERATION_SET_HOME_POSITION = "setHomePosition";
    String OPERATION_ABSOLUTE_MOVE = "absoluteMove";
    String OPERATION_RELATIVE_MOVE = "relativeMove";
    String OPERATION_CONTINUOUS_MOVE = "continuousMove";
    String OPERATION_STOP = "stop";
    String OPERATION_GET_STATUS = "getStatus";

    /**
     * Stores the current PTZ position.
     * If existing preset token is provided, it will update the specified Preset.
     */
    @Operation
    @Description("Stores the current PTZ position. If existing preset token is provided, it will update the specified Preset.")
    String setPreset(@Description("presetToken - identifier of an existing preset, optional.") String presetToken,
            @Description("presetName - preset name, optional.") String presetName) throws IOException;

    /**
     * Removes the preset.
     */
    @Operation
    @Description("Removes the preset.")
    void removePreset(@Description("presetToken - identifier of an existing preset.") String presetToken) throws IOException;

    /**
     * Returns a list of PTZ presets.
     */
    @Operation
    @Description("Returns a list of PTZ presets.")
    List<PtzPreset> getPresets() throws IOException;

    /**
     * Move to the specified PTZ position.
     */
    @Operation
    @Description("Move to the specified PTZ position.")
    void gotoPreset(@Description("presetToken - identifier of an existing preset.") String presetToken,
            @Description("The speed of pan-tilt to perform the movement, optional.") PanTilt panTiltSpeed,
            @Description("The speed to perform the zoom, optional.") Zoom zoomSpeed) throws IOException;

    /**
     * Go to home position.
     */
    @Operation
    @Description("Go to home position.")
    void gotoHomePosition(@Description("The speed of pan-tilt to perform the movement, optional.") PanTilt panTiltSpeed,
            @Description("The speed to perform the zoom, optional.") Zoom zoomSpeed) throws IOException;

    /**
     * Set the device current position as a home position.
     */
    @Operation
    @Description("Set the device current position as a home position.")
    void setHomePosition() throws IOException;

    /**
     * Force the device to move to an absolute PTZ position.
     */
    @Operation
    @Description("Force the device to move to an absolute PTZ position.")
    void absoluteMove(@Description("Absolute pan-tilt position.") PanTilt panTiltPosition,
            @Description("Absolute zoom position.") Zoom zoomPosition,
            @Description("The speed to perform the movement, optional.") PanTilt panTiltSpeed,
            @Description("The speed to perform the zoom, optional.") Zoom zoomSpeed) throws IOException;

    /**
     * Force the device to perform a relative movement.
     */
    @Operation
    @Description("Force the device to perform a relative movement.")
    void relativeMove(@Description("Relative pan-tilt translation.") PanTilt panTiltTranslation,
            @Description("Relative zoom translation.") Zoom zoomTranslation,
            @Description("The speed to perform the movement, optional.") PanTilt panTiltSpeed,
            @Description("The speed to perform the zoom, optional.") Zoom zoomSpeed) throws IOException;

    /**
     * Force the device to start a continuous movement.
     */
    @Operation
    @Description("Force the device to start a continuous movement.")
    void continuousMove(@Description("Pan-tilt velocity.") PanTilt panTiltVelocity,
            @Description("Zoom velocity.") Zoom zoomVelocity,
            @Description("The duration of the movement in seconds.") int duration) throws IOException;

    /**
     * Stops ongoing pan, tilt and zoom movement.
     */
    @Operation
    @Description("Stops ongoing pan, tilt and zoom movement.")
    void stop(@Description("Stops the ongoing pan and tilt movement.") boolean stopPanTilt,
            @Description("Stops the ongoing zooming.") boolean stopZoom) throws IOException;

    /**
     * Returns the current position, time, pan, tilt and zoom state.
     */
    @Operation
    @Description("Returns the current position, time, pan, tilt and zoom state.")
    PtzStatus getStatus() throws IOException;

}
