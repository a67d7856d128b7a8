/*
 * Single-entry defaults that GenericHelper returns when a camera has an image or video URL but no
 * format or protocol property. Resolutions have no default.
 */
package com.zalnoren.mbs.impl.services.cameras.generic;

public interface GenericDriverConstants {
    public static final String[] DEFAULT_IMAGE_FORMATS = 
        new String[] { "jpeg" };

    public static final String[] DEFAULT_IMAGE_PROTOCOL = 
        new String[] { "http" };

    public static final String[] DEFAULT_VIDEO_FORMATS = 
        new String[] { "mjpeg" };

    public static final String[] DEFAULT_VIDEO_PROTOCOL = 
        new String[] { "http" };
}
