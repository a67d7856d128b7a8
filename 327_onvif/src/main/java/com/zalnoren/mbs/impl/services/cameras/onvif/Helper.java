/*
 * Drives ONVIF cameras for the surrounding driver. It discovers each camera's capabilities once,
 * caches them, and then answers capability queries, builds snapshot and stream URLs, moves the
 * lens, manages presets and handles event subscriptions. Three maps keyed by camera ID hold the
 * shared per-camera state: the parsed device info, the authorization and clock data reused on each
 * request, and the service endpoint URLs taken from the capabilities reply. Capability and format
 * queries go through getCameraInfo, which runs the full discovery on first use. Each outgoing
 * request is built by createDefaultOnvifRequest and pointed at the right service by
 * getServiceOnvifRequest, and returned camera URIs are rebuilt with the host and ports from the
 * camera's own properties.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

import com.zalnoren.mbs.impl.services.cameras.onvif.motion.OnvifNotificationsServer;
import com.zalnoren.mbs.impl.services.cameras.onvif.motion.SubscriptionReference;
import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.StreamProfile;
import com.zalnoren.mbs.services.cameras.util.CameraUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.w3c.dom.Node;

/**
 * One instance serves all cameras of a driver, with per-camera state in the three maps below, each
 * keyed by the camera ID boxed as a Long. removeCamera is the only method that drops the entries
 * from all three.
 */
public class Helper {

    /**
     * Used for cache all infos obtained from a camera. Its small and with this in memory, camera info will be
     * readily available.
     */
    private Map cameraInfoCache;
    
    /**
     * Used for cache authorization info and other info used for mapping the appropriate information for current ONVIF request
     */
    private Map cameraAuhtorizationCache;

    /**
     * ONVIF service URLs per camera ID
     */
    private Map cameraServicesURL;

    /**
     * Receives and manages event subscriptions for all cameras; it is built with the driver,
     * started and stopped only through start and stop, and told about removed cameras in
     * removeCamera.
     */
    private OnvifNotificationsServer notificationsServer;


    /////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////


    public static final String PROPERTY_HARDWARE_VENDOR = "hardware.vendor";
    /**
     * These keys name the map returned by readCameraInfo; the firmware vendor entry holds the text
     * "ONVIF" followed by the supported protocol version rather than a vendor name.
     */
    public static final String PROPERTY_HARDWARE_VERSION = "hardware.version";
    public static final String PROPERTY_FIRMWARE_VENDOR = "firmware.vendor";
    public static final String PROPERTY_FIRMWARE_VERSION = "firmware.version";

    /**
     * Keys of the per-camera info map built by initCameraInfo: formats are String arrays,
     * resolutions are maps from format name to flat width/height int arrays, CACHE_PROFILES holds
     * the Profile list and CURRENT_PROFILE holds the profile last chosen for snapshots or PTZ.
     */
    private static final String CACHE_IMAGE_FORMATS = "cache.image.formats";
    private static final String CACHE_IMAGE_RES = "cache.image.resolutions";
    private static final String CACHE_VIDEO_FORMATS = "cache.video.formats";
    private static final String CACHE_VIDEO_RES = "cache.video.resolutions";
    private static final String CACHE_PROFILES = "cache.profiles";
    private static final String CURRENT_PROFILE = "current.profile";

    /**
     * Boolean flags computed at the end of initCameraInfo and read back by the supports methods.
     */
    private static final String CACHE_SUPPORT_IMAGE = "cache.image.support";
    private static final String CACHE_SUPPORT_VIDEO = "cache.video.support";
    private static final String CACHE_SUPPORT_PT =  "cache.pt.support";
    private static final String CACHE_SUPPORT_ZOOM = "cache.zoom.support";
    private static final String CACHE_SUPPORT_EVENTS = "cache.events.support";

    /**
     * Keys for the service endpoints found in the capabilities reply; they are stored both in
     * cameraServicesURL and in the info map.
     */
    private static final String CACHE_DEVICE_URL = "cache.device.url";
    private static final String CACHE_IMAGING_URL = "cache.image.url";
    private static final String CACHE_MEDIA_URL = "cache.video.url";
    private static final String CACHE_PTZ_URL = "cache.ptz.url";
    private static final String CACHE_EVENTS_URL = "cache.events.url";
    
    /**
     * Formats the camera time kept under "time" and parses the UTC date text returned by the
     * camera; the constructor fixes its zone to UTC, so both directions ignore the host's local
     * zone.
     */
    public SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Helper(Driver driver) {
        // All caches start empty and fill lazily per camera; the notifications server is created
        // here but does not run until start is called.
        this.cameraInfoCache = new HashMap();
        this.cameraAuhtorizationCache = new HashMap();
        this.cameraServicesURL = new HashMap();
        dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.notificationsServer = new OnvifNotificationsServer(driver);
    }

    /**
     * Drops all cached state for the camera ID, so a re-added camera is discovered from scratch.
     * cid selects the cache entries, while cam is handed to the notifications server.
     */
    public void removeCamera(long cid, Camera cam) {
        if (this.cameraInfoCache != null) {
            this.cameraInfoCache.remove(new Long(cid));
        }
        if (cameraAuhtorizationCache != null) {
            cameraAuhtorizationCache.remove(new Long(cid));
        }
        if (cameraServicesURL != null) {
            cameraServicesURL.remove(new Long(cid));
        }
        
        notificationsServer.removeCamera(cam);
    }

    /**
     * Reads the camera info using the ONVIF protocol and collects vendor and version properties.
     * 
     * @param camera
     * @return map with the camera info; empty or partial if some error occurred
     */
    protected Map readCameraInfo(Camera camera) {
        Map infoTable = new HashMap();
        String address = (String) camera.getProperties().get("address");

        try {
            // Runs the full discovery on first use; after that the cached map is read without
            // contacting the camera. Any failure, including a CameraException from discovery, is
            // only logged, so the caller gets whichever entries were copied before the failure, or
            // an empty map.
            Map map = getCameraInfo(camera);
            String hardwareVendor = (String) map.get("info.manufacturer");
            if (hardwareVendor != null)
                infoTable.put(PROPERTY_HARDWARE_VENDOR, hardwareVendor);
            
            String hardwareVerion = (String) map.get("info.model");
            if (hardwareVerion != null)
                infoTable.put(PROPERTY_HARDWARE_VERSION, hardwareVerion);

            // "ONVIF" is set by initCameraInfo from the Major and Minor supported version, e.g.
            // Major 2 and Minor 4 give "2.4", which is reported here as "ONVIF 2.4".
            String onvifVersion = (String) map.get("ONVIF");
            if (onvifVersion != null)
                infoTable.put(PROPERTY_FIRMWARE_VENDOR, "ONVIF " + onvifVersion);

            String firmwareVersion = (String) map.get("info.firmwareVersion");
            if (firmwareVersion != null)
                infoTable.put(PROPERTY_FIRMWARE_VERSION, firmwareVersion);
            
            Logger.info("ONVIF camera info: " + infoTable + ". Camera address: " + address);
        } catch (Exception e) {
            Logger.warning("Failed to read ONVIF camera info. Camera address: " + address + ". Reason: " + e.getMessage());
        }

        return infoTable;
    }
    
    /**
     * Returns the mutable per-camera map of authorization and clock entries, creating and
     * registering an empty one on first access so callers can put into it directly. Keys used in
     * this class: "ah" and "at" for the authorization header and type, "ct" and "ft" for camera
     * and local timestamps.
     */
    private Map getCameraAuthorizationCache(long cameraId) {
        Long key = new Long(cameraId);
        
        Map map = (Map) cameraAuhtorizationCache.get(key);
        if (map == null) {
            map = new HashMap();
            cameraAuhtorizationCache.put(key, map);         
        }
        
        return map;
    }
    
    /**
     * A camera counts as initialized only once discovery has completed and its map is cached; a
     * failed initCameraInfo leaves no entry, so this stays false.
     */
    private boolean isCameraInited(Camera camera) {
        Long key = new Long(camera.getCameraID());
        return cameraInfoCache.containsKey(key);
    }
    
    /**
     * The first call for a camera ID runs the whole discovery sequence, which takes several
     * requests. Later calls return the same mutable map, so entries added later, such as the
     * current profile, are seen by every caller. A failed discovery throws and caches nothing, so
     * the next call retries.
     */
    private Map getCameraInfo(Camera camera) throws CameraException {
        Long key = new Long(camera.getCameraID());
        Map cameraInfo = (Map) cameraInfoCache.get(key);
        if (cameraInfo != null) {
            return cameraInfo;
        }
        cameraInfo = initCameraInfo(camera);
        cameraInfoCache.put(key, cameraInfo);
        return cameraInfo;
    }
    
