package com.zalnoren.mbs.services.cameras;

/**
 * Represents Camera service control.
 * 
 */
public interface CameraControl {

}
