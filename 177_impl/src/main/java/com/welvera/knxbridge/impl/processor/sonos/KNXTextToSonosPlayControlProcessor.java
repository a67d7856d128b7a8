/*
 * Turns track metadata into a text value for the KNX bus: setDptValue takes the title from a
 * TrackMetaInfo and passes it to the superclass, which sets the datapoint value. Writing values
 * back to a functional item property is a no-op here. The processor also reports that repeated
 * events arriving in a short period must not be skipped.
 */
package com.welvera.knxbridge.impl.processor.sonos;

import com.welvera.knxbridge.processor.GenericProcessor;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.mbs.services.sonos.da.items.TrackMetaInfo;

/**
 * Send the title of the current song inside the KNX bus. In particular, the "title" field is
 * used .
 * 
 * 
 */
public class KNXTextToSonosPlayControlProcessor extends GenericProcessor {
  // -------------------------------------------------------------
  // Private Constant
  // -------------------------------------------------------------
  private static final String UNKNOWN_SONG_TITLE = "<UNKNOWN-TITLE>";

  // -------------------------------------------------------------
  // Instrumentation
  // -------------------------------------------------------------

  /**
   * Constructor
   */
  public KNXTextToSonosPlayControlProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver, FunctionalItemAdminSpi functionalItemAdminSpi) {
    super(configuration, knxDriver, functionalItemAdminSpi);

  }

  /**
   * Boolean.FALSE is auto-unboxed to false.
   */
  public boolean skipNewEventsInShortPeriod() {
    // send all events even if they have been already received
    return Boolean.FALSE;
  }

  protected void setFiPropertyValue(Object object, FunctionalItem outboundFI, String fiProperty, boolean isDefaultState) {
    // not needed
  }

  @Override
  protected void setDptValue(Object obj, boolean isDefaultState) {
    // Only TrackMetaInfo is handled, and only its title reaches the bus; other objects are logged
    // instead.
    if (obj instanceof TrackMetaInfo) {
      TrackMetaInfo info = (TrackMetaInfo) obj;
      String titleStr = info.getTitle();
      // A null title is replaced by the placeholder so that a string is always passed on.
      if (titleStr == null) {
        titleStr = UNKNOWN_SONG_TITLE;
      }
      super.setDptValue(titleStr, isDefaultState);
    } else {
      // Nothing is sent for an unexpected type; the error is logged with the group address and the
      // datapoint type.
      logDptValueException(configuration.getKnxGroupAddressString(), datapoint.getType(), new IllegalArgumentException(
          "Unexpected Functional Item property Value. Expected= " + TrackMetaInfo.class.getName() + " .Found= " + obj));
    }
  }
}
