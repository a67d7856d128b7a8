package com.zalnoren.mbs.impl.services.mailclient.pop3;

import com.zalnoren.mbs.impl.services.mailclient.POP3SMTPActivator;
import com.zalnoren.mbs.impl.services.mailclient.smtp.MD5;
import com.zalnoren.mbs.impl.services.mailclient.smtp.SASLFactory;
import com.zalnoren.mbs.impl.services.mailclient.smtp.StringUtil;
import com.zalnoren.mbs.impl.services.mailclient.utils.LineReader;
import com.zalnoren.mbs.services.iconnection.ExtendedSession;
import com.zalnoren.mbs.services.iconnection.PlainSocketFactory;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.iconnection.SocketFactory;
import com.zalnoren.mbs.services.iconnection.TimeoutSession;
import com.zalnoren.mbs.services.mailclient.pop3.POP3;
import com.zalnoren.mbs.services.mailclient.pop3.POP3Exception;
import com.zalnoren.mbs.services.mailclient.pop3.UIDLObject;
import com.zalnoren.mbs.services.mailclient.smtp.SASL;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 *
 * Implements POP3 client.
 *
 */
public class POP3Session extends TimeoutSession implements POP3, ExtendedSession {

  /**
   * Socket timeout value
   */
  public static int SO_TIMEOUT;

  /**
   * Time, in seconds, given to the server to respond to the QUIT command.
   */
  private static final int QUIT_SOCKET_TIMEOUT = 10 /* seconds */;

  /**
   * an empty array
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * defines the default POP3 port
   */
  private static final int DEFAULT_POP3_PORT = 110;


  /**
   * The input stream of data received from the pop3 server
   */
  private LineReader reader;

  /**
   * The output stream of data sent to the pop3 server
   */
  private Writer writer;

  private Socket pop3Sock;

  /**
   * reference to log service
   */
  private Log log;

  /**
   * Determines if the session is open or not.
   */
  private boolean isOpen = false;

  /**
   * Keeps the properties with which the session was created.
   */
  private Properties properties;

  /**
   * Used for session identification in logs.
   */
  private int id;

  /***************************************************
   * Stores the charset used for text data encoding. *
   * If the charset is null for some specific op.    *
   * under POP3 it means that the data which will be *
   * read or written should not be parsed.           *
   ***************************************************/
  private String charset;

  /**
   * Generates IDs.
   */
  private static int currentId = -1;

  /**
   * The CRLF line terminator
   */
  private static byte[] CRLF = new byte[] {13, 10}; //'\r', '\n'

  /**
   * The stream returned by pop3StreamMsg while it is still open. It is closed
   * before any other POP3 operation is executed.
   */
  private InputStream openedStream;

  /**
   * If TLS negotiation has to be performed before authentication.
   */
  private boolean useTLS;

  private SocketFactory factory;

  private String host;

  private int port;

  /**
   * POP3 APOP timestamp extracted from server's greeting. If APOP is supported
   * this member is not-null.
   */
  private String apopTimestamp;

  private String[] serverCapabilities = EMPTY_STRING_ARRAY;

  private SASLFactory saslFactory;

  private int quitTimeout = QUIT_SOCKET_TIMEOUT;

  /**
   * Creates POP3Session object instance.
   * @param bundleContext is the context used to read configuration properties.
   * @param log is the service for logging purposes.
   * @param sessionProperties keeps the parameters with which the session has to
   *          be configured.
   * @param timeout is the timeout after which the session has to be timed out.
   */
  protected POP3Session(BundleContext bundleContext, Log log, Properties sessionProperties, int timeout) {
    super(bundleContext, timeout);
    this.log = log;
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Creating POP3Session", null);
    }

    quitTimeout = PropertyUtils.getInteger(bundleContext,
        "iconnection.pop3.quit.timeout", QUIT_SOCKET_TIMEOUT).intValue() * 1000;
    SO_TIMEOUT = PropertyUtils.getInteger(bundleContext, "iconnection.socket.so.timeout",
        60 * 1000).intValue();
    properties = sessionProperties;

    charset = properties.getProperty("connection_encoding");

