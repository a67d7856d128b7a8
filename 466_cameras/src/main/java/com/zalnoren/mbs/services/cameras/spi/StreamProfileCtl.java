package com.zalnoren.mbs.services.cameras.spi;

import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.control.StreamProfilesControl;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is an accessory class which invokes its camera driver in order to 
 * collect the requested stream profiles according the applied filter.
 * 
 * It gives a package level access to the camera to the following stream 
 * profiles commands:
 *    - list(Map filter), getProfile(String name), 
 *    updateProfile(StreamProfile profile)
 */
public class StreamProfileCtl implements StreamProfilesControl
{
  /**
   * The camera associated to this profiles.
   */
  private final Cam camera;
  
  /**
   * Time between profile invalidations read from the camera. 
   * This profiles list will be invalidated after {@value } seconds.
   */
  private static final int PROFILES_CACHE_INTERVAL = 60;
  
  /**
   * A timestamp of the last read profiles in relative time.
   */
  private long lastReadProfilesTimestamp = -1;
  
  /**
   * A list of the cached profiles. This list is filled whenever 
   * any of the stream profile related method is called
   * (excluding profile update).
   */
  private List cachedProfiles = null;
  
  /**
   * Tag shared by all measurements of this class, including the nested readStreamProfiles
   * measurement.
   */
  private static final String MEASURE_CLAZZ = "StreamProfileCtl";
  
  /**
   * Creates a new instance of this controller that is responsible for the 
   * stream profiles of concrete camera.
   * 
   * @param camera the device to which the profiles controller is related
   */
  public StreamProfileCtl(final Cam camera)
  {
    this.camera = camera;
  }

  /* 
   * See the javadoc of StreamProfilesControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.StreamProfilesControl#
   * list(java.util.Map)
   */
  public String[] list(final Map filters) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "list." + camera.getCameraID() 
          + "(" + filters + ")");
    
    try
    {
      AbstractCameraDriver.checkCameraConnection(camera);
  
      // May return the cached list instead of asking the camera, so results can be up to the cache
      // interval old.
      final List profilesList = readStreamProfiles();
      
      final StreamProfile[] profiles = 
        CameraUtil.getMatchingStreamProfiles(camera, profilesList, filters);
      // A null match result is passed through as null rather than as an empty array.
      if (profiles == null)
        return null;
      
      final String[] names = new String[profiles.length];
      for (int i = 0; i < profiles.length; i++)
        names[i] = profiles[i].getName();
      
      return names;
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "list." + camera.getCameraID() 
            + "(" + filters + ")");
    }
  }
  
  /* 
   * See the javadoc of StreamProfilesControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.StreamProfilesControl#
   * getProfile(java.lang.String)
   */
  public StreamProfile getProfile(final String name) throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "getProfile." + camera.getCameraID() 
          + "(" + name + ")");
    
    try
    {
      // A null name returns null before the connection check, so it never reaches the camera.
      if (name == null)
      {
        return null;
      }
  
      AbstractCameraDriver.checkCameraConnection(camera);
      
      List profilesList = readStreamProfiles();
      
      return CameraUtil.getStreamProfileByName(profilesList, name);
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "getProfile." + camera.getCameraID() 
            + "(" + name + ")");
    }
  }
  
  /* 
   * See the javadoc of StreamProfilesControl for this method's specification.
   * @see com.zalnoren.mbs.services.cameras.control.StreamProfilesControl#
   * updateProfile(com.zalnoren.mbs.services.cameras.control.StreamProfile)
   */
  public void updateProfile(final StreamProfile profile) 
    throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "updateProfile." + camera.getCameraID() 
          + "()");
    
    try
    {
      // Rejected before any camera access, so a null profile leaves the cache intact.
      if (profile == null)
        throw new IllegalArgumentException("Invalid profile");
  
      AbstractCameraDriver.checkCameraConnection(camera);
      
      //profiles will be invalidated
      cachedProfiles = null;
      
      // Command code 17002 writes the profile; 17001 reads the list.
      camera.driver.control(camera, 
          17002, profile);
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "updateProfile." + camera.getCameraID() 
            + "()");
    }
  }
  
  /**
   * This is a helper method which sends a request through the device access 
   * driver of the camera in order to read its profiles.
   * 
   * The request is sent only in case no other profile list was retrieved in the 
   * last {@value #PROFILES_CACHE_INTERVAL} seconds.
   * 
   * @return a current list of camera profiles
   */
  private List readStreamProfiles() throws CameraException
  {
    if (Logger.hasMeasurements())
      Logger.beginMeasure(MEASURE_CLAZZ, "readStreamProfiles." + camera.getCameraID() 
          + "()");
    
    try
    {
      // Cache is used only while it exists and is younger than the interval; 60 seconds times 1000
      // gives 60000 ticks, so Time.getTick is taken to count milliseconds.
      if (cachedProfiles != null
          && Time.getTick() - lastReadProfilesTimestamp < PROFILES_CACHE_INTERVAL * 1000)
      {
        return cachedProfiles;
      }
  
      // A null driver answer leaves the cache null, so the next call asks the camera again.
      cachedProfiles = (ArrayList) camera.driver.control(camera, 
          17001, null);
  
      // Timestamp is taken after the read, so the interval counts from when the answer arrived.
      lastReadProfilesTimestamp = Time.getTick();
      
      return cachedProfiles;
    }
    finally
    {
      if (Logger.hasMeasurements())
        Logger.endMeasure(MEASURE_CLAZZ, "readStreamProfiles." + camera.getCameraID() 
            + "()");
    }
  }

  /**
   * Cleans the cached stream profiles.
   * This is available here if the application knows that the profiles have changed.
   */
  public void clearProfilesCache()
  {
    // Only the list is cleared; the timestamp is kept, because a null list alone forces a new
    // read.
    cachedProfiles = null;
  }
}
