package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

import java.util.Map;

/**
 * An extension of the CameraControl interface for representing the advanced settings of a
 * camera. The list of advanced settings can include network setting, time settings, user
 * management, i/os, security privileges. The parameters are represented in a map with the
 * following structure: the key is a parameter, for example,
 * image.settings.contrast=20.
 *
 */
public interface AdvanceSettingsControl extends CameraControl {

    /**
     * Sets the settings of this camera to the supplied values.
     * <p>
     * Each key-value pair specifies a setting of this camera to be updated to the specified
     * value. Each key in the map should be a dot delimited path (e.g.
     * image.setting.contrast). Any keys that aren't supported by this camera will be
     * ignored.
     *
     * @param settings - The desired settings specified as key-value pairs.
     * @throws CameraException - if the operation fails in the protocol layer other than
     * because of communication trouble
     */
    void setSettings(Map settings) throws CameraException;

    /**
     * Returns a Map containing all of the settings, parameters, and configuration values
     * known for this camera.
     *
     * @return map of all setting and configuration values known for this camera
     */
    Map getSettings();

}
