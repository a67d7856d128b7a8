/*
 * Decides whether a received frame answers a given pending request.
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

public interface RequestResponseMatcher {

  boolean match(cEMI request, cEMI response);
}
