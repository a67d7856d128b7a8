package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.objects.CameraMediaConfiguration;
import com.zalnoren.mbs.services.cameras.da.items.Record;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

/**
 * Camera interface.
 */
@Item
@Name("Camera")
@Version("1.0.6")
@Description("Camera interface.")
public interface Camera extends CommonDeviceFunctional {

    /**** generic properties ****/

    /**
     * The <code>driver</code> property. Gets the driver of the camera. Read-only property initialized at the creation of the device
     * according to the corresponding camera driver name.
     */
    @Property(access = "R")
    @Attribute(name = "device-config", value = "true")
    @Description("The camera driver.")
    public static final String PROPERTY_DRIVER = "driver";

    /**
     * Gets the driver of the camera.
     * 
     * @return the driver of the camera.
     */
    @Getter(PROPERTY_DRIVER)
    public String getDriver();

    
    
    /**
     * The <code>address</code> property. Gets the camera address.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The camera address.")
    public static final String PROPERTY_ADDRESS = "address";

    /**
     * Gets the camera address.
     * 
     * @return the camera address.
     */
    @Getter(PROPERTY_ADDRESS)
    public String getAddress();

    /**
     * Sets the camera address.
     * 
     * @param address
     *            The camera address.
     */
    @Setter(PROPERTY_ADDRESS)
    public void setAddress(String address);

    /**
     * The <code>port</code> property. Gets the camera port.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The camera port.")
    public static final String PROPERTY_PORT = "port";

    /**
     * Gets the camera port.
     * 
     * @return the camera port.
     */
    @Getter(PROPERTY_PORT)
    public int getPort();

    /**
     * Sets the camera port.
     * 
     * @param port
     *            The camera port.
     */
    @Setter(PROPERTY_PORT)
    public void setPort(int port);
    
    
    /**
     * Refresh the ipaddress from the discovery properties.
     */
    public void refreshAdressFromDiscovery();
    
    /**
     * Refresh the current ipaddress from the discovery properties.
     * @param serviceId The service id where the camera belongs.
     * @param port The port of this camera.
     * @param endpoint The endpoint of this camera.
     * @param user The user to use for this camera.
     * @param pwd The password of this camera.
     * @param macAddress The macaddress of this camera.
     */
    public void refreshDeviceAfterV1Import(String serviceId, int port, String endpoint, String user, String pwd, String macAddress);
    

    /**
     * The <code>authenticationEnabled</code> property. Gets the boolean telling if the authentication is enabled for the camera.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The boolean telling if the authentication is enabled.")
    public static final String PROPERTY_AUTHENTICATION_ENABLED = "authenticationEnabled";

    /**
     * Gets the boolean telling if the authentication is enabled.
     * 
     * @return the boolean telling if the authentication is enabled.
     */
    @Getter(PROPERTY_AUTHENTICATION_ENABLED)
    public boolean getAuthenticationEnabled();

    /**
     * Sets the boolean telling if the authentication is enabled.
     * 
     * @param enabled
     *            The boolean telling if the authentication is enabled.
     */
    @Setter(PROPERTY_AUTHENTICATION_ENABLED)
    public void setAuthenticationEnabled(boolean enabled);

    /**
     * The <code>user</code> property. Gets the camera user.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The camera user.")
    public static final String PROPERTY_USER = "user";

    /**
     * Gets the camera user.
     * 
     * @return the camera user.
     */
    @Getter(PROPERTY_USER)
    public String getUser();

    /**
     * Sets the camera user.
     * 
     * @param user
     *            The camera user.
     */
    @Setter(PROPERTY_USER)
    public void setUser(String user);

    /**
     * The <code>password</code> property. Gets the camera password.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The camera password.")
    public static final String PROPERTY_PASSWORD = "password";

    /**
     * Gets the camera password.
     * 
     * @return the camera password.
     */
    @Getter(PROPERTY_PASSWORD)
    public String getPassword();

    /**
     * Sets the camera password.
     * 
     * @param password
     *            The camera password.
     */
    @Setter(PROPERTY_PASSWORD)
    public void setPassword(String password);

    /**
     * The <code>distantEnabled</code> property. Gets the boolean telling if the distant mode is enabled for the camera.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The boolean telling if the distant mode is enabled.")
    public static final String PROPERTY_DISTANT_ENABLED = "distantEnabled";

    /**
     * Gets the boolean telling if the distant mode is enabled.
     * 
     * @return the boolean telling if the distant mode is enabled.
     */
    @Getter(PROPERTY_DISTANT_ENABLED)
    public boolean getDistantEnabled();

    /**
     * Sets the boolean telling if the distant mode is enabled.
     * 
     * @param distantEnabled
     *            The boolean telling if the distant mode is enabled.
     */
    @Setter(PROPERTY_DISTANT_ENABLED)
    public void setDistantEnabled(boolean distantEnabled);

