package com.zalnoren.mbs.impl.services.websockets.frames.parser;

import com.zalnoren.mbs.impl.services.websockets.frames.FrameReader;
import com.zalnoren.mbs.impl.services.websockets.frames.ReceivedCloseFrame;
import com.zalnoren.mbs.services.websockets.Code;
import com.zalnoren.mbs.services.websockets.WebSocket;
import com.zalnoren.mbs.services.websockets.frames.CloseFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for the parsing of a close frame.
 * 
 * After parsing, it provides the close frame which the server replies to the client with.
 * 
 * If the webSocket.onClose(...) method (the receiver of the client CloseFrame) throws an Exception, then the
 * WebSocket connection will be terminated.
 * 
 * (see chapter 5.5.1 of RFC-6455)
 * 
 */
// final & immutable & thread-safe
public final class ParseCloseFrame extends ParseFrame {

  private final FrameReader frameReader;
  private final ReceivedCloseFrame receivedCloseFrame;
  
  private static final Logger LOGGER = LoggerFactory.getLogger(ParseCloseFrame.class);

  /**
   * If the webSocket.close(...) method throws an Exception then the webSocket is terminated.
   * 
   * It is not expected the close() method to close the connection!.
   * 
   * Note that the FrameReader thread should guarantee that this close frame will be full received before creating and
   * parsing this frame! If further changes are made here, then they might affect the FrameReader class.
   * 
   * @param inputStream the InputStream which will read the frame from
   * @param webSocket the webSocket to notify
   * @param fin the flag showing if the FIN flag is set or not
   * @param frameReader the FrameReader which is responsible for reading and processing the CloseFrames
   * @throws IOException when some exception occurs during the {@link InputStream} reading
   */
  public ParseCloseFrame(final InputStream inputStream, final WebSocket webSocket, final boolean fin,
      final FrameReader frameReader) throws IOException {

    super(inputStream, fin, webSocket);
    this.frameReader = frameReader;
    // Runs after the superclass constructor, so payload and payloadLength are already read and
    // unmasked.
    receivedCloseFrame = createCloseFrame();
  }
  
  /**
   * Splits on payload length. Zero or one byte gives no usable code, since one byte cannot hold
   * the two-byte code. Two bytes is a code only. More is a code followed by a UTF-8 reason.
   */
  private ReceivedCloseFrame createCloseFrame() {
    final int payloadSize = payloadLength;

    if (payloadSize == 0 || payloadSize == 1) {
      return getCloseFrameForEmptyCloseFrame();
    } else if (payloadSize == 2) {
      return createCloseFrameFromCode();
    } else {
      // the first two bytes are the code, the rest is the UTF-8 reason
      final byte[] codeArray = new byte[2];
      System.arraycopy(payload, 0, codeArray, 0, 2);
      final Code code = getCode(codeArray);
      byte[] reasonArray = new byte[payloadSize - 2];
      System.arraycopy(payload, 2, reasonArray, 0, payloadSize - 2);
      try {
        final String clientReason = new String(reasonArray, "UTF-8");
        return createCloseFrame(clientReason, code);
      } catch (UnsupportedEncodingException e) {
        // The client code is still reported to listeners, but the reply carries no reason.
        LOGGER.warn("UnsupportedEncodingException occurred so ignoring the reason and send CloseFrame with code only", e);
        final CloseFrame closeFrame = new CloseFrame(Code.NORMAL_CLOSE);
        return new ReceivedCloseFrame(closeFrame, code);
      }
    }
  }

  /**
   * The payload is exactly two bytes here, so getCode reads the whole array.
   */
  private ReceivedCloseFrame createCloseFrameFromCode() {
    final Code code = getCode(payload);
    try {
      final CloseFrame closeFrame = new CloseFrame(Code.NORMAL_CLOSE, "The client has sent the close frame with code: " + code.getCode());
      return new ReceivedCloseFrame(closeFrame, code);
    } catch (UnsupportedEncodingException e) {
      LOGGER.warn("UnsupportedEncodingException occurred so ignoring the reason and send CloseFrame with code only", e);
      final CloseFrame closeFrame = new CloseFrame(Code.NORMAL_CLOSE);
      return new ReceivedCloseFrame(closeFrame, code);
    }
  }