    /**
     * Only the info map is dropped. Authorization data stays, so the next discovery starts with
     * the previous header, and the service URLs stay until a new capabilities reply overwrites
     * them.
     */
    protected void clearCameraInfo(Camera camera) {
        Long key = new Long(camera.getCameraID());
        cameraInfoCache.remove(key);
    }

    /**
     * The order of requests matters. The time query runs first so its camera and local timestamps
     * are cached for every later request. The capabilities reply then fills the service URLs that
     * getProfiles and the encoder-options request rely on, and only after that are profiles and
     * encoder options read.
     */
    private Map initCameraInfo(Camera camera) throws CameraException {
        if (Logger.isDebugOn()) {
            Logger.debug("Start init camera: " + camera.getCameraID());
        }
        
        HashMap map = new HashMap();
        
        try {
            Node parent = null;

            // The camera's UTC time is recorded as "time" in the info map; if the reply could not
            // be parsed, the local clock is used instead.
            long timestamp = getCameraUTCTimestamp(camera);
            map.put("time", dateFormater.format(new Date(timestamp)));
            
            // get device information
            OnvifRequest onvifRequest = createDefaultOnvifRequest(camera);
            // Sent to the default device service path because no service URLs are known yet; the
            // parsed entries are merged into the map.
            Node deviceInfo = OnvifControl.sendGetDeviceInformation(onvifRequest, camera);            
            Map deviceInfoMap = OnvifParser.parseDeviceInfo(deviceInfo);
            if (deviceInfoMap != null) {
                map.putAll(deviceInfoMap);
            }            
            // Stores the authorization info this request ended with, so requests built later by
            // createDefaultOnvifRequest start with it.
            keepAuthorization(camera.getCameraID(), onvifRequest);
            
            // get device capabilities for imaging & media
            onvifRequest = createDefaultOnvifRequest(camera);
            // Also built from defaults and sent to the device service path; the Capabilities node
            // it yields feeds both the version and the endpoint extraction.
            parent = OnvifControl.sendGetCapabilities(onvifRequest, "All", camera);
            Node capabilities = OnvifParser.getNode("Capabilities", parent);
            keepAuthorization(camera.getCameraID(), onvifRequest);
            
            
            //get Onvif version
            Node supportedVersions = OnvifParser.getNode(new String[]{"Device", "System", "SupportedVersions"}, capabilities);
            if (supportedVersions != null) {
                String major = OnvifParser.getNodeValue("Major", supportedVersions);
                String minor = OnvifParser.getNodeValue("Minor", supportedVersions);
                if (major != null && minor != null) {
                    map.put("ONVIF", major + "." + minor);
                }
            }
            
            //get services URLs
            Map serviceURLs = extractServiceURLs(camera, capabilities);
            map.putAll(serviceURLs);
            
            
            boolean supportVideo = false;
            boolean supportImage = false;
            boolean supportPT = false;
            boolean supportZoom = false;
            
            ArrayList jpegResolutions = new ArrayList();
            ArrayList h264Resolutions = new ArrayList();
            ArrayList mpeg4Resolutions = new ArrayList();
                        
            
            boolean hasProfileWithPTZ = false;
            boolean hasProfileWithPT = false;
            boolean hasProfileWithZoom = false;
            
            // check imaging service URL
            supportImage = getServiceOnvifURL(camera, CACHE_IMAGING_URL) != null;
            
            // get media profiles
            ArrayList profiles = getProfiles(camera);
            map.put(CACHE_PROFILES, profiles);
            
            if (Logger.isDebugOn()) {
                Logger.debug("Camera " + camera.getCameraID() + " profiles size: " + profiles.size());
            }
            
            for (int i = 0; i < profiles.size(); i++) {
                Profile profile = (Profile) profiles.get(i);
                
                if (Logger.isDebugOn()) {
                    Logger.debug(profile.profileToString());
                }
                
                //add profile
                String key = "profile." + profile.id;
                String value = profile.toString();
                map.put(key, value);
                
                // keep ptz functionality
                if (profile.ptzConfiguration) {
                    hasProfileWithPTZ = true;
                    
                    if (profile.panTiltRelativeSupport) {
                        hasProfileWithPT = true;
                    }
                    
                    if (profile.zoomRelativeSupport) {
                        hasProfileWithZoom = true;
                    }
                }
                               
                // Profile resolutions are collected per encoding as "<width>x<height>" strings
                // without duplicates. For example, two H264 profiles at 1920x1080 add one entry.
                // Encodings other than JPEG, H264 and MPEG4 are ignored.
                if (profile.videoEncoderConfiguration) {
                    String encoding = profile.encoding;
                    String resolution = profile.width + "x" + profile.height;
                    
                    if ("JPEG".equals(encoding)) {
                        if (!jpegResolutions.contains(resolution)) {
                            jpegResolutions.add(resolution);
                        }
                    } else if ("H264".equals(encoding)) {
                        if (!h264Resolutions.contains(resolution)) {
                            h264Resolutions.add(resolution);
                        }                       
                    } else if ("MPEG4".equals(encoding)) {
                        if (!mpeg4Resolutions.contains(resolution)) {
                            mpeg4Resolutions.add(resolution);
                        }                       
                    }
                }
            }
                        
            // combin PTZ functionality
            boolean hasPTZServiceURL = getServiceOnvifURL(camera, CACHE_PTZ_URL) != null;
            // Pan/tilt and zoom each need all three: a PTZ endpoint, a PTZ-configured profile and
            // relative move support on that axis.
            supportPT = hasPTZServiceURL && hasProfileWithPTZ && hasProfileWithPT;
            supportZoom = hasPTZServiceURL && hasProfileWithPTZ && hasProfileWithZoom;

            //get events
            boolean hasEvents = getServiceOnvifURL(camera, CACHE_EVENTS_URL) != null;
                        
            // Encoder options are requested with no configuration token; the reply's Options node
            // supplies the resolutions the camera offers for each encoding.
            onvifRequest = getMediaServiceOnvifRequest(camera, null);
            parent = OnvifControl.sendGetVideoEncoderConfigurationOptions(onvifRequest, null, camera);
            Node videoOptions = OnvifParser.getNode("Options", parent);
            
            ArrayList iFormats = new ArrayList();
            Map iResolutions = new HashMap();
            
            ArrayList vFormats = new ArrayList();
            Map vResolutions = new HashMap();
            
            // The camera's offered JPEG resolutions come first, followed by profile resolutions
            // not already listed; if the camera offers none, the profile list is used as it is.
            jpegResolutions = combineResolutions(OnvifParser.parseAvailableResolutions(videoOptions, "JPEG"), jpegResolutions); 
            
            // A JPEG resolution enables both a "jpeg" image format and an "mjpeg" video format
            // with the same sizes, and marks image and video as supported.
            if (!jpegResolutions.isEmpty()) {
                iFormats.add("jpeg");
                iResolutions.put("jpeg", createResolutionArray(jpegResolutions));

                vFormats.add("mjpeg");
                vResolutions.put("mjpeg", createResolutionArray(jpegResolutions));
                
                supportImage = true;
                supportVideo = true;
            }
            
            h264Resolutions = combineResolutions(OnvifParser.parseAvailableResolutions(videoOptions, "H264"), h264Resolutions); 

            // H264 and MPEG4 add only video formats; "H.264" and "mpeg4" are the names callers
            // must pass to getVideoResolutions.
            if (!h264Resolutions.isEmpty()) {
                vFormats.add("H.264");
                vResolutions.put("H.264", createResolutionArray(h264Resolutions));
                
                supportVideo = true;
            }
            
            mpeg4Resolutions = combineResolutions(OnvifParser.parseAvailableResolutions(videoOptions, "MPEG4"), mpeg4Resolutions);

            if (!mpeg4Resolutions.isEmpty()) {
                vFormats.add("mpeg4");
                vResolutions.put("mpeg4", createResolutionArray(mpeg4Resolutions));
                
                supportVideo = true;
            }
            
            // If no encoding has any resolution, the format arrays and resolution maps are empty.
            // Imaging support can still be true in that case, through the imaging endpoint.
            map.put(CACHE_SUPPORT_IMAGE, new Boolean(supportImage));
            map.put(CACHE_IMAGE_FORMATS, iFormats.toArray(new String[iFormats.size()]));
            map.put(CACHE_IMAGE_RES, iResolutions);
            map.put(CACHE_SUPPORT_VIDEO, new Boolean(supportVideo));
            map.put(CACHE_VIDEO_FORMATS, vFormats.toArray(new String[vFormats.size()]));
            map.put(CACHE_VIDEO_RES, vResolutions);
            map.put(CACHE_SUPPORT_PT, new Boolean(supportPT));
            map.put(CACHE_SUPPORT_ZOOM, new Boolean(supportZoom));
            map.put(CACHE_SUPPORT_EVENTS, new Boolean(hasEvents));
            
            if (Logger.isDebugOn()) {
                Logger.debug("Finished init camera: " + camera.getCameraID());
            }
            
            return map;
        } catch (CameraException ce) {
            // Camera errors pass through unchanged so their codes reach the caller; any other
            // exception is logged and becomes code 1.
            throw ce;
        } catch (Exception e) {
            Logger.error("Failed to init camera " + camera.getCameraID(), e);
            throw new CameraException ("Failed to init camera: " + camera.getCameraID(), 1, e);
        }
    }