    /**
     * The <code>distantAddress</code> property. Gets the camera distant address.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The distant mode address.")
    public static final String PROPERTY_DISTANT_ADDRESS = "distantAddress";

    /**
     * Gets the camera distant address.
     * 
     * @return the camera distant address.
     */
    @Getter(PROPERTY_DISTANT_ADDRESS)
    public String getDistantAddress();

    /**
     * Sets the camera distant address.
     * 
     * @param distantAddress
     *            The camera distant address.
     */
    @Setter(PROPERTY_DISTANT_ADDRESS)
    public void setDistantAddress(String distantAddress);

    /**
     * The <code>distantPort</code> property. Gets the camera distant port.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value = "true")
    @Description("The distant mode port.")
    public static final String PROPERTY_DISTANT_PORT = "distantPort";

    /**
     * Gets the camera distant port.
     * 
     * @return the camera distant port.
     */
    @Getter(PROPERTY_DISTANT_PORT)
    public int getDistantPort();

    /**
     * Sets the camera distant port.
     * 
     * @param distantPort
     *            The camera distant port.
     */
    @Setter(PROPERTY_DISTANT_PORT)
    public void setDistantPort(int distantPort);
    
    /**
     * The <code>manualLocalStillImageUrl</code> property. Gets the manually-written local still image URL.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value="true")
    @Description("The manually-written local still image URL.")
    public static final String PROPERTY_MANUAL_LOCAL_STILLIMAGE_URL = "manualLocalStillImageUrl";

    /**
     * Gets the manually-written local still image URL.
     * 
     * @return the manually-written local still image URL.
     */
    @Getter(PROPERTY_MANUAL_LOCAL_STILLIMAGE_URL)
    public String getManualLocalStillImageUrl();

    /**
     * Sets the manually-written local still image URL.
     * 
     * @param manualLocalStillImageUrl
     *            The manually-written local still image URL.
     */
    @Setter(PROPERTY_MANUAL_LOCAL_STILLIMAGE_URL)
    public void setManualLocalStillImageUrl(String manualLocalStillImageUrl);


    /**
     * The <code>manualLocalVideoUrl</code> property. Gets the manually-written local video URL.
     */
    @Property(access = "RWE")
    @Attribute(name = "device-config", value="true")
    @Description("The manually-written local video URL.")
    public static final String PROPERTY_MANUAL_LOCAL_VIDEO_URL = "manualLocalVideoUrl";

    /**
     * Gets the manually-written local video URL.
     * 
     * @return the manually-written local video URL.
     */
    @Getter(PROPERTY_MANUAL_LOCAL_VIDEO_URL)
    public String getManualLocalVideoUrl();

    /**
     * Sets the manually-written local video URL.
     * 
     * @param manualLocalVideoUrl
     *            The manually-written local video URL.
     */
    @Setter(PROPERTY_MANUAL_LOCAL_VIDEO_URL)
    public void setManualLocalVideoUrl(String manualLocalVideoUrl);

    /**** camera media properties ****/

    /**
     * The <code>isVideo</code> property. Gets the boolean value stating if the camera can give videos.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera can give videos, false if the camera can't.")
    public static final String PROPERTY_IS_VIDEO = "isVideo";

    /**
     * Returns the boolean value stating if the camera can give videos.
     * 
     * @return True if the camera can give videos, false if the camera can't.
     */
    @Getter(PROPERTY_IS_VIDEO)
    public boolean getIsVideo();

    /**
     * Returns an URL that provides an access to the video content.
     * 
     * @param proxy
     *            True value requests a proxy URL, false otherwise.
     * @param properties
     *            A set of properties.
     * @return an URL that provides an access to the video content.
     */
    @Operation
    @Description("Returns an URL that provides an access to the video content.")
    public String getVideoURL(
            @Description("True value requests a proxy URL, false otherwise.") boolean proxy,
            @Description("A set of properties.") Map<String, String> properties);

    
    
    /**
     * The <code>isImage</code> property. Gets the boolean value stating if the camera can give images.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera can give images, false if the camera can't.")
    public static final String PROPERTY_IS_IMAGE = "isImage";

    /**
     * Returns the boolean value stating if the camera can give images.
     * 
     * @return True if the camera can give images, false if the camera can't.
     */
    @Getter(PROPERTY_IS_IMAGE)
    public boolean getIsImage();

    /**
     * Returns an URL that provides an access to the image.
     * 
     * @param proxy
     *            True value requests a proxy URL, false otherwise.
     * @param properties
     *            A set of properties.
     * @return an URL that provides an access to the image.
     */
    @Operation
    @Description("Returns an URL that provides an access to the image.")
    public String getImageURL(
            @Description("True value requests a proxy URL, false otherwise.") boolean proxy,
            @Description("A set of properties.") Map<String, String> properties);

    
    