  /**
   * Listeners see code 1005. The reply is always NORMAL_CLOSE, with or without text.
   */
  private ReceivedCloseFrame getCloseFrameForEmptyCloseFrame() {
    try {
      final CloseFrame closeFrame = new CloseFrame(Code.NORMAL_CLOSE, "The client closing the WebSocket connection");
      // 1005: no status code was present in the frame
      return new ReceivedCloseFrame(closeFrame, new Code(1005, true));
    } catch (UnsupportedEncodingException e) {
      LOGGER.warn("UnsupportedEncodingException occurred so ignoring the reason and send CloseFrame with code only", e);
      final CloseFrame closeFrame = new CloseFrame(Code.NORMAL_CLOSE);
      return new ReceivedCloseFrame(closeFrame, Code.NO_STATUS_CODE);
    }
  }

  /**
   * The reply text embeds the client code and reason. For example, code 1000 with reason "bye"
   * gives "Received code: 1000 and reason: bye" (35 chars).
   */
  private ReceivedCloseFrame createCloseFrame(String clientReason, Code code) throws UnsupportedEncodingException {
    final StringBuilder builder = new StringBuilder();
    builder.append("Received code: ");
    builder.append(code.getCode());
    builder.append(" and reason: ");
    builder.append(clientReason);

    final String reason = builder.toString();

    // 123 leaves room for the 2-byte code inside the 125-byte control-frame payload limit. When
    // exceeded, the reply echoes the client code with no text and the client reason is not kept,
    // so listeners get null.
    if (reason.length() > 123) {
      CloseFrame closeFrame = new CloseFrame(code);
      return new ReceivedCloseFrame(closeFrame, code);
    }

    final CloseFrame closeFrame = new CloseFrame(Code.NORMAL_CLOSE, reason);
    return new ReceivedCloseFrame(closeFrame, code, clientReason);

  }

  /**
   * Reads the code as an unsigned big-endian 16-bit value from the first two bytes.
   */
  private Code getCode(final byte[] codeByteArray) {
    final int firstCodeByte = 0xff & codeByteArray[0];
    final int secondCodeByte = 0xff & codeByteArray[1];

    // For example, bytes 0x03, 0xE8 give 0x03E8 = 1000. The char cast keeps the result within
    // 0..65535.
    final char codeChar = (char) ((firstCodeByte << 8) | secondCodeByte);
    @SuppressWarnings("cast")
    final int codeUnsigned = (int) codeChar;
    final Code receivedCode = Code.getRemoteCodeFor(codeUnsigned);
    LOGGER.debug("Getting the code from the frame: {}", receivedCode);

    return receivedCode;
  }

  @Override
  public boolean isControlFrame() {
    return true;
  }

  @Override
  public void notifyWebSocketListeners() {
    // Both branches notify the same way; the server-closing state only adds a debug log.
    if (frameReader.isServerClosing()) {
      LOGGER.debug("The server is closing");
      notifyListeners();
    } else {
      notifyListeners();
    }
  }

  /**
   * Unlike data frames, a failing onClose terminates the connection directly instead of going
   * through handleWebSocketException.
   */
  private void notifyListeners() {
    try {
      webSocket.onClose(receivedCloseFrame.getReceivedCode(), receivedCloseFrame.getClientReason());
    } catch (Exception e) {
      LOGGER.error("Exception occurred while calling webSocket.close(...) method, so terminating the webSocket", e);
      webSocket.terminateConnectionSilently();
    }
  }
  
  
  /**
   * @return the close frame which the server replies to the client with.
   */
  public CloseFrame getCloseFrame() {
    // The reply is built during construction, so it does not depend on whether the onClose call
    // succeeded.
    return receivedCloseFrame.getServerCloseFrame();
  }

}
