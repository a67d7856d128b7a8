/*
 * Turns SOAP control requests for an exported UPnP service into raw HTTP/1.1 responses written
 * directly to the session's output stream. invoke parses the action arguments through XMLMill,
 * calls the service, and serializes each declared output argument through XMLGenerator into an
 * action response envelope. query finds a state variable by name, refreshes it through the
 * service, and returns its value in a QueryStateVariableResponse. Failures become SOAP faults
 * carrying a UPnPError detail, assembled from the shared envelope constants, with
 * sendInvocationFault writing the invocation error responses. No per-request state is kept: every
 * field is static.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedService;
import com.zalnoren.mbs.impl.services.upnp.export.api.ServiceStateVariable;
import com.zalnoren.mbs.impl.services.upnp.util.HttpServer;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.UPnPConstants;
import com.zalnoren.mbs.impl.services.upnp.util.UTF8Converter;
import com.zalnoren.mbs.impl.services.upnp.util.XMLMill;
import com.zalnoren.mbs.impl.services.upnp.util.http.HttpSession;
import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Handles SOAP control requests (action invocations and state variable
 * queries) for exported UPnP services.
 *
 */
public class ControlManager {
  /**
   * Slot in Logger.dbgProps for this class; debug traces fire only when Logger.DEBUG is set and
   * this property is enabled.
   */
  private static int ___dbgindex =
    Logger.addDebugProperty("mbs.upnp.debug.export.ControlManager");

  /**
   * Header fragments: complete lines end in CRLF, while CONTENT_LENGTH and DATE are prefixes that
   * get their value and CRLF appended at the write site.
   */
  private static final String HTTP_OK                    = "HTTP/1.1 200 OK\r\n";
  private static final String HTTP_INTERNAL_ERROR        = "HTTP/1.1 500 Internal Server Error\r\n";
  private static final String CONTENT_LENGTH             = "CONTENT-LENGTH: ";
  private static final String CONTENT_TYPE               = "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n";
  private static final String DATE                       = "DATE: ";
  private static final String EXT                        = "EXT: \r\n";

  /**
   * Every response, success or fault, starts with ENVELOPE + BODY and ends with BODY_END +
   * ENVELOPE_END.
   */
  private static final String ENVELOPE                   = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                                                           "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                                                           "soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n";
  private static final String ENVELOPE_END               = "</soap:Envelope>";

  private static final String BODY                       = "<soap:Body>\r\n";
  private static final String BODY_END                   = "</soap:Body>\r\n";

  /**
   * Opens a fault up to the errorCode text; callers append the code, ERROR_CODE_END, ERROR_DESC,
   * the message, ERROR_DESC_END and FAULT_END in that order. The faultcode is soap:Client whatever
   * error code follows.
   */
  private static final String FAULT                      = "<soap:Fault>\r\n" +
                                                           "<faultcode>soap:Client</faultcode>\r\n" +
                                                           "<faultstring>UPnPError</faultstring>\r\n" +
                                                           "<detail>\r\n" +
                                                           "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">\r\n" +
                                                           "<errorCode>";
  private static final String ERROR_CODE_END             = "</errorCode>\r\n";
  private static final String ERROR_DESC                 = "<errorDescription>";
  private static final String ERROR_DESC_END             = "</errorDescription>\r\n";

  private static final String FAULT_END                  = "</UPnPError>\r\n" +
                                                           "</detail>\r\n" +
                                                           "</soap:Fault>";

  private static final String QUERY_RESP                 = "<u:QueryStateVariableResponse xmlns:u=\"urn:schemas-upnp-org:control-1-0\">\r\n";
  private static final String RETURN                     = "<return>";
  private static final String RETURN_END                 = "</return>\r\n";

  private static final String QUERY_RESP_END             = "</u:QueryStateVariableResponse>\r\n";

  /**
   * Stands in for a null action result, so respons.get yields null for every output argument; it
   * is shared by all calls and is only read here.
   */
  private final static Dictionary EMPTY_DICTIONARY = new Hashtable(1);

