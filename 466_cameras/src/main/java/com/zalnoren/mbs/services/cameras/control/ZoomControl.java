package com.zalnoren.mbs.services.cameras.control;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;

/**
 * An extension of the CameraControl interface for representing the
 * zoom functionality of a camera. PTZ cameras support up/down/left/right
 * movement and also focal length increasing or decreasing, represented by
 * zooming in and out. The size of the zoom out or in is configurable, which means
 * the zoom depth can be increased or decreased as necessary.
 * 
 */
public interface ZoomControl extends CameraControl{

    /**
    * Zooms in the image a configurable depth.
    * In the case of a ptz camera this should cause the focal length to increase.
    * In the case of a non-ptz camera this should zoom in the field-of-view
    * electronically.
    *  
    * @throws CameraException if the operation fails in general or in the protocol layer 
    * @see CameraException
    */
   void zoomIn(int step) throws CameraException;

   /**
    * Zooms out the image a configurable depth.
    * In the case of a ptz camera this should cause the focal length to decrease.
    * In the case of a non-ptz camera this should zoom out the field-of-view
    * electronically.
    *
    * @throws CameraException if the operation fails in general or in the protocol layer 
    * @see CameraException
    */
   void zoomOut(int step) throws CameraException;   
	
}