    /**
     * The <code>cameraMediaConfiguration</code> property. Gets the camera media configuration.
     */
    @Property(access = "RE")
    @Description("Returns the camera media configuration.")
    public static final String PROPERTY_CAMERA_MEDIA_CONFIGURATION = "cameraMediaConfiguration";

    /**
     * Gets the camera media configuration.
     * 
     * @return the camera media configuration.
     */
    @Getter(PROPERTY_CAMERA_MEDIA_CONFIGURATION)
    public CameraMediaConfiguration getCameraMediaConfiguration();

    
    
    /**
     * The <code>isMove</code> property. Gets the boolean value stating if the camera can be moved.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera can be moved, false if the camera can't.")
    public static final String PROPERTY_IS_MOVE = "isMove";

    /**
     * Returns the boolean value stating if the camera can be moved.
     * 
     * @return True if the camera can be moved, false if the camera can't.
     */
    @Getter(PROPERTY_IS_MOVE)
    public boolean getIsMove();

    /**
     * Requests the camera to move its focus to the left direction.
     * 
     * @param angle
     *            Specifies the angle change for the camera move operation in degrees.
     */
    @Operation
    @Description("Requests the camera to move its focus to the left direction.")
    public void moveLeft(
            @Description("Specifies the angle change for the camera move operation in degrees.") int angle);
    
    

    /**
     * Requests the camera to move its focus to the right direction.
     * 
     * @param angle
     *            Specifies the angle change for the camera move operation in degrees.
     */
    @Operation
    @Description("Requests the camera to move its focus to the right direction.")
    public void moveRight(
            @Description("Specifies the angle change for the camera move operation in degrees.") int angle);

    /**
     * Requests the camera to move its focus to the up direction.
     * 
     * @param angle
     *            Specifies the angle change for the camera move operation in degrees.
     */
    @Operation
    @Description("Requests the camera to move its focus to the up direction.")
    public void moveUp(
            @Description("Specifies the angle change for the camera move operation in degrees.") int angle);

    /**
     * Requests the camera to move its focus to the down direction.
     * 
     * @param angle
     *            Specifies the angle change for the camera move operation in degrees.
     */
    @Operation
    @Description("Requests the camera to move its focus to the down direction.")
    public void moveDown(
            @Description("Specifies the angle change for the camera move operation in degrees.") int angle);

    
    
    /**
     * The <code>isZoom</code> property. Gets the boolean value stating if the camera can be zoomed.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera can be zoomed, false if the camera can't.")
    public static final String PROPERTY_IS_ZOOM = "isZoom";

    /**
     * Returns the boolean value stating if the camera can be zoomed.
     * 
     * @return True if the camera can be zoomed, false if the camera can't.
     */
    @Getter(PROPERTY_IS_ZOOM)
    public boolean getIsZoom();

    /**
     * Requests the camera to zoom in.
     * 
     * @param steps
     *            Specifies the steps for the camera zoom operation.
     */
    @Operation
    @Description("Requests the camera to zoom in.")
    public void zoomIn(
            @Description("Specifies the steps for the camera zoom operation.") int steps);

    /**
     * Requests the camera to zoom out.
     * 
     * @param steps
     *            Specifies the steps for the camera zoom operation.
     */
    @Operation
    @Description("Requests the camera to zoom out.")
    public void zoomOut(
            @Description("Specifies the steps for the camera zoom operation.") int steps);

    
    
    /**
     * The <code>isProfiles</code> property. Gets the boolean value stating if the camera can handle profiles.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera can handle profiles, false if the camera can't.")
    public static final String PROPERTY_IS_PROFILES = "isProfiles";

    /**
     * Returns the boolean value stating if the camera can handle profiles.
     * 
     * @return True if the camera can handle profiles, false if the camera can't.
     */
    @Getter(PROPERTY_IS_PROFILES)
    public boolean getIsProfiles();

    /**
     * Gets the list of the available profile IDs.
     * 
     * @param filter
     *            Filter settings.
     * @return the list of the available profile IDs.
     */
    public String[] listStreamProfiles(
            @Description("Filter settings.") Map<String, String> filter);

    /**
     * Gets the stream profile settings by the specified profile name.
     * 
     * @param profileName
     *            Stream profile name.
     * @return the specified stream profile settings.
     */
    public Map<String, String> getStreamProfile(
            @Description("Stream profile name") String profileName);
    
    
    /**
     * Operation to update stream profile.
     * 
     * @param profileId
     *            Stream profile name.
     * @param profile
     *            Stream profiles settings.
     */
    @Operation
    @Description("Operation to update stream profile settings.")
    public void updateStreamProfile(
            @Description("Stream profile name") String profileId,
            @Description("Stream profiles settings.") Map<String, String> profile);

