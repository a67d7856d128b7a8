/*
 * Converts video encoder configurations between the SOAP schema classes and the internal data
 * objects in both directions, and maps a streaming protocol onto a SOAP transport. fromSoap reads
 * each SOAP sub-object and feeds its values into a VideoEncoderConfigurationBuilder before
 * building. toSoap creates new SOAP objects field by field and leaves out optional parts that are
 * null. Enums are mapped case by case, and a value with no matching case is dropped rather than
 * reported. Session timeouts pass through DurationImpl and are held internally as whole seconds.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.DurationImpl;
import com.zalnoren.mbs.services.onvif.data.H264Profile;
import com.zalnoren.mbs.services.onvif.data.Mpeg4Profile;
import com.zalnoren.mbs.services.onvif.data.StreamingProtocol;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfiguration;
import com.zalnoren.mbs.services.onvif.data.VideoEncoderConfigurationBuilder;

import java.math.BigDecimal;

import javax.xml.datatype.Duration;

import org.pellatec.ver10.schema.H264Configuration;
import org.pellatec.ver10.schema.IPAddress;
import org.pellatec.ver10.schema.IPType;
import org.pellatec.ver10.schema.Mpeg4Configuration;
import org.pellatec.ver10.schema.MulticastConfiguration;
import org.pellatec.ver10.schema.Transport;
import org.pellatec.ver10.schema.TransportProtocol;
import org.pellatec.ver10.schema.VideoEncoding;
import org.pellatec.ver10.schema.VideoRateControl;
import org.pellatec.ver10.schema.VideoResolution;

/**
 * This class converts SOAP objects into internal data transfer objects and vice versa
 */
public class MediaUtil {

    /**
     * Blocks instantiation, since every member is a static conversion helper with no state.
     */
    private MediaUtil() {
    }

    /**
     * Converts a SOAP video encoder configuration object into an internal data transfer object
     * @param soapConfig SOAP Video encoder configuration
     * @return Video encoder configuration
     */
    public static VideoEncoderConfiguration fromSoap(org.pellatec.ver10.schema.VideoEncoderConfiguration soapConfig) {
    	// A null input gives a null result instead of an exception, so an absent SOAP
    	// configuration can be passed straight through.
    	if (soapConfig == null) {
    		return null;
    	}
        VideoEncoderConfiguration.Encoding encoding;
        // Switching on a null encoding throws NullPointerException. Any encoding without its own
        // case falls back to JPEG, so the builder always receives a non-null encoding.
        switch (soapConfig.getEncoding()) {
            case JPEG:
                encoding = VideoEncoderConfiguration.Encoding.JPEG;
                break;
            case H_264:
                encoding = VideoEncoderConfiguration.Encoding.H264;
                break;
            case MPEG_4:
                encoding = VideoEncoderConfiguration.Encoding.MPEG4;
                break;
            default:
                encoding = VideoEncoderConfiguration.Encoding.JPEG;
                break;
        }

        // The resolution is read without a null check, so the SOAP configuration must carry one or
        // this call throws NullPointerException.
        VideoEncoderConfigurationBuilder builder = new VideoEncoderConfigurationBuilder(
                soapConfig.getToken(),
                soapConfig.getName(),
                soapConfig.getUseCount(),
                encoding,
                soapConfig.getResolution().getWidth(),
                soapConfig.getResolution().getHeight(),
                soapConfig.getQuality());
        // Rate control is also required here, because its getters are called directly on the
        // returned object.
        VideoRateControl soapRateControl = soapConfig.getRateControl();
        builder.rateControl(soapRateControl.getFrameRateLimit(), soapRateControl.getEncodingInterval(),
                soapRateControl.getBitrateLimit());

        // The MPEG4 block is optional. When it is present but its profile is neither SP nor ASP,
        // no case matches and the whole block, GOV length included, is left off the builder.
        Mpeg4Configuration mpeg4Configuration = soapConfig.getMPEG4();
        if (mpeg4Configuration != null) {
            switch (mpeg4Configuration.getMpeg4Profile()) {
                case SP:
                    builder.mpeg4Configuration(mpeg4Configuration.getGovLength(), Mpeg4Profile.SP);
                    break;
                case ASP:
                    builder.mpeg4Configuration(mpeg4Configuration.getGovLength(), Mpeg4Profile.ASP);
                    break;
            }
        }

        // Same rule as for MPEG4: only the four listed profiles produce an H264 configuration, and
        // any other profile drops the block.
        H264Configuration h264Configuration = soapConfig.getH264();
        if (h264Configuration != null) {
            switch (h264Configuration.getH264Profile()) {
                case BASELINE:
                    builder.h264Configuration(h264Configuration.getGovLength(), H264Profile.BASELINE);
                    break;
                case MAIN:
                    builder.h264Configuration(h264Configuration.getGovLength(), H264Profile.MAIN);
                    break;
                case EXTENDED:
                    builder.h264Configuration(h264Configuration.getGovLength(), H264Profile.EXTENDED);
                    break;
                case HIGH:
                    builder.h264Configuration(h264Configuration.getGovLength(), H264Profile.HIGH);
                    break;
            }
        }

        // The multicast block and its address are dereferenced unchecked, so both are required. An
        // address type other than IPv4 or IPv6 leaves the address null, and it is passed to the
        // builder with the port, TTL and auto-start flag anyway.
        MulticastConfiguration multicastConfiguration = soapConfig.getMulticast();
        IPAddress soapAddress = multicastConfiguration.getAddress();
        com.zalnoren.mbs.services.onvif.data.IPAddress address = null;
        switch (soapAddress.getType()) {
            case I_PV_4:
                address = new com.zalnoren.mbs.services.onvif.data.IPAddress(
                        com.zalnoren.mbs.services.onvif.data.IPAddress.Type.IP_V4, soapAddress.getIPv4Address());
                break;
            case I_PV_6:
                address = new com.zalnoren.mbs.services.onvif.data.IPAddress(
                        com.zalnoren.mbs.services.onvif.data.IPAddress.Type.IP_V6, soapAddress.getIPv6Address());
                break;
        }
        builder.multicastConfiguration(address, multicastConfiguration.getPort(),
                multicastConfiguration.getTTL(), multicastConfiguration.isAutoStart());

        Duration soapDuration = soapConfig.getSessionTimeout();
        // The SOAP Duration is reduced to a count of seconds, which is the form that toSoap reads
        // back through getSessionTimeout.
        builder.sessionTimeout(DurationImpl.toSeconds(soapDuration));

        VideoEncoderConfiguration videoEncoderConfiguration = builder.build();
        return videoEncoderConfiguration;
    }

