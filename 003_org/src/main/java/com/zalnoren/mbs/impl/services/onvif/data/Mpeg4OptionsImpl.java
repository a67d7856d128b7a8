/*
 * Builds MPEG-4 encoder options from a SOAP VideoEncoderConfigurationOptions message, including
 * GOV length range and supported profiles. The public fromSoap tries the extension's MPEG4 block
 * first, which adds a bitrate range, and falls back to the plain MPEG4 block when that gives null.
 * Both paths go through the private converter that copies resolutions, ranges and profiles. Only
 * the extension path writes bitrateRange afterwards, so objects from the plain block keep it null.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.IntRange;
import com.zalnoren.mbs.services.onvif.data.Mpeg4Profile;
import com.zalnoren.mbs.services.onvif.data.Resolution;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions;

import java.util.ArrayList;
import java.util.List;

import org.pellatec.ver10.schema.Mpeg4Options;
import org.pellatec.ver10.schema.Mpeg4Options2;
import org.pellatec.ver10.schema.VideoResolution;

/**
 * An implementation of the {@link VideoEncoderConfigurationOptions.Mpeg4Options}
 * interface which holds information about the MPEG-4 video configurations.
 */
public class Mpeg4OptionsImpl implements VideoEncoderConfigurationOptions.Mpeg4Options {
	private List<Resolution> resolutions;
	private IntRange framerateRange;
	private IntRange encodingIntervalRange;
	private IntRange govLengthRange;
	private List<Mpeg4Profile> mpeg4Profiles;
	/**
	 * Left null by the constructor; fromSoapExtension is the only place that assigns it.
	 */
	private IntRange bitrateRange;
	
	public Mpeg4OptionsImpl(List<Resolution> resolutions, IntRange framerateRange, IntRange encodingIntervalRange, IntRange govLengthRange, List<Mpeg4Profile> mpeg4Profiles) {
		this.resolutions = resolutions;
		this.framerateRange = framerateRange;
		this.encodingIntervalRange = encodingIntervalRange;
		this.govLengthRange = govLengthRange;
		this.mpeg4Profiles = mpeg4Profiles;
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
	
	public List<Mpeg4Profile> getMpeg4ProfilesSupported() {
		return mpeg4Profiles;
	}

	public IntRange getBitrateRange() {
		return bitrateRange;
	}
	
	/**
	 * Returns null when neither the extension nor the base block holds MPEG-4 data. soapOptions
	 * itself must not be null, since getExtension is called on it directly.
	 */
	public static Mpeg4OptionsImpl fromSoap(org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions) {
		Mpeg4OptionsImpl mpeg4Options = null;
		
		if (soapOptions.getExtension() != null) {
			mpeg4Options = fromSoapExtension(soapOptions);
		}
		
		if (mpeg4Options == null) {
			Mpeg4Options soapMpeg4 = soapOptions.getMPEG4();
			mpeg4Options = fromSoap(soapMpeg4);
		}
		
		return mpeg4Options;
	}
	
	private static Mpeg4OptionsImpl fromSoap(Mpeg4Options soapMpeg4) {
		if (soapMpeg4 == null) {
			return null;
		}
		List<VideoResolution> soapResolutions = soapMpeg4.getResolutionsAvailable();
		// A missing resolution list gives an empty list here, and a missing profile list likewise
		// gives an empty profile list below, never null.
		List<Resolution> resolutions = new ArrayList<>();
		if (soapResolutions != null) {
			for (VideoResolution soapResolution : soapResolutions) {
				resolutions.add(new Resolution(soapResolution.getWidth(), soapResolution.getHeight()));
			}
		}
		IntRangeImpl framerate = IntRangeImpl.fromSoap(soapMpeg4.getFrameRateRange());
		IntRangeImpl encodingInterval = IntRangeImpl.fromSoap(soapMpeg4.getEncodingIntervalRange());
		IntRangeImpl govLength = IntRangeImpl.fromSoap(soapMpeg4.getGovLengthRange());
		List<org.pellatec.ver10.schema.Mpeg4Profile> soapProfiles = soapMpeg4.getMpeg4ProfilesSupported();
		List<Mpeg4Profile> mpeg4Profiles = new ArrayList<>();
		if (soapProfiles != null) {
			for (org.pellatec.ver10.schema.Mpeg4Profile soapProfile : soapProfiles) {
				// Each schema profile maps to the enum constant of the same name, so schema [SP,
				// ASP] gives [SP, ASP]. A schema constant matching neither case falls through the
				// switch and adds nothing to the list.
				switch (soapProfile) {
				case SP:
					mpeg4Profiles.add(Mpeg4Profile.SP);
					break;
				case ASP:
					mpeg4Profiles.add(Mpeg4Profile.ASP);
					break;
				}
			}
		}

		return new Mpeg4OptionsImpl(resolutions, framerate, encodingInterval, govLength, mpeg4Profiles);
	}

	private static Mpeg4OptionsImpl fromSoapExtension(org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions) {
		// Returns null when there is no extension, so this method does not depend on the caller
		// having checked first.
		if (soapOptions.getExtension() == null) {
			return null;
		}
		
		Mpeg4Options2 soapMpeg4Ext = soapOptions.getExtension().getMPEG4();
		if (soapMpeg4Ext == null) {
			return null;
		}
		
		// The extension type is accepted as an Mpeg4Options by the base converter. It returns
		// non-null here because soapMpeg4Ext was checked, so setting bitrateRange below is always
		// on a real object.
		Mpeg4OptionsImpl mpeg4Options = fromSoap(soapMpeg4Ext);
		
		IntRangeImpl bitrateRange = IntRangeImpl.fromSoap(soapMpeg4Ext.getBitrateRange());

		mpeg4Options.bitrateRange = bitrateRange;
		
		return mpeg4Options;
	}
}
