/*
 * Validates an IpServer by checking only its UDP port against the bounds 1 and 65535.
 */
package com.welvera.knx.system.api.validation;

import com.welvera.knx.system.api.IpServer;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.Validator;

/**
 * Validator of the configuration object of the IP layer server.
 */
public class IpServerValidator implements Validator<IpServer> {

  @Override
  public void validate(IpServer obj) {
    checkPortNumber(obj.getUdpPort());
  }

  private void checkPortNumber(long port) {
    // Port 0, the default of a no-argument IpServer, is below the lower bound.
    Preconditions.getInstance().checkRange("port", (int) port, 1, 65_535);
  }

}
