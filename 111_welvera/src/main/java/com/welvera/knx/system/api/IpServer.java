package com.welvera.knx.system.api;

import com.welvera.easy.installation.model.ServerState;
import com.welvera.knx.system.api.abstractclasses.AbstractKnxEntity;

/**
 * Define the IP layer server parameters.
 */
public class IpServer extends AbstractKnxEntity {

  /**
   * Held as a long, but IpServerValidator narrows it to int before the range check.
   */
  private long udpPort;
  private ServerState serverState;

  /**
   * Configuration server.
   */
  public IpServer() {
    // Entity name shared by every IpServer.
    super("ipserver");
  }

  /**
   * Configuration of the IP layer server.
   *
   * @param udpPort the UDP port number.
   * @param serverState the server state.
   */
  public IpServer(long udpPort, ServerState serverState) {
    this();

    // Stored as given. Range checks happen only in IpServerValidator.
    this.udpPort = udpPort;
    this.serverState = serverState;
  }

  public long getUdpPort() {
    return udpPort;
  }

  public void setUdpPort(long udpPort) {
    this.udpPort = udpPort;
  }

  public ServerState getServerState() {
    return serverState;
  }

  public void setServerState(ServerState serverState) {
    this.serverState = serverState;
  }


}
