/*
 * Declares a single accessor for a list of reference parameter strings.
 */
package com.zalnoren.mbs.impl.services.onvif.data;

import java.util.List;

public interface ReferenceParameterizied {

    List<String> getReferenceParameters();
}
