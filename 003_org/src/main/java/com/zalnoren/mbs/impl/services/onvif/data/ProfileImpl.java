/*
 * Holds a media profile's token, fixed flag, name, video encoder configuration and PTZ
 * configuration, and builds one from a SOAP profile. fromSoap copies the simple fields directly.
 * It delegates the two nested configurations to the MediaUtil and PtzUtil converters and stores
 * their results as returned.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.impl.services.onvif.MediaUtil;
import com.zalnoren.mbs.impl.services.onvif.PtzUtil;
import com.zalnoren.mbs.services.onvif.data.Profile;
import com.zalnoren.mbs.services.onvif.data.PtzConfiguration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration;

import org.pellatec.ver10.schema.PTZConfiguration;

/**
 * A concrete implementation of the {@link Profile}
 * interface which represents the profile data. 
 */
public class ProfileImpl implements Profile {
	
	/**
	 * Identifier copied from the SOAP profile and returned unchanged by getToken.
	 */
	private String token;
	private boolean fixed;
	private String name;
	private VideoEncoderConfiguration videoEncoderConfiguration;
	private PtzConfiguration ptzConfiguration;
	
	public ProfileImpl(String token, boolean fixed, String name, VideoEncoderConfiguration videoEncoderConfiguration, PtzConfiguration ptzConfiguration) {
		this.token = token;
		this.fixed = fixed;
		this.name = name;
		this.videoEncoderConfiguration = videoEncoderConfiguration;
		this.ptzConfiguration = ptzConfiguration;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getToken() {
		return token;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFixed() {
		return fixed;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public VideoEncoderConfiguration getVideoEncoderConfiguration() {
		return videoEncoderConfiguration;
	}

	/**
	 * {@inheritDoc}
	 */
	public PtzConfiguration getPtzConfiguration() {
		return ptzConfiguration;
	}

	/**
	 * Returns null only for a null profile; otherwise it always creates a new object. When a
	 * nested configuration is absent in the SOAP profile, the matching field holds whatever the
	 * helper converter returns for that null input.
	 */
	public static ProfileImpl fromSoap(org.pellatec.ver10.schema.Profile soapProfile) {
		if (soapProfile == null) {
			return null;
		}

		String token = soapProfile.getToken();
		boolean fixed = soapProfile.isFixed();
		String name = soapProfile.getName();
		
		org.pellatec.ver10.schema.VideoEncoderConfiguration soapVideoConfig = soapProfile.getVideoEncoderConfiguration();
		VideoEncoderConfiguration videoEncoderConfiguration = MediaUtil.fromSoap(soapVideoConfig);

		// The PTZ configuration goes through PtzUtil, which is separate from the MediaUtil
		// conversion used for the video encoder above.
		PTZConfiguration soapPtzConfig = soapProfile.getPTZConfiguration();
		PtzConfiguration ptzConfiguration = PtzUtil.fromSoap(soapPtzConfig);
		
		return new ProfileImpl(token, fixed, name, videoEncoderConfiguration, ptzConfiguration);
	}
	
}
