/*
 * Wraps a SOAP video encoder options object in the VideoEncoderConfigurationOptions interface. The
 * static fromSoap converts the quality range and each codec's options through the matching Impl
 * converters, then hands all four results to the private constructor. The JPEG, MPEG-4 and H.264
 * converters each receive the whole SOAP object, not a sub-part. There are no setters, so the
 * getters return what fromSoap stored.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.services.onvif.data.IntRange;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationOptions;

public class VideoEncoderConfigurationOptionsImpl implements
		VideoEncoderConfigurationOptions {

	private IntRange qualityRange;
	
	private JpegOptions jpegOptions;
	private Mpeg4Options mpeg4Options;
	private H264Options h264Options;

	/**
	 * Private, so fromSoap is the only way to build an instance.
	 */
	private VideoEncoderConfigurationOptionsImpl(IntRange qualityRange,
			JpegOptions jpegOptions, Mpeg4Options mpeg4Options,
			H264Options h264Options) {
		super();
		this.qualityRange = qualityRange;
		this.jpegOptions = jpegOptions;
		this.mpeg4Options = mpeg4Options;
		this.h264Options = h264Options;
	}

	@Override
	public IntRange getQualityRange() {
		return qualityRange;
	}

	@Override
	public VideoEncoderConfigurationOptions.JpegOptions getJpegOptions() {
		return jpegOptions;
	}

	@Override
	public VideoEncoderConfigurationOptions.Mpeg4Options getMpeg4Options() {
		return mpeg4Options;
	}

	@Override
	public VideoEncoderConfigurationOptions.H264Options getH264Options() {
		return h264Options;
	}

	public static VideoEncoderConfigurationOptionsImpl fromSoap(
			org.pellatec.ver10.schema.VideoEncoderConfigurationOptions soapOptions) {
		// A null soapOptions throws NullPointerException here, before any codec conversion runs.
		IntRange qRange = IntRangeImpl.fromSoap(soapOptions.getQualityRange());
		JpegOptions jpegOpts = JpegOptionsImpl.fromSoap(soapOptions);
		Mpeg4Options mpegOpts = Mpeg4OptionsImpl.fromSoap(soapOptions);
		H264Options h264Opts = H264OptionsImpl.fromSoap(soapOptions);
		VideoEncoderConfigurationOptionsImpl options = new VideoEncoderConfigurationOptionsImpl(qRange, jpegOpts, mpegOpts, h264Opts);
		return options;
	}
	
}
