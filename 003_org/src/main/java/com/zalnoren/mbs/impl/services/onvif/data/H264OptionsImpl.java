package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.H264Profile;
import com.zalnoren.mbs.services.onvif.data.IntRange;
import com.zalnoren.mbs.services.onvif.data.Resolution;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions;

import java.util.ArrayList;
import java.util.List;

import org.pellatec.ver10.schema.H264Options;
import org.pellatec.ver10.schema.H264Options2;
import org.pellatec.ver10.schema.VideoResolution;

/**
 * Implementation of {@link VideoEncoderConfigurationOptions.H264Options}.
 */
public class H264OptionsImpl implements VideoEncoderConfigurationOptions.H264Options {

	private List<Resolution> resolutions;
	private IntRange framerateRange;
	private IntRange encodingIntervalRange;
	private IntRange govLengthRange;
	private List<H264Profile> h264Profiles;
	/**
	 * Set only on the extension path, so this stays null when the options come from the plain H264
	 * element.
	 */
	private IntRange bitrateRange;
	
	public H264OptionsImpl(List<Resolution> resolutions, IntRange framerateRange, IntRange encodingIntervalRange, IntRange govLengthRange, List<H264Profile> h264Profiles) {
		this.resolutions = resolutions;
		this.framerateRange = framerateRange;
		this.encodingIntervalRange = encodingIntervalRange;
		this.govLengthRange = govLengthRange;
		this.h264Profiles = h264Profiles;
	}
	
	public List<Resolution> getResolutionsAvailable() {
		return resolutions;
	}

	public IntRange getFramerateRange() {
		return framerateRange;
	}

	public IntRange getEncodingIntervalRange() {
		return encodingIntervalRange;
	}

	public IntRange getGovLengthRange() {
		return govLengthRange;
	}

	public List<H264Profile> getH264ProfilesSupported() {
		return h264Profiles;
	}

	/**
	 * Returns null unless the options were read from the H264 extension.
	 */
	public IntRange getBitrateRange() {
		return bitrateRange;
	}
	
	/**
	 * Creates new H264Options from an onvif SOAP structure containing video encoder configuration options for the h264 codec.
	 * @param soapOptions SOAP structure to be converted to H264Options
	 * @return H264Options from the given SOAP structure if the h264 encoder configuration options is supported or null otherwise
	 */
	public static H264OptionsImpl fromSoap(org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions) {
		// The extension's H264 element is preferred. The plain H264 element is used only when the
		// extension is absent or carries no H264 part.
		H264OptionsImpl h264Options = null;
		if (soapOptions.getExtension() != null) {
			h264Options = fromSoapExtension(soapOptions);
		}
		
		if (h264Options == null) {
			H264Options soapH264 = soapOptions.getH264();
			// Yields null when neither element is present, meaning H264 is not supported.
			h264Options = fromSoap(soapH264);
		}
		return h264Options;
	}

	/**
	 * Creates new H264 options from a given SOAP H264 Options object.
	 * @param soapH264 object to be converted
	 * @return {@link H264OptionsImpl} object equivalent to soapH264 or null in case soapH264 is null 
	 */
	private static H264OptionsImpl fromSoap(H264Options soapH264) {
		if (soapH264 == null) {
			return null;
		}
		List<VideoResolution> soapResolutions = soapH264.getResolutionsAvailable();
		List<Resolution> resolutions = new ArrayList<>();
		if (soapResolutions != null) {
			for (VideoResolution soapResolution : soapResolutions) {
				resolutions.add(new Resolution(soapResolution.getWidth(), soapResolution.getHeight()));
			}
		}
		IntRangeImpl framerate = IntRangeImpl.fromSoap(soapH264.getFrameRateRange());
		IntRangeImpl encodingInterval = IntRangeImpl.fromSoap(soapH264.getEncodingIntervalRange());
		IntRangeImpl govLength = IntRangeImpl.fromSoap(soapH264.getGovLengthRange());
		List<org.pellatec.ver10.schema.H264Profile> soapProfiles = soapH264.getH264ProfilesSupported();
		List<H264Profile> h264Profiles = new ArrayList<>();
		if (soapResolutions != null) {
			for (org.pellatec.ver10.schema.H264Profile soapProfile : soapProfiles) {
				// Profiles other than the four listed are dropped, so the result may be shorter
				// than the SOAP list.
				switch (soapProfile) {
					case BASELINE:
						h264Profiles.add(H264Profile.BASELINE);
						break;
					case MAIN:
						h264Profiles.add(H264Profile.MAIN);
						break;
					case EXTENDED:
						h264Profiles.add(H264Profile.EXTENDED);
						break;
					case HIGH:
						h264Profiles.add(H264Profile.HIGH);
						break;
					default:
						break;
				}
			}
		}
		return new H264OptionsImpl(resolutions, framerate, encodingInterval, govLength, h264Profiles);
	}

	/**
	 * Creates new H264Options from a given video encoder configuration options extension.
	 * @param soapOptions object containing the options to be converted
	 * @return {@link H264OptionsImpl} holding all parameters from the given object. In case the given object does not support 
	 * the h264 codec, it returns null.
	 */
	private static H264OptionsImpl fromSoapExtension(org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions) {
		if (soapOptions.getExtension() == null) {
			return null;
		}
		H264Options2 soapH264Ext = soapOptions.getExtension().getH264();
		if (soapH264Ext == null) {
			return null;
		}
		
		// H264Options2 is passed as H264Options, so the shared fields go through the same
		// conversion. Only the bitrate range is added here.
		H264OptionsImpl h264Options = fromSoap(soapH264Ext);
		IntRangeImpl bitrateRange = IntRangeImpl.fromSoap(soapH264Ext.getBitrateRange());
		h264Options.bitrateRange = bitrateRange;
		return h264Options;
	}
}
