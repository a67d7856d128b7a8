/*
 * Holds the PTZ configuration options as plain Java lists and a timeout range, built either
 * directly through the constructor or from a SOAP PTZConfigurationOptions object by fromSoap.
 * fromSoap reads each coordinate space from the SOAP PTZSpaces, converts it with PtzUtil into
 * Space1D or Space2D lists, turns the timeout bounds into an IntRangeImpl and hands everything to
 * the constructor. Values are set only in the constructor and read back through the getters.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import com.zalnoren.mbs.impl.services.onvif.PtzUtil;
import com.zalnoren.mbs.services.onvif.data.IntRange;
import com.zalnoren.mbs.services.onvif.data.PtzConfigurationOptions;
import com.zalnoren.mbs.services.onvif.data.Space1D;
import com.zalnoren.mbs.services.onvif.data.Space2D;

import java.util.List;

import org.pellatec.ver10.schema.PTZConfigurationOptions;
import org.pellatec.ver10.schema.PTZSpaces;

public class PtzConfigurationOptionsImpl implements PtzConfigurationOptions {

  private List<Space2D> absolutePantTiltPositionSpace;
  private List<Space1D> absoluteZoomPositionSpace;
  private List<Space2D> relativePanTiltTranslationSpace;
  private List<Space1D> relativeZoomTranslationSpace;
  private List<Space2D> continuousPanTiltVelocitySpace;
  private List<Space1D> continuousZoomVelocitySpace;
  private IntRange ptzTimeout;
  private List<Space1D> panTiltSpeedSpace;
  private List<Space1D> zoomSpeedSpace;

  /**
   * The timeout range comes last here although its field is declared before the two speed spaces,
   * so positional callers must follow this parameter order. Each list is stored as the given
   * reference, so later changes made by the caller show through the getters.
   */
  public PtzConfigurationOptionsImpl(List<Space2D> absolutePantTiltPositionSpace,
      List<Space1D> absoluteZoomPositionSpace, List<Space2D> relativePanTiltTranslationSpace,
      List<Space1D> relativeZoomTranslationSpace, List<Space2D> continuousPanTiltVelocitySpace,
      List<Space1D> continuousZoomVelocitySpace, List<Space1D> panTiltSpeedSpace,
      List<Space1D> zoomSpeedSpace, IntRange ptzTimeout) {
    this.absolutePantTiltPositionSpace = absolutePantTiltPositionSpace;
    this.absoluteZoomPositionSpace = absoluteZoomPositionSpace;
    this.relativePanTiltTranslationSpace = relativePanTiltTranslationSpace;
    this.relativeZoomTranslationSpace = relativeZoomTranslationSpace;
    this.continuousPanTiltVelocitySpace = continuousPanTiltVelocitySpace;
    this.continuousZoomVelocitySpace = continuousZoomVelocitySpace;
    this.panTiltSpeedSpace = panTiltSpeedSpace;
    this.zoomSpeedSpace = zoomSpeedSpace;
    this.ptzTimeout = ptzTimeout;
  }

  public List<Space2D> getAbsolutePantTiltPositionSpace() {
    return absolutePantTiltPositionSpace;
  }

  public List<Space1D> getAbsoluteZoomPositionSpace() {
    return absoluteZoomPositionSpace;
  }

  public List<Space2D> getRelativePanTiltTranslationSpace() {
    return relativePanTiltTranslationSpace;
  }

  public List<Space1D> getRelativeZoomTranslationSpace() {
    return relativeZoomTranslationSpace;
  }

  public List<Space2D> getContinuousPanTiltVelocitySpace() {
    return continuousPanTiltVelocitySpace;
  }

  public List<Space1D> getContinuousZoomVelocitySpace() {
    return continuousZoomVelocitySpace;
  }

  public List<Space1D> getPanTiltSpeedSpace() {
    return panTiltSpeedSpace;
  }

  public List<Space1D> getZoomSpeedSpace() {
    return zoomSpeedSpace;
  }

  public IntRange getPtzTimeout() {
    return ptzTimeout;
  }

  /**
   * Expects soapOptions, its spaces and its PTZ timeout to be non-null, since all three are
   * dereferenced without checks. Pan/tilt position, translation and velocity spaces go through
   * fromSoapSpace2D, while zoom spaces and both speed spaces are one-dimensional and go through
   * fromSoapSpace1D.
   */
  public static PtzConfigurationOptionsImpl fromSoap(PTZConfigurationOptions soapOptions) {
    PTZSpaces soapSpaces = soapOptions.getSpaces();
    List<Space2D> absolutePantTiltPositionSpace =
        PtzUtil.fromSoapSpace2D(soapSpaces.getAbsolutePanTiltPositionSpace());
    List<Space1D> absoluteZoomPositionSpace =
        PtzUtil.fromSoapSpace1D(soapSpaces.getAbsoluteZoomPositionSpace());
    List<Space2D> relativePanTiltTranslationSpace =
        PtzUtil.fromSoapSpace2D(soapSpaces.getRelativePanTiltTranslationSpace());
    List<Space1D> relativeZoomTranslationSpace =
        PtzUtil.fromSoapSpace1D(soapSpaces.getRelativeZoomTranslationSpace());
    List<Space2D> continuousPanTiltVelocitySpace =
        PtzUtil.fromSoapSpace2D(soapSpaces.getContinuousPanTiltVelocitySpace());
    List<Space1D> continuousZoomVelocitySpace =
        PtzUtil.fromSoapSpace1D(soapSpaces.getContinuousZoomVelocitySpace());
    List<Space1D> panTiltSpeedSpace =
        PtzUtil.fromSoapSpace1D(soapSpaces.getPanTiltSpeedSpace());
    List<Space1D> zoomSpeedSpace =
        PtzUtil.fromSoapSpace1D(soapSpaces.getZoomSpeedSpace());

    // DurationImpl.toSeconds turns each bound of the SOAP timeout range into an int. The resulting
    // pair becomes the IntRange exactly as given, with no reordering of min and max.
    int ptzTimeoutMin = DurationImpl.toSeconds(soapOptions.getPTZTimeout().getMin());
    int ptzTimeoutMax = DurationImpl.toSeconds(soapOptions.getPTZTimeout().getMax());
    IntRange ptzTimeout = new IntRangeImpl(ptzTimeoutMin, ptzTimeoutMax);
    return new PtzConfigurationOptionsImpl(absolutePantTiltPositionSpace,
        absoluteZoomPositionSpace, relativePanTiltTranslationSpace, relativeZoomTranslationSpace,
        continuousPanTiltVelocitySpace, continuousZoomVelocitySpace, panTiltSpeedSpace,
        zoomSpeedSpace, ptzTimeout);
  }
}