    protected Map getCameraRawMetaInfo(Camera camera, Map properties) throws CameraException {
        if (Logger.isDebugOn()) {
            Logger.debug("getCameraRawMetaInfo(" + camera.getCameraID() + ")");
        }
        // Always rediscovers, because the cache is dropped first, so the result reflects the
        // camera's current state. The returned map is a new top-level copy, so callers can add or
        // remove entries without touching the cache. properties is not used.
        clearCameraInfo(camera);
        HashMap map = new HashMap();
        map.putAll(getCameraInfo(camera));        
        return map;
    }

    protected boolean isOnline(Camera camera) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("isOnline(" + camera.getCameraID() + ")");
        }
        
        try {
            // For a camera already discovered, one time request is enough to show it responds, and
            // it also refreshes the cached clock data; otherwise a full discovery both checks
            // reachability and fills the cache. Failures are rethrown rather than reported as
            // false.
            if (isCameraInited(camera)) {
                getCameraUTCTimestamp(camera);
                return true;
            }
            getCameraInfo(camera);
            return true;
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            Logger.error("isOnline request failed", e);
            throw e;
        }
    }

    /**
     * 
     * @return true if camera supports zoom
     */
    protected boolean supportsZoom(Camera camera) {
        if (Logger.isDebugOn()) {
            Logger.debug("supportsZoom(" + camera.getCameraID() + ")");
        }
        try {
            // Any failure, such as a failed discovery or a missing flag that makes the unboxing
            // throw, returns false instead of propagating.
            Boolean ptz = (Boolean) getCameraInfo(camera).get(CACHE_SUPPORT_ZOOM);
            return ptz.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 
     * @return true if camera supports events
     */
    protected boolean supportsEvents(Camera camera) {
        if (Logger.isDebugOn()) {
            Logger.debug("supportsEvents(" + camera.getCameraID() + ")");
        }
        try {
            // Events support means only that the capabilities reply listed an events endpoint.
            Boolean events = (Boolean) getCameraInfo(camera).get(CACHE_SUPPORT_EVENTS);
            return events.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 
     * @return true if the camera supports pan/tilt
     */
    protected boolean supportsPT(Camera camera) {
        if (Logger.isDebugOn()) {
            Logger.debug("supportsPT(" + camera.getCameraID() + ")");
        }
        try {
            Boolean ptz = (Boolean) getCameraInfo(camera).get(CACHE_SUPPORT_PT);
            return ptz.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @return true if the camera supports images
     */
    protected boolean supportImage(Camera camera) {
        if (Logger.isDebugOn()) {
            Logger.debug("supportImage(" + camera.getCameraID() + ")");
        }
        try {
            // This can be true with no image format when only an imaging or media endpoint was
            // reported; getImageURL then falls back to a plain profile snapshot.
            Boolean image = (Boolean) getCameraInfo(camera).get(CACHE_SUPPORT_IMAGE);
            return image.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @return true if the camera supports video
     */
    protected boolean supportVideo(Camera camera) {
        if (Logger.isDebugOn()) {
            Logger.debug("supportVideo(" + camera.getCameraID() + ")");
        }
        try {
            // True when at least one of JPEG, H264 or MPEG4 ended up with a resolution.
            Boolean video = (Boolean) getCameraInfo(camera).get(CACHE_SUPPORT_VIDEO);
            return video.booleanValue();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @return get the supported image formats of a camera
     */
    protected String[] getImageFormats(Camera camera) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getImageFormats(" + camera.getCameraID() + ")");
        }
        // Returns the array held in the cache, which is either ["jpeg"] or empty.
        return (String[]) getCameraInfo(camera).get(CACHE_IMAGE_FORMATS);
    }

    /**
     * @return the supported resolutions for the selected image format of the camera
     */
    protected int[] getImageResolutions(Camera camera, String format) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getImageResolutions(" + camera.getCameraID() + "," + format + ")");
        }
        if (format == null) {
            throw new IllegalArgumentException("Invalid image format : " + format);
        }
        // Resolutions come as a flat array of width/height pairs, e.g. [640, 480, 1280, 720] for
        // two sizes. A format name the cache does not hold, including "JPEG" in upper case, is
        // rejected.
        Map resolutionsMap = (Map) getCameraInfo(camera).get(CACHE_IMAGE_RES);
        int[] resolutions = (int[]) resolutionsMap.get(format);
        if (resolutions == null) {
            throw new IllegalArgumentException("Unsupported image format : " + format);
        }
        return resolutions;
    }

    /**
     * @return the supported image protocols
     */
    protected String[] getImageProtocols(Camera camera) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getImageProtocols(" + camera.getCameraID() + ")");
        }
        // Constant answer; the camera is not queried.
        return new String[] { "http" };
    }

    /**
     * Obtain the image url for the camera and its supported image protocols
     * 
     * @param camera
     *            whose image protocol is retrieved
     * @param props
     *            A map containing keys of type String, and their values As cameras may have multiple image protocols, in
     *            order to discern between them the optional properties are used. Returns the image URL for the selected
     *            camera and its supported protocols
     */
    protected URL getImageURL(Camera camera, Map props) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getImageURL(" + camera.getCameraID() + "," + props + ")");
        }

        // Works on a copy, so keys removed or added while building the URL never change the
        // caller's map, and the LinkedHashMap keeps the caller's key order for the query string.
        Map propsCopy = (props == null) ? new LinkedHashMap() : new LinkedHashMap(props);
        Profile profile = null;
        // A "profile" entry selects a profile token directly and is removed so it is not appended
        // to the URL.
        String profileId = (String) propsCopy.remove("profile");
        Map resolutionsMap = (Map) getCameraInfo(camera).get(CACHE_IMAGE_RES);

        // without image resolutions, request the snapshot from the given or the first profile
        if (resolutionsMap == null || resolutionsMap.size() == 0) {
            if (Logger.isDebugOn()) {
                Logger.debug("Force image snapshot without JPEG capability for camera: " + camera.getCameraID());
            }
            
            ArrayList profiles = getProfiles(camera);
            
            if (profileId != null) {
                profile = getProfile(profiles, profileId);
            } else {
                // getProfiles throws on an empty list, so index 0 always exists here.
                profile = (Profile) profiles.get(0);
            }
            
            if (profile == null) {
                throw new IllegalArgumentException("Not found matching profile for props: " + props);
            }
            
            return getSnapshotURL(camera, profile.id, propsCopy);
        }

        if (profileId != null) {
            
            ArrayList profiles = getProfiles(camera);
            // The token is looked up among freshly read profiles; an unknown token leaves profile
            // null and ends in the exception below.
            profile = getProfile(profiles, profileId); 
            
        } else {             
            
            Map cameraInfo = getCameraInfo(camera);
            
            // A requested format must be one found during discovery, which here can only be
            // "jpeg". It is then translated to the ONVIF encoding name "JPEG", which is also the
            // default.
            String format = (String) propsCopy.remove("image.format");
            if (format != null) {
                String[] formats = (String[]) cameraInfo.get(CACHE_IMAGE_FORMATS);
                if (!hasFormat(formats, format)) {
                    throw new IllegalArgumentException("Unsupported image format : " + format);
                }
            }
    
            if (format != null) {
                if (format.equals("jpeg")) {
                    format = "JPEG";
                }
            } else {
                format = "JPEG";
            }
    
            ArrayList profiles = getProfiles(camera);        
            // Width and height, if given, must be Number values for matching. They stay in
            // propsCopy so getSnapshotURL can turn them into a "resolution" parameter.
            profile = foundMatchingProfile(profiles, propsCopy, format);
            
            // The first-profile fallback applies only when the caller passed no properties at all,
            // so a map holding just "image.format" that matches nothing still fails.
            if (profile == null && (props == null || props.isEmpty())) {
                // if the user does not request descriptive props pick the first profile
                profile = (Profile) profiles.get(0);
            }
        }
        
        if (profile == null) {
            throw new IllegalArgumentException("Not found matching profile for props: " + props);
        }
        
        if (Logger.isDebugOn()) {
            Logger.debug("Use profile: " + profile);
        }
        
        // Recording the profile makes it the first candidate for PTZ and preset commands, provided
        // it has a PTZ configuration.
        setCurentProfile(camera, profile);
        
        return getSnapshotURL(camera, profile.id, propsCopy);
    }

    /**
     * @return the supported video formats of a camera
     */
    protected String[] getVideoFormats(Camera camera) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getVideoFormats(" + camera.getCameraID() + ")");
        }

        return (String[]) getCameraInfo(camera).get(CACHE_VIDEO_FORMATS);
    }

    /**
     * @return the supported resolutions for the selected video format of the camera
     */
    protected int[] getVideoResolutions(Camera camera, String format) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getVideoResolutions(" + camera.getCameraID() + "," + format + ")");
        }

        if (format == null) {
            throw new IllegalArgumentException("Invalid video format : " + format);
        }

        Map resolutionsMap = (Map) getCameraInfo(camera).get(CACHE_VIDEO_RES);
        int[] resolutions = (int[]) resolutionsMap.get(format);
        if (resolutions == null) {
            throw new IllegalArgumentException("Unsupported video format : " + format);
        }
        return resolutions;
    }

    /**
     * @return the supported video protocols
     */
    protected String[] getVideoProtocols(Camera camera) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getVideoProtocols(" + camera.getCameraID() + ")");
        }

        return new String[] { "rtsp" };
    }

    /**
     * Obtain the video url for the camera and its supported video protocols
     * 
     * @param camera
     *            whose video protocol is retrieved
     * @param props
     *            A map containing keys of type String, and their values As cameras may have multiple video protocols, in
     *            order to discern between them the optional properties are used. Returns the video URL for the selected
     *            camera and its supported protocols
     */
    protected URL getVideoURL(Camera camera, Map props) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("getVideoURL(" + camera.getCameraID() + "," + props + ")");
        }
               
        Map propsCopy = (props == null) ? new LinkedHashMap() : new LinkedHashMap(props);
        
        // Stream profiles are read from the camera on every call, and choosing among them is left
        // to Activator. The first match wins, and its "token" property is the profile token sent
        // for the stream URI.
        ArrayList streamProfilesList = readStreamProfiles(camera);
        
        if (Logger.isDebugOn()) {
            Logger.debug("Searching stream profiles for props: " + props);
        }
        
        StreamProfile[] streamProfiles = Activator.getMatchingStreamProfiles(camera, streamProfilesList, propsCopy);
        int found = streamProfiles != null ? streamProfiles.length : 0;
        
        if (Logger.isDebugOn()) {
            Logger.debug("Found " + found + " stream profiles matching props: " + props);
        }
        
        if (found == 0) {
            throw new IllegalArgumentException("Not found matching stream profile for props: " + props);
        }
        
        StreamProfile streamProfile = streamProfiles[0]; 
        if (Logger.isDebugOn()) {
            Logger.debug("Use profile: " + streamProfile);
        }
        
        return getStreamURL(camera, streamProfile.getProperty("token"), propsCopy);
    }

    private URL getSnapshotURL(Camera camera, String profileId, Map propsCopy) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("Request snapshot uri. profile: " + profileId);
        }
        
        OnvifRequest onvifRequest = getMediaServiceOnvifRequest(camera, null);
        Node parent = OnvifControl.sendGetSnapshotUri(onvifRequest, profileId, camera);
        
        //extract stream URL
        String streamURL = OnvifParser.getNodeValue(new String[]{"MediaUri", "Uri"}, parent);
                
        // With no remaining caller properties, the camera's URI is kept as returned, including its
        // own query.
        if (propsCopy != null && !propsCopy.isEmpty()) {
            String streamURLTrimmed = addURIParams(streamURL, propsCopy);

            String resolution = getResolution(propsCopy);

            if (resolution != null) {
                propsCopy.put("resolution", resolution);
            }

            streamURL = appendURIParams(streamURLTrimmed, propsCopy);
        }
        
        //get modified URL
        URL modifiedURL = new URL(modifyStreamURL(camera, streamURL));
        
        if (Logger.isDebugOn()) {
            Logger.debug("Image stream url: " + streamURL + " Modified url: " + modifiedURL);
        }
        
        return modifiedURL;             
    }
    
    private URL getStreamURL(Camera camera, String profileId, Map propsCopy) throws Exception {
        // Stream type and transport default to "RTP-Unicast" over "UDP". Both keys are removed, so
        // they go into the ONVIF request but are not appended to the URL; the URI then gets the
        // same query and host handling as a snapshot URI.
        String stream = (String) propsCopy.remove("stream");
        if (stream == null) {
            stream = "RTP-Unicast";
        }
        
        String protocol = (String) propsCopy.remove("protocol");
        if (protocol == null) {
            protocol = "UDP";
        }
        
        if (Logger.isDebugOn()) {
            Logger.debug("Request stream uri. profile: " + profileId + " stream: " + stream + " protocol: " + protocol);
        }
        
        OnvifRequest onvifRequest = getMediaServiceOnvifRequest(camera, null);
        Node parent = OnvifControl.sendGetStreamUri(onvifRequest, profileId, stream, protocol, camera);
        
        //extract stream URL
        String streamURL = OnvifParser.getNodeValue(new String[]{"MediaUri", "Uri"}, parent);
                
        if (propsCopy != null && !propsCopy.isEmpty()) {
            String streamURLTrimmed = addURIParams(streamURL, propsCopy);

            String resolution = getResolution(propsCopy);

            if (resolution != null) {
                propsCopy.put("resolution", resolution);
            }

            streamURL = appendURIParams(streamURLTrimmed, propsCopy);
        }
        
        URL modifiedURL = new URL(modifyStreamURL(camera, streamURL));
        
        if (Logger.isDebugOn()) {
            Logger.debug("Video stream url: " + streamURL + " Modified url: " + modifiedURL);
        }
        
        return modifiedURL;             
    }

    /**
     * Method zooms in the viewport of a camera
     * 
     * @param paramSteps
     *            - steps how many times the zoom to be performed
     * @exception CameraException is thrown if the camera does not support zoom
     */
    protected void zoomIn(Camera camera, Object paramSteps) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("zoomIn(" + camera.getCameraID() + ", steps=" + paramSteps + ")");
        }
        
        // The profile comes from getPTZProfile, so zooming can make a PTZ profile current as a
        // side effect; null means no profile has a PTZ configuration.
        Profile profile = getPTZProfile(camera);
        if (profile == null) {
            throw new CameraException("Zoom is not supported", 9, null);
        }
        
        OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
        
        // Without a known zoom range, the step is the system property "cameras.onvif.ptz.step"
        // (default "0.2"), sent as a signed relative move such as "+0.2".
        String x = "+" + getDefaultMoveStep();
        // With a known range, the step is the full zoom range divided by the step count, so
        // paramSteps is the number of moves that cover the range. A non-Integer argument or a
        // value below 1 falls back to 5.
        if (profile.zoomRange) {
            int stepsCount = 5;
            if (paramSteps instanceof Integer) {
                stepsCount = ((Integer) paramSteps).intValue();
            }
            if (stepsCount < 1) {
                stepsCount = 5;
            }
            double zoomXStep = (profile.zoomXMax - profile.zoomXMin) / stepsCount;
            x = "+" + zoomXStep;
        }
        
        sendZoomRequest(onvifRequest, profile, x, camera);
    }

    /**
     * Method zooms out the viewport of a camera
     * 
     * @param paramSteps
     *            - steps how many times the zoom to be performed
     * @exception CameraException is thrown if the camera does not support zoom
     */
    protected void zoomOut(Camera camera, Object paramSteps) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("zoomOut(" + camera.getCameraID() + ", steps=" + paramSteps + ")");
        }
        
        Profile profile = getPTZProfile(camera);
        if (profile == null) {
            throw new CameraException("Zoom is not supported", 9, null);
        }
        
        OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
        
        // Mirrors zoomIn, with a "-" prefix on the same step.
        String x = "-" + getDefaultMoveStep();
        if (profile.zoomRange) {
            int stepsCount = 5;
            if (paramSteps instanceof Integer) {
                stepsCount = ((Integer) paramSteps).intValue();
            }
            if (stepsCount < 1) {
                stepsCount = 5;
            }
            double zoomXStep = (profile.zoomXMax - profile.zoomXMin) / stepsCount;
            x = "-" + zoomXStep;
        }
        
        sendZoomRequest(onvifRequest, profile, x, camera);
    }

    /**
     * Method moves the viewport up
     * 
     * @param paramSteps
     *            - steps the number ot steps to be executed
     * @exception CameraException is thrown if a camera does not support moveUp() method
     */
    protected void moveUp(Camera camera, Object paramSteps) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("moveUp(" + camera.getCameraID() + ", steps=" + paramSteps + ")");
        }
        
        Profile profile = getPTZProfile(camera);
        if (profile == null) {
            throw new CameraException("Move is not supported", 9, null);
        }
        
        OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
        
        // Only the Y axis moves and X is sent as "0.0". Pan/tilt divides its range into 20 steps
        // by default instead of the 5 used for zoom, and the same fallback applies to bad step
        // arguments.
        String x = "0.0";
        String y = "+" + getDefaultMoveStep();
        if (profile.panTiltRange) {
            int stepsCount = 20;
            if (paramSteps instanceof Integer) {
                stepsCount = ((Integer) paramSteps).intValue();
            }
            if (stepsCount < 1) {
                stepsCount = 20;
            }
            double panTiltYStep = (profile.panTiltYMax - profile.panTiltYMin) / stepsCount;
            y = "+" + panTiltYStep;
            
        }
        
        sendMoveRequest(onvifRequest, profile, x, y, camera);
    }

    /**
     * Method moves the viewport down
     * 
     * @param paramSteps
     *            - steps the number ot steps to be executed
     * @exception CameraException is thrown if a camera does not support moveDown() method
     */
    protected void moveDown(Camera camera, Object paramSteps) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("moveDown(" + camera.getCameraID() + ", steps=" + paramSteps + ")");
        }
        
        Profile profile = getPTZProfile(camera);
        if (profile == null) {
            throw new CameraException("Move is not supported", 9, null);
        }
        
        OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
        
        String x = "0.0";
        // Down is the negative Y step; X stays at "0.0".
        String y = "-" + getDefaultMoveStep();
        if (profile.panTiltRange) {
            int stepsCount = 20;
            if (paramSteps instanceof Integer) {
                stepsCount = ((Integer) paramSteps).intValue();
            }
            if (stepsCount < 1) {
                stepsCount = 20;
            }
            double panTiltYStep = (profile.panTiltYMax - profile.panTiltYMin) / stepsCount;
            y = "-" + panTiltYStep;
        }
        
        sendMoveRequest(onvifRequest, profile, x, y, camera);
    }

    /**
     * Method moves the viewport left
     * 
     * @param paramSteps
     *            - steps the number ot steps to be executed
     * @exception CameraException is thrown if a camera does not support moveLeft() method
     */
    protected void moveLeft(Camera camera, Object paramSteps) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("moveLeft(" + camera.getCameraID() + ", steps=" + paramSteps + ")");
        }
        
        Profile profile = getPTZProfile(camera);
        if (profile == null) {
            throw new CameraException("Move is not supported", 9, null);
        }
        
        OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
        
        // Left is the negative X step over the pan range; Y stays at "0.0".
        String x = "-" + getDefaultMoveStep();
        String y = "0.0";
        if (profile.panTiltRange) {
            int stepsCount = 20;
            if (paramSteps instanceof Integer) {
                stepsCount = ((Integer) paramSteps).intValue();
            }
            if (stepsCount < 1) {
                stepsCount = 20;
            }
            double panTiltXStep = (profile.panTiltXMax - profile.panTiltXMin) / stepsCount;
            x = "-" + panTiltXStep;
        }
        
        sendMoveRequest(onvifRequest, profile, x, y, camera);

    }

    /**
     * Method moves the viewport right
     * 
     * @param paramSteps
     *            - steps the number ot steps to be executed
     * @exception CameraException is thrown if a camera does not support moveRight() method
     */
    protected void moveRight(Camera camera, Object paramSteps) throws Exception {
        if (Logger.isDebugOn()) {
            Logger.debug("moveRight(" + camera.getCameraID() + ", steps=" + paramSteps + ")");
        }
        
        Profile profile = getPTZProfile(camera);
        if (profile == null) {
            throw new CameraException("Move is not supported", 9, null);
        }
        
        OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
        
        // Right is the positive X step; Y stays at "0.0".
        String x = "+" + getDefaultMoveStep();
        String y = "0.0";
        if (profile.panTiltRange) {
            int stepsCount = 20;
            if (paramSteps instanceof Integer) {
                stepsCount = ((Integer) paramSteps).intValue();
            }
            if (stepsCount < 1) {
                stepsCount = 20;
            }
            double panTiltXStep = (profile.panTiltXMax - profile.panTiltXMin) / stepsCount;
            x = "+" + panTiltXStep;
        }
        
        sendMoveRequest(onvifRequest, profile, x, y, camera);
    }
    
    private String getDefaultMoveStep() {
        // Read on every call, so a change to the system property takes effect on the next move;
        // the value is inserted as text after the sign.
        String step = System.getProperty("cameras.onvif.ptz.step", "0.2");
        return step; 
    }
    
    private void sendMoveRequest(OnvifRequest onvifRequest, Profile profile, String x, String y, Camera camera) throws CameraException {
        // Both send helpers pass the chosen profile token together with the signed relative
        // offsets.
        OnvifControl.sendRelativeMovePanTilt(onvifRequest, profile.id, x, y, camera);
    }
    
    private void sendZoomRequest(OnvifRequest onvifRequest, Profile profile, String x, Camera camera) throws CameraException {
        OnvifControl.sendRelativeMoveZoom(onvifRequest, profile.id, x, camera);
    }
    
    protected ArrayList readStreamProfiles(Camera camera) throws CameraException {
        try {
            // Unlike getProfiles, this parses StreamProfile objects for matching and does not
            // store authorization info; non-camera failures become code 1.
            OnvifRequest onvifRequest = getMediaServiceOnvifRequest(camera, null);
            Node parent = OnvifControl.sendGetProfiles(onvifRequest, camera);                        
            ArrayList profiles = OnvifParser.parseStreamProfiles(parent);            
            return profiles;
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException("List profiles reguest for camera " + camera.getCameraID() + " failed", 1, e);
        }
    }
    
    protected void updateStreamProfile(Camera camera, StreamProfile streamProfile) throws CameraException {
        if (streamProfile == null) {
            throw new IllegalArgumentException("Profile is not specified");
        }
        
        // The stream profile name is used as the ONVIF profile token, and the profile is read
        // fresh from the camera, so only the fields given below change.
        String profileId = streamProfile.getName();
        ArrayList profiles = getProfiles(camera);        
        Profile profile = getProfile(profiles, profileId);
        
        if (profile == null) {
            throw new IllegalArgumentException("Profile not found: " + profileId);
        }
        
        String encoding = streamProfile.getEncoding();
        
        if (encoding != null) {
            // Maps this driver's format names back to ONVIF encodings: "H.264" to "H264", "mjpeg"
            // to "JPEG" and "mpeg4" to "MPEG4"; any other value is sent unchanged.
            if (encoding.equals("H.264")) {
                encoding = "H264";
            } else if (encoding.equals("mjpeg")) {
                encoding = "JPEG";
            } else if (encoding.equals("mpeg4")) {
                encoding = "MPEG4";
            }
            profile.encoding = encoding;
        }
        
        // Width and height arrive as string properties; a non-numeric value throws
        // NumberFormatException before any request is sent.
        String widhtStr = streamProfile.getProperty("profile.width");
        if (widhtStr != null) {
            profile.width = Integer.parseInt(widhtStr);
        }
        
        String heightStr = streamProfile.getProperty("profile.height");
        if (heightStr != null) {
            profile.height = Integer.parseInt(heightStr);
        }
        
        String qualitytStr = streamProfile.getQuality();
        if (qualitytStr != null) {
            // Quality is parsed as a double and narrowed to float, e.g. "4.5" becomes 4.5f.
            profile.quality = (float) Double.parseDouble(qualitytStr);
        }
        
        String fps = streamProfile.getFPS();
        if (fps != null) {
            profile.rateControlFPS = fps;
        }
        
        String bitrate = streamProfile.getBitrate();
        if (bitrate != null) {
            profile.rateControlBL = bitrate;
        }
        
        // Only the send is wrapped. The cached info map and its profile list are not updated, so
        // cached formats and resolutions show the earlier state until the next discovery.
        try {
            Logger.info("Update stream profile: " + streamProfile);
            OnvifRequest onvifRequest = getMediaServiceOnvifRequest(camera, null);
            OnvifControl.sendSetVideoEncoderConfiguration(onvifRequest, profile, camera);     
        } catch (Exception e) {
            throw new CameraException("Update profile request for camera " + camera.getCameraID() + " failed: " + e.getMessage(), 1, e);
        }                
    }

    int presetsMaxCount(Camera camera) throws CameraException {
        // Constant; the camera is not asked for a preset limit.
        return -1;
    }

    int[] presetList(Camera camera) throws CameraException {
        try {
            // Presets are read live on each call. Element 0 of the parsed result is the index
            // array, element 1 the names and element 2 the tokens, and the preset methods use them
            // in parallel by position.
            Object[] presets = getPresets(camera);
            return presets != null ? (int []) presets[0] : new int [0];
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException("Presets list reguest for camera " + camera.getCameraID() + " failed. Reason: " + e.getMessage(), 1, e);
        }
    }

    String[] presetListNames(Camera camera) throws CameraException {
        try {
            Object[] presets = getPresets(camera);
            return presets != null ? (String[]) presets[1] : new String[0];
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException("Presets list reguest for camera " + camera.getCameraID() + " failed. Reason: " + e.getMessage(), 1, e);
        }
    }
    
    private Object[] getPresets(Camera camera) throws Exception {
        // Needs a PTZ-capable profile; without one it throws a plain Exception, which the preset
        // methods wrap as CameraException code 1.
        Profile profile = getPTZProfile(camera);
        if (profile == null) {
            throw new Exception("PTZ profile not found.");
        }
        
        OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
        Node presetsNode = OnvifControl.sendGetPresets(onvifRequest, profile.id, camera);
        
        return OnvifParser.parseAvailablePresets(presetsNode);
    }
    
    public SubscriptionReference subscribeForEvents(Camera camera) throws CameraException {
        // The events endpoint becomes the subscription target; if discovery found none, the
        // request keeps the device service path and a warning is logged.
        OnvifRequest onvifRequest = getEventsServiceOnvifRequest(camera, null);
        String url = onvifRequest.getServiceURL();
        SubscriptionReference subscriptionAddress = notificationsServer.sendSubscribeForEvents(onvifRequest, url, camera);
        
        return subscriptionAddress;
    }

    public boolean renewEventsSubscription(Camera camera, SubscriptionReference subscriptionReference) throws Exception {
        // Renewal builds a fresh events request, so it carries the latest cached authorization and
        // clock data.
        OnvifRequest onvifRequest = getEventsServiceOnvifRequest(camera, null);
        boolean result = OnvifNotificationsServer.sendRenewSubscription(onvifRequest, subscriptionReference, camera);
        return result;
    }

    public void removeSubscriptionAddress(Camera camera) throws MalformedURLException {
        // The notifications server indexes this entry by the camera's IP rather than by camera ID.
        String cameraIP = OnvifNotificationsServer.getCameraIP(camera);
        notificationsServer.removeSubscriptionAddress(cameraIP);
    }
    
    void presetGoto(Camera camera, int index) throws CameraException {
        try {
            Object[] presets = getPresets(camera);
            int[] indexes = (int []) presets[0];
            String[] tokens = (String[]) presets[2];
            
            // The index is a position in the preset list, not a token; the token at that position
            // is what the camera receives.
            if (index >= indexes.length) {
                throw new Exception("Invalid preset index: " + index);
            }
            
            String presetToken = tokens[index];
            Profile profile = getPTZProfile(camera);
            
            OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
            OnvifControl.sendGotoPreset(onvifRequest, profile.id, presetToken, camera);        
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException("Goto preset reguest for camera " + camera.getCameraID() + " failed. Reason: " + e.getMessage(), 1, e);
        }    
    }

    void presetSave(Camera camera, int index, String name) throws CameraException {
        try {
            Object[] presets = getPresets(camera);
            int[] indexes = (int []) presets[0];
            String[] tokens = (String[]) presets[2];
            String presetToken = null;
            // An empty name is sent as null. An index inside the current list overwrites that
            // preset's token slot, while any other index, negative included, asks the camera to
            // create a new preset.
            String presetName = name != null && name.length() > 0 ? name : null;
            
            if (index >= 0 && index < indexes.length) {
                if (Logger.isDebugOn()) {
                    Logger.debug("Update existing preset at " + index + " name: " + name);
                }
                presetToken = tokens[index];
            } else {
                if (Logger.isDebugOn()) {
                    Logger.debug("Create new preset with name: " + name);
                }
                presetToken = null;
            }
            
            Profile profile = getPTZProfile(camera);
            OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
            Node parent = OnvifControl.sendSetPreset(onvifRequest, profile.id, presetToken, presetName, camera); 
            // The returned token is only logged.
            String tokenResult = OnvifParser.getNodeValue("PresetToken", parent);
            
            if (Logger.isDebugOn()) {
                Logger.debug("Token result: " + tokenResult);
            }

        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException("Save preset reguest for camera " + camera.getCameraID() + " failed. Reason: " + e.getMessage(), 1, e);
        }    
    }

    void presetRemove(Camera camera, int index) throws CameraException {
        try {
            Object[] presets = getPresets(camera);
            int[] indexes = (int []) presets[0];
            String[] names = (String[]) presets[1];
            String[] tokens = (String[]) presets[2];
                        
            if (index >= indexes.length) {
                throw new Exception("Invalid preset index: " + index);
            }
        
            // Removal is by the token at that position, so positions of later presets can shift
            // once the camera drops it.
            String presetToken = tokens[index];
            Profile profile = getPTZProfile(camera);
            
            if (Logger.isDebugOn()) {
                Logger.debug("Remove preset at " + index + " token: " + presetToken + " name: " + names[index]);
            }
            
            OnvifRequest onvifRequest = getPTZServiceOnvifRequest(camera, null);
            OnvifControl.sendRemovePreset(onvifRequest, profile.id, presetToken, camera);
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException("Remove preset reguest for camera " + camera.getCameraID() + " failed. Reason: " + e.getMessage(), 1, e);
        }    
    }
    
    /**
     * Asks the camera for the profile before recording it but ignores any failure, so the profile
     * becomes current even when that request fails. A null profile leaves the current one
     * unchanged, and recording triggers discovery if the info is not cached.
     */
    private void setCurentProfile(Camera camera, Profile profile) throws CameraException {
        if (profile == null) {
            return;
        }
        
        if (Logger.isDebugOn()) {
            Logger.debug("Select current profile: " + profile);
        }
        
        try {
            OnvifRequest onvifRequest = getMediaServiceOnvifRequest(camera, null);
            OnvifControl.sendGetProfile(onvifRequest, profile.id, camera);     
        } catch (Exception e) {
            //ignore
        }
              
        Map cameraInfo = getCameraInfo(camera);
        cameraInfo.put(CURRENT_PROFILE, profile);        
    }
    
    private Profile getCurentProfile(Camera camera) throws CameraException {
        Map cameraInfo = getCameraInfo(camera);
        return (Profile) cameraInfo.get(CURRENT_PROFILE);
    }
    
    private Profile getPTZProfile(Camera camera) throws CameraException {
        // Prefers the current profile when it has a PTZ configuration; otherwise the first
        // PTZ-configured profile in the cached list is taken and made current. Null is returned
        // when none has one, which the move and zoom methods report as error 9.
        Profile profile = getCurentProfile(camera);

        if (profile != null && profile.ptzConfiguration) {
            return profile;
        }
        
        Map cameraInfo = getCameraInfo(camera);
        ArrayList profiles = (ArrayList) cameraInfo.get(CACHE_PROFILES);
        if (profiles == null || profiles.isEmpty()) {
            throw new IllegalArgumentException("No profiles");
        }
        
        for (int i = 0; i < profiles.size(); i++) {
            profile = (Profile) profiles.get(i);
            
            if (profile.ptzConfiguration) {
                setCurentProfile(camera, profile);
                return profile;           
            }
        }
        
        return null;
    }
    
    /**
     * Removes the width and height parameters from the properties and combines them
     * 
     * @param props
     *            properties
     * @return the resolution as "<width>x<height>", or null if width or height is missing
     */
    private static final String getResolution(Map props) {
        // Width and height are removed even when only one is present, so a lone width is dropped
        // from the URL rather than appended.
        if (props != null) {
            Object width = props.remove("width");
            Object height = props.remove("height");
            if (width != null && height != null) {
                return width + "x" + height; 
            }
        }
        return null;
    }
    
    private ArrayList getProfiles(Camera camera) throws CameraException {
        // Sends GetProfiles on every call and does not cache the result; the authorization used is
        // stored for later requests, and a missing or empty list throws IllegalArgumentException.
        OnvifRequest onvifRequest = getMediaServiceOnvifRequest(camera, null);
        Node parent = OnvifControl.sendGetProfiles(onvifRequest, camera);
        keepAuthorization(camera.getCameraID(), onvifRequest);
        ArrayList profiles = OnvifParser.parseProfiles(parent);
        if (profiles == null || profiles.isEmpty()) {
            throw new IllegalArgumentException("No profiles");
        }
        
        return profiles;
    }

    private static Profile getProfile(ArrayList profiles, String profileId) {
        // Linear search by token; null or empty inputs give null, as does an unknown token.
        if (profiles == null || profiles.isEmpty() || profileId == null) {
            return null;
        }
        
        Profile p = null;
        for (int i = 0; i < profiles.size(); i++) {
            p = (Profile) profiles.get(i);
            if (profileId.equals(p.id)) {
                return p;
            }
        }
        
        return null;
    }
    
    private static boolean hasFormat(String[] formats, String format) {
        if (formats == null || formats.length == 0 || format == null) {
            return false;
        }
        
        for (int i = 0; i < formats.length; i++) {
            if (format.equals(formats[i])) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Only profiles with a video encoder configuration and the given encoding count. An exact
     * width and height match is returned at once; otherwise the first encoding match is used, and
     * if a size was requested a clone with that size is returned so cached profiles stay
     * unchanged. Example: JPEG profiles at 640x480 and 1280x720 with a request for 800x600 give a
     * clone of the 640x480 profile set to 800x600.
     */
    private static Profile foundMatchingProfile(ArrayList profiles, Map propsCopy, String encoding) {
        boolean hasEncoding = encoding != null;
        
        boolean hasResolution = false;
        int width = -1;
        int height = -1; 
        
        Object widthObj = propsCopy.get("width");
        Object heightObj = propsCopy.get("height");
        // Width and height count only as a pair and must be Number instances, otherwise the cast
        // below throws.
        if (widthObj != null && heightObj != null) {
            width = ((Number) widthObj).intValue();
            height = ((Number) heightObj).intValue();
            hasResolution = true;
        }
        
        ArrayList matchEncoding = new ArrayList(); 
        Profile p = null;
        for (int i = 0; i < profiles.size(); i++) {
            p = (Profile) profiles.get(i);
            
            if (!p.videoEncoderConfiguration) {
                continue;
            }
            
            if (!hasEncoding || encoding.equals(p.encoding)) {
                if (hasResolution) {
                    if (p.width == width && p.height == height) {
                        return p;
                    }
                }
                matchEncoding.add(p);
            }
        }
        
        Profile profile = null;
        if (!matchEncoding.isEmpty()) {
            profile = (Profile) matchEncoding.get(0);
            if (hasResolution) {
                Profile cloned = Profile.cloneProfile(profile);
                cloned.width = width;
                cloned.height = height;
                return cloned;
            } 
            return profile;             
        }
        
        return null;
    }
    
    /**
     * Adds all elements contained in the query parameter of an uri that already contains a query parameter. I.e. for
     * "http://test/test?p1=text" it returns "http://test/test" and the parameter table receives ("p1","text")
     * 
     * @param uri
     *            To obtain query parameters from
     * @param map
     *            Receiving the parameters
     * @return The input uri stripped from any query parameter
     */
    protected static final String addURIParams(String uri, Map map) {
        // Removes an "amp;" prefix from keys, so a query written with "&amp;" separators still
        // gives plain keys. A parameter without "=" is stored with an empty value. A later
        // duplicate key overwrites the earlier one.
        int index = uri.indexOf("?");

        // Without a query, the URI is returned unchanged and the map is untouched.
        if (index == -1) {
            return uri;
        }

        String queryPath = uri.substring(index + 1, uri.length());
        StringTokenizer st = new StringTokenizer(queryPath, "&");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int i = token.indexOf("=");

            String key;
            String value;

            if (i != -1) {
                key = token.substring(0, i);
                if (key.startsWith("amp;")) {
                    key = key.substring(4, key.length());
                }
                value = token.substring(i + 1, token.length());
                map.put(key, value);
            } else {
                key = token;
                value = "";
                map.put(key, value);
            }
        }

        return uri.substring(0, index);
    }

    /**
     * Adds uri parameters from a supplied map to uri that may already contain uri parameters
     * 
     * @param uri
     *            To be appended
     * @param map
     *            Containing uri parameters that will be appended
     * @return uri appended with the parameters
     */
    protected static final String appendURIParams(String uri, Map map) {
        char separator = '?';

        if (uri.indexOf("?") != -1) {
            separator = '&';
        }

        StringBuilder sb = new StringBuilder(uri);
        if (map != null) {
            for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                String val = map.get(key).toString();
                sb.append(separator);
                sb.append(URLEncoder.encode(key));
                if (val != null && val.length() > 0) {
                    sb.append('=');
                    sb.append(URLEncoder.encode(val));
                }
                separator = '&';
            }
        }

        return sb.toString();
    }

    /**
     * Creates and fills create an ONVIF request for the passed device. Fills only the essential fields needed for any
     * ONVIF request.
     * 
     * @param camera
     *            the camera
     * @exception CameraException
     *                thrown when the properties or the address are not specified
     * @return ONVIF request instance containing basic info
     */
    private OnvifRequest createDefaultOnvifRequest(Camera camera) throws CameraException {
        // Each request starts at the device service path, with host and HTTP port from CameraUtil
        // and credentials from "user" and "password". A missing properties map or address fails
        // with code 11, and cached authorization and clock data are applied before the request is
        // returned.
        Map cameraProperties = camera.getProperties();
        if (cameraProperties == null) {
            throw new CameraException("Missing cameara properties", 11, null);
        }
        String address = (String) cameraProperties.get("address");
        if (address == null || address.length() == 0) {
            throw new CameraException("Missing camera property: address", 11, null);
        }

        String username = (String) cameraProperties.get("user");
        String password = (String) cameraProperties.get("password");
        String host = CameraUtil.getCameraHost(camera);
        int port = CameraUtil.getCameraHTTPPort(camera);
        String authorizationType = (String) cameraProperties.get("authorization");
        OnvifRequest request = new OnvifRequest(host, port, username, password, "/onvif/device_service");
        setAuthorization(camera, request, authorizationType);

        return request;
    }

    private OnvifRequest getDeviceServiceOnvifRequest(Camera camera, OnvifRequest defRequest) throws CameraException {
        return getServiceOnvifRequest(camera, defRequest, CACHE_DEVICE_URL);
    }

    private OnvifRequest getMediaServiceOnvifRequest(Camera camera, OnvifRequest defRequest) throws CameraException {
        return getServiceOnvifRequest(camera, defRequest, CACHE_MEDIA_URL);
    }
    
    private OnvifRequest getPTZServiceOnvifRequest(Camera camera, OnvifRequest defRequest) throws CameraException {
        return getServiceOnvifRequest(camera, defRequest, CACHE_PTZ_URL);
    }

    public OnvifRequest getEventsServiceOnvifRequest(Camera camera, OnvifRequest defRequest) throws CameraException {
        return getServiceOnvifRequest(camera, defRequest, CACHE_EVENTS_URL);
    }
    
    private OnvifRequest getServiceOnvifRequest(Camera camera, OnvifRequest defRequest, String serviceURLKey) throws CameraException {
        // Each caller in this class passes null, so a fresh default request is built and
        // redirected to the cached service endpoint. When no endpoint is known, the request stays
        // on the device service path and a warning is logged. A passed-in request is only traced
        // to standard output in debug mode.
        String serviceURL = getServiceOnvifURL(camera, serviceURLKey);
        
        if (defRequest == null) {
            defRequest = createDefaultOnvifRequest(camera);
        } else {
            if (Logger.isDebugOn()) {
                System.out.println("REUSING ONVIF REQUEST");
                Thread.dumpStack();
            }
        }
        
        if (serviceURL != null) {
            defRequest.setServiceURL(serviceURL);
        } else {
            Logger.warning("Missing service url. Camera: " + camera.getCameraID() + " Service url key: " + serviceURLKey);
        }
        
        return defRequest; 
    }
       
    /**
     * Caches the camera's UTC time together with the local time taken just after the reply, and
     * setAuthorization passes both to each later request. A parser IllegalArgumentException keeps
     * the local time, while date text that does not fit the formatter's pattern raises a
     * ParseException that ends as a CameraException.
     */
    private long getCameraUTCTimestamp(Camera camera) throws CameraException {
        try {
            OnvifRequest onvifRequest = createDefaultOnvifRequest(camera);
            Node node = OnvifControl.sendGetSystemDateAndTime(onvifRequest, camera);
            
            long fwTimestamp = System.currentTimeMillis();            
            long cameraTimestamp = fwTimestamp;
                        
            try {
                String utcCameraTimeStr = OnvifParser.parseUTCDateTime(node);
                Date utcCameraTime = dateFormater.parse(utcCameraTimeStr);
                cameraTimestamp = utcCameraTime.getTime();
            } catch (IllegalArgumentException e) {
                // keep the local time
            } 
            
            keepCameraTime(camera, cameraTimestamp, fwTimestamp);            
            return cameraTimestamp;
        } catch (CameraException ce) {
            Logger.error("Unable to get camera time. Reason: " + ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            throw new CameraException("Unable to get camera time. Reason: " + e.getMessage(), 1, null);
        }
    }
    
    private void keepAuthorization(long cameraId, OnvifRequest onvifRequest) {
        // A request without authorization info leaves any earlier entries in place; otherwise
        // element 0 is stored as the header and element 1 as the type.
        Map cameraCache = getCameraAuthorizationCache(cameraId);
        
        String[] authorizationInfo = onvifRequest.getAuthorizationInfo();
        if (authorizationInfo != null) {
            cameraCache.put("ah", authorizationInfo[0]);
            cameraCache.put("at", authorizationInfo[1]);
        }
    }

    private void setAuthorization(Camera camera, OnvifRequest onvifRequest, String cameraAuthorizationType) {
        // Copies the cached header and type onto the request even while they are still null, but
        // copies the timestamps only when both are cached. The SOAP security header is used when
        // the camera's "authorization" property is absent or equals "soap" ignoring case; any
        // other value turns it off.
        Map cameraCache = getCameraAuthorizationCache(camera.getCameraID());
        
        String authorizationHeader = (String) cameraCache.get("ah");
        String authorizationType = (String) cameraCache.get("at");
        onvifRequest.setAuthorizationInfo(authorizationHeader, authorizationType);
               
        Long fwTime = (Long) cameraCache.get("ft");
        Long cameraTime = (Long) cameraCache.get("ct");
        
        if (fwTime != null && cameraTime != null) {
            onvifRequest.setCameraTimestamp(cameraTime, fwTime);
        }
        
        boolean toUseSOAPSecurityHeader = (cameraAuthorizationType == null) || ("soap".equalsIgnoreCase(cameraAuthorizationType));
        onvifRequest.enableSOAPAuthorization(toUseSOAPSecurityHeader);        
    }
    
    private void keepCameraTime(Camera camera, long cameraTimestamp, long fwTimestamp) {
        Map cameraCache = getCameraAuthorizationCache(camera.getCameraID());
        cameraCache.put("ct", new Long(cameraTimestamp));
        cameraCache.put("ft", new Long(fwTimestamp));
        
        if (Logger.isDebugOn()) {
            Logger.debug("Cache time for camera: " + camera.getCameraID() + " Time: " + HttpSecurityHelper.generateUTCDate(cameraTimestamp));
        }
    }
    
    private String modifyStreamURL(Camera camera, String cameraURL) throws Exception {
        
        if (cameraURL == null) {
            throw new IllegalArgumentException("Invalid url: " + cameraURL);
        }
        
        String cameraHost = CameraUtil.getCameraHost(camera);
        URL url = null;
        
        try {
            url = new URL(cameraURL);            
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid url: " + cameraURL);
        }
        
        String protocol = url.getProtocol();
        int port = url.getPort();
        // getFile returns the path plus any query string, so the query survives the rebuild.
        String uri = url.getFile();       
        
        StringBuilder sb = new StringBuilder();
        sb.append(protocol).append("://").append(cameraHost);
        
        if ("rtsp".equals(protocol)) {
            //RTSP port
            int rtspPort = port;            
            int cameraRTSPPort = getCameraRTSPPort(camera);
            if (cameraRTSPPort != -1) {
                rtspPort = cameraRTSPPort;
            }
            
            if (rtspPort != -1) {
                sb.append(":").append(rtspPort);
            }
        } else {
            //HTTP port
            int httpPort = port;                        
            if (httpPort == -1) {
                int cameraHTTPPort = CameraUtil.getCameraHTTPPort(camera);
                if (cameraHTTPPort != -1) {
                    httpPort = cameraHTTPPort;
                }
            }
                        
            if (httpPort != -1) {
                sb.append(":").append(httpPort);
            }
        }
        
        if (uri != null) {
            sb.append(uri);
        }
        
        return sb.toString();
    }
    
    private static int getCameraRTSPPort(Camera camera) {
        // Accepts a Number or numeric text. Missing properties, a missing key or unparsable text
        // give -1, which keeps the URL's own port.
        Map cameraProperties = camera.getProperties();
        if (cameraProperties == null) {
            return -1;
        }
        
        Object rtspPort = cameraProperties.get("rtsp.port");
        if (rtspPort == null) {
            return -1;
        }
        
        if (rtspPort instanceof Number) {
            return ((Number) rtspPort).intValue();
        }
        
        try {
            return Integer.parseInt(rtspPort.toString());
        } catch (NumberFormatException e) {
            // ignore invalid port value
        }
        
        return -1;
    }

    
    private Map extractServiceURLs(Camera camera, Node capabilities) throws Exception {
        // Only endpoints present in the reply get an entry, and a missing imaging endpoint borrows
        // the media endpoint. The map replaces any earlier one for this camera in
        // cameraServicesURL and is also returned for the info map.
        Map map = new HashMap();
        
        //extract device URL
        String deviceURL = OnvifParser.getNodeValue(new String[]{"Device", "XAddr"}, capabilities);
        if (deviceURL != null) {
            map.put(CACHE_DEVICE_URL, deviceURL);
        }

        //extract media URL
        String mediaURL = OnvifParser.getNodeValue(new String[]{"Media", "XAddr"}, capabilities);
        if (mediaURL != null) {
            map.put(CACHE_MEDIA_URL, mediaURL);
        }
        
        //extract imaging URL
        String imagingURL = OnvifParser.getNodeValue(new String[]{"Imaging", "XAddr"}, capabilities);
        if (imagingURL != null) {
            map.put(CACHE_IMAGING_URL, imagingURL);
        } else {
            if (mediaURL != null) {
                imagingURL = mediaURL;
                
                // fall back to the media URL
                map.put(CACHE_IMAGING_URL, imagingURL);
            }
        }
        
        //extract PTZ URL
        String ptzURL = OnvifParser.getNodeValue(new String[]{"PTZ", "XAddr"}, capabilities);
        if (ptzURL != null) {
            map.put(CACHE_PTZ_URL, ptzURL);
        }
        
        //extract events URL
        String eventsURL = OnvifParser.getNodeValue(new String[]{"Events", "XAddr"}, capabilities);
        if (eventsURL != null) {
            map.put(CACHE_EVENTS_URL, eventsURL);
        }
        
        if (Logger.isDebugOn()) {
            Logger.debug("Onvif service URLs for camera: " + camera.getCameraID() 
                    + "\r\nDeviceURL: " + deviceURL
                    + "\r\nMediaURL: " + mediaURL
                    + "\r\nImagingURL: " + imagingURL
                    + "\r\nPTZURL: " + ptzURL
                    + "\r\nEventsURL: " + eventsURL);
        }
        
        cameraServicesURL.put(new Long(camera.getCameraID()), map);
        return map;
    }
    
    private String getServiceOnvifURL(Camera camera, String serviceURLKey) {        
        // Returns null when the camera was never discovered or the reply lacked that service.
        Map cameraServiceURLMap = (Map) cameraServicesURL.get(new Long(camera.getCameraID()));
        if (cameraServiceURLMap == null) {
            return null;
        }
        
        return (String) cameraServiceURLMap.get(serviceURLKey);
    }
    
    public static int[] createResolutionArray(ArrayList list) {
        // Turns "<width>x<height>" strings into a flat pair array, e.g. ["640x480", "1280x720"]
        // becomes [640, 480, 1280, 720]. A string without "x", or with non-numeric parts, throws.
        int[] result = new int[list.size() * 2];

        for (int i = 0; i < list.size(); i++) {
            String resolution = (String) list.get(i);

            int index = resolution.indexOf("x");
            
            int width = Integer.parseInt(resolution.substring(0, index));
            int height = Integer.parseInt(resolution.substring(index + 1, resolution.length()));
            
            result[i * 2] = width;
            result[i * 2 + 1] = height;           
        }

        return result;
    }
    
    public static ArrayList combineResolutions(ArrayList availableResolutions, ArrayList profilesResolutions) {
        // Returns the available list extended in place, or the profile list when nothing is
        // available. Example: available [640x480] and profiles [640x480, 320x240] give [640x480,
        // 320x240], with camera-offered sizes first.
        if (availableResolutions == null || availableResolutions.isEmpty()) {
            return profilesResolutions;
        }

        // skip resolutions duplication
        for (int i = 0; i < profilesResolutions.size(); i++) {
            String resolution = (String) profilesResolutions.get(i);

            if (!availableResolutions.contains(resolution)) {
                availableResolutions.add(resolution);
            }
        }

        return availableResolutions;
    }
    
    public void start() {
        // Starts only the notifications server; the caches are not touched here or in stop.
        notificationsServer.startServer();
    }
    
    public void stop() {
        notificationsServer.stopServer();
    }

}
