package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

/**
 * A control that can be used for the video motion detection mode of the
 * camera.
 *
 */
public interface MotionControl extends CameraControl {

    /**
     * Start video motion detection. The resources used by video motion detection are
     * released on stop method.
     *
     * @throws CameraException may be because of communication trouble
     */
    void start() throws CameraException;

    /**
     * Stop video motion detection without releasing of the resources.
     *
     * @throws CameraException may be because of communication trouble
     */
    void stop() throws CameraException;

    /**
     * Get current state of the video motion.
     *
     * @return true if video motion detection is aktive
     * @throws CameraException may be because of communication trouble
     */
    boolean getState() throws CameraException;

    /**
     * Get the duration of the scheduled reset.
     *
     * @return The duration of the scheduled reset in seconds. -1 for immediate reset
     * @throws CameraException may be because of communication trouble
     */
    int getResetPeriod() throws CameraException;

    /**
     * Get the sensitivity of the video motion detection algorithm in percents.
     *
     * @return The support sensitivity of in percents.
     * @throws CameraException if the video motion detection is not supported
     */
    int getSensitivityLevel() throws CameraException;

    /**
     * Set the duration of the scheduled reset when absence of movement on the scene is
     * detected.
     *
     * @param seconds The duration of the scheduled reset in seconds. -1 for immediate
     * reset
     * @throws CameraException may be because of communication trouble
     */
    void setResetPeriod(int seconds) throws CameraException;

    /**
     * Set the sensitivity of the video motion detection algorithm in percents.
     *
     * @param sensitivity The sensitivity of in percents.
     * @throws CameraException may be because of communication trouble
     */
    void setSensitivityLevel(int sensitivity)
        throws CameraException;

}
