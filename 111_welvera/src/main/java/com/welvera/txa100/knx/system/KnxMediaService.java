package com.welvera.txa100.knx.system;

import com.welvera.easy.address.model.IndividualAddress;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService;

/**
 * Interface to the KNX communication media service.
 */
public interface KnxMediaService {

  /**
   * Connects the KNX media.
   *
   * @throws KnxMediaServiceException in case of problems during the operation.
   */
  void connect() throws KnxMediaServiceException;

  /**
   * Releases the KNX media.
   *
   * @throws KnxMediaServiceException in case of problems during the operation.
   */
  void disconnect() throws KnxMediaServiceException;

  /**
   * Returns whether the KNX media is connected.
   *
   * @return <code>true</code> if connected, otherwise <code>false</code>.
   */
  boolean isConnected();


  /**
   * Resets the KNX communication media.
   *
   * @throws KnxMediaServiceException if the reset fails.
   */
  void reset() throws KnxMediaServiceException;

  /**
   * @param state the new connection state.
   * @throws KnxMediaServiceException if changing the state fails.
   */
  void setKnxConnectionState(boolean state) throws KnxMediaServiceException;

  /**
   * @return the physical address.
   */
  IndividualAddress getPhysicalAddress();

  /**
   * @param cemi the CEMI to send.
   * @return the result of the request.
   * @throws KnxMediaServiceException if any problem occurs sending the request.
   */
  boolean dataRequestOnDataLink(L_Data_cEMI cemi) throws KnxMediaServiceException;

  /**
   * @param cemi the CEMI to send.
   * @return the result of the request.
   * @throws KnxMediaServiceException if any problem occurs sending the request.
   */
  boolean rawDataRequestOnDataLink(L_Data_cEMI cemi) throws KnxMediaServiceException;

  /**
   * Sends a request and waits for its response.
   *
   * @param cemi the request.
   * @return the response.
   * @throws KnxMediaServiceException if any problem occurs sending the request or waiting for the
   *         response.
   */
  L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI cemi)
      throws KnxMediaServiceException;

  /**
   * Sends a request and waits for its response.
   *
   * @param cemi the request.
   * @param timeout the timeout value to wait for the response.
   * @return the response.
   * @throws KnxMediaServiceException if any problem occurs sending the request or waiting for the
   *         response.
   */
  L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI cemi, long timeout)
      throws KnxMediaServiceException;

  /**
   * @return the service used.
   */
  P2PConnectedService getP2pConnectedService();

  /**
   * Checks the KNX bus state.
   *
   * @return the result of the check.
   */
  boolean checkKnxBusState();


}
