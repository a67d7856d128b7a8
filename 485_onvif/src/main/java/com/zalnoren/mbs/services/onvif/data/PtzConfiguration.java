package com.zalnoren.mbs.services.onvif.data;

/**
 * Read-only PTZ configuration built in one constructor call. References are held as given and any
 * of them may be null.
 */
public class PtzConfiguration {
    /**
     * Generic space identifiers for position, translation, velocity and speed. They are the values
     * the space reference fields below are compared against.
     */
    public static final String PAN_TILT_POSITION_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace";
    public static final String PAN_TILT_TRANSLATION_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace";
    public static final String PAN_TILT_VELOCITY_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace";
    public static final String PAN_TILT_SPEED_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/PanTiltSpaces/GenericSpeedSpace";
    public static final String ZOOM_POSITION_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/ZoomSpaces/PositionGenericSpace";
    public static final String ZOOM_TRANSLATION_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/ZoomSpaces/TranslationGenericSpace";
    public static final String ZOOM_VELOCITY_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace";
    public static final String ZOOM_SPEED_GENERIC_SPACE = "http://www.pellatec.org/ver10/tptz/ZoomSpaces/ZoomGenericSpeedSpace";

    /**
     * Identifies this configuration. It is separate from nodeToken, which names the PTZ node.
     */
    private String token;

    /**
     * User readable name.
     */
    private String name;

    /**
     * Stored exactly as the constructor receives it and never updated by this class.
     */
    private int useCount;

    /**
     * Reference token to the PTZNode.
     */
    private String nodeToken;

    /**
     * Reference to the absolute pan/tilt position space. If no value is provided the PTZ
     * service capabilities must indicate a range.
     *
     * http://www.pellatec.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace
     */
    private String absolutePantTiltPositionSpace;

    /**
     * Reference to the absolute zoom position space. If no value is provided the PTZ
     * service capabilities must indicate a range.
     *
     * http://www.pellatec.org/ver10/tptz/ZoomSpaces/PositionGenericSpace
     */
    private String absoluteZoomPositionSpace;

    /**
     * Reference to the relative pan/tilt translation space. If no value is provided the PTZ
     * service capabilities must indicate a range.
     *
     * http://www.pellatec.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace
     */
    private String relativePanTiltTranslationSpace;

    /**
     * Reference to the relative zoom translation space. If no value is provided the PTZ
     * service capabilities must indicate a range.
     *
     * http://www.pellatec.org/ver10/tptz/ZoomSpaces/TranslationGenericSpace
     */
    private String relativeZoomTranslationSpace;

    /**
     * Reference to the pan/tilt speed space. If no value is provided the PTZ service
     * capabilities must indicate a range.
     *
     * http://www.pellatec.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace
     */
    private String continuousPanTiltVelocitySpace;

    /**
     * Reference to the zoom speed space. If no value is provided the PTZ service capabilities
     * must indicate a range.
     *
     * http://www.pellatec.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace
     */
    private String continuousZoomVelocitySpace;

    /**
     * Default pan and tilt speed. Will be used if the Speed parameter of the PTZ
     * Move operation is not specified.
     */
    private PanTilt defaultPanTiltSpeed;

    /**
     * Default zoom speed to be used if the Speed parameter of the PTZ Move operation is
     * not specified.
     */
    private Zoom defaultZoomSpeed;

    /**
     * Default timeout Time after which the PTZ device is stopping the move. This Timeout
     * parameter of the PTZ Move operation is not specified.
     */
    private int defaultPtzTimeout;

    /**
     * The range of the two-dimensional Pan and Tilt vector space. The limit definition is
     * only available if the PTZNode supports absolute or relative PTZ.
     */
    private Space2D panTiltLimits;

    /**
     * The range of the one-dimensional vector space which is used for the zoom factor.
     * The limit definition is only available if the PTZNode supports absolute or
     * relative PTZ.
     */
    private Space1D zoomLimits;

    /**
     * The arguments follow the field order. Several are adjacent Strings of the same type, so
     * swapping two of them compiles without error, for example the pan/tilt and zoom spaces.
     */
    public PtzConfiguration(String token, String name, int useCount, String nodeToken,
                            String absolutePantTiltPositionSpace, String absoluteZoomPositionSpace,
                            String relativePanTiltTranslationSpace, String relativeZoomTranslationSpace,
                            String continuousPanTiltVelocitySpace, String continuousZoomVelocitySpace,
                            PanTilt defaultPanTiltSpeed, Zoom defaultZoomSpeed, int defaultPtzTimeout,
                            Space2D panTiltLimits, Space1D zoomLimits) {
        this.token = token;
        this.name = name;
        this.useCount = useCount;
        this.nodeToken = nodeToken;
        this.absolutePantTiltPositionSpace = absolutePantTiltPositionSpace;
        this.absoluteZoomPositionSpace = absoluteZoomPositionSpace;
        this.relativePanTiltTranslationSpace = relativePanTiltTranslationSpace;
        this.relativeZoomTranslationSpace = relativeZoomTranslationSpace;
        this.continuousPanTiltVelocitySpace = continuousPanTiltVelocitySpace;
        this.continuousZoomVelocitySpace = continuousZoomVelocitySpace;
        this.defaultPanTiltSpeed = defaultPanTiltSpeed;
        this.defaultZoomSpeed = defaultZoomSpeed;
        this.defaultPtzTimeout = defaultPtzTimeout;
        this.panTiltLimits = panTiltLimits;
        this.zoomLimits = zoomLimits;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public int getUseCount() {
        return useCount;
    }

    public String getNodeToken() {
        return nodeToken;
    }

    /**
     * The name keeps the spelling "Pant", so callers must use it exactly as written.
     */
    public String getAbsolutePantTiltPositionSpace() {
        return absolutePantTiltPositionSpace;
    }

    public String getAbsoluteZoomPositionSpace() {
        return absoluteZoomPositionSpace;
    }

    public String getRelativePanTiltTranslationSpace() {
        return relativePanTiltTranslationSpace;
    }

    public String getRelativeZoomTranslationSpace() {
        return relativeZoomTranslationSpace;
    }

    public String getContinuousPanTiltVelocitySpace() {
        return continuousPanTiltVelocitySpace;
    }

    public String getContinuousZoomVelocitySpace() {
        return continuousZoomVelocitySpace;
    }

    public PanTilt getDefaultPanTiltSpeed() {
        return defaultPanTiltSpeed;
    }

    public Zoom getDefaultZoomSpeed() {
        return defaultZoomSpeed;
    }

    /**
     * Timeout applied when a move request gives none; the unit is not set here.
     */
    public int getDefaultPtzTimeout() {
        return defaultPtzTimeout;
    }

    /**
     * Limits exist only when the node supports absolute or relative moves, so this can be null.
     */
    public Space2D getPanTiltLimits() {
        return panTiltLimits;
    }

    public Space1D getZoomLimits() {
        return zoomLimits;
    }
}
