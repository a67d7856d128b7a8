/*
 * Exposes ONVIF camera operations as console commands in the "onvif" group: logging devices in and
 * out, listing them, reading time, capabilities, services and profiles, fetching snapshot and
 * stream URIs, driving pan/tilt/zoom moves and presets, and running network discovery. Most device
 * commands look the device up by ID in the injected factory. Where a profile is needed, they check
 * that the profile token exists through the device's media service. They then get the required
 * service or its per-profile sub-service, call it, and report through the info, warning and error
 * helpers, which print to the console. A device must first be logged in with login, because later
 * commands find it only by the ID that login prints. Discovery state lives in the injected
 * discovery component, not in this class.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.MediaService;
import com.zalnoren.mbs.services.onvif.MediaSubService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifDiscoveredDevice;
import com.zalnoren.mbs.services.onvif.OnvifDiscovery;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifFactory;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.PtzService;
import com.zalnoren.mbs.services.onvif.PtzSubService;
import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.mbs.services.onvif.data.IntRange;
import com.zalnoren.mbs.services.onvif.data.PanTilt;
import com.zalnoren.mbs.services.onvif.data.Profile;
import com.zalnoren.mbs.services.onvif.data.PtzConfiguration;
import com.zalnoren.mbs.services.onvif.data.PtzConfigurationOptions;
import com.zalnoren.mbs.services.onvif.data.PtzPreset;
import com.zalnoren.mbs.services.onvif.data.PtzStatus;
import com.zalnoren.mbs.services.onvif.data.Resolution;
import com.zalnoren.mbs.services.onvif.data.Space1D;
import com.zalnoren.mbs.services.onvif.data.Space2D;
import com.zalnoren.mbs.services.onvif.data.StreamingProtocol;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions;
import com.zalnoren.mbs.services.onvif.data.Zoom;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

/**
 * Holds the ONVIF API console commands.
 */
@Component(service = PluggableCommands.class, property = {"group:String=onvif",
        "description:String=Holds the ONVIF API console commands."})
public class OnvifCommands extends AnnotatedCommands {

    // The constructor passes these strings as the group name and description, and the @Component
    // properties above repeat the same text, so a change to one should be mirrored in the other.
    public static final String GROUP = "onvif";

    public static final String DESCR = "Holds the ONVIF API console commands.";

    // These messages are shared by many commands and printed verbatim through warning or error. A
    // warning is prefixed by "Warning: " on the same line.
    public static final String DEVICE_NOT_CONNECTED = "The specified device is not connected";

    public static final String PROFILE_NOT_FOUND = "Profile not found";

    public static final String PRESET_NOT_FOUND = "Preset not found";

    public static final String MEDIA_SERVICE_NOT_FOUND = "Media Service not found";

    public static final String PTZ_SERVICE_NOT_FOUND = "PTZ Service not found";

    public static final String DEVICE_SERVICE_NOT_FOUND = "Device Service not found";

    // These are the four verbs doDiscovery accepts. Matching uses String.equals, so it is exact
    // and case-sensitive: "Start" falls through to the wrong-parameter warning.
    public static final String DISCOVERY_PARAM_START = "start";

    public static final String DISCOVERY_PARAM_STOP = "stop";

    public static final String DISCOVERY_PARAM_LIST = "list";

    public static final String DISCOVERY_PARAM_CLEAN = "clean";

    // Move modes passed to isCoordinatesInRange. Only ABSOLUTE changes the check, raising the
    // lower zoom bound from -1.0 to 0.0. RELATIVE and CONTINUOUS get identical ranges.
    public static final String ABSOLUTE = "absolute";

    public static final String RELATIVE = "relative";

    public static final String CONTINUOUS = "continuous";

    // These are line prefixes for dumping PTZ configuration options. Each starts with a newline
    // and three spaces, so every value lands on its own indented line under its space heading. The
    // X range labels are also reused for the PTZ timeout minimum and maximum.
    private static final String URI = "\n   URI: ";

    private static final String X_RANGE_MIN = "\n   X Range Min: ";

    private static final String X_RANGE_MAX = "\n   X Range Max: ";

    private static final String Y_RANGE_MIN = "\n   Y Range Min: ";

    private static final String Y_RANGE_MAX = "\n   Y Range Max: ";

    private static final String NEW_LINE = "\n";

    /**
     * The ONVIF factory
     */
    OnvifFactory onvifFactory;

    /**
     * The ONVIF Discovery
     */
    OnvifDiscovery onvifDiscovery;

    // The command set is registered under the onvif group with its description. The factory and
    // discovery fields are still unset here; the component runtime binds them afterwards through
    // the two setters.
    public OnvifCommands() {
        super(null, GROUP, DESCR);
    }

    /**
     * Sets the {@link com.zalnoren.mbs.services.onvif.OnvifFactory} dependency.
     *
     * @param onvifFactory The OnvifFactory object.
     */
    @Reference(service = OnvifFactory.class, cardinality = ReferenceCardinality.MANDATORY)
    public void setOnvifFactory(OnvifFactory onvifFactory) {
        // Bound by OSGi Declarative Services. MANDATORY cardinality means the component is not
        // activated until a factory is available, which is why the commands use this field without
        // a null check. The factory is the registry of logged-in devices that every device command
        // looks up by ID.
        this.onvifFactory = onvifFactory;
    }

    /**
     * Sets the {@link com.zalnoren.mbs.services.onvif.OnvifDiscovery} dependency.
     *
     * @param onvifDiscovery The OnvifDiscovery object.
     */
    @Reference(service = OnvifDiscovery.class, cardinality = ReferenceCardinality.MANDATORY)
    public void setOnvifDiscovery(OnvifDiscovery onvifDiscovery) {
        // The discovery component gets the same mandatory binding. doDiscovery leaves all
        // discovery state to it, both the running flag and the list of discovered devices.
        this.onvifDiscovery = onvifDiscovery;
    }


    /**
     * Login with parameters
     *
     * @param address - IP, hostname or full address of the device.
     * @param params  - Username and password, or a single alias for TLS authentication.
     */
    @Command(description = "Login with parameters.", name = "login", aliases = "login")
    public void login(@Argument(description = "Can be either IP or hostname of the ONVIF device, or full address with protocol, host and port.", required = true) String address,
                      @Argument(description = "Username and Password as two parameters for HTTP authentication. Alias as one parameter for TLS authentication.", required = true) String... params) {
        try {
            OnvifDevice device = null;
            // The number of trailing parameters selects the login form: two are passed as username
            // and password, and one is passed alone to the two-argument factory call, which the
            // argument description names as an alias for TLS.
            if (params.length == 2) {
                device = onvifFactory.login(address, params[0], params[1]);
            } else if (params.length == 1) {
                device = onvifFactory.login(address, params[0]);
            } else {
                // With zero or more than two parameters, no login is attempted and device stays
                // null. This warning is therefore followed by the generic "Unable to login" error
                // from the null branch below.
                warning("Wrong arguments provided. Check onvif.login ? for more information how to login.");
            }
            // A null device can come from the wrong-arity branch or from the factory returning
            // null. Both produce the same error without exception text.
            if (device != null) {
                info("Successful login to " + address);
                // The printed ID is the key that every other device command takes as its deviceId
                // argument.
                info("Onvif Device ID: " + device.getID());
            } else {
                error("Unable to login the ONVIF device.", null);
            }
        } catch (OnvifException e) {
            // If the exception carries an ONVIF fault, only the fault's reason text is printed and
            // the method returns early, so the exception's own message is not shown. Otherwise the
            // generic line is printed with the exception message under it.
            if (e.getOnvifFault() != null) {
                error("Unable to connect ONVIF device " + address + ", reason: " + e.getOnvifFault().getReason().getText(), null);
                return;
            }
            error("Unable to connect ONVIF device " + address, e);
        }
    }