  /**
   * Invokes actionName from the specified service.
   *
   * @param session the session, which contains the HTTP request
   * @param service the service object that will be used to invoke this action
   * @param actionName the name of the action to invoke
   */
  public void invoke(HttpSession session, ExportedService service, String actionName) {
    // Filled by parseActionInvoke with the request's input arguments.
    Hashtable parameters1 = new Hashtable(2);
    try {
      // A negative result means the body could not be parsed; if getOutputStream throws here, the
      // outer catch of Exception handles it.
      if (XMLMill.parseActionInvoke(session, actionName, parameters1) < 0) {
        sendInvocationFault(session.getOutputStream(), "500", "There was a problem with the invocation XML.");
        return;
      }
      // A UPnPException from the service skips to the handler below, which reports the exception's
      // own error code.
      Dictionary respons = service.invokeAction(actionName, parameters1);
      if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
        Logger.trace(0, "ControlManager.java", 85, "ControlManager", "invoke", "ControlManager::invoke - OK result is " + respons, null);
      if (respons == null)
        respons = EMPTY_DICTIONARY;

      // The response element is the action name plus "Response", in the namespace formed by the
      // service type, a colon and the version; for action "GetX" the element is pl:GetXResponse.
      String returnXml = ENVELOPE + BODY + "<pl:" + actionName + "Response xmlns:pl=\"" + (service.getType() + ':' + service.getVersion()) + "\">\r\n";

      // Stays true when the action declares no output arguments, giving an empty but successful
      // response.
      boolean noError = true;
      // leaves the block at the first output argument that cannot be serialized
      High1: {
        String[] outs = service.getSource().getAction(actionName).getOutputArgumentNames();
        if (outs != null)
          for (int i = 0; i < outs.length; i++) {
            String out = outs[i];
            // An argument missing from the result gives null, which still passes the type check
            // below.
            Object value = respons.get(out);
            UPnPStateVariable ssvtmp = service.getSource().getAction(actionName).getStateVariable(out);
            // An output argument with no related state variable aborts serialization and turns the
            // whole reply into a 501 fault.
            noError = ssvtmp != null;
            if (!noError)
              break High1;

            // The exported variable wrapper is what XMLGenerator uses to format the value for its
            // declared type.
            ServiceStateVariable ssvXtmp = service.getSSVByName(ssvtmp.getName());
            // Only these value types can be serialized; any other type aborts with the 501 fault.
            noError = value == null ||
              value instanceof String ||
              value instanceof Long ||
              value instanceof Integer ||
              value instanceof Double ||
              value instanceof Float ||
              value instanceof String ||
              value instanceof Boolean ||
              value instanceof Character ||
              value instanceof Date ||
              value instanceof byte[];
            if (!noError)
              break High1;

            returnXml = returnXml +
                        "<" + out + ">";

            returnXml = returnXml + XMLGenerator.valueToString(ssvXtmp, value);

            returnXml = returnXml +
                        "</" + out + ">\r\n";
          }
      }


      // Closing tags are appended even after a break, but on error this text is replaced by the
      // fault body below.
      returnXml = returnXml +
                  "</pl:" + actionName + "Response>\r\n" +
                  BODY_END +
                  ENVELOPE_END;

      OutputStream os = null;
      try {
        os = session.getOutputStream();
        // Content-Length counts the UTF-8 bytes of the body, not its characters, so a body with
        // one two-byte character and 99 ASCII characters reports 101.
        if (noError) {
          os.write(HTTP_OK.getBytes());
          os.write(UPnPConstants.BA_HTTP_CONNECTION_CLOSE_RN);
          os.write(CONTENT_TYPE.getBytes());
          os.write(EXT.getBytes());
          os.write(HttpServer.serverString.getBytes());
          // Terminates the server header line written just before.
          os.write("\r\n".getBytes());
          os.write(DATE.getBytes());
          os.write((DateFormat.format(System.currentTimeMillis()) + "\r\n").getBytes());
          byte[] encodedRetunXML = UTF8Converter.encode(returnXml);
          os.write((CONTENT_LENGTH + encodedRetunXML.length + "\r\n\r\n").getBytes());
          os.write(encodedRetunXML);
        } else {
          // Serialization failure is reported as UPnP error 501 inside an HTTP 500 response.
          returnXml = ENVELOPE + BODY + FAULT + "501" + ERROR_CODE_END + ERROR_DESC + "Action Failed" + ERROR_DESC_END + FAULT_END + BODY_END + ENVELOPE_END;
          os.write(HTTP_INTERNAL_ERROR.getBytes());
          os.write(UPnPConstants.BA_HTTP_CONNECTION_CLOSE_RN);
          os.write(CONTENT_TYPE.getBytes());
          os.write(HttpServer.serverString.getBytes());
          os.write("\r\n".getBytes());
          os.write(EXT.getBytes());
          os.write((DATE + DateFormat.format(System.currentTimeMillis()) + "\r\n").getBytes());
          byte[] encodedReturnXML = UTF8Converter.encode(returnXml);
          os.write((CONTENT_LENGTH + encodedReturnXML.length + "\r\n\r\n").getBytes());
          os.write(encodedReturnXML);
        }
      } catch (IOException ioe) {
        // Once headers are partly written, the client may get a truncated response; the failure is
        // only logged.
        Logger.trace(1, "ControlManager.java", 155, "ControlManager", "invoke", "Unable to send action responce", ioe);
      }
    } catch (UPnPException upnpe) {
      Logger.trace(2, "ControlManager.java", 158, "ControlManager", "invoke", "Invokation failed", upnpe);
      try {
        // Any failure while sending this fault is logged only in debug mode.
        sendInvocationFault(session.getOutputStream(), String.valueOf(upnpe.getUPnPErrorCode()), upnpe.getMessage());
      } catch (IOException ioe) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
          Logger.trace(0, "ControlManager.java", 162, "ControlManager", "invoke", "The invokation fault cannot be sent.", ioe);
      }
    } catch (Exception e) {
      // Any other failure, such as a null from getAction for an unknown action, becomes error 500
      // with the exception message; a null message is appended as the text "null".
      try {
        sendInvocationFault(session.getOutputStream(), "500", e.getMessage());
      } catch (Exception ex) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
          Logger.trace(0, "ControlManager.java", 168, "ControlManager", "invoke", "The invokation fault cannot be sent.", ex);
      }
    }
  }

  /**
   * Queries state variable from the specified service.
   *
   * @param session the session, which contains the HTTP request
   * @param service the service that will query the service state variables
   */
  public void query(HttpSession session, ExportedService service) {
    // Filled by parseQuery with the requested variable name under the key "varName".
    Hashtable params = new Hashtable(1);
    try {
      // On a parse failure this method writes nothing to the stream.
      if (XMLMill.parseQuery(session, params) < 0)
        return;
    } catch (Exception e) {
      Logger.trace(1, "ControlManager.java", 183, "ControlManager", "query", "The query cannot be parsed.", e);
      return;
    }
    String varName = (String)params.get("varName");
    // A missing name becomes the empty string, which matches no variable unless one has an empty
    // name, leading to the 404 fault.
    if (varName == null)
      varName = "";

    ServiceStateVariable[] vars = service.getServiceStateVariables();

    String returnXml = null;
    boolean found = false;

    // Linear, case-sensitive search; only the first matching variable is answered.
    for (int i = 0; i < vars.length; i++) {
      if (!vars[i].getName().equals(varName))
        continue;
      returnXml = ENVELOPE + BODY + QUERY_RESP + RETURN;

      // queryVar refreshes the variable; the array is re-read afterwards and the same index i is
      // used, so the order of variables is expected to stay the same.
      service.queryVar(vars[i]);
      vars = service.getServiceStateVariables();

      Object value = vars[i].getValue();
      // Unlike invoke, a null value is rejected here.
      boolean noError = value instanceof String ||
        value instanceof Long ||
        value instanceof Integer ||
        value instanceof Double ||
        value instanceof Float ||
        value instanceof String ||
        value instanceof Boolean ||
        value instanceof Character ||
        value instanceof Date ||
        value instanceof byte[];

      // found is still false at this point, so an unserializable value is reported as the same 404
      // "Invalid Var" fault as an unknown name.
      if (!noError) {
        returnXml = null;
        break;
      }
      returnXml = returnXml + XMLGenerator.valueToString(vars[i], value);
      found = true;

      returnXml = returnXml + RETURN_END + QUERY_RESP_END + BODY_END + ENVELOPE_END;
      break;
    }

    OutputStream os = null;
    if (returnXml == null) {
      if (!found)
        try {
          // UPnP error 404 "Invalid Var" sent in an HTTP 500 response; unlike the invocation
          // replies, query replies carry no connection-close header.
          String returnXml1 = ENVELOPE + BODY + FAULT + "404" + ERROR_CODE_END + ERROR_DESC + "Invalid Var" + ERROR_DESC_END + FAULT_END + BODY_END + ENVELOPE_END;
          byte[] encodedRetrunXML = UTF8Converter.encode(returnXml1);
          os = session.getOutputStream();
          os.write(HTTP_INTERNAL_ERROR.getBytes());
          os.write(CONTENT_TYPE.getBytes());
          os.write(HttpServer.serverString.getBytes());
          os.write("\r\n".getBytes());
          os.write(EXT.getBytes());
          os.write((DATE + DateFormat.format(System.currentTimeMillis()) + "\r\n").getBytes());
          os.write((CONTENT_LENGTH + encodedRetrunXML.length + "\r\n\r\n").getBytes());
          os.write(encodedRetrunXML);
        } catch (IOException ioe) {
          if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
            Logger.trace(0, "ControlManager.java", 236, "ControlManager", "query", "An error while sending fault.", ioe);
        }
    } else
      try {
        // The body is encoded before any header is written, so Content-Length matches the bytes
        // sent.
        byte[] encodedReturnXML = UTF8Converter.encode(returnXml);
        os = session.getOutputStream();
        os.write(HTTP_OK.getBytes());
        os.write(CONTENT_TYPE.getBytes());
        os.write(HttpServer.serverString.getBytes());
        os.write("\r\n".getBytes());
        os.write(EXT.getBytes());
        os.write((DATE + DateFormat.format(System.currentTimeMillis()) + "\r\n").getBytes());
        os.write((CONTENT_LENGTH + encodedReturnXML.length + "\r\n\r\n").getBytes());
        os.write(encodedReturnXML);
      } catch (IOException ioe) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex])
          Logger.trace(0, "ControlManager.java", 252, "ControlManager", "query", "An error while sending fault.", ioe);
      }
  }

  /**
   * Writes a complete HTTP 500 SOAP fault with the given UPnP error code and description;
   * IOExceptions propagate to the caller, which logs them.
   */
  private static void sendInvocationFault(OutputStream outStream, String fault, String message) throws IOException {
    String returnXml = ENVELOPE + BODY + FAULT + fault + ERROR_CODE_END + ERROR_DESC + message + ERROR_DESC_END + FAULT_END + BODY_END + ENVELOPE_END;

    byte[] encodedRetrunXML = UTF8Converter.encode(returnXml);
    outStream.write(HTTP_INTERNAL_ERROR.getBytes());
    outStream.write(UPnPConstants.BA_HTTP_CONNECTION_CLOSE_RN);
    outStream.write(CONTENT_TYPE.getBytes());
    outStream.write(HttpServer.serverString.getBytes());
    outStream.write("\r\n".getBytes());
    outStream.write(EXT.getBytes());
    outStream.write((DATE + DateFormat.format(System.currentTimeMillis()) + "\r\n").getBytes());
    // The length is taken from the UTF-8 encoded body written on the next line.
    outStream.write((CONTENT_LENGTH + encodedRetrunXML.length + "\r\n\r\n").getBytes());
    outStream.write(encodedRetrunXML);
  }
}
