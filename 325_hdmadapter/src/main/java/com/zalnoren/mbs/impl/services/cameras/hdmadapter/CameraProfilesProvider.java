/*
 * Adapts a camera's StreamProfilesControl to the ProfilesProvider device class, translating
 * between StreamProfile objects and plain string maps. Listing converts caller filters into
 * profile.* matching keys and splits a "WxH" resolution into width and height. Reading copies a
 * profile's non-null fields into a map. Updating fetches the current profile, overlays non-null
 * settings and writes it back. A null profile name or an unknown profile raises
 * HomeDeviceException with code 5, while a CameraException goes to the inherited
 * updateHomeDeviceStatus. Each call is timed with Logger measurements keyed by method, camera id
 * and argument.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.control.StreamProfilesControl;
import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.ProfilesProvider;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.HashMap;
import java.util.Map;

public class CameraProfilesProvider
    extends CameraDeviceClassObject
    implements ProfilesProvider
{
    /**
     * These operation names match the three public methods below.
     */
    private static final String[] SUPPORTED_OPERATIONS =
                new String[] {"listStreamProfiles", "getStreamProfile", "updateStreamProfile"};
    // supported properties by this class - none
    private static final String[] SUPPORTED_PROPERTIES = null;

    private StreamProfilesControl profileControl = null;
    private long cameraID;

    private static final String MEASURE_CLAZZ = "CameraProfilesProvider";

    public CameraProfilesProvider(CameraAdapter adapter, StreamProfilesControl profileControl, long cameraID, CameraHomeDevice device)
    {
        super(SUPPORTED_OPERATIONS, SUPPORTED_PROPERTIES, adapter, device);
        this.profileControl = profileControl;
        this.cameraID = cameraID;
    }

    // methods

    public String[] listStreamProfiles(Map props)
        throws HomeDeviceException
    {
        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "listStreamProfiles." + cameraID + "(" + props + ")");
        }

        String[] profileList = null;
        try
        {
            // Filters are rewritten before the call, and null or empty filters reach list as null.
            // An IllegalArgumentException from a bad resolution is not caught here and leaves the
            // method.
            profileList = profileControl.list(prepareMatchingProperties(props));
        }
        catch (CameraException ce)
        {
            updateHomeDeviceStatus(ce);
        }
        finally
        {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "listStreamProfiles." + cameraID + "(" + props + ")");
            }
        }

        return profileList;
    }

    public Map getStreamProfile(String profileName)
        throws HomeDeviceException
    {
        // Checked before the measurement starts, so a null name throws without any begin/end pair.
        if (profileName == null)
        {
            throw new HomeDeviceException("Ivalid profile name", 5, null);
        }

        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "getStreamProfile." + cameraID + "(" + profileName + ")");
        }

        Map settings = null;
        try
        {
            StreamProfile profile = profileControl.getProfile(profileName);
            // This HomeDeviceException is not a CameraException, so it skips the catch below and
            // reaches the caller; the finally block still ends the measurement.
            if (profile == null)
            {
                throw new HomeDeviceException("Unknown profile with name: " + profileName,
                                              5,
                                              null);
            }
            // The returned map is newly built, so changes the caller makes to it do not touch the
            // profile.
            settings = profileToDeviceMap(profile);
        } catch (CameraException ce) {
            // If the status handler returns normally, null is returned as the settings.
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "getStreamProfile." + cameraID + "(" + profileName + ")");
            }
        }

        return settings;
    }

    public void updateStreamProfile(String profileName, Map settings)
        throws HomeDeviceException
    {
        if (profileName == null)
        {
            throw new HomeDeviceException("Ivalid profile name", 5, null);
        }

        if (Logger.hasMeasurements())
        {
            Logger.beginMeasure(MEASURE_CLAZZ, "updateStreamProfile." + cameraID + "(" + profileName + ")");
        }

        try
        {
            // Read-modify-write: fields absent from settings keep the camera's current values,
            // e.g. settings {fps=15} changes only the frame rate.
            StreamProfile profile = profileControl.getProfile(profileName);
            if (profile == null) {
                throw new HomeDeviceException("Unknown profile with name: " + profileName,
                                              5,
                                              null);
            }
            deviceToProfile(profile, settings);
            // The write-back happens only after every overlay step has run; a null settings map
            // writes the profile back unchanged.
            profileControl.updateProfile(profile);
        } catch (CameraException ce) {
            updateHomeDeviceStatus(ce);
        } finally {
            if (Logger.hasMeasurements())
            {
                Logger.endMeasure(MEASURE_CLAZZ, "updateStreamProfile." + cameraID + "(" + profileName + ")" );
            }
        }

    }

    // privates

    private Map profileToDeviceMap(StreamProfile streamProfile)
    {
        // Only non-null fields appear, so a profile with no bitrate yields no "bitrate" key rather
        // than a null value.
        Map deviceMap = new HashMap();

        String value = null;

        value = streamProfile.getName();
        if (value != null)
        {
            deviceMap.put("name", value);
        }

        value = streamProfile.getType();
        if (value != null)
        {
            deviceMap.put("type", value);
        }

        value = streamProfile.getEncoding();
        if (value != null)
        {
            deviceMap.put("encoding", value);
        }

        value = streamProfile.getResolution();
        if (value != null)
        {
            deviceMap.put("resolution", value);
        }

        value = streamProfile.getFPS();
        if (value != null)
        {
            deviceMap.put("fps", value);
        }

        value = streamProfile.getBitrate();
        if (value != null)
        {
            deviceMap.put("bitrate", value);
        }

        value = streamProfile.getQuality();
        if (value != null)
        {
            deviceMap.put("quality", value);
        }

        value = streamProfile.getCompression();
        if (value != null)
        {
            deviceMap.put("compression", value);
        }

        return deviceMap;
    }

    /**
     * Reverses profileToDeviceMap for the editable fields only, so "name" and "type" in settings
     * are ignored. Each value is cast to String, so a non-String value throws ClassCastException.
     */
    private void deviceToProfile(StreamProfile streamProfile, Map settings)
    {
        if (settings == null)
        {
            return;
        }

        String value = null;

        value = (String)settings.get("encoding");
        if (value != null)
        {
            streamProfile.setEncoding(value);
        }

        value = (String)settings.get("resolution");
        if (value != null)
        {
            streamProfile.setResolution(value);
        }

        value = (String)settings.get("fps");
        if (value != null)
        {
            streamProfile.setFPS(value);
        }

        value = (String)settings.get("bitrate");
        if (value != null)
        {
            streamProfile.setBitrate(value);
        }

        value = (String)settings.get("quality");
        if (value != null)
        {
            streamProfile.setQuality(value);
        }

        value = (String)settings.get("compression");
        if (value != null)
        {
            streamProfile.setCompression(value);
        }
    }

    /**
     * Returns null when there are no filters, so list is called with null; otherwise it works on a
     * copy and leaves the caller's map untouched.
     */
    private Map prepareMatchingProperties(Map props)
    {
        if (props == null || props.size() == 0)
        {
            return null;
        }

        Map matchingProps = new HashMap(props);

        // transform from w x h to width and height
        String resolution = (String)matchingProps.remove("resolution");
        if (resolution != null)
        {
            // Splits on the first "x": "640x480" gives profile.width "640" and profile.height
            // "480". A value without "x", or ending in "x", throws IllegalArgumentException.
            int index = resolution.indexOf("x");
            if (index == -1 || index == resolution.length() - 1)
            {
                throw new IllegalArgumentException("Invalid resolution: " + resolution);
            }
            String width = resolution.substring(0, index);
            String height = resolution.substring(index + 1, resolution.length());
            matchingProps.put("profile.width", width);
            matchingProps.put("profile.height", height);
        }

        // put direct match properties with common names
        putMatchingProperty(matchingProps, "type", matchingProps, "profile.type");
        putMatchingProperty(matchingProps, "encoding", matchingProps, "profile.encoding");
        putMatchingProperty(matchingProps, "fps", matchingProps, "profile.fps");
        putMatchingProperty(matchingProps, "bitrate", matchingProps, "profile.bitrate");
        putMatchingProperty(matchingProps, "quality", matchingProps, "profile.quality");
        putMatchingProperty(matchingProps, "compression", matchingProps, "profile.compression");

        return matchingProps;
    }

    private static void putMatchingProperty(Map source, String sourceKey, Map target, String targetKey)
    {
        // Removing before putting means the plain key never sits beside its prefixed form; a null
        // value drops the key entirely.
        Object obj = source.remove(sourceKey);
        if (obj == null)
        {
            return;
        }
        target.put(targetKey, obj.toString());
    }

    // getters

    public String getDeviceClass()
    {
        return ProfilesProvider.class.getName();
    }

    /**
     * Hands the wrapped StreamProfilesControl to the superclass through this protected hook.
     */
    protected CameraControl getCameraControl()
    {
        return profileControl;
    }
}