    /**
     * Converts a video encoder configuration object into SOAP data transfer object
     * @param videoConfig Video encoder configuration object
     * @return SOAP video encoder configuration
     */
    public static org.pellatec.ver10.schema.VideoEncoderConfiguration toSoap(VideoEncoderConfiguration videoConfig) {
        // Unlike fromSoap, there is no null guard here, so a null argument throws
        // NullPointerException at the first getter.
        org.pellatec.ver10.schema.VideoEncoderConfiguration soapConfig = new org.pellatec.ver10.schema.VideoEncoderConfiguration();
        soapConfig.setToken(videoConfig.getToken());
        soapConfig.setName(videoConfig.getName());
        soapConfig.setUseCount(videoConfig.getUseCount());

        // Each of the three internal encodings maps to its SOAP counterpart. A value with no case
        // leaves the SOAP encoding unset.
        switch (videoConfig.getEncoding()) {
            case JPEG:
                soapConfig.setEncoding(VideoEncoding.JPEG);
                break;
            case H264:
                soapConfig.setEncoding(VideoEncoding.H_264);
                break;
            case MPEG4:
                soapConfig.setEncoding(VideoEncoding.MPEG_4);
                break;
        }

        // The resolution is always written, so the internal configuration must hold a non-null
        // resolution.
        VideoResolution soapResolution = new VideoResolution();
        soapResolution.setWidth(videoConfig.getResolution().getWidth());
        soapResolution.setHeight(videoConfig.getResolution().getHeight());
        soapConfig.setResolution(soapResolution);

        soapConfig.setQuality(videoConfig.getQuality());

        // Rate control is optional in this direction, and a null value leaves the SOAP field
        // unset.
        if (videoConfig.getRateControl() != null) {
            VideoRateControl soapRateControl = new VideoRateControl();
            soapRateControl.setFrameRateLimit(videoConfig.getRateControl().getFramerateLimit());
            soapRateControl.setEncodingInterval(videoConfig.getRateControl().getEncodingInterval());
            soapRateControl.setBitrateLimit(videoConfig.getRateControl().getBitrateLimit());
            soapConfig.setRateControl(soapRateControl);
        }

        VideoEncoderConfiguration.Mpeg4Configuration mpeg4 = videoConfig.getMpeg4Configuration();
        if (mpeg4 != null) {
            Mpeg4Configuration soapMpeg4Configuration = new Mpeg4Configuration();
            // The GOV length is copied before the profile is mapped. An unmatched profile still
            // attaches the MPEG4 block, but with no profile set.
            soapMpeg4Configuration.setGovLength(mpeg4.getGovLength());
            switch (videoConfig.getMpeg4Configuration().getProfile()) {
                case SP:
                    soapMpeg4Configuration.setMpeg4Profile(org.pellatec.ver10.schema.Mpeg4Profile.SP);
                    break;
                case ASP:
                    soapMpeg4Configuration.setMpeg4Profile(org.pellatec.ver10.schema.Mpeg4Profile.ASP);
                    break;
            }
            soapConfig.setMPEG4(soapMpeg4Configuration);
        }

        VideoEncoderConfiguration.H264Configuration h264Config = videoConfig.getH264Configuration();
        if (h264Config != null) {
            H264Configuration h264Configuration = new H264Configuration();
            // As with MPEG4, the block is attached even when the profile matches none of the four
            // cases, and in that case its profile stays unset.
            h264Configuration.setGovLength(h264Config.getGovLength());
            switch (videoConfig.getH264Configuration().getProfile()) {
                case BASELINE:
                    h264Configuration.setH264Profile(org.pellatec.ver10.schema.H264Profile.BASELINE);
                    break;
                case MAIN:
                    h264Configuration.setH264Profile(org.pellatec.ver10.schema.H264Profile.MAIN);
                    break;
                case EXTENDED:
                    h264Configuration.setH264Profile(org.pellatec.ver10.schema.H264Profile.EXTENDED);
                    break;
                case HIGH:
                    h264Configuration.setH264Profile(org.pellatec.ver10.schema.H264Profile.HIGH);
                    break;
            }
            soapConfig.setH264(h264Configuration);
        }

        // Multicast is optional. When it is present, its IP address object must be non-null,
        // because its type is switched on.
        if (videoConfig.getMulticastConfiguration() != null) {
            MulticastConfiguration multicastConfiguration = new MulticastConfiguration();
            multicastConfiguration.setPort(videoConfig.getMulticastConfiguration().getPort());
            multicastConfiguration.setTTL(videoConfig.getMulticastConfiguration().getTtl());
            multicastConfiguration.setAutoStart(videoConfig.getMulticastConfiguration().getAutoStart());
            IPAddress soapAddress = new IPAddress();
            com.zalnoren.mbs.services.onvif.data.IPAddress ipAddress =
                    videoConfig.getMulticastConfiguration().getIPAddress();
            // An address type with no case gives a SOAP address with neither a type nor an
            // address, and it is still attached to the multicast block.
            switch (ipAddress.getType()) {
                case IP_V4:
                    soapAddress.setType(IPType.I_PV_4);
                    soapAddress.setIPv4Address(ipAddress.getAddress());
                    break;
                case IP_V6:
                    soapAddress.setType(IPType.I_PV_6);
                    soapAddress.setIPv6Address(ipAddress.getAddress());
                    break;
            }
            multicastConfiguration.setAddress(soapAddress);
            soapConfig.setMulticast(multicastConfiguration);
        }

        int seconds = videoConfig.getSessionTimeout();
        // Zero or negative second counts leave the session timeout unset. For example, 30 becomes
        // a DurationImpl built from BigDecimal 30.
        if (seconds > 0) {
            Duration soapDuration = new DurationImpl(new BigDecimal(seconds));
            soapConfig.setSessionTimeout(soapDuration);
        }
        return soapConfig;
    }

    /**
     * Converts streaming protocol object into SOAP one
     * @param transportProtocol Streaming protocol
     * @return SOAP transport protocol
     */
    public static Transport toSoap(StreamingProtocol transportProtocol) {
        // Only the protocol field of the Transport is filled in. A null protocol throws
        // NullPointerException at the switch.
        Transport soapTransport = new Transport();
        switch (transportProtocol) {
            case HTTP:
                soapTransport.setProtocol(TransportProtocol.HTTP);
                break;
            case RTSP:
                soapTransport.setProtocol(TransportProtocol.RTSP);
                break;
            case UDP:
                soapTransport.setProtocol(TransportProtocol.UDP);
                break;
        }
        return soapTransport;
    }
}
