/*
 * Holds one media profile's settings in public fields that callers fill in and read directly.
 * Defaults of null, -1 and false mark values not yet set. The videoEncoderConfiguration and
 * ptzConfiguration flags decide which groups toString and profileToString print. cloneProfile
 * yields a field-by-field copy flagged as cloned.
 */
package com.zalnoren.mbs.impl.services.cameras.onvif;

public class Profile {
    public String id = null;
    public String name = null;
        
    public int width = -1;
    public int height = -1;
    public String encoding = null;
    public float quality = -1;
    
    /**
     * cloneProfile sets this on each copy; otherwise it stays false unless a caller assigns it.
     */
    public boolean cloned = false;
    
    // =============================================
    // Video configuration
    // =============================================
    public boolean videoEncoderConfiguration = false;    
    public String videoToken = null;
    public String videoName = null;
    /**
     * Numeric-looking settings such as use count, port and TTL are kept as strings, so no parsing
     * or range check happens here.
     */
    public String videoUseCount = null;
    public String videoMulticastType = null;
    public String videoMulticastIP4Address = null;
    public String videoMulticastPort = null;
    public String videoMulticastTTL = null;
    public String videoMulticastAutoStart = null;
    /**
     * Gates the printing of rateControlFPS in profileToString.
     */
    public boolean rateControl = false;
    public String rateControlFPS = null;
    public String rateControlEI = null;
    public String rateControlBL = null;
    
    // =============================================
    // PTZ configuration
    // =============================================
    public boolean ptzConfiguration = false;
    public boolean panTiltRelativeSupport = false;
    public boolean zoomRelativeSupport = false;
    // pan/tilt
    public boolean panTiltRange = false;
    /**
     * Limits start at -1..1, and profileToString prints them whenever ptzConfiguration is true,
     * whether or not panTiltRange is set.
     */
    public double panTiltXMin = -1;  
    public double panTiltXMax = 1;
    public double panTiltYMin = -1;  
    public double panTiltYMax = 1;    
    // zoom
    public boolean zoomRange = false;
    public double zoomXMin = -1;  
    public double zoomXMax = 1;  

    @Override
    public String toString() {
      // Example: id p0, H264, 1920x1080, quality 5, pan/tilt range only gives "p0:
      // H264@1920x1080(5.0) PT: true Z: false"; with both flags false it gives "p0:novideo noptz".
      String videoInfo = videoEncoderConfiguration ? " "+encoding + "@" + width + "x" + height + "(" + quality + ")" : "novideo";
      String ptzInfo = ptzConfiguration ? "PT: " + panTiltRange + " Z: " + zoomRange : "noptz";
      return id + ":" + videoInfo + " " + ptzInfo;
    }

    /**
     * Multi-line dump with CRLF line ends; video details appear only when
     * videoEncoderConfiguration is true, and fps only when rateControl is true as well.
     */
    public String profileToString() {
      StringBuffer sb = new StringBuffer();
      sb.append("id: ").append(id).append("\r\n");
      sb.append(" videoEncoderConfiguration: ").append(videoEncoderConfiguration).append("\r\n");
      if (videoEncoderConfiguration) {
        sb.append("   videoToken: ").append(videoToken).append("\r\n");
        sb.append("   encoding: ").append(encoding).append("\r\n");
        sb.append("   width: ").append(width).append("\r\n");
        sb.append("   height: ").append(height).append("\r\n");    
        if (rateControl) {
          sb.append("   fps: ").append(rateControlFPS).append("\r\n");  
        }
      }
      sb.append(" ptzConfiguration: ").append(ptzConfiguration).append("\r\n");
      if (ptzConfiguration) {
        sb.append("   panTiltRelative: ").append(panTiltRelativeSupport).append("\r\n");  
        sb.append("   panTiltRange: ").append(panTiltRange).append("\r\n");
        sb.append("     panTiltX: ").append(panTiltXMin).append("..").append(panTiltXMax).append("\r\n");
        sb.append("     panTiltY: ").append(panTiltYMin).append("..").append(panTiltYMax).append("\r\n");
        
        sb.append("   zoomRelative: ").append(zoomRelativeSupport).append("\r\n");  
        sb.append("   zoomRange: ").append(zoomRange).append("\r\n");
        sb.append("     zoomX: ").append(zoomXMin).append("..").append(zoomXMax).append("\r\n");         
      }
      return sb.toString();
    }

    /**
     * Copies values one by one into a new Profile; strings are shared, which Java's immutable
     * String makes harmless. A null argument throws NullPointerException at the first field read.
     */
    public static Profile cloneProfile(Profile o) {
      Profile n = new Profile();
      n.id = o.id;
      n.name = o.name;
        
      n.width = o.width;
      n.height = o.height;
      n.encoding = o.encoding;
      n.quality = o.quality;
      
      n.videoEncoderConfiguration = o.videoEncoderConfiguration;    
      n.videoToken = o.videoToken;
      n.videoName = o.videoName;
      n.videoUseCount = o.videoUseCount;
      n.videoMulticastType = o.videoMulticastType;
      n.videoMulticastIP4Address = o.videoMulticastIP4Address;
      n.videoMulticastPort = o.videoMulticastPort;
      n.videoMulticastTTL = o.videoMulticastTTL;
      n.videoMulticastAutoStart = o.videoMulticastAutoStart;
                
      n.ptzConfiguration = o.ptzConfiguration;
      n.panTiltRelativeSupport = o.panTiltRelativeSupport;
      n.zoomRelativeSupport = o.zoomRelativeSupport;
      n.panTiltRange = o.panTiltRange;
      n.panTiltXMin = o.panTiltXMin;  
      n.panTiltXMax = o.panTiltXMax;
      n.panTiltYMin = o.panTiltYMin;  
      n.panTiltYMax = o.panTiltYMax;   
      n.zoomRange = o.zoomRange;
      n.zoomXMin = o.zoomXMin;  
      n.zoomXMax = o.zoomXMax;  
      
      // Only the copy is flagged; the source's cloned field is left as it was.
      n.cloned = true; 
      
      return n;
    }

}
