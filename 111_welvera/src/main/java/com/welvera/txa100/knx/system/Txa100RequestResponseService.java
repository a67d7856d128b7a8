package com.welvera.txa100.knx.system;

import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

/**
 * Service which allows to receive responses from the KNX media.
 */
public interface Txa100RequestResponseService {

  /**
   * Sends a request and waits for its response.
   *
   * @param cemi the request.
   * @return the response.
   * @throws RequestResponseException if any problem occurs sending the request or waiting for the
   *         response.
   */
  cEMI dataRequest(L_Data_cEMI cemi) throws RequestResponseException;

  /**
   * Sends a request and waits for its response.
   *
   * @param cemi the request.
   * @param timeout the timeout value to wait for the response.
   * @return the response.
   * @throws RequestResponseException if any problem occurs sending the request or waiting for the
   *         response.
   */
  cEMI dataRequest(L_Data_cEMI cemi, long timeout) throws RequestResponseException;

  /**
   * @return the timeout used to wait for a response.
   */
  long getWaitForResponseTimeout();


}
