package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

/**
 * An extension of the CameraControl interface for representing the
 * functionality of a camera to move in the four basic directions: up, down,
 * left, and right. The size of the movement is configurable, which means the
 * camera can move in the specified direction by using "pixel like" steps.
 * Cameras that do not support pixel controlled movement can be controlled by
 * calling the move method with different step size values based on their mapping
 * to angles.
 *
 */
public interface MoveControl extends CameraControl {

    /**
     * Moves the camera left by the specified number of steps.
     *
     * @param steps the number of steps used for moving
     * @throws CameraException may be because of communication trouble
     */
    void left(int steps) throws CameraException;

    /**
     * Moves the camera right by the specified number of steps.
     *
     * @param steps the number of steps used for moving
     * @throws CameraException may be because of communication trouble
     */
    void right(int steps) throws CameraException;

    /**
     * Moves the camera up by the specified number of steps.
     *
     * @param steps the number of steps used for moving
     * @throws CameraException may be because of communication trouble
     */
    void up(int steps) throws CameraException;

    /**
     * Moves the camera down by the specified number of steps.
     *
     * @param steps the number of steps used for moving
     * @throws CameraException may be because of communication trouble
     */
    void down(int steps) throws CameraException;

}
