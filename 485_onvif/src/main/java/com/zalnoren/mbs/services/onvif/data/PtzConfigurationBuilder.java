/*
 * Gathers the fifteen values of a PtzConfiguration so one can be made or changed step by step,
 * then hands them all to the PtzConfiguration constructor in build. A builder starts either as a
 * copy of an existing configuration or from just the four identity values. Chained setters then
 * fill in the space URIs, default speeds, timeout and limits. build may be called repeatedly, each
 * time from the builder's current state.
 */
package com.zalnoren.mbs.services.onvif.data;

/**
 * {@link PtzConfiguration} builder.
 */
public class PtzConfigurationBuilder {

	private String token;
	private String name;
	private int useCount;
	private String nodeToken;

	private PanTilt defaultPanTiltSpeed;
	private Zoom defaultZoomSpeed;
	private int defaultPtzTimeout;
	private Space2D panTiltLimits;
	private Space1D zoomLimits;

	private String absolutePantTiltPositionSpace;
	private String absoluteZoomPositionSpace;
	private String relativePanTiltTranslationSpace;
	private String relativeZoomTranslationSpace;
	private String continuousPanTiltVelocitySpace;
	private String continuousZoomVelocitySpace;
	
	/**
	 * Reads every value through the source's getters, so calling build with no setters yields a
	 * configuration with the same values. Object values keep whatever references those getters
	 * return. A null configuration fails with a NullPointerException at the first getter.
	 */
	public PtzConfigurationBuilder(PtzConfiguration configuration) {
		this.token = configuration.getToken();
		this.name = configuration.getName();
		this.useCount = configuration.getUseCount();
		this.nodeToken = configuration.getNodeToken();

		this.defaultPanTiltSpeed = configuration.getDefaultPanTiltSpeed();
		this.defaultZoomSpeed = configuration.getDefaultZoomSpeed();
		this.defaultPtzTimeout = configuration.getDefaultPtzTimeout();
		this.panTiltLimits = configuration.getPanTiltLimits();
		this.zoomLimits = configuration.getZoomLimits();

		this.absolutePantTiltPositionSpace = configuration
				.getAbsolutePantTiltPositionSpace();
		this.absoluteZoomPositionSpace = configuration
				.getAbsoluteZoomPositionSpace();
		this.relativePanTiltTranslationSpace = configuration
				.getRelativePanTiltTranslationSpace();
		this.relativeZoomTranslationSpace = configuration
				.getRelativeZoomTranslationSpace();
		this.continuousPanTiltVelocitySpace = configuration
				.getContinuousPanTiltVelocitySpace();
		this.continuousZoomVelocitySpace = configuration
				.getContinuousZoomVelocitySpace();
	}

	/**
	 * Only the identity values are set here; the space URIs, speeds and limits stay null and
	 * defaultPtzTimeout stays 0 until their setters are called.
	 */
	public PtzConfigurationBuilder(String token, String name, int useCount,
			String nodeToken) {
		this.token = token;
		this.name = name;
		this.useCount = useCount;
		this.nodeToken = nodeToken;
	}
	
	/**
	 * Arguments are positional and must follow the PtzConfiguration constructor's order: identity
	 * first, then the six space URIs, then speeds, timeout and limits. Because the six spaces are
	 * all Strings, swapping two of them still compiles but mixes up the spaces.
	 */
	public PtzConfiguration build() {
		return new PtzConfiguration(token, name, useCount, nodeToken, 
				absolutePantTiltPositionSpace, absoluteZoomPositionSpace, relativePanTiltTranslationSpace, 
				relativeZoomTranslationSpace, continuousPanTiltVelocitySpace, continuousZoomVelocitySpace,
				defaultPanTiltSpeed, defaultZoomSpeed, defaultPtzTimeout, panTiltLimits, zoomLimits);
	}

	/**
	 * Each setter overwrites one field and returns this so calls can be chained; passing null
	 * clears a value copied from a source configuration.
	 */
	public PtzConfigurationBuilder absolutePantTiltPositionSpace(
			String absolutePantTiltPositionSpace) {
		this.absolutePantTiltPositionSpace = absolutePantTiltPositionSpace;
		return this;
	}

	public PtzConfigurationBuilder absoluteZoomPositionSpace(
			String absoluteZoomPositionSpace) {
		this.absoluteZoomPositionSpace = absoluteZoomPositionSpace;
		return this;
	}

	public PtzConfigurationBuilder relativePanTiltTranslationSpace(
			String relativePanTiltTranslationSpace) {
		this.relativePanTiltTranslationSpace = relativePanTiltTranslationSpace;
		return this;
	}

	public PtzConfigurationBuilder relativeZoomTranslationSpace(
			String relativeZoomTranslationSpace) {
		this.relativeZoomTranslationSpace = relativeZoomTranslationSpace;
		return this;
	}

	public PtzConfigurationBuilder continuousPanTiltVelocitySpace(
			String continuousPanTiltVelocitySpace) {
		this.continuousPanTiltVelocitySpace = continuousPanTiltVelocitySpace;
		return this;
	}

	public PtzConfigurationBuilder continuousZoomVelocitySpace(
			String continuousZoomVelocitySpace) {
		this.continuousZoomVelocitySpace = continuousZoomVelocitySpace;
		return this;
	}

	public PtzConfigurationBuilder defaultPanTiltSpeed(PanTilt defaultPanTiltSpeed) {
		this.defaultPanTiltSpeed = defaultPanTiltSpeed;
		return this;
	}

	public PtzConfigurationBuilder defaultZoomSpeed(Zoom defaultZoomSpeed) {
		this.defaultZoomSpeed = defaultZoomSpeed;
		return this;
	}

	public PtzConfigurationBuilder defaultPtzTimeout(int defaultPtzTimeout) {
		this.defaultPtzTimeout = defaultPtzTimeout;
		return this;
	}

	/**
	 * Stores the given two-axis space as the pan/tilt limits handed to the configuration in build.
	 */
	public PtzConfigurationBuilder panTiltLimits(Space2D space2D) {
		this.panTiltLimits = space2D;
		return this;
	}

	public PtzConfigurationBuilder zoomLimits(Space1D space1D) {
		this.zoomLimits = space1D;
		return this;
	}
}