    id = ++currentId;
  }

  /**
   * Opens POP3 session.
   *
   * @throws SessionException if any error occurs when opening connection with
   *           the server.
   */
  public void open() throws SessionException {
    open(PlainSocketFactory.INSTANCE);
  }

  public void open(SocketFactory factory) throws SessionException {
    if (isOpen) {
      return;
    }

    if (factory == null) {
      throw new IllegalArgumentException("No socket factory has been provided");
    }

    boolean success = false;
    this.factory = factory;

    try {
      String userName = properties.getProperty("user");
      String password = properties.getProperty("pass");

      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Creating socket to POP3 server", null);
      }
      host = properties.getProperty("host");
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Opening POP3Session to server " + host, null);
      }
      String portStr = properties.getProperty("port");
      port = portStr != null ? Integer.parseInt(portStr) : DEFAULT_POP3_PORT;
      useTLS = "true".equals(properties.getProperty("starttls"));

      pop3Sock = factory.createSocket(host, port);
      pop3Sock.setSoTimeout(SO_TIMEOUT);
      reader = new LineReader(new BufferedInputStream(pop3Sock.getInputStream()));

      if (charset != null) {
        writer = new BufferedWriter(new OutputStreamWriter(
            pop3Sock.getOutputStream(), charset));
      } else {
        writer = new BufferedWriter(new OutputStreamWriter(pop3Sock.getOutputStream()));
      }

      String answer = reader.readLine();
      if (answer == null) {
        throw new SessionException("Error connecting.");
      } else if (!answer.startsWith("+OK")) {
        if (POP3SMTPActivator.LOG_DEBUG) {
          POP3SMTPActivator.log.debug("Error connecting to POP3 server. Answer is " + answer, null);
        }
        throw new SessionException("Error connecting: " + answer);
      }

      if (answer.length() > "+OK".length()) {
        apopTimestamp = checkForAPOP((answer.substring("+OK".length() + 1)));
      }

      serverCapabilities = pop3Capabilities();
      if (useTLS) {
        startTLS(serverCapabilities);
        serverCapabilities = pop3Capabilities();
      }
      pop3Authorize(userName, password);

      success = true;
    } catch (IOException ex) {
      log.error("IOException in open method", ex);
      throw new SessionException("IOException in open method", ex);
    } catch (POP3Exception pop3Exc) {
      log.error("Exception in open method", pop3Exc);
      throw new SessionException("Exception in open method", pop3Exc);
    } finally {
      if (!success) {
        POP3Service.removeSession(this);
        ungetTimer();
        if (pop3Sock != null) {
          try {
            pop3Sock.close();
          } catch (Throwable t) {
            // ignore
          }
        }
      }
    }

    isOpen = true;
  }

  private void startTLS(String[] capas) throws IOException, POP3Exception {
    boolean supportsTLS = false;
    for (int i = 0; i < capas.length; i++) {
      if ("STLS".equals(capas[i])) {
        supportsTLS = true;
      }
    }
    if (!supportsTLS) {
      throw new POP3Exception("Server doesn't support STLS, but it was requested.");
    }

    writer.write("STLS\r\n");
    writer.flush();
    String answer = reader.readLine();
    if (!answer.startsWith("+OK")) {
      throw new POP3Exception("Failed to negotiate TLS connection. Server answer: " + answer);
    }
    // success
    pop3Sock = factory.createSocket(pop3Sock, host, port);
    reader = new LineReader(pop3Sock.getInputStream());
    if (charset != null) {
      writer = new BufferedWriter(new OutputStreamWriter(pop3Sock.getOutputStream(), charset));
    } else {
      writer = new BufferedWriter(new OutputStreamWriter(pop3Sock.getOutputStream()));
    }
    useTLS = false;
  }

  private String checkForAPOP(String greeting) {
    int leftIdx = greeting.indexOf('<');
    int rightIdx = greeting.indexOf('>', leftIdx + 1);
    if (leftIdx == -1 || rightIdx == -1) {
      return null;
    }
    String timestamp = greeting.substring(leftIdx, rightIdx + 1);
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("APOP timestamp extracted: " + timestamp, null);
    }
    return timestamp;
  }

  private String[] pop3Capabilities() throws IOException {
    writer.write("CAPA\r\n");
    writer.flush();
    String answer = reader.readLine();
    if (!answer.startsWith("+OK")) {
      return EMPTY_STRING_ARRAY;
    }

    Vector capas = new Vector();
    while (true) {
      answer = reader.readLine();
      if (answer.equals(".")) {
        break;
      }
      capas.add(answer);
    }
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("CAPA command result is: " + capas.toString(), null);
    }
    String[] result = new String[capas.size()];
    capas.copyInto(result);
    return result;
  }

  private boolean stillConnected() {
    return (writer != null) && (reader != null) && (pop3Sock != null);
  }

  /**
   * Closes the socket and the socket reader/writer;
   *
   * @throws IOException in case when the streams or the socket throw it
   */
  private void closeAll() throws IOException {
    try {
      if (writer != null) {
        writer.close();
      }
      if (reader != null) {
        reader.close();
      }
      if (pop3Sock != null) {
        pop3Sock.close();
      }
    } finally {
      writer = null;
      reader = null;
      pop3Sock = null;
    }
  }

  private void checkForOpenedStream() {
    if (openedStream != null) {
      try {
        openedStream.close();
      } catch (IOException ex) {
        // ignore
      }
    }
    openedStream = null;
  }

  /**
   * Invokes the quit() method of the pop3 server and closes the connection.
   *
   * @throws POP3Exception if any error occurs when closing the connection
   */
  public synchronized void pop3Quit() throws POP3Exception {
    doClose();
  }

  /**
   * Provides a message number of a message to delete from the server.
   *
   * @param num the index of the message to delete
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized void pop3Delete(int num) throws POP3Exception {
    checkForOpenedStream();
    String answer = "";
    accessed();
    try {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Deleting message on POP3 server. Message number is " + num, null);
      }
      if (stillConnected()) {
        writer.write("DELE " + num + "\r\n");
        writer.flush();
        answer = reader.readLine();
      }

      if (!answer.startsWith("+OK")) {
        if (POP3SMTPActivator.LOG_DEBUG) {
          POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
        }
        throw new POP3Exception("Error deleting: " + answer);
      } else {
        return;
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured: ", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 DELE");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Does nothing but indicates that the connection is alive.
   *
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized void pop3Noop() throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    accessed();
    try {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Sends NOOP to the POP3 server.", null);
      }
      if (stillConnected()) {
        writer.write("NOOP\r\n");
        writer.flush();
        answer = reader.readLine();
        if (!answer.startsWith("+OK")) {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error executing NOOP: " + answer);
        }
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 NOOP");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }
  /**
  * Invokes the retrieve() method of the pop3 server to return the message with the
  * specified message number.
  * A message number should be a positive integer that indicates the
  * position of the message in the current local copy of the
  * mailbox folder. The first message in the folder is always message 1.
  *
  * @param msgnum the index of the message to retreive
  * @return the message
  * @throws POP3Exception if any IO or POP3 error occurs
  */
  public synchronized String pop3ReadMsg(int msgnum) throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    accessed();
    try {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Reading pop3 message with number " + msgnum, null);
      }
      if (stillConnected()) {
        writer.write("RETR " + msgnum + "\r\n");
        writer.flush();
        answer = reader.readLine();
        if (answer.startsWith("+OK")) {
          StringBuffer msgBuffer = new StringBuffer(200);
          boolean firstLine = true;

          while (true) {
            answer = reader.readLine();

            if (answer.equals(".") && reader.wasCRLF()) {
              break;
            } else {
              if (firstLine) {
                firstLine = false;
              } else {
                // CRLF added to reconstruct buffer according to received message
                msgBuffer.append("\r\n");
              }

              if (answer.startsWith(".")) {
                answer = answer.substring(1);
              }
              if (charset != null) {
                msgBuffer.append(encodeStringSpecial(answer, charset));
              } else {
                msgBuffer.append(answer);
              }
            }
          }//end while
          return msgBuffer.toString();
        } else {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug(
                "Error while reading message. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error reading: " + answer);
        }
      }//end if
      else {
        throw new POP3Exception("Error reading.");
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }

      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 RETR");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /* Reinterprets the low byte of each char using the given encoding. */
  private String encodeStringSpecial(String s, String encoding) throws UnsupportedEncodingException {
    char[] chars = s.toCharArray();
    byte[] bytes = new byte[chars.length];
    for (int i = 0; i < chars.length; i++) {
      bytes[i] = (byte)chars[i];
    }
    if (encoding != null) {
      return new String(bytes, encoding);
    } else {
      return new String(bytes);
    }
  }

  /**
   * Invokes the retrieve() method of the pop3 server and writes
   * the message with the specified message number on the provided stream.
   * A message number should be a positive integer that indicates the
   * position of the message in the current local copy of the
   * mailbox folder. The first message in the folder is always message 1.
   *
   * @param msgnum the index of the message to retreive
   * @param out the message content will be writen on this stream
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized void pop3ReadMsg(int msgnum, OutputStream out) throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    accessed();
    try {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Reading pop3 message to given output stream. Message number is "
                      + msgnum, null);
      }
      if (stillConnected()) {
        writer.write("RETR " + msgnum + "\r\n");
        writer.flush();
        answer = reader.readLine();
        if (answer.startsWith("+OK")) {
          boolean firstLine = true;
          while (true) {
            answer = reader.readLine();

            if (answer.equals(".") && reader.wasCRLF()) {
              break;
            } else {
              if (firstLine) {
                firstLine = false;
              } else {
                // CRLF added to reconstruct buffer according to received message
                out.write(CRLF);
              }
              if (answer.startsWith(".")) {
                answer = answer.substring(1);
              }
              writeStringSpecial(answer, out);
            }
          }//end while
        } else {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Error while reading message. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error reading: " + answer);
        }
      }//end if
      else {
        throw new POP3Exception("Error reading.");
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }

      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 RETR num");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  private void  writeStringSpecial(String s, OutputStream out) throws IOException {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      out.write((byte)chars[i]);
    }
  }

  /**
   * Executes the POP3 TOP command to return the headers and the specified
   * number of body lines of the message with the specified message number.
   * If the server rejects TOP, the command is simulated with RETR.
   * A message number should be a positive integer that indicates the
   * position of the message in the current local copy of the
   * mailbox folder. The first message in the folder is always message 1.
   *
   * @param msgnum the index of the message to retreive
   * @param bodyLines number of lines to retreive
   * @return the message
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized String pop3ReadTopOfMessage(int msgnum, int bodyLines) throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Execute TOP command for message " + msgnum, null);
    }
    accessed();
    try {
      String res = "";
      if (stillConnected()) {
        writer.write("TOP " + msgnum + " " + bodyLines + "\r\n");
        writer.flush();        
        answer = reader.readLine();
        if (answer.startsWith("+OK")) {
          while (true) {
            answer = reader.readLine();
            if (answer.equals(".") && reader.wasCRLF()) {
              break;
            } else {
              if (answer.startsWith(".")) {
                answer = answer.substring(1);
              }
              if (charset != null) {
                res += encodeStringSpecial(answer, charset) + "\r\n";
              } else {
                res += answer + "\r\n";
              }
            }
          }
          return res;
        } else {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Error while reading message. Server responce is " + answer, null);
          }
          return pop3SimReadTopOfMessage(msgnum, bodyLines);
        }
      } else {
        throw new POP3Exception("Error reading.");
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }

      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 TOP");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Simulates the POP3 TOP command with RETR: returns the headers and the
   * specified number of body lines of the message with the specified message
   * number.
   * A message number should be a positive integer that indicates the
   * position of the message in the current local copy of the
   * mailbox folder. The first message in the folder is always message 1.
   *
   * @param msgnum the index of the message to retreive
   * @param bodyLines number of lines to retreive
   * @return the message
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized String pop3SimReadTopOfMessage(int msgnum, int bodyLines) throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Excecute the simulation of TOP command for message " + msgnum, null);
    }
    if (bodyLines < 0) {
      throw new POP3Exception("Wrong parameter! Parameter has negative value! ");
    }
    accessed();
    try {
      String res = "";
      int counter;
      boolean counterOn;

      if (stillConnected()) {
        writer.write("RETR " + msgnum + "\r\n");
        writer.flush();
        answer = reader.readLine();

        if (answer.startsWith("+OK")) {
          counter = bodyLines;
          counterOn = false;
          while (true) {
            answer = reader.readLine();
            if (answer.equals(".") && reader.wasCRLF()) {
              break;
            } else {
              if (answer.startsWith(".")) {
                answer = answer.substring(1);
              }
              // begin process header
              if (answer.equals("")) {
                counterOn = true;
              }
              if (counterOn) {
                if (counter > 0) {
                  counter--;
                } else {
                  // skip the rest of the message
                  answer = "";
                  while ((answer != null) && (!(answer.equals(".")) || !reader.wasCRLF())) {
                    answer = reader.readLine();
                  }
                  break;
                }
              }

              if (charset != null) {
                res += encodeStringSpecial(answer, charset) + "\r\n";
              } else {
                res += answer + "\r\n";
              }
            }
          }
        } else {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Error while reading message. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error reading: " + answer);
        }
      } else {
        throw new POP3Exception("Error reading. Connection closed.");
      }
      return res;
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 RETR");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Unmarks any messages marked as deleted for deletion
   *
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized void pop3UnDelete() throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Executes the POP3 RSET command and marks any deleted messages as undeleted.", null);
    }
    accessed();
    try {
      if (stillConnected()) {
        writer.write("RSET\r\n");
        writer.flush();
        answer = reader.readLine();
      }

      if (answer == null) {
        throw new POP3Exception("Not undeleted.");
      } else {
        return;
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 RSET");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Calling the POP3 STAT command
   *
   * @return information from the server about the mail messages.
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized int[] pop3Statistic() throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Calling STAT on pop3 server", null);
    }
    int[] info = new int[2];
    accessed();
    try {
      if (stillConnected()) {
        writer.write("STAT\r\n");
        writer.flush();
        answer = reader.readLine();
      }

      if ((answer == null) || !answer.startsWith("+OK")) {
        if (POP3SMTPActivator.LOG_DEBUG) {
          POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
        }
        throw new POP3Exception("Error getting statistics: " + answer);
      } else {
        info[0] = new Integer(answer.substring(4, answer.lastIndexOf(' '))).intValue();
        info[1] = new Integer(answer.substring(answer.lastIndexOf(' ') + 1,
                                           answer.length())).intValue();
        return info;
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 STAT");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Calling the POP3 LIST command
   *
   * @return information about size of all mail messages
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized int[] pop3ListAll() throws POP3Exception {
    checkForOpenedStream();
    String answer = null;
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Calling LIST on pop3 server", null);
    }
    Vector sInfo = new Vector();
    accessed();
    try {
      if (stillConnected()) {
        writer.write("LIST\r\n");
        writer.flush();
        answer = reader.readLine();
        if (!answer.startsWith("+OK")) {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error in executing command 'list all': " + answer);
        } else {
          answer = reader.readLine();
          while (!answer.equals(".") || !reader.wasCRLF()) {
            sInfo.addElement(answer);
            answer = reader.readLine();
          }

          if (sInfo.size() >= 0) {
            int[] info = new int[sInfo.size() * 2];
            for (int i = 0; i < sInfo.size(); i++) {
              String tmp = (String) sInfo.elementAt(i);
              info[i * 2] = new Integer(tmp.substring(0, tmp.indexOf(' '))).intValue();
              info[i * 2 + 1] = new Integer(tmp.substring(tmp.lastIndexOf(' ') + 1, tmp.length())).intValue();
            }
            return info;
          }
        }
      }
      throw new POP3Exception("Error in executing command 'list all'.");
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 LIST");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Calling the POP3 LIST command with parameter a number of the message
   *
   * @param num is a positive integer that indicates the
   * position of the message in the current local copy of the
   * mail box folder. The first message in the folder is always message 1.
   * @return information about size of the message with specified number
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized int pop3List(int num) throws POP3Exception {
    checkForOpenedStream();
    String answer = null;

    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Calling LIST on pop3 server for message number " + num, null);
    }
    int info = 0;
    accessed();
    try {
      if (stillConnected()) {
        writer.write("LIST " + num + "\r\n");
        writer.flush();
        answer = reader.readLine();
        if (!answer.startsWith("+OK")) {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error in executing command 'list' " + answer);
        }
        info = new Integer(answer.substring(answer.lastIndexOf(' ') + 1, answer.length())).intValue();
        return info;
      }
      throw new POP3Exception("Error in executing command 'list' ");
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }

      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 LIST num");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Calling the POP3 authorization methods
   *
   * @param userName the name of the user
   * @param password the password of the user
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public synchronized void pop3Authorize(String userName, String password) throws POP3Exception{
    checkForOpenedStream();
    String answer = null;
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Authorizing on POP3 server user " + userName, null);
    }
    accessed();
    try {
      if (stillConnected()) {
        if (apopTimestamp != null) {
          /*
           * APOP support has been found. Attempt it first.
           */
          String apopArgument = apopTimestamp.concat(password);
          String apopDigest = convertToHex(MD5.digest(StringUtil.convertStringToUTF8(apopArgument)));
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("APOP authentication attempt: " + apopTimestamp, null);
          }
          writer.write("APOP " + userName + " " + apopDigest + "\r\n");
          writer.flush();
          answer = reader.readLine();
          if (answer.startsWith("+OK")) {
            return;
          }

          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Error response for APOP command: " + answer, null);
          }
        }

        String[] serverSASLMethodIDs;
        if (saslFactory != null && (serverSASLMethodIDs = getSASLSupport()) != null) {
          SASL[] clientSASLMethods = saslFactory.getAvailableSASLs();
          for (int i = 0; i < clientSASLMethods.length; i++) {
            SASL clientMethod = clientSASLMethods[i];
            for (int j = 0; j < serverSASLMethodIDs.length; j++) {
              String serverMethodId = serverSASLMethodIDs[j];
              if (clientMethod.getID().equals(serverMethodId)) {
                /*
                 * The server supports this SASL method. Try authentication with it,
                 * otherwise continue with the next method and finally fall back to
                 * USER/PASS.
                 */
                if (POP3SMTPActivator.LOG_DEBUG) {
                  POP3SMTPActivator.log.debug("Attempt authentication with SASL method " + clientMethod.getID(), null);
                }
                writer.write("AUTH " + clientMethod.getID() + "\r\n");
                writer.flush();
                while (true) {
                  answer = reader.readLine();
                  if (answer.startsWith("+OK")) {
                    return;
                  } else if (answer.startsWith("+")) {
                    // server challenge
                    String serverResponse = answer.length() > 1 ? answer.substring(2) : "";
                    String clientResponse = clientMethod.getResponse(properties, serverResponse);
                    if (clientResponse != null) {
                      writer.write(clientResponse);
                    } else {
                      writer.write("\r\n");
                    }
                    writer.flush();
                  } else {
                    break;
                  }
                }

                if (POP3SMTPActivator.LOG_DEBUG) {
                  POP3SMTPActivator.log.debug("Failed to authenticate with SASL last method: " + answer, null);
                }
                // try other methods
                break;
              }
            }
          }
        }
        writer.write("USER " + userName + "\r\n");
        writer.flush();
        answer = reader.readLine();
        if (answer == null) {
          doClose();
          throw new POP3Exception("Error authorizing.");
        } else if (answer.startsWith("-ERR")) {
          doClose();
          throw new POP3Exception("Error authorizing:   " + answer);
        }
        answer = null;
        writer.write("PASS " + password + "\r\n");
        writer.flush();
        answer = reader.readLine();
        if (answer == null) {
          doClose();
          throw new POP3Exception("Error authorizing.");
        }
      }//end if

      if ((answer != null) && answer.startsWith("-ERR")) {
        if (POP3SMTPActivator.LOG_DEBUG) {
          POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
        }
        throw new POP3Exception("Error authorizing:  " + answer);
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      String exceptionMessage = (answer != null && answer.startsWith("-ERR")) ? "Server error response: " + answer
              : ex.getMessage();
      POP3Exception pop3ex = new POP3Exception(exceptionMessage, "IOException in POP3 authorization");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
    '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  private static final String convertToHex(byte[] digest) {
    char[] result = new char[digest.length * 2];
    for (int i = 0; i < digest.length; ++i) {
      result[i * 2] = HEX_DIGITS[(digest[i] & 0xf0) >> 4];
      result[i * 2 + 1] = HEX_DIGITS[digest[i] & 0xf];
    }
    return new String(result);
  }

  private String[] getSASLSupport() {
    for (int i = 0; i < serverCapabilities.length; i++) {
      if (serverCapabilities[i].startsWith("SASL ")) {
        StringTokenizer tokenizer = new StringTokenizer(serverCapabilities[i].substring("SASL ".length()), " ");
        Vector methods = new Vector(5);

        while (tokenizer.hasMoreTokens()) {
          methods.add(tokenizer.nextToken());
        }

        if (methods.size() == 0) {
          return null;
        }

        String[] result = new String[methods.size()];
        methods.copyInto(result);
        return result;
      }
    }
    return null;
  }

  /**
   * Closes POP3 session by sending the POP3 QUIT command.
   *
   * @throws SessionException if any error occurs when closing the connection.
   */
  public void close() throws SessionException {
    try {
      doClose();
    } catch (POP3Exception ex) {
      throw new SessionException("Error while closing the sesssion: " + ex.toString(), ex);
    }
  }

  /**
   * Performs the closing of POP3 session.
   * <p>
   * NOTE: the session is closed even when the QUIT command isn't successful.
   *
   * @throws POP3Exception if an underlying operation throws it.
   */
  private void doClose() throws POP3Exception {
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Closing POP3Session " + id, null);
    }
    if (isOpen) {
      isOpen = false; //do it here to prevent recursive calls
      checkForOpenedStream();
      POP3Service.removeSession(this);
      try {
        if (POP3SMTPActivator.LOG_DEBUG) {
          POP3SMTPActivator.log.debug("Calling QUIT on POP3 server", null);
        }
        try {
          writer.write("QUIT\r\n");
          writer.flush();
          pop3Sock.setSoTimeout(quitTimeout);
          try {
            String answer = reader.readLine();
            if (!answer.startsWith("+OK")) {
              throw new POP3Exception("Error reported when quitting: " + answer);
            }
          } catch (SocketTimeoutException ex) {
            throw new POP3Exception("Server didn't responded in timely manner", ex.toString());
          }
        } catch (IOException ex) {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
          }
          throw new POP3Exception("Failed to send QUIT command to the POP3 server", ex.toString());
        }
      } finally {
        try {
          ungetTimer();
          closeAll();
        } catch (IOException ex) {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
          }
          // ignore close errors
        } finally {
          apopTimestamp = null;
          serverCapabilities = EMPTY_STRING_ARRAY;
        }
      }
    }
  }

  /*
   *  When this method is called it means that something went really wrong.
   *  Make sure that no operations will be attempted over the opened POP3 session
   *  and close all resources as soon as possible.
   */
  private void forceFastClose() {
    if (isOpen) {
      isOpen = false; //do it here to prevent recursive calls
      POP3Service.removeSession(this);
      try {
        ungetTimer();
        try {
          if (pop3Sock != null) {
            pop3Sock.close();
          }
        } finally {
          writer = null;
          reader = null;
          pop3Sock = null;
          openedStream = null;
        }
      } catch (IOException ex) {
        if (POP3SMTPActivator.LOG_DEBUG) {
          POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
        }
        // cannot care about close exceptions
      } finally {
        apopTimestamp = null;
        serverCapabilities = EMPTY_STRING_ARRAY;
      }
    }
  }

  /**
   * Invokes the POP3 UIDL method
   *
   * @return the collection of pairs <'message number', 'message unique id'>
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public Dictionary pop3UIDL() throws POP3Exception {
    checkForOpenedStream();
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Calling UIDL on POP3 server.", null);
    }
    String answer = null;
    Vector sInfo = new Vector();
    Hashtable info = new Hashtable();
    accessed();
    try {
      if (stillConnected()) {
        writer.write("UIDL\r\n");
        writer.flush();
        answer = reader.readLine();
        if (!answer.startsWith("+OK")) {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error in executing command 'UIDL': " + answer);
        } else {
          answer = reader.readLine();
          while (!answer.equals(".") || !reader.wasCRLF()) {
            sInfo.addElement(answer);
            answer = reader.readLine();
          }

          if (sInfo.size() >= 0) {
            for (int i = 0; i < sInfo.size(); i++) {
              String tmp = (String) sInfo.elementAt(i);
              Integer integer = new Integer(tmp.substring(0, tmp.indexOf(' ')));
              tmp = tmp.substring(tmp.lastIndexOf(' ') + 1, tmp.length());
              info.put(integer, tmp);
            }
            return info;
          }

        }
      }
      throw new POP3Exception("Error in executing command 'UIDL'.");
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 UIDL");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * Invokes the POP3 UIDL method and keeps the order of the server's answer
   *
   * @return the collection of UIDLObject elements
   * @throws POP3Exception if any IO or POP3 error occurs
   */
  public List pop3UIDLOrdered() throws POP3Exception {
    checkForOpenedStream();
    if (POP3SMTPActivator.LOG_DEBUG) {
      POP3SMTPActivator.log.debug("Calling UIDL on POP3 server.", null);
    }
    String answer = null;
    Vector sInfo = new Vector();
    Vector info = new Vector();
    accessed();
    try {
      if (stillConnected()) {
        writer.write("UIDL\r\n");
        writer.flush();
        answer = reader.readLine();
        if (!answer.startsWith("+OK")) {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Unexpected server responce. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error in executing command 'UIDL': " + answer);
        } else {
          answer = reader.readLine();
          while (!answer.equals(".") || !reader.wasCRLF()) {
            sInfo.addElement(answer);
            answer = reader.readLine();
          }

          if (sInfo.size() >= 0) {
            for (int i = 0; i < sInfo.size(); i++) {
              String tmp = (String) sInfo.elementAt(i);
              Integer integer = new Integer(tmp.substring(0, tmp.indexOf(' ')));
              tmp = tmp.substring(tmp.lastIndexOf(' ') + 1, tmp.length());
              UIDLObject obj = new UIDLObject(integer, tmp);
              info.addElement(obj);
            }
            return info;
          }
        }
      }
      throw new POP3Exception("Error in executing command 'UIDL'.");
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 UIDL");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * The manager notifies the session through the method that it will be timed
   * out soon.
   */
  public synchronized void timedOut() {
    try {
      close();
    } catch (SessionException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }
      // cannot do anything about this exception
    }
  }

  protected String getSessionIdString() {
    return "[POP3Session_" + id + "] ";
  }

  /**
   * Manager checks if a session is timed out, using this method it gets
   * accurate information.
   *
   * @return true if this session has already expired (timed out). false
   *         otherwise.
   */
  public boolean hasExpired() {
    return !isOpen;
  }

  public InputStream pop3StreamMsg(int msgnum) throws IOException, POP3Exception {
    checkForOpenedStream();
    String answer = null;
    accessed();
    try {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Reading pop3 message to given output stream. Message number is "
                      + msgnum, null);
      }
      if (stillConnected()) {
        writer.write("RETR " + msgnum + "\r\n");
        writer.flush();
        answer = reader.readLine();
        if (answer.startsWith("+OK")) {
          openedStream = new POP3MessageInputStream(this);
          return openedStream;
        } else {
          if (POP3SMTPActivator.LOG_DEBUG) {
            POP3SMTPActivator.log.debug("Error while reading message. Server responce is " + answer, null);
          }
          throw new POP3Exception("Error reading: " + answer);
        }
      }//end if
      else {
        throw new POP3Exception("Error reading.");
      }
    } catch (IOException ex) {
      if (POP3SMTPActivator.LOG_DEBUG) {
        POP3SMTPActivator.log.debug("Unexpected exception occured:", ex);
      }

      POP3Exception pop3ex = new POP3Exception(ex.getMessage(), "IOException in POP3 RETR");
      pop3ex.setCause(ex);
      throw pop3ex;
    }
  }

  /**
   * This class represents InputStream we get back from {@link POP3Session#pop3StreamMsg}
   * method.
   *
   * Note, that only one instance of this is supported per single POP3 session
   * and it is closed before any other operation of the session is executed.
   *
   * In case {@link #read(byte[], int, int)} is called with b == null - the
   * related POP3 session is closed immediately without possibility to recover.
   */
   static class POP3MessageInputStream extends InputStream {

    private byte[] buf;
    private int offset;
    private int buflen;

    private boolean finished;

    private final POP3Session session;

    POP3MessageInputStream(POP3Session session) {
      this.session = session;
      buf = new byte[512];
      offset = 0;
      buflen = 0;
      finished = false;
    }

    public int read() throws IOException {
      if (finished) {
        return -1;
      }
      if (offset == buflen) {
        readNext();
        if (finished) {
          return -1;
        }
      }
      return buf[offset++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (finished) {
        return -1;
      }
      if (b == null) {
        /*
         * A null buffer indicates an error: force the session closed.
         */
         session.forceFastClose();
         finished = true;
         return -1;
      }
      //can end normal
      if (offset == buflen) {
        readNext();
        if (finished) {
          return -1;
        }
      }
      int copyLen = Math.min(len, buflen - offset);
      System.arraycopy(buf, offset, b, off, copyLen);
      offset += copyLen;
      return copyLen;
    }

    public boolean markSupported() {
      return false;
    }

    public void close() throws IOException {
      //read all until CRLFDOTCRLF
      while (!finished) {
        readNext();
      }
      super.close();
    }

    private void readNext() throws IOException {
      if (finished) {
        return;
      }

      String answer = session.reader.readLine();
      if (answer.equals(".") && session.reader.wasCRLF()) {
        finished = true;
        return;
      }

      if (answer.startsWith(".")) {
        answer = answer.substring(1);
      }

      // room for the line and the trailing CRLF
      if (buf.length < answer.length() + 2) {
        buf = new byte[Math.max(buf.length * 2, answer.length() + 2)];
      }

      for (int i = 0; i < answer.length(); ++i) {
        buf[i] = (byte)(answer.charAt(i));
      }
      buflen = answer.length();
      offset = 0;
      buf[buflen++] = '\r';
      buf[buflen++] = '\n';
    }
  }

  public void setSaslFactory(SASLFactory saslFactory) {
    this.saslFactory = saslFactory;
  }

}
