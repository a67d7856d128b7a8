package com.zalnoren.mbs.impl.services.websockets.frames;

import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;

/**
 * Represents the received close frame from the client.
 * 
 * It holds the close frame which the server replies with, the code received from the client and the reason sent by
 * the client (if any).
 * 
 */
public final class ReceivedCloseFrame {
  
  private final CloseFrame serverCloseFrame;
  private final Code receivedCode;
  private final String clientReason;
  
  /**
   * Leaves clientReason null, so getClientReason returns null when no client reason is kept.
   */
  public ReceivedCloseFrame(CloseFrame serverCloseFrame, Code receivedCode) {
    this(serverCloseFrame, receivedCode, null);
  }
  
  public ReceivedCloseFrame(CloseFrame serverCloseFrame, Code receivedCode, String clientReason) {
    this.serverCloseFrame = serverCloseFrame;
    this.receivedCode = receivedCode;
    this.clientReason = clientReason;
  }

  public CloseFrame getServerCloseFrame() {
    return serverCloseFrame;
  }
  
  public Code getReceivedCode() {
    return receivedCode;
  }
  
  /**
   * Null when the client sent no reason, or when the reply text would not fit and the reason was
   * dropped.
   */
  public String getClientReason() {
    return clientReason;
  }

}
