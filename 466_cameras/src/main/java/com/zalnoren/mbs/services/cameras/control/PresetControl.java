package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

/**
 * An extension of the CameraControl interface for representing the
 * preset control of a camera.
 *
 */
public interface PresetControl extends CameraControl {

    /**
     * Get the maximum number of supported presets.
     *
     * @return - The maximum number of supported presets.
     * @throws CameraException may be because of communication trouble
     */
    int getMax() throws CameraException;

    /**
     * Get the predefined presets as an int array.
     *
     * @return an array with the defined presets.
     * @throws CameraException may be because of communication trouble
     */
    int[] list() throws CameraException;

    /**
     * Get the names of predefined presets as a String array.
     *
     * @return an array with the names of the defined presets.
     * @throws CameraException may be because of communication trouble
     */
    String[] listNames() throws CameraException;

    /**
     * Moves the camera to the specified preset position.
     *
     * @param preset the preset position to go to.
     * @throws CameraException may be because of communication trouble
     */
    void goTo(int preset) throws CameraException;

    /**
     * Remembers the ptz camera position as a preset.
     *
     * @param preset the position number.
     * @param name the name of the preset position
     * @throws CameraException may be because of communication trouble
     */
    void save(int preset, String name) throws CameraException;

    /**
     * Forgets the specified preset position.
     *
     * @param preset the preset to remove
     * @throws CameraException may be because of communication trouble
     */
    void remove(int preset) throws CameraException;

}
