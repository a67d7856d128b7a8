package com.zalnoren.mbs.impl.services.websockets.frames.parser;

import com.zalnoren.mbs.impl.services.websockets.util.WebSocketUtil;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.exceptions.ProtocolErrorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a parsing of a data frame comes from the connected client.
 * 
 * Note that the FrameReader thread should guarantee that this data frame will be full received before creating and
 * parsing this frame! If further changes are made here, then they might affect the FrameReader class.
 * 
 */
// all non-static fields are initialized in the constructor
public abstract class ParseFrame {

  protected final InputStream input;
  protected final boolean fin;
  protected final WebSocket webSocket;

  protected boolean isMasked;
  protected int secondByte;
  protected int payloadLength;
  /**
   * Allocated in the field initializer, so it exists before the constructor body calls parseFrame.
   * It is then filled in place.
   */
  protected byte[] maskingKey = new byte[4];
  protected byte[] payload;

  /**
   * @param inputStream the InputStream which will read the frame from
   * @param fin the flag showing if the FIN flag is set or not
   * @param webSocket the webSocket to notify
   * @throws IOException when some exception occurs during the {@link InputStream} reading
   */
  ParseFrame(final InputStream inputStream, final boolean fin, final WebSocket webSocket) throws IOException {

    this.input = inputStream;
    this.fin = fin;
    this.webSocket = webSocket;
    // Runs before subclass fields are assigned, so overrides reached from here, such as
    // isControlFrame, must not rely on subclass state.
    parseFrame();
  }

  /**
   * @return true if the current frame is control frame or false otherwise
   */
  abstract public boolean isControlFrame();

  /**
   * Notifies the webSocket.onXXX reader methods depending on the type of the frame that is parsed.
   */
  abstract public void notifyWebSocketListeners();

  /**
   * The order follows the wire layout: length byte and any extended length, then the 4-byte
   * masking key, then the payload.
   */
  private void parseFrame() throws IOException {
    parseSecondByte();
    parseMaskingKey();
    parsePayloadData();
  }

  /*
   * Every client-to-server frame is masked according to chapter 5.3 of RFC6455
   */
  private void parseSecondByte() throws IOException {
    secondByte = WebSocketUtil.readByte(input);

    // Checked before parseLength, so an unmasked frame is rejected before any extended length
    // bytes are read.
    parseIsMasked(secondByte);
    parseLength(secondByte);
  }

  private void parseMaskingKey() throws IOException {
    int read = WebSocketUtil.readByteArray(input, maskingKey);

    if (read != 4) {
      throw new ProtocolErrorException("Masking key expecting exactly 4 bytes", Code.PROTOCOL_ERROR);
    }
  }

  private void parsePayloadData() throws IOException {
    int read = 0;
    int remaining = payloadLength;
    // Reads at most 2048 bytes per call, and remaining drops only by what each call returned. A
    // zero length skips the loop and yields an empty array.
    byte[] buffer = new byte[2048];
    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(payloadLength, buffer.length));

    while (remaining > 0) {
      int len = buffer.length > remaining ? remaining : buffer.length;
      read = WebSocketUtil.readByteArray(input, buffer, 0, len);
      baos.write(buffer, 0, read);
      remaining -= read;
    }

    byte[] data = baos.toByteArray();
    payload = WebSocketUtil.unmask(data, maskingKey);
  }

  private void parseIsMasked(final int secondByte) {
    boolean mask = (secondByte & 0x80) != 0;

    if (!mask) {
      throw new ProtocolErrorException("The client send a frame which is not masked!", Code.PROTOCOL_ERROR);
    }

    isMasked = true;
  }

  private void parseLength(final int secondByte) throws IOException {

    final int length = secondByte & 0x7f;

    if (length < 0 || length > 127) {
      throw new ProtocolErrorException("The length must be between 0 and 127", Code.PROTOCOL_ERROR);
    }

    if (length <= 125) {
      payloadLength = length;
      return;
    }

    // the length is 126 or 127
    if (isControlFrame()) {
      // Control frames may only use the 7-bit length, so 126 and 127 are refused for them.
      throw new ProtocolErrorException(
          "The control frames must have length maximum of 125 bytes, but instead the length of this control frame is : " + length, Code.PROTOCOL_ERROR);
    }

    if (length == 126) {
      handle126BytesLength();
      return;
    }
    handle127BytesLength();
  }

  /**
   * Two-byte big-endian length in the range 0..65535. For example, 0x01, 0x00 gives 256.
   */
  private void handle126BytesLength() throws IOException {
    final int x1 = WebSocketUtil.readByte(input);
    final int x2 = WebSocketUtil.readByte(input);

    payloadLength = (x1 << 8) | x2;
  }

  /**
   * Eight-byte big-endian length. A set top bit makes it negative, and anything above
   * Integer.MAX_VALUE is refused because the payload is held in one array.
   */
  private void handle127BytesLength() throws IOException {
    long length = 0;

    for (int i = 7; i >= 0; i--) {
      length |= ((long) WebSocketUtil.readByte(input) << (8 * i));
    }

    if (length < 0 || length > Integer.MAX_VALUE) {
      throw new ProtocolErrorException("Unsupported payload length: " + length, Code.PROTOCOL_ERROR);
    }

    payloadLength = (int) length;
  }

  @Override
  public String toString() {
    // The second byte is printed as 8 binary digits; for example, 0x85 shows as 10000101.
    return "{webSocket " + "=" + webSocket.getWebSocketId().getId()+
        ", second byte=" + String.format("%8s", Integer.toBinaryString((secondByte & 0xff))).replace(' ', '0') +
        ", isMasked=" + isMasked +
        ", payloadLength=" + payloadLength
        +'}';
  }
}