    /**
     * The <code>isRecord</code> property. Gets the boolean value stating if the camera can take records.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera can take records, false if the camera can't.")
    public static final String PROPERTY_IS_RECORD = "isRecord";

    /**
     * Returns the boolean value stating if the camera can take records.
     * 
     * @return True if the camera can take records, false if the camera can't.
     */
    @Getter(PROPERTY_IS_RECORD)
    public boolean getIsRecord();

    /**
     * The <code>isCurrentlyRecording</code> property. Gets the boolean value stating if the camera is currently recording videos.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera is currently recording videos, false if the camera isn't.")
    public static final String PROPERTY_IS_CURRENTLY_RECORDING = "isCurrentlyRecording";

    /**
     * Returns the boolean value stating if the camera is currently recording videos.
     * 
     * @return True if the camera is currently recording videos, false if the camera isn't.
     */
    @Getter(PROPERTY_IS_CURRENTLY_RECORDING)
    public boolean getIsCurrentlyRecording();

    /**
     * Starts the camera image recording and returns the new record.
     * 
     * @param properties
     *            A set of properties.
     */
    @Operation
    @Description("Starts the camera image recording and returns the new record.")
    public void recordImage(
            @Description("A set of properties.") Map<String, String> properties);
    
    
    
    /**
     * Starts the camera video recording and returns the new record.
     * 
     * @param properties
     *            A set of properties.
     */
    @Operation
    @Description("Starts the camera video recording and returns the new record.")
    public void recordVideo(
            @Description("A set of properties.") Map<String, String> properties);

    /**
     * Gets the array of all camera records by the specified filter.
     * 
     * @param filter
     *            The LDAP filter.
     * @return an array of camera records.
     */
    public Record[] getRecords(
            @Description("The LDAP filter.") String filter);

    /**
     * Deletes a record by ID.
     * 
     * @param recordId
     *            The record identifier.
     */
    public void deleteRecord(
            @Description("The record identifier.") String recordId);

    /**
     * Stops a record by ID.
     * 
     * @param recordId
     *            The record identifier.
     */
    public void stopRecord(
            @Description("The record identifier.") String recordId);

    
    /**** camera preset properties ****/

    /**
     * The <code>isPreset</code> property. Gets the boolean value stating if the camera can handle presets.
     */
    @Property(access = "RE")
    @Description("Returns true if the camera can handle presets, false if the camera can't.")
    public static final String PROPERTY_IS_PRESET = "isPreset";

    /**
     * Returns the boolean value stating if the camera can handle presets.
     * 
     * @return True if the camera can handle presets, false if the camera can't.
     */
    @Getter(PROPERTY_IS_PRESET)
    public boolean getIsPreset();

    /**
     * The <code>maxPresetsCount</code> property. Gets the max presets count supported by the camera.
     */
    @Property(access = "RE")
    @Description("Returns the max presets count supported by the camera.")
    public static final String PROPERTY_MAX_PRESETS_COUNT = "maxPresetsCount";

    /**
     * Gets the max presets count supported by the camera.
     * 
     * @return the max presets count supported by the camera.
     */
    @Getter(PROPERTY_MAX_PRESETS_COUNT)
    public int getMaxPresetsCount();

    /**
     * Operation to get the list of the available preset indexes.
     * 
     * @return the list of the available preset indexes.
     */
    @Operation
    @Description("Operation to get the list of the available preset indexes.")
    public int[] listPresetIndexes();

    /**
     * Operation to get the list of the available preset names.
     * 
     * @return the list of the available preset names.
     */
    @Operation
    @Description("Operation to get the list of the available preset names.")
    public String[] listPresetNames();

    /**
     * Operation to go to the camera preset by index.
     * 
     * @param index
     *            The camera preset index.
     */
    @Operation
    @Description("Operation to go to the camera preset by index.")
    public void goToPreset(
            @Description("The camera preset index.") int index);

    /**
     * Operation to save the current camera position as a preset.
     * 
     * @param index
     *            Parameter to configure the camera preset index.
     * @param name
     *            Parameter to configure the camera preset name.
     */
    @Operation
    @Description("Operation to save the current camera position as a preset.")
    public void savePreset(
            @Description("Parameter to configure the camera preset index.") int index,
            @Description("Parameter to configure the camera preset name.") String name);

    /**
     * Operation to remove a camera preset by index.
     * 
     * @param index
     *            The camera preset index.
     */
    @Operation
    @Description("Operation to remove a camera preset by index.")
    public void removePreset(
            @Description("The camera preset index.") int index);
}
