/*
 * Builds JPEG encoder options from a SOAP VideoEncoderConfigurationOptions message. The public
 * fromSoap first tries the extension's JPEG block, which also carries a bitrate range. Only if
 * that gives null does it fall back to the plain JPEG block, and that result leaves the bitrate
 * range null. Both paths share the private converter that copies resolutions, frame rate and
 * encoding interval. The extension path then writes the bitrate field directly on the object it
 * gets back.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.IntRange;
import com.zalnoren.mbs.services.onvif.data.Resolution;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions;

import java.util.ArrayList;
import java.util.List;

import org.pellatec.ver10.schema.JpegOptions;
import org.pellatec.ver10.schema.JpegOptions2;
import org.pellatec.ver10.schema.VideoResolution;

/**
 * An implementation of the {@link VideoEncoderConfigurationOptions.JpegOptions}
 * interface which keeps the optional configuration of the JPEG video codec.
 */
public class JpegOptionsImpl implements VideoEncoderConfigurationOptions.JpegOptions {
	private List<Resolution> resolutions;
	private IntRange framerateRange;
	private IntRange encodingIntervalRange;
	/**
	 * Not set by the constructor and only assigned by fromSoapExtension, so it stays null for
	 * objects built from the plain JPEG block or through the constructor.
	 */
	private IntRange bitrateRange;
	
	public JpegOptionsImpl(List<Resolution> resolutions, IntRange framerateRange, IntRange encodingIntervalRange) {
		this.resolutions = resolutions;
		this.framerateRange = framerateRange;
		this.encodingIntervalRange = encodingIntervalRange;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<Resolution> getResolutionsAvailable() {
		return resolutions;
	}

	/**
	 * {@inheritDoc}
	 */
	public IntRange getFramerateRange() {
		return framerateRange;
	}

	/**
	 * {@inheritDoc}
	 */
	public IntRange getEncodingIntervalRange() {
		return encodingIntervalRange;
	}

	/**
	 * {@inheritDoc}
	 */
	public IntRange getBitrateRange() {
		return bitrateRange;
	}

	/**
	 * Extension data wins, and a non-null result from it skips the base JPEG block entirely. The
	 * result is null when neither block exists, and soapOptions itself must be non-null.
	 */
	public static JpegOptionsImpl fromSoap(org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions) {
		JpegOptionsImpl jpegOptions = null;
		
		if (soapOptions.getExtension() != null) {
			jpegOptions = fromSoapExtension(soapOptions);
		}

		if (jpegOptions == null) {
			JpegOptions soapJPEG = soapOptions.getJPEG();
			jpegOptions = fromSoap(soapJPEG);
		}
		
		return jpegOptions;
	}
	
	private static JpegOptionsImpl fromSoap(JpegOptions soapJPEG) {
		if (soapJPEG == null) {
			return null;
		}
		List<VideoResolution> soapResolutions = soapJPEG.getResolutionsAvailable();
		// A missing resolution list becomes an empty list rather than null.
		List<Resolution> resolutions = new ArrayList<>();
		if (soapResolutions != null) {
			for (VideoResolution soapResolution : soapResolutions) {
				resolutions.add(new Resolution(soapResolution.getWidth(), soapResolution.getHeight()));
			}
		}
		IntRangeImpl framerate = IntRangeImpl.fromSoap(soapJPEG.getFrameRateRange());
		IntRangeImpl encodingInterval = IntRangeImpl.fromSoap(soapJPEG.getEncodingIntervalRange());

		return new JpegOptionsImpl(resolutions, framerate, encodingInterval);
	}

	private static JpegOptionsImpl fromSoapExtension(org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions) {
		if (soapOptions.getExtension() == null) {
			return null;
		}

		JpegOptions2 soapJpegExt = soapOptions.getExtension().getJPEG();
		if (soapJpegExt == null) {
			return null;
		}

		// This call compiles only because JpegOptions2 is a JpegOptions, which lets the base
		// converter be reused. The result is non-null because soapJpegExt was checked above, so
		// the field write below cannot hit null.
		JpegOptionsImpl options = fromSoap(soapJpegExt);

		IntRangeImpl bitrateRange = IntRangeImpl.fromSoap(soapJpegExt.getBitrateRange());

		options.bitrateRange = bitrateRange;

		return options;
	}

}