    /**
     * Logout the device with the given device Id.
     *
     * @param deviceId - The Id of the device.
     */
    @Command(description = "Logout with parameter ID.", name = "logout", aliases = "logout")
    public void logout(@Argument(description = "The id of an existing ONVIF device. If there is no such device, the method does nothing.", required = true) String deviceId) {

        // The registry is checked first, so an unknown ID produces a warning instead of a logout
        // call to the factory.
        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            onvifFactory.logout(deviceId);
            info("Logout successful");
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Prints table with existing onvif devices.
     */
    @Command(description = "Prints table with existing onvif devices.", name = "list", aliases = "ls")
    public void list() {
        // The factory's whole device collection goes to displayDeviceTable; an empty collection
        // prints the "No devices" warning instead of a table.
        Collection<OnvifDevice> devicesList = onvifFactory.getAllDevices();
        displayDeviceTable(devicesList);
    }

    /**
     * Gets the current time of the device with the given device Id.
     *
     * @param deviceId - The Id of the device.
     */
    @Command(description = "Prints the device current date and time.", name = "time", aliases = "t")
    public void getTime(@Argument(description = "ID of the device.", required = true) String deviceId) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            try {
                // A null service is reported as DEVICE_SERVICE_NOT_FOUND after the if-block,
                // because the success path returns early.
                DeviceService deviceService = onvifDevice.getService(DeviceService.class);
                if (deviceService != null) {
                    // The device time is wrapped as epoch milliseconds in a Date and formatted
                    // with the JVM's default time zone. The printed clock, in year-month-day and
                    // 24-hour time, therefore reflects the console's zone rather than the
                    // camera's.
                    Date date = new Date(deviceService.getSystemDateAndTime());
                    Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    info(format.format(date));
                    return;
                }
                error(DEVICE_SERVICE_NOT_FOUND, null);
            } catch (OnvifException e) {
                error("Unable to retrieve the system date and time", e);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Gets the capabilities supported by the device with the given device Id.
     *
     * @param deviceId - The Id of the device.
     * @throws OnvifException if the capabilities cannot be retrieved.
     */
    @Command(description = "Prints a list of key=value pairs.", name = "capabilities", aliases = "cap")
    public void getCapabilities(@Argument(description = "ID of the device.", required = true) String deviceId) throws OnvifException {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            DeviceService deviceService = onvifDevice.getService(DeviceService.class);
            // If the device service returns a null service list, the device-wide capability dump
            // in displayCapabilities is used. Otherwise each service the device reports is asked
            // for its own capabilities. OnvifException from the per-service path propagates out of
            // this command, while displayCapabilities catches its own.
            if (deviceService.getServices() == null) {
                displayCapabilities(deviceService);
            } else {
                Collection<OnvifService> services = onvifDevice.getServices();
                for (OnvifService service : services) {
                    // printServiceCapabilities returns silently for a null entry or for any
                    // service that is not a device, media or PTZ service.
                    printServiceCapabilities(service);
                }
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Reboots the device with the given device Id
     *
     * @param deviceId - The Id of the device.
     */
    @Command(description = "Rebooting the specified camera.", name = "reboot", aliases = "r")
    public void reboot(@Argument(description = "ID of the device.", required = true) String deviceId) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            try {
                DeviceService device = onvifDevice.getService(DeviceService.class);
                // The text the device returns for the reboot request is printed unchanged as the
                // success message.
                String rebootMessage = device.systemReboot();
                info(rebootMessage);
            } catch (OnvifException e) {
                error("Unable to perform reboot", e);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Factory reset the device with the given device Id
     *
     * @param deviceId - The Id of the device.
     */
    @Command(description = "Initiates soft reset to factory default while keeping device reachable on the same IP.", name = "factoryreset", aliases = "fr")
    public void resetFactory(@Argument(description = "ID of the device.", required = true) String deviceId) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            try {
                DeviceService deviceService = onvifDevice.getService(DeviceService.class);
                if (deviceService != null) {
                    // The info line is printed only after the soft factory-default call returns
                    // without an exception; a failure goes to the catch instead.
                    deviceService.systemFactoryDefaultSoft();
                    info("Performing factory reset");
                    return;
                }
                error(DEVICE_SERVICE_NOT_FOUND, null);
            } catch (OnvifException e) {
                error("Unable to perform factory reset", e);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Gets the appropriate profiles from Media Service
     * that belongs to the device.
     *
     * @param deviceId - The Id of the device.
     * @see com.zalnoren.mbs.services.onvif.data.Profile
     */
    @Command(description = "Prints a list of existing profiles.", name = "listprofiles", aliases = "lp")
    public void getProfiles(@Argument(description = "ID of the device.", required = true) String deviceId) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            try {
                MediaService mediaService = onvifDevice.getService(MediaService.class);
                if (mediaService != null) {
                    // Profile tokens are printed one per line under a "Profiles" heading. These
                    // tokens are the values the other commands accept as profileToken. A null or
                    // empty list gives the "No profiles found" warning.
                    List<Profile> profiles = mediaService.getProfiles();
                    if (profiles != null && !profiles.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Profiles");
                        for (Profile profile : profiles) {
                            sb.append("\n ").append(profile.getToken());
                        }
                        info(sb.toString());
                        return;
                    }
                    warning("No profiles found");
                    return;
                }
                error(MEDIA_SERVICE_NOT_FOUND, null);
            } catch (OnvifException e) {
                error("Unable to retrieve the profiles", e);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Prints profile configuration.
     *
     * @param deviceId     - The ID of the device.
     * @param profileToken - The token for the profile.
     * @see com.zalnoren.mbs.services.onvif.data.Profile;
     * @see com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration;
     * @see com.zalnoren.mbs.services.onvif.data.PtzConfiguration;
     */
    @Command(description = "Profile(token) - prints key=value pairs of the profile configuration.", name = "profile", aliases = "prf")
    public void getProfile(@Argument(description = "ID of the device.", required = true) String deviceId,
                           @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            // The token is first checked against the full profile list. A wrong token therefore
            // yields PROFILE_NOT_FOUND locally instead of a request to the device with an unknown
            // token.
            if (isProfilePresent(onvifDevice, profileToken)) {
                try {
                    MediaService mediaService = onvifDevice.getService(MediaService.class);
                    Profile profile = mediaService.getProfile(profileToken);
                    info("Profile Name" + profile.getName());

                    // Both parts of the profile are optional. A missing encoder or PTZ
                    // configuration prints a placeholder line instead of being formatted, so the
                    // formatters below are only called with non-null configurations.
                    VideoEncoderConfiguration config = profile.getVideoEncoderConfiguration();
                    info(config == null ? "No video encoder configuration!" : printVideoEncoderConfiguration(config));

                    PtzConfiguration ptzConfig = profile.getPtzConfiguration();
                    info(ptzConfig == null ? "No PTZ configuration!" : printPTZConfiguration(ptzConfig));
                } catch (OnvifException e) {
                    error("Unable to retrieve Video Encoding Configuration", e);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }

    }

    /**
     * Prints key=value pairs of the profile video encoder configuration options.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @see com.zalnoren.mbs.services.onvif.data.IntRange;
     * @see com.zalnoren.mbs.services.onvif.data.Resolution;
     * @see com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions.H264Options;
     */
    @Command(description = "Prints key=value pairs of the profile video encoder configuration options.", name = "videoconfigoptions", aliases = "veco")
    public void getVideoEncoderConfigOptions(@Argument(description = "ID of the device.", required = true) String deviceId,
                                             @Argument(description = "Token returned from listprofiles command.", required = false) String profileToken) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            try {
                MediaService mediaService = onvifDevice.getService(MediaService.class);
                // Without a token, both tokens passed to the media service are null, asking for
                // options not bound to any profile, and the heading reads "Default". With a token,
                // displayOptionsForProfile validates it and adds the profile's encoder
                // configuration token.
                if (profileToken != null) {
                    displayOptionsForProfile(onvifDevice, profileToken, mediaService);
                } else {
                    info(printVideoEncoderConfigurationOptions(null, null, mediaService));
                }
            } catch (OnvifException e) {
                error("Unable to retrieve Video Encoding Configuration options", e);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Gets the streaming URI for the device with the given device Id and token,
     * which contains the snapshot URI data.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @see com.zalnoren.mbs.services.onvif.MediaSubService;
     * @see MediaSubService#getSnapshotUri()
     */
    @Command(description = "Prints a snapshot URI for the specified profile - e.g. JPEG image.", name = "snapshot", aliases = "s")
    public void getSnapshot(@Argument(description = "ID of the device.", required = true) String deviceId,
                            @Argument(description = "Token returned from listprofiles command.", required = false) String profileToken) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            // An omitted token is replaced by the first profile's token. If the device reports no
            // profiles, getFirstProfile warns and the empty profile list then makes
            // isProfilePresent return false, so PROFILE_NOT_FOUND follows.
            profileToken = profileToken == null ? getFirstProfile(onvifDevice) : profileToken;
            if (isProfilePresent(onvifDevice, profileToken)) {
                try {
                    MediaService mediaService = onvifDevice.getService(MediaService.class);
                    if (mediaService != null) {
                        // The sub-service is scoped to the profile token, so the snapshot URI
                        // returned belongs to that profile's configuration.
                        MediaSubService mediaSubService = mediaService.getSubService(profileToken);
                        String snapshotURI = mediaSubService.getSnapshotUri();
                        info("Snapshot for profile " + profileToken + NEW_LINE + snapshotURI);
                        return;
                    }
                    error(MEDIA_SERVICE_NOT_FOUND, null);
                } catch (OnvifException e) {
                    error("Unable to retrieve the snapshotURI", e);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Returns a video stream URI for the specified profile and stream setup.
     * The video stream could be MJPEG, MP4, H.264, ...
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param multicast    - whether a multicast stream is requested.
     * @throws OnvifException
     */
    @Command(description = "Prints a video stream URI for the specified profile and stream setup. Video stream could be MJPEG, MP4, H.264, ...", name = "video", aliases = "v")
    public void getVideo(@Argument(description = "ID of the device.", required = true) String deviceId,
                         @Argument(description = "Token returned from listprofiles command.", required = false) String profileToken,
                         @Argument(description = "Can be either true (multicast) or false (unicast). Default is false.", required = false) boolean multicast) throws OnvifException {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            // As in getSnapshot, an omitted token defaults to the device's first profile before
            // validation.
            profileToken = profileToken == null ? getFirstProfile(onvifDevice) : profileToken;
            if (isProfilePresent(onvifDevice, profileToken)) {
                try {
                    MediaService mediaService = onvifDevice.getService(MediaService.class);
                    if (mediaService != null) {
                        MediaSubService mediaSubService = mediaService.getSubService(profileToken);
                        // Unicast or multicast follows the flag, with UDP as the protocol. The
                        // cast to StreamingProtocol[] makes Java pass a null array for the varargs
                        // parameter, rather than an array holding one null element.
                        String videoStreamURI = mediaSubService.getStreamUri(multicast, StreamingProtocol.UDP, (StreamingProtocol[]) null);
                        info("Video stream URI for profile " + profileToken + NEW_LINE + videoStreamURI);
                        return;
                    }
                    error(MEDIA_SERVICE_NOT_FOUND, null);
                } catch (OnvifException e) {
                    error("Unable to retrieve the Video stream URI", e);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Gets the current position, current time and pan, tilt and zoom state
     * for the device with the given device Id.
     *
     * @param deviceId - The Id of the device.
     * @throws OnvifException
     */
    @Command(description = "Prints the current position, current time and pan, tilt and zoom state.", name = "ptzstatus", aliases = "ps")
    public void getPtzStatus(@Argument(description = "ID of the device.", required = true) String deviceId,
                             @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken) throws OnvifException {
        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                // The PTZ service is fetched only after the profile check. An OnvifException here
                // propagates to the caller, as the method declares, while displayPtzStatus catches
                // failures of the status request itself.
                PtzService ptz = onvifDevice.getService(PtzService.class);
                if (ptz == null) {
                    error(PTZ_SERVICE_NOT_FOUND, null);
                    return;
                }
                displayPtzStatus(ptz, profileToken);
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }


    /**
     * Prints PTZ configuration options.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @throws OnvifException
     */
    @Command(description = "Prints PTZ configuration options.", name = "ptzconfigoptions", aliases = "ptzoptions")
    public void getPtzConfigurationOptions(@Argument(description = "ID of the device.", required = true) String deviceId,
                                           @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken) throws OnvifException {
        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                // Only the profile token is validated. printPTZConfigurationOptions then reports
                // on every PTZ configuration of the service, not only the one attached to this
                // profile.
                PtzService ptzService = onvifDevice.getService(PtzService.class);
                if (ptzService == null) {
                    error(PTZ_SERVICE_NOT_FOUND, null);
                    return;
                } else {
                    printPTZConfigurationOptions(ptzService);
                    return;
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Requests the device with the given device Id to go to its home position.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param panTiltSpeed - The pan and tilt speed of the movement.
     * @param zoomSpeed    - The zoom speed of the movement.
     */
    @Command(description = "Requests the device to go to home position with a given speed (optional).", name = "home", aliases = "h")
    public void ptzHome(@Argument(description = "ID of the device.", required = true) String deviceId,
                        @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken,
                        @Argument(description = "Speed setting.", required = false) float panTiltSpeed,
                        @Argument(description = "Zoom speed setting.", required = false) float zoomSpeed) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                // The single panTiltSpeed value fills both the pan and the tilt component, and
                // zoomSpeed fills the zoom speed. Both objects are built with the same null first
                // argument that the move commands use.
                PanTilt panTilt = new PanTilt(null, panTiltSpeed, panTiltSpeed);
                Zoom zoom = new Zoom(null, zoomSpeed);
                try {
                    PtzService ptzService = onvifDevice.getService(PtzService.class);
                    if (ptzService != null) {
                        PtzSubService ptzSubService = ptzService.getSubService(profileToken);
                        ptzSubService.gotoHomePosition(panTilt, zoom);
                        info("Go to Home Position - Done!");
                        // After reporting success, the command blocks the console for three
                        // seconds before returning. An interrupt during the sleep is caught by the
                        // catch-all below, which prints the home-position error even though the
                        // move was already requested.
                        Thread.sleep(3000);
                        return;
                    }
                    error(PTZ_SERVICE_NOT_FOUND, null);
                } catch (Exception e) {
                    error("Unable to go to home position", e);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Creates a Preset with the given preset name and preset token for the
     * device with the given device Id at the current position.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param presetName   - The name of the preset.
     * @param presetToken  - The token of the preset.
     */
    @Command(description = "Set the current position of the camera to Preset. If existing preset token is provided, it will update the specified Preset.", name = "setpreset", aliases = "sp")
    public void setPreset(@Argument(description = "ID of the device.", required = true) String deviceId,
                          @Argument(description = "Profile token returned from listprofiles command.", required = true) String profileToken,
                          @Argument(description = "Name for the Preset, optional.", required = false) String presetName,
                          @Argument(description = "Identifier for the Preset, optional.", required = false) String presetToken) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                try {
                    PtzService ptzService = onvifDevice.getService(PtzService.class);
                    if (ptzService != null) {
                        PtzSubService ptzSubService = ptzService.getSubService(profileToken);
                        // Both optional arguments go to the device as given, possibly null. The
                        // token the device returns is printed, since that is the value to use with
                        // gotopreset and removepresets.
                        String returnedPresetToken = ptzSubService.setPreset(presetToken, presetName);
                        info("Setting preset: " + returnedPresetToken);
                        return;
                    }
                    error(PTZ_SERVICE_NOT_FOUND, null);
                } catch (OnvifException e) {
                    error("Unable to set Preset", e);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Gets a list of presets for the device with the given device Id
     * ( at the specified position ).
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @throws OnvifException if an ONVIF error occurs.
     */
    @Command(description = "Returns a list of PTZ presets for the specified profile - token, display name and PTZ position.", name = "presets", aliases = "prs")
    public void getPresets(@Argument(description = "ID of the device.", required = true) String deviceId,
                           @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken) throws OnvifException {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                // This uses the same null-service handling as ptzstatus; displayPtzPresets then
                // catches errors from the preset request and prints them.
                PtzService ptzService = onvifDevice.getService(PtzService.class);
                if (ptzService == null) {
                    error(PTZ_SERVICE_NOT_FOUND, null);
                    return;
                }
                displayPtzPresets(ptzService, profileToken);
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Requests the device with the given device Id to go to the specified preset.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param presetToken  - The token of the preset.
     * @param panTiltSpeed - Not used; the device default speed applies.
     * @param zoomSpeed    - Not used; the device default zoom speed applies.
     */
    @Command(description = "Requests the device to move to the PTZ position of the specified preset with a given speed (optional).", name = "gotopreset", aliases = "gp")
    public void goToPreset(@Argument(description = "ID of the device.", required = true) String deviceId,
                           @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken,
                           @Argument(description = "Identifier of an existing preset. Can be retrieved with presets command.", required = true) String presetToken,
                           @Argument(description = "Specifies the speed to perform the movement, optional.", required = false) int panTiltSpeed,
                           @Argument(description = "Specifies the speed to perform the zoom, optional.", required = false) int zoomSpeed) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        // selectedPreset stays null unless the loop below finds the requested token, and the null
        // check after the loop decides between moving and warning.
        PtzPreset selectedPreset = null;
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                try {
                    PtzService ptzService = onvifDevice.getService(PtzService.class);
                    if (ptzService != null) {
                        PtzSubService ptzSubService = ptzService.getSubService(profileToken);
                        // The device's preset list is fetched to check that the token exists
                        // before moving, so an unknown token produces a local warning rather than
                        // a device request. The loop does not break, so with duplicate tokens the
                        // last match is chosen.
                        List<PtzPreset> presets = ptzSubService.getPresets();
                        for (PtzPreset preset : presets) {
                            if (preset.getToken().equals(presetToken)) {
                                selectedPreset = preset;
                            }
                        }
                        if (selectedPreset != null) {
                            ptzSubService.gotoPreset(selectedPreset.getToken(), null, null);
                            info("Go to preset " + selectedPreset.getToken() + " - Done!");
                            return;
                        }
                        warning("Preset " + presetToken + " not found");
                        return;
                    }
                    error(PTZ_SERVICE_NOT_FOUND, null);
                } catch (Exception e) {
                    error("Unable to go to preset " + presetToken, e);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Requests the device with the given device Id to stop ongoing PTZ movements.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param stopPanTilt  - whether PanTilt will be stopped.
     * @param stopZoom     - whether zoom will be stopped.
     */
    @Command(description = "Stops ongoing pan, tilt and zoom movement, if optional parameters are either not present or with value true.", name = "stopmove", aliases = "sm")
    public void stop(@Argument(description = "ID of the device.", required = true) String deviceId,
                     @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken,
                     @Argument(description = "Optional parameter, if true stops the ongoing pan and tilt movement.", required = false) boolean stopPanTilt,
                     @Argument(description = "Optional parameter, if true stops the ongoing zooming.", required = false) boolean stopZoom) {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                try {
                    PtzService ptzService = onvifDevice.getService(PtzService.class);
                    if (ptzService != null) {
                        PtzSubService ptzSubService = ptzService.getSubService(profileToken);
                        // The two flags are forwarded unchanged and select which kinds of motion
                        // the device halts.
                        ptzSubService.stop(stopPanTilt, stopZoom);
                        info("Ptz stop - Done!");
                        return;
                    }
                    error(PTZ_SERVICE_NOT_FOUND, null);
                } catch (OnvifException e) {
                    error("Unable to perform operation Stop", e);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Removes preset for the specified device.
     * If preset is not specified, removes all presets.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param presetToken  - The token of the preset that need to be removed.
     * @throws OnvifException if an ONVIF error occurs.
     */
    @Command(description = "Removes preset for the specified device. If preset is not specified, removes all presets.", name = "removepresets", aliases = "rp")
    public void removeAllPresets(@Argument(description = "ID of the device.", required = true) String deviceId,
                                 @Argument(description = "Profile token.", required = true) String profileToken,
                                 @Argument(description = "Preset token, if specific preset needs to be removed.", required = false) String presetToken) throws OnvifException {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                PtzService ptz = onvifDevice.getService(PtzService.class);
                if (ptz == null) {
                    error(PTZ_SERVICE_NOT_FOUND, null);
                    return;
                }
                PtzSubService ptzSubService = ptz.getSubService(profileToken);
                List<PtzPreset> allPresets = ptzSubService.getPresets();
                // Null and empty tokens both mean remove all. The list is fetched before branching
                // so the specific path can check the token against it. Removal errors propagate
                // out of the command, as the method declares.
                if (presetToken == null || presetToken.length() == 0) {
                    removeAllPresets(allPresets, ptzSubService);
                } else {
                    removeSpecificPreset(allPresets, ptzSubService, presetToken);
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Gets the available services supported by the device with the given device Id.
     *
     * @param deviceId - The Id of the device.
     * @see com.zalnoren.mbs.services.onvif.OnvifService
     */
    @Command(description = "Display available services for the specified device.", name = "services", aliases = "ss")
    public void getServices(@Argument(description = "ID of the device.", required = true) String deviceId) {
        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            // Each service is printed as " Service: " followed by its ID, then a blank line ends
            // the listing. Unlike the other service lookups, this one needs no profile.
            Collection<OnvifService> services = onvifDevice.getServices();
            for (OnvifService service : services) {
                println(" Service: " + service.getId());
            }
            println("");
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Requests the device with the given device Id to go to an absolute position.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param x            - The x coordinate of the position.
     * @param y            - The y coordinate of the position.
     * @param z            - The z coordinate of the position.
     * @param speed        - The speed of the movement.
     * @throws OnvifException if the PTZ sub service cannot be retrieved.
     */
    @Command(description = "Requests the device to move to an absolute PTZ position with a given speed (optional).", name = "absolutemove", aliases = "am")
    public void goToAbsolutePosition(@Argument(description = "ID of the device.", required = true) String deviceId,
                                     @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken,
                                     @Argument(description = "X coordinate.", required = true) float x,
                                     @Argument(description = "Y coordinate.", required = true) float y,
                                     @Argument(description = "Z coordinate (Zoom).", required = true) float z,
                                     @Argument(description = "Movement speed.", required = false) float speed) throws OnvifException {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                // The range check runs before the PTZ service is fetched, so out-of-range input
                // prints only its warning and nothing is sent. For example, z = -0.2 is rejected
                // here because absolute zoom starts at 0.0.
                if (isCoordinatesInRange(ABSOLUTE, x, y, z)) {
                    PtzService ptz = onvifDevice.getService(PtzService.class);
                    if (ptz == null) {
                        error("No PTZ service available", null);
                        return;
                    }
                    // getSubService sits outside the try, so its OnvifException propagates to the
                    // caller as declared; only failures of the move request itself are caught and
                    // printed.
                    PtzSubService ptzSubService = ptz.getSubService(profileToken);
                    // One speed argument drives pan, tilt and zoom alike. For example, speed 0.5
                    // gives a pan-tilt speed of (0.5, 0.5) and a zoom speed of 0.5.
                    PanTilt absPanTiltPosition = new PanTilt(null, x, y);
                    PanTilt panTiltSpeed = new PanTilt(null, speed, speed);
                    Zoom absZoomPosition = new Zoom(null, z);
                    Zoom zoomSpeed = new Zoom(null, speed);
                    try {
                        ptzSubService.absoluteMove(absPanTiltPosition, absZoomPosition, panTiltSpeed, zoomSpeed);
                        info("Go to Absolute position - Done!");
                    } catch (Exception e) {
                        error("Unable to go to absolute position", e);
                    }
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Requests the device with the given device Id to go to a relative position.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param x            - The x coordinate of the position.
     * @param y            - The y coordinate of the position.
     * @param z            - The z coordinate of the position.
     * @param speed        - The speed of the movement.
     * @throws OnvifException if the PTZ sub service cannot be retrieved.
     */
    @Command(description = "Requests the device to move to an relative PTZ position with a given speed (optional).", name = "relativemove", aliases = "rm")
    public void goToRelativePosition(@Argument(description = "ID of the device.", required = true) String deviceId,
                                     @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken,
                                     @Argument(description = "X coordinate.", required = true) float x,
                                     @Argument(description = "Y coordinate.", required = true) float y,
                                     @Argument(description = "Z coordinate (Zoom).", required = true) float z,
                                     @Argument(description = "Movement speed.", required = false) float speed) throws OnvifException {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                // Relative translations are checked with -1.0 as the lower zoom bound, so a
                // negative z such as -0.3 passes here although it would fail for an absolute move.
                if (isCoordinatesInRange(RELATIVE, x, y, z)) {
                    PtzService ptz = onvifDevice.getService(PtzService.class);
                    if (ptz == null) {
                        error("No PTZ service available", null);
                        return;
                    }
                    // As in the absolute move, sub-service lookup errors propagate, and only move
                    // failures are caught below.
                    PtzSubService ptzSubService = ptz.getSubService(profileToken);
                    PanTilt relativePanTiltPosition = new PanTilt(null, x, y);
                    PanTilt panTiltSpeed = new PanTilt(null, speed, speed);
                    Zoom relativeZoomPosition = new Zoom(null, z);
                    Zoom zoomSpeed = new Zoom(null, speed);
                    try {
                        ptzSubService.relativeMove(relativePanTiltPosition, relativeZoomPosition, panTiltSpeed, zoomSpeed);
                        info("Go to Relative position - Done!");
                    } catch (Exception e) {
                        error("Unable to go to relative position", e);
                    }
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Requests the device with the specific device Id to start continuously Pan, Tilt and Zoom move a given velocity.
     *
     * @param deviceId     - The Id of the device.
     * @param profileToken - The token of the profile.
     * @param x            - The x coordinate of the position.
     * @param y            - The y coordinate of the position.
     * @param z            - The z coordinate of the position.
     * @param timeout      - The timeout of the movement.
     */
    @Command(description = "Requests the device to start a continuous movement with a given PTZ velocity for a given timeout in seconds.", name = "continuousmove", aliases = "cm")
    public void doContinuousMove(@Argument(description = "ID of the device.", required = true) String deviceId,
                                 @Argument(description = "Token returned from listprofiles command.", required = true) String profileToken,
                                 @Argument(description = "X coordinate (Pan).", required = true) float x,
                                 @Argument(description = "Y coordinate (Tilt).", required = true) float y,
                                 @Argument(description = "Z coordinate (Zoom).", required = true) float z,
                                 @Argument(description = "Movement timeout in seconds.", required = true) int timeout) throws OnvifException {

        OnvifDevice onvifDevice = onvifFactory.getDevice(deviceId);
        if (onvifDevice != null) {
            if (isProfilePresent(onvifDevice, profileToken)) {
                // For a continuous move the three values are velocities rather than positions, and
                // each must lie within -1.0..1.0 inclusive.
                if (isCoordinatesInRange(CONTINUOUS, x, y, z)) {
                    PtzService ptz = onvifDevice.getService(PtzService.class);
                    if (ptz == null) {
                        error(PTZ_SERVICE_NOT_FOUND, null);
                        return;
                    }
                    PtzSubService ptzSubService = ptz.getSubService(profileToken);
                    PanTilt panTiltVelocity = new PanTilt(null, x, y);
                    Zoom zoomVelocity = new Zoom(null, z);
                    // The timeout is passed on in seconds unchanged, and the progress message
                    // echoes the same number. For example, 5 prints "Continuous moving for 5
                    // seconds ...".
                    int moveTimeoutSeconds = timeout;
                    try {
                        ptzSubService.continuousMove(panTiltVelocity, zoomVelocity, moveTimeoutSeconds);
                        info("Continuous moving for " + moveTimeoutSeconds + " seconds ...");
                    } catch (Exception e) {
                        error("Unable to perform continuous move", e);
                    }
                }
            } else {
                warning(PROFILE_NOT_FOUND);
            }
        } else {
            warning(DEVICE_NOT_CONNECTED);
        }
    }

    /**
     * Start or stop the ONVIF discovery with the given method and timeout parameters.
     *
     * @param method  - Valid parameters are "start", "stop", "list" and "clean".
     * @param timeout - Maximum timeout for scanning in seconds. 0 = scan indefinitely.
     */
    @Command(description = "Start or stop ONVIF discovery.", name = "discovery", aliases = "d")
    public void doDiscovery(@Argument(description = "Valid parameters are: \"start\", \"stop\", \"list\" and \"clean\".", required = true) String method,
                            @Argument(description = "Maximum timeout for scanning in seconds. 0 = scan indefinitely.", required = false) int timeout) {

        // isDiscovering is checked before start and stop, so a repeated start or stop prints a
        // warning instead of calling the discovery component again.
        if (method.equals(DISCOVERY_PARAM_START)) {
            if (!onvifDiscovery.isDiscovering()) {
                startDiscovery(timeout);
            } else {
                warning("ONVIF Discovery is already started.");
            }
        } else if (method.equals(DISCOVERY_PARAM_STOP)) {
            if (onvifDiscovery.isDiscovering()) {
                onvifDiscovery.stopDiscovery();
                info("ONVIF Discovery stopped.");
            } else {
                warning("ONVIF Discovery is not started.");
            }
        } else if (method.equals(DISCOVERY_PARAM_CLEAN)) {
            // Clean and list do not depend on the discovery state; they work whether or not a scan
            // is running.
            onvifDiscovery.cleanDiscoveredDevices();
            info("List of discovered ONVIF devices is cleaned.");
        } else if (method.equals(DISCOVERY_PARAM_LIST)) {
            List<OnvifDiscoveredDevice> discovered = onvifDiscovery.getDiscoveredDevices();
            // The output starts with the count, for example "Discovered ONVIF devices: 2" followed
            // by a newline, then one line per device from its toString.
            StringBuilder str = new StringBuilder("Discovered ONVIF devices: ").append(discovered.size()).append(NEW_LINE);
            for (int i = 0; i < discovered.size(); i++) {
                OnvifDiscoveredDevice device = discovered.get(i);
                // Every percent sign in the device text is doubled, so "50%" becomes "50%%". The
                // StringBuffer arguments select the CharSequence overload of replace.
                String devicePrintableEscaped = device.toString().replace(new StringBuffer("%"), new StringBuffer("%%"));
                str.append(devicePrintableEscaped).append(NEW_LINE);
            }
            info(str.toString());
        } else {
            warning("Wrong parameter provided. Type \"onvif.d ?\" for more details about the valid parameters.");
        }
    }

    // Starts a scan for the given number of seconds and reports either success or the failure
    // reason from the discovery component.
    private void startDiscovery(int timeout) {
        // Multiplying by 1000L widens to long before the product is formed, so large second counts
        // cannot overflow int. For example, 30 becomes 30000, and 0 stays 0.
        try {
            // OnvifDiscovery timeout is specified in ms
            onvifDiscovery.startDiscovery(timeout * 1000L);
            info("ONVIF Discovery started.");
        } catch (OnvifException e) {
            error("ONVIF Discovery cannot to be started!", e);
        }
    }

    // Scans every profile of the media service and returns true if any token equals profileToken.
    // It returns false after printing an error when the media service is missing or the profiles
    // cannot be read, so callers then also print PROFILE_NOT_FOUND and the user sees two messages.
    private boolean isProfilePresent(OnvifDevice onvifDevice, String profileToken) {
        boolean profilePresent = false;
        try {
            MediaService mediaService = onvifDevice.getService(MediaService.class);
            if (mediaService == null) {
                error(MEDIA_SERVICE_NOT_FOUND, null);
                return false;
            }
            List<Profile> profiles = mediaService.getProfiles();
            for (Profile profile : profiles) {
                if (profileToken.equals(profile.getToken())) {
                    profilePresent = true;
                }
            }
        } catch (OnvifException e) {
            error("Error checking for existing profile", e);
        }
        return profilePresent;
    }

    /**
     * Returns the first profile token from listprofiles command,
     * or empty token if device does not contain profiles.
     *
     * @param onvifDevice Device for which the profiles are retrieved.
     * @return First available profile token.
     */
    private String getFirstProfile(OnvifDevice onvifDevice) {
        // The empty string is the result for a missing media service, a device with no profiles,
        // or a failed request. Only the last two cases print something; a missing service returns
        // silently here.
        String profileToken = "";
        try {
            MediaService mediaService = onvifDevice.getService(MediaService.class);
            if (mediaService == null) {
                return "";
            }
            List<Profile> profiles = mediaService.getProfiles();
            if (profiles != null && !profiles.isEmpty()) {
                // Only the first entry of the list is used, so "first" means the order in which
                // the media service reports its profiles.
                profileToken = profiles.get(0).getToken();
            } else {
                warning("No profiles found on the device");
            }
        } catch (OnvifException e) {
            error("Unable to retrieve profiles from Media Service", e);
        }
        return profileToken;
    }

    private void displayDeviceTable(Collection<OnvifDevice> devicesList) {
        if (!devicesList.isEmpty()) {
            // There are four columns per device. Any null getter result is later shown as
            // "<null>", because dumpTable substitutes it before measuring widths.
            String[] headers = {
                    "[ID]",
                    "[Address]",
                    "[Manufacturer]",
                    "[Model]"};
            List<String[]> rows = new LinkedList<String[]>();
            for (OnvifDevice device : devicesList) {
                rows.add(new String[]{
                        device.getID(),
                        device.getAddress(),
                        device.getManufacturer(),
                        device.getModel()});
            }
            dumpTable(headers, rows);
            println("");
        } else {
            warning("No devices");
        }
    }

    private void displayCapabilities(DeviceService device) {
        try {
            // For each category, the capabilities are printed as "name = value" pairs, each
            // followed by a newline and a space for indentation. A category whose name collection
            // is null prints only its heading line.
            Capabilities caps = device.getCapabilities();
            Collection<String> categories = caps.getCategories();
            for (String category : categories) {
                Collection<String> capNames = caps.getSupportedCapabilities(category);
                StringBuilder capsString = new StringBuilder();
                if (capNames != null) {
                    for (String name : capNames) {
                        capsString.append(name)
                                .append(" = ").append(caps.getValue(category, name))
                                .append(NEW_LINE + " ");
                    }
                }
                println("Capabilities for category \"" + category + "\"\n " + capsString.toString());
            }
        } catch (OnvifException e) {
            error("Unable to retrieve capabilities", e);
        }
    }

    // The instanceof chain admits only device, media and PTZ services; the casts merely narrow to
    // OnvifService. Any other kind returns without output, and failures of getServiceCapabilities
    // propagate up to getCapabilities.
    private void printServiceCapabilities(Object service) throws OnvifException {
        if (service == null) {
            return;
        }
        OnvifService onvifService = null;

        if (service instanceof DeviceService) {
            onvifService = (DeviceService) service;
        } else if (service instanceof MediaService) {
            onvifService = (MediaService) service;
        } else if (service instanceof PtzService) {
            onvifService = (PtzService) service;
        } else {
            return;
        }
        Capabilities caps = onvifService.getServiceCapabilities();
        Collection<String> categories = caps.getCategories();
        for (String category : categories) {
            Collection<String> capNames = caps.getSupportedCapabilities(category);
            StringBuilder capsString = new StringBuilder();
            if (capNames != null) {
                for (String name : capNames) {
                    capsString.append(name)
                            .append(" = ").append(caps.getValue(category, name))
                            .append(NEW_LINE + " ");
                }
            }
            // This is the same formatting as displayCapabilities, but each category heading is
            // prefixed with "Service", so the two capability sources can be told apart in the
            // console.
            info("Service Capabilities for category \"" + category + "\"\n " + capsString.toString());
        }
    }

    private void displayPtzStatus(PtzService ptz, String profileToken) {
        try {
            PtzSubService ptzSubService = ptz.getSubService(profileToken);
            // The status is requested through the profile-scoped sub-service, so the position and
            // move state printed belong to that profile's PTZ node.
            PtzStatus status = ptzSubService.getStatus();

            StringBuilder sb = new StringBuilder();
            // The device's UTC time is used as epoch milliseconds and shown in the JVM's default
            // time zone with the same pattern as the time command.
            Date date = new Date(status.getUtcTime());
            Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The block lists move and zoom status, the pan-tilt position as "X, Y", the zoom
            // position taken from the zoom's X, and the error status, which is left blank when the
            // device reports none.
            sb.append("PTZ Status")
                    .append(NEW_LINE + " Time: " + format.format(date))
                    .append(NEW_LINE + " Move status: " + status.getMoveStatus())
                    .append(NEW_LINE + " Zoom status: " + status.getZoomStatus())
                    .append(NEW_LINE + " Pan-Tilt position: "
                            + status.getPanTiltPosition().getX() + ", "
                            + status.getPanTiltPosition().getY() + "")
                    .append(NEW_LINE + " Zoom position: "
                            + status.getZoomPosition().getX())
                    .append(NEW_LINE + " Error status: " + (status.getError() != null ? status.getError() : ""));

            info(sb.toString());
        } catch (OnvifException e) {
            error("Unable to retrieve the PTZ status", e);
        }
    }

    private void displayPtzPresets(PtzService ptz, String profileToken) {
        try {
            PtzSubService ptzSubService = ptz.getSubService(profileToken);
            List<PtzPreset> presets = ptzSubService.getPresets();
            if (presets != null && !presets.isEmpty()) {
                // There are five columns: token, name, pan (position X), tilt (position Y) and
                // zoom (zoom position X). The numbers are converted with String.valueOf so
                // dumpTable can measure their widths.
                String[] headers = {
                        "[Token]",
                        "[Name]",
                        "[Pan]",
                        "[Tilt]",
                        "[Zoom]"};
                List<String[]> rows = new LinkedList<String[]>();
                for (PtzPreset preset : presets) {
                    rows.add(new String[]{
                            preset.getToken(),
                            preset.getName(),
                            String.valueOf(preset.getPanTiltPosition().getX()),
                            String.valueOf(preset.getPanTiltPosition().getY()),
                            String.valueOf(preset.getZoomPosition().getX())
                    });
                }
                dumpTable(headers, rows);
                println("");
            } else {
                warning("No presets are available for the specified profile token");
            }
        } catch (OnvifException e) {
            error("Unable to retrieve presets information", e);
        }
    }

    // Column widths start at the header lengths and grow to the longest cell. Null cells are
    // replaced by "<null>" inside the caller's arrays before measuring. For example, header "[ID]"
    // (4 chars) with cells "cam1" and "camera-12" (9 chars) gives width 9.
    private void dumpTable(String[] headers, List<String[]> rows) {
        // With no rows, nothing is printed, not even the headers; both callers already check for
        // emptiness and print their own warning.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // widths is sized by the headers, so every row is expected to have no more cells than
        // there are headers.
        int[] widths = new int[headers.length];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = headers[i].length();
        }
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            for (int w = 0; w < row.length; ++w) {
                if (row[w] == null) {
                    row[w] = "<null>";
                }
                if (row[w].length() > widths[w]) {
                    widths[w] = row[w].length();
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // Each header is followed by padding up to width + 2 and one separating space. For the
        // example width 9, "[ID]" gets 7 padding spaces plus 1, so 12 characters in all.
        for (int w = 0; w < headers.length; w++) {
            sb.append(headers[w]);
            sb.append(paddedString(headers[w], ' ', widths[w] + 2));
            sb.append(' ');
        }
        println(sb.toString());
        sb.setLength(0);
        // The separator line has width + 2 dashes per column plus a space, matching the padded
        // header cells; the example column gets 11 dashes.
        for (int w = 0; w < headers.length; w++) {
            sb.append(paddedString("", '-', widths[w] + 2));
            sb.append(' ');
        }
        println(sb.toString());
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            sb.setLength(0);
            for (int w = 0; w < row.length; ++w) {
                sb.append(row[w]);
                sb.append(paddedString(row[w], ' ', widths[w] + 2));
                sb.append(' ');
            }
            println(sb.toString());
        }
    }

    // Returns only the padding, not s itself: width minus s.length() copies of padChar. Callers
    // always pass width at least s.length() + 2, so the builder capacity is positive. For example,
    // "[ID]" with width 11 yields 7 characters.
    private String paddedString(String s, char padChar, int width) {
        StringBuilder pad = new StringBuilder(width - s.length());
        for (int i = s.length(); i < width; i++) {
            pad.append(padChar);
        }
        return pad.toString();
    }

    /**
     * @param mode - The move mode; absolute moves allow zoom only from 0.0.
     * @param x    - The x coordinate of the position.
     * @param y    - The y coordinate of the position.
     * @param z    - The z coordinate of the position.
     * @return Whether all coordinates are in the allowed range.
     */
    private boolean isCoordinatesInRange(String mode, float x, float y, float z) {
        // The axes are checked in order x, y, z, and checking stops at the first failure, so only
        // one warning is printed. The bounds are inclusive: -1.0 and 1.0 are accepted.
        boolean isInRange = true;
        float zMin = -1.0f;
        if (mode.equals(ABSOLUTE)) {
            zMin = 0;
        }
        if (x < -1.0f || x > 1.0f) {
            warning("X coordinate is out of range. Allowed range is -1.0..1.0");
            isInRange = false;
        } else if (y < -1.0f || y > 1.0f) {
            warning("Y coordinate is out of range. Allowed range is -1.0..1.0");
            isInRange = false;
        } else if (z < zMin || z > 1.0f) {
            // zMin is formatted with one decimal using the default locale, which gives "0.0" for
            // absolute moves and "-1.0" otherwise where the locale's decimal mark is a period.
            warning(String.format("Z coordinate is out of range. Allowed range is %.1f..1.0", zMin));
            isInRange = false;
        }
        return isInRange;
    }

    private String printVideoEncoderConfigurationOptions(String profileToken, String configurationToken,
                                                         MediaService mediaService) throws OnvifException {
        StringBuilder sb = new StringBuilder();
        // When profileToken is null, configurationToken is also null, because only
        // displayOptionsForProfile passes a configuration token. That case yields the device's
        // default options.
        VideoEncoderConfigurationOptions options = mediaService.getVideoEncoderConfigurationOptions(profileToken, configurationToken);
        if (profileToken != null) {
            sb.append("Video Encoder Configuration Options for profile: " + profileToken + (configurationToken == null ? ""
                    : ", Configuration Token: " + configurationToken));
        } else {
            sb.append("Video Encoder Default Configuration Options");
        }
        // The quality range and each codec's frame-rate range are printed as "[min..max]".
        sb.append("\n Quality range: [" + options.getQualityRange().getMin() + ".." + options.getQualityRange().getMax() + "]");
        VideoEncoderConfigurationOptions.JpegOptions jpegOptions = options.getJpegOptions();
        IntRange framerateRangeJPEG = jpegOptions.getFramerateRange();
        sb.append("\n JPEG frame rate range: [" + framerateRangeJPEG.getMin() + ".." + framerateRangeJPEG.getMax() + "]");
        List<Resolution> resolutionsJPEG = jpegOptions.getResolutionsAvailable();
        if (resolutionsJPEG != null && !resolutionsJPEG.isEmpty()) {
            StringBuilder printMessage = new StringBuilder("\n JPEG resolutions: ");
            for (Resolution resol : resolutionsJPEG) {
                printMessage.append(resol.getWidth() + "x" + resol.getHeight() + ", ");
            }
            // Each resolution is appended as "WxH, ", and the last two characters are cut off. For
            // example, 640x480 and 1280x720 give "640x480, 1280x720". The non-empty check
            // guarantees at least one entry, so the cut never reaches into the label.
            sb.append(printMessage.substring(0, printMessage.length() - 2));
        } else {
            sb.append("\nJPEG resolutions: No JPEG resolutions!");
        }
        // H.264 options follow the same pattern as JPEG: a frame-rate range, then the available
        // resolutions or a placeholder line.
        VideoEncoderConfigurationOptions.H264Options h264Options = options.getH264Options();
        IntRange frameRateRange = h264Options.getFramerateRange();
        sb.append("\n H.264 frame rate range: [" + frameRateRange.getMin() + ".." + frameRateRange.getMax() + "]");
        List<Resolution> resolutionsH264 = h264Options.getResolutionsAvailable();
        if (resolutionsH264 != null && !resolutionsH264.isEmpty()) {
            StringBuilder printMessage = new StringBuilder("\n H.264 resolutions: ");
            for (Resolution resol : resolutionsH264) {
                printMessage.append(resol.getWidth() + "x" + resol.getHeight() + ", ");
            }
            sb.append(printMessage.substring(0, printMessage.length() - 2));
        } else {
            sb.append("\nH.264 resolutions: No H.264 resolutions!");
        }
        return sb.toString();
    }

    private String printVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        StringBuilder sb = new StringBuilder();
        // The result is one block listing the token, name, encoding, resolution as width x height,
        // quality, and the frame-rate limit taken from the rate-control settings.
        sb.append("Video Encoder Config: " + config.getToken() + "\n"
                + " name = " + config.getName() + "\n"
                + " encoding = " + config.getEncoding() + "\n"
                + " resolution = " + config.getResolution().getWidth() + "x" + config.getResolution().getHeight() + "\n"
                + " quality = " + config.getQuality() + "\n"
                + " FrameRateLimit = " + config.getRateControl().getFramerateLimit());
        return sb.toString();
    }

    private String printPTZConfiguration(PtzConfiguration ptzConfiguration) {
        StringBuilder sb = new StringBuilder();
        PanTilt panTiltSpeed = ptzConfiguration.getDefaultPanTiltSpeed();
        Zoom zoomSpeed = ptzConfiguration.getDefaultZoomSpeed();
        int timeout = ptzConfiguration.getDefaultPtzTimeout();
        // This builds a single line with the token, name, default pan/tilt/zoom speeds and default
        // timeout. The zoom speed is read from the X component of the zoom object.
        sb.append("PTZ Config: token: " + ptzConfiguration.getToken()
                + ", name: " + ptzConfiguration.getName()
                + ", defaultPTZSpeed: x:" + panTiltSpeed.getX() + ", y:" + panTiltSpeed.getY() + ", zoom:" + zoomSpeed.getX()
                + ", defaultPTZTimeout: " + timeout);

        // A camera may have no pan/tilt or no zoom limits; those that are missing are not printed.
        Space2D space2D = ptzConfiguration.getPanTiltLimits();
        if (space2D != null) {
            sb.append(" PanTiltLimits xRange: [" + space2D.getXRangeMin() + ".." + space2D.getXRangeMax() + "]"
                    + ", yRange: [" + space2D.getYRangeMin() + ".." + space2D.getYRangeMax() + "]");
        }

        Space1D space1D = ptzConfiguration.getZoomLimits();
        if (space1D != null) {
            sb.append(" ZoomLimits zRange: [" + space1D.getXRangeMin() + ".." + space1D.getXRangeMax() + "]");
        }
        return sb.toString();
    }

    // Presets are removed in list order, and each is announced before its request. A failure stops
    // the loop and propagates, so "Removed all presets" appears only if every removal succeeded.
    // An empty list prints the warning and the final line with nothing removed.
    private void removeAllPresets(List<PtzPreset> allPresets, PtzSubService ptzSubService) throws OnvifException {
        warning("removing all presets");
        for (PtzPreset preset : allPresets) {
            String presetTokenX = preset.getToken();
            info("removing preset " + presetTokenX + " ...");
            ptzSubService.removePreset(presetTokenX);
        }
        info("Removed all presets");
    }

    private void removeSpecificPreset(List<PtzPreset> allPresets, PtzSubService ptzSubService, String presetToken) throws OnvifException {
        // The token is checked against the fetched list, so an unknown token gives
        // PRESET_NOT_FOUND locally instead of a removal request to the device.
        if (isPresetFound(presetToken, allPresets)) {
            ptzSubService.removePreset(presetToken);
            info("Preset was removed: " + presetToken);
        } else {
            warning(PRESET_NOT_FOUND);
        }
    }

    // A linear scan of all entries without early exit; it returns true if any preset token equals
    // the given one.
    private boolean isPresetFound(String presetToken, List<PtzPreset> allPresets) {
        boolean presetFound = false;
        for (PtzPreset preset : allPresets) {
            if (presetToken.equals(preset.getToken())) {
                presetFound = true;
            }
        }
        return presetFound;
    }

    private void displayOptionsForProfile(OnvifDevice onvifDevice, String profileToken, MediaService mediaService) throws OnvifException {
        // This is the only validation for the videoconfigoptions command with a token. When the
        // profile has an encoder configuration, that configuration's token narrows the options;
        // otherwise only the profile token is passed.
        if (isProfilePresent(onvifDevice, profileToken)) {
            Profile profile = mediaService.getProfile(profileToken);
            VideoEncoderConfiguration config = profile.getVideoEncoderConfiguration();
            if (config != null) {
                String configurationToken = config.getToken();
                info(printVideoEncoderConfigurationOptions(profileToken, configurationToken, mediaService));
            } else {
                info(printVideoEncoderConfigurationOptions(profileToken, null, mediaService));
            }
        } else {
            warning(PROFILE_NOT_FOUND);
        }
    }

    private void printPTZConfigurationOptions(PtzService ptzService) throws OnvifException {
        // Each configuration's options are requested separately by its token and dumped under a
        // heading naming that token. A null or empty collection prints a single placeholder line
        // instead.
        Collection<PtzConfiguration> ptzConfigurations = ptzService.getConfigurations();
        String ptzConfigurationToken = "";
        if (ptzConfigurations != null && !ptzConfigurations.isEmpty()) {
            for (PtzConfiguration ptzConfiguration : ptzConfigurations) {
                ptzConfigurationToken = ptzConfiguration.getToken();
                info("PTZ configuration options for token " + ptzConfigurationToken + ":");
                PtzConfigurationOptions ptzConfigurationOptions = ptzService.getConfigurationOptions(ptzConfigurationToken);
                dumpPTZConfigurationOptions(ptzConfigurationOptions);
            }
        } else {
            info("No PTZ configuration options!");
        }
    }

    private void dumpPTZConfigurationOptions(PtzConfigurationOptions ptzConfigurationOptions) {

        StringBuilder stringBuilder = new StringBuilder();

        // The PTZ timeout minimum and maximum reuse the X range labels. The four space groups are
        // then appended to the same builder in the order speed, absolute, continuous, relative,
        // and everything is printed as one block.
        stringBuilder.append(" PTZ timeout: ");
        stringBuilder.append(X_RANGE_MIN + ptzConfigurationOptions.getPtzTimeout().getMin());
        stringBuilder.append(X_RANGE_MAX + ptzConfigurationOptions.getPtzTimeout().getMax());

        printSpeedSpaces(ptzConfigurationOptions, stringBuilder);
        printAbsoluteSpaces(ptzConfigurationOptions, stringBuilder);
        printContinuousSpaces(ptzConfigurationOptions, stringBuilder);
        printRelativeSpaces(ptzConfigurationOptions, stringBuilder);
        info(stringBuilder.toString());
    }

    private void printRelativeSpaces(PtzConfigurationOptions ptzConfigurationOptions, StringBuilder stringBuilder) {
        // Each 2D space contributes its URI and its X and Y bounds, and each 1D space its URI and
        // X bounds. An empty collection adds nothing for that heading.
        for (Space2D space2D : ptzConfigurationOptions.getRelativePanTiltTranslationSpace()) {
            stringBuilder.append("\n RelativePanTiltTranslationSpace: ");
                    stringBuilder.append(URI + space2D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space2D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space2D.getXRangeMax());
                    stringBuilder.append(Y_RANGE_MIN + space2D.getYRangeMin());
                    stringBuilder.append(Y_RANGE_MAX + space2D.getYRangeMax());

        }
        for (Space1D space1D : ptzConfigurationOptions.getRelativeZoomTranslationSpace()) {
            stringBuilder.append("\n RelativeZoomTranslationSpace: ");
                    stringBuilder.append(URI + space1D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space1D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space1D.getXRangeMax());
        }
    }

    private void printContinuousSpaces(PtzConfigurationOptions ptzConfigurationOptions, StringBuilder stringBuilder) {
        // Continuous spaces describe velocities and are printed in the same layout as the relative
        // spaces: URI, then the ranges.
        for (Space2D space2D : ptzConfigurationOptions.getContinuousPanTiltVelocitySpace()) {
            stringBuilder.append("\n ContinuousPanTiltVelocitySpace: ");
                    stringBuilder.append(URI + space2D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space2D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space2D.getXRangeMax());
                    stringBuilder.append(Y_RANGE_MIN + space2D.getYRangeMin());
                    stringBuilder.append(Y_RANGE_MAX + space2D.getYRangeMax());
        }
        for (Space1D space1D : ptzConfigurationOptions.getContinuousZoomVelocitySpace()) {
            stringBuilder.append("\n ContinuousZoomVelocitySpace: ");
                    stringBuilder.append(URI + space1D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space1D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space1D.getXRangeMax());
        }
    }

    private void printAbsoluteSpaces(PtzConfigurationOptions ptzConfigurationOptions, StringBuilder stringBuilder) {
        // Absolute position spaces use the same layout. Each entry starts on a new heading line,
        // so several spaces of one kind print as separate groups.
        for (Space2D space2D : ptzConfigurationOptions.getAbsolutePantTiltPositionSpace()) {
            stringBuilder.append("\n AbsolutePanTiltPositionSpace: ");
                    stringBuilder.append(URI + space2D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space2D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space2D.getXRangeMax());
                    stringBuilder.append(Y_RANGE_MIN + space2D.getYRangeMin());
                    stringBuilder.append(Y_RANGE_MAX + space2D.getYRangeMax());
        }
        for (Space1D space1D : ptzConfigurationOptions.getAbsoluteZoomPositionSpace()) {
            stringBuilder.append("\n AbsoluteZoomPositionSpace: ");
                    stringBuilder.append(URI + space1D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space1D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space1D.getXRangeMax());
        }
    }

    private void printSpeedSpaces(PtzConfigurationOptions ptzConfigurationOptions, StringBuilder stringBuilder) {
        // Both speed spaces are one-dimensional, so only a URI and an X range are printed for
        // pan-tilt speed as well as for zoom speed.
        for (Space1D space1D : ptzConfigurationOptions.getPanTiltSpeedSpace()) {
            stringBuilder.append("\n PanTiltSpeedSpace: ");
                    stringBuilder.append(URI + space1D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space1D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space1D.getXRangeMax());
        }
        for (Space1D space1D : ptzConfigurationOptions.getZoomSpeedSpace()) {
            stringBuilder.append("\n ZoomSpeedSpace: ");
                    stringBuilder.append(URI + space1D.getSpaceUri());
                    stringBuilder.append(X_RANGE_MIN + space1D.getXRangeMin());
                    stringBuilder.append(X_RANGE_MAX + space1D.getXRangeMax());
        }
    }

    private void info(String message) {
        // Success and informational output is printed unchanged, with no prefix.
        println(message);
    }

    private void warning(String message) {
        // The prefix and message are printed on the same line, because the prefix uses print
        // without a newline.
        print("Warning: ");
        println(message);
    }

    private void error(String message, Throwable e) {
        // Callers pass null for conditions that have no exception, such as a missing service. When
        // an exception is given, its message follows on its own line below the summary.
        println(message);
        if (e != null) {
            println(e.getMessage());
        }
    }


}
