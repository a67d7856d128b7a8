package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;

import java.net.InetAddress;

class Subscriber {

  public String callBack = null;

  public String hostPort = null;

  public String host = null;

  public int port = 0;

  public String sid = null;

  /**
   * Starts at -1.
   */
  public long seq = -1;

  public long timeOut = 0;

  public Subscriber next = null;

  public ExportedService service;

  public InetAddress iface;

  private boolean locked = false;
  
  public int errorsCount = 0;
  
  /**
   * Spins with yield while the flag is set, then sets it. The check and the set happen
   * together under the monitor, so only one thread can get past the loop.
   */
  public void lock() {
    while (true) {
      synchronized (this) {
        if (!locked) {
          locked = true;
          return;
        }
      }
      Thread.yield();
    }
  }

  public void unlock() {
    synchronized (this) {
      locked = false;
    }
  }
}
