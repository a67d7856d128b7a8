/*
 * Builds SOAP 1.2 envelopes for ONVIF requests, posts them over HTTP and maps the XML reply back
 * to objects. sendSOAPRequest runs the work through PrivilegedRunner, which calls back into
 * dispatchPrivileged with the SEND_SOAP code, which then calls sendSOAPRequest0. That method
 * builds the envelope with createRequestMessageAlternative, opens a connection through httpAuth,
 * sends it with sendHttpSoapXML and turns the reply into the response object or an OnvifException.
 * The envelope holds reference parameters, a WS-Addressing action, optional SOAP authentication
 * and a Jackson-serialized body. All Jackson work goes through two static XmlMapper instances that
 * are configured once in the static initializer and shared by every instance.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.zalnoren.mbs.impl.services.onvif.data.PortTypePullPoint;
import com.zalnoren.mbs.impl.services.onvif.data.ReferenceParameterizied;
import com.zalnoren.mbs.impl.services.onvif.data.WSAddressing;
import com.zalnoren.mbs.impl.services.onvif.events.OnvifEventsParser;
import com.zalnoren.mbs.impl.services.onvif.events.OnvifEventsUtil;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifFault;
import com.zalnoren.mbs.services.onvif.OnvifFaultReason;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.pellatec.ver10.events.wsdl.CreatePullPointSubscription;
import org.pellatec.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.pellatec.ver10.events.wsdl.GetEventPropertiesResponse;
import org.pellatec.ver10.events.wsdl.PullMessagesResponse;
import org.pellatec.ver10.schema.MessageDescription;
import org.w3._2003._05.soap_envelope.Fault;
import org.w3._2003._05.soap_envelope.Reasontext;

/**
 * Implements PrivilegedDispatcher so that PrivilegedRunner can hand control back to
 * dispatchPrivileged; subclasses supply the authenticators and the action prefix through the
 * protected constructor.
 */
public class AbstractSoap implements PrivilegedDispatcher {

  final SoapAuthentication soapAuth;
  final HttpAuthenticator httpAuth;
  /**
   * Action prefix: joined with "/" and the request's simple class name for the SOAPAction header,
   * and with an extra "Request" suffix for wsa:Action.
   */
  private String actionWSDL;
  /**
   * Lenient reader for responses: element names match case-insensitively, unknown elements are
   * skipped and lists are read without wrapper elements.
   */
  static final XmlMapper deserializeXmlMapper;
  /**
   * Writer for request bodies; null fields are left out of the XML.
   */
  static final XmlMapper serializeXmlMapper;

  /**
   * Operation code passed through PrivilegedRunner; dispatchPrivileged must switch on the same
   * value.
   */
  private static final int SEND_SOAP = 1;

  static {
    // Both mappers share one Woodstox-backed factory.
    XmlFactory xmlFactory = new XmlFactory(new WstxInputFactory(), new WstxOutputFactory());
    deserializeXmlMapper = new XmlMapper(xmlFactory);
    deserializeXmlMapper.registerModule(new JaxbAnnotationModule());
    deserializeXmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
    // Lists are read as repeated sibling elements rather than from an enclosing wrapper element.
    deserializeXmlMapper.setDefaultUseWrapper(false);
    // Elements with no matching property are ignored, so replies with extra elements still map.
    deserializeXmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    serializeXmlMapper = new XmlMapper(xmlFactory);
    serializeXmlMapper.registerModule(new JaxbAnnotationModule());
    serializeXmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
    serializeXmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }

  protected AbstractSoap(SoapAuthentication soapAuth, HttpAuthenticator httpAuth,
      String actionWSDL) {
    this.soapAuth = soapAuth;
    this.httpAuth = httpAuth;
    this.actionWSDL = actionWSDL;
  }

  /**
   * Unpacks the positional arguments in the order sendSOAPRequest passes them; fourthArg must be a
   * non-null Boolean. Any unknown type code returns null without doing anything.
   */
  public Object dispatchPrivileged(int type, Object firstArg, Object secondArg, Object thirdArg,
      Object fourthArg) throws Exception {
    switch (type) {
      case SEND_SOAP:
        Object request = firstArg;
        Object responseContainer = secondArg;
        String uri = (String) thirdArg;
        boolean authenticate = ((Boolean) fourthArg).booleanValue();
        return sendSOAPRequest0(request, responseContainer, uri, authenticate);

      default:
        return null;
    }
  }

  /**
   * An OnvifException from the privileged call passes through unchanged; any other exception is
   * logged and wrapped, with the request's toString in the message.
   */
  protected Object sendSOAPRequest(Object request, Object responseContainer, String uri,
      boolean authenticate) throws OnvifException {
    try {
      return PrivilegedRunner.doPrivileged(null, this, SEND_SOAP, request, responseContainer, uri,
          Boolean.valueOf(authenticate));

    } catch (OnvifException onvifException) {
      throw onvifException;

    } catch (Exception e) {
      Log.logErrorWithContext("Exception while sending SOAP Request " + request, e);
      throw new OnvifException(
          "Exception while sending SOAP Request " + request + ", because " + e.getMessage(), e);
    }
  }

  /**
   * The body is deserialized before the status code is checked. A Fault in a 4xx or 5xx reply
   * therefore raises the detailed fault exception from deserializeJackson. The generic error is
   * thrown only when an error status comes with a body that maps without a Fault. Example: HTTP
   * 500 carrying env:Fault gives the fault details; HTTP 401 with a non-fault body gives the
   * generic message.
   */
  protected Object sendSOAPRequest0(Object request, Object responseContainer, String uri,
      boolean authenticate) throws OnvifException {
    try {
      StringBuilder requestXML = createRequestMessageAlternative(request, authenticate, uri);
      // Example: with actionWSDL "P" and a request of class GetEventProperties this is
      // "P/GetEventProperties"; unlike wsa:Action, no "Request" suffix is added.
      String action = actionWSDL + "/" + request.getClass().getSimpleName();
      HttpURLConnection conn = (HttpURLConnection) httpAuth.openConnection(uri);

      String xml = "";
      SoapResponse resp = null;
      try {
        Log.debug("Request: " + request.getClass());
        resp = sendHttpSoapXML(request.getClass().toString(), conn, requestXML, action);
        xml = resp.data;
        // Logs only whether a body came back, not its content.
        Log.debug("Returned response: " + !xml.isEmpty());

      } catch (IOException e) {
        throw new OnvifException("Executed request returned an error.", e);
      }

      Object object = deserializeJackson(xml, request, responseContainer);

      if (resp.code >= 400) {
        Log.logErrorWithContext("Not valid ONVIF Fault returned from executed request: " + xml,
            null);
        throw new OnvifException("Executed request returned an error.", null);
      }

      return object;

    } catch (OnvifException onvifException) {
      throw onvifException;

    } catch (Exception e) {
      String message = "Request " + request.getClass() + " to " + uri + " - "
          + (e.getMessage() == null ? "returns null" : "failed, reason: " + e.getMessage());
      Log.logErrorWithContext(message, e);
      throw new OnvifException(message, e);
    }
  }

  /**
   * Posts the envelope and returns the body with the status code. A status of 400 or more is only
   * logged here, and the caller decides how to treat it.
   */
  public static SoapResponse sendHttpSoapXML(String requestClass, HttpURLConnection http,
      StringBuilder requestXML, String soapAction) throws IOException {

    http.setRequestMethod("POST");
    http.setDoOutput(true);

    String contentTypeHeader = "application/soap+xml; charset=utf-8";

    // the content length must count the encoded bytes, not the characters
    byte[] requestBytes = requestXML.toString().getBytes("UTF-8");

    if (soapAction != null) {
      http.setRequestProperty("SOAPAction", soapAction);
    }
    http.setRequestProperty("Content-Type", contentTypeHeader);
    http.setRequestProperty("Content-Length", "" + requestBytes.length);

    if (Log.isDebugEnabled()) {
      Log.debug("SOAP REQUEST: " + requestXML);
    }

    // getOutputStream opens the connection, so the headers above must be set before this call.
    OutputStream os = http.getOutputStream();
    if (os == null) {
      throw new IOException("Unable to get output stream from http connection " + http);
    }
    BufferedOutputStream outputStream = new BufferedOutputStream(os);

    outputStream.write(requestBytes);

    // A flush failure is rethrown as an IOException carrying a descriptive message.
    try {
      outputStream.flush();
    } catch (Exception e) {
      throw new IOException("Unable to flush the output stream, possible reason: "
          + "Connection closed unexpectedly, no bytes to flush or no bytes written.", e);
    }

    // The connection is already open after getOutputStream, and HttpURLConnection ignores connect
    // on an open connection.
    http.connect();
    int responseCode = http.getResponseCode();
    String responseMessage = http.getResponseMessage();
    if (Log.isDebugEnabled()) {
      Log.debug("HTTP response " + responseCode + " = " + responseMessage + "for request "
          + requestClass);
    }

    InputStream stream;
    // Only status 200 reads the normal input stream; every other code, including other 2xx codes,
    // reads the error stream.
    if (responseCode == HttpURLConnection.HTTP_OK) {
      stream = http.getInputStream();
    } else {
      stream = http.getErrorStream();
    }

    // readStream closes the stream after reading it.
    StringBuilder httpBody = readStream(stream);
    String xml = httpBody.toString();
    Log.debug("[ONVIF Core] SOAP Response: " + xml);

    if (responseCode >= 400) {
      String message = "[ONVIF Core] HTTP response " + responseCode + " for request " + requestClass;
      Log.logErrorWithContext(message, null);
    }

    return new SoapResponse(xml, responseCode);
  }

  /**
   * A Fault is detected by the substring ":Fault>", so a prefixed tag such as "<env:Fault>" sets
   * the flag and an unprefixed "<Fault>" does not. A null result, when no Body element was found,
   * is returned as is.
   */
  protected static Object deserializeJackson(String xml, Object request, Object responseContainer)
      throws OnvifException {

    boolean hasOnvifFault = (xml.indexOf(":Fault>") != -1);

    Log.debug("[ONVIF Core] Request " + request.getClass() + " has ONVIF Fault? " + hasOnvifFault);

    Object onvifResponseObject;

    try {
      onvifResponseObject = deserializeJackson(xml, request, responseContainer, hasOnvifFault);
    } catch (IOException | XMLStreamException e) {

      String message = "error parsing request " + request.getClass() + ", because: " + e.getMessage();
      Log.error(message, e);
      throw new OnvifException("Executed request " + request.getClass() + " returned an error.", e);
    }

    if (!(onvifResponseObject instanceof Fault)) {
      return onvifResponseObject;
    } else {
      Fault fault = (Fault) onvifResponseObject;

      // String concatenation turns a null code value into the text "null"; a missing subcode
      // leaves subcodes null, so the array below holds one null element.
      String code = fault.getCode().getValue() + "";
      String subcodes =
          fault.getCode().getSubcode() != null ? fault.getCode().getSubcode().getValue() + "" : null;

      List<Reasontext> reasonsList = fault.getReason().getText();
      // Only the first reason text and its language are used; an empty or null list gives null for
      // both.
      String reasonText = reasonsList != null && !reasonsList.isEmpty() ? reasonsList.get(0).getValue() : null;
      String reasonLanguage = reasonsList != null && !reasonsList.isEmpty() ? reasonsList.get(0).getLang() : null;
      OnvifFaultReason faultReason = new OnvifFaultReason(reasonText, reasonLanguage);

      OnvifFault onvifFault = new OnvifFault(code, faultReason, null, new String[] {subcodes});

      String onvifFaultMessage = "ONVIF Fault, code=" + code + ", sub-code=" + subcodes + ", reason=" + reasonText;
      String errorMessage = "Request " + request.getClass() + " failed, reason: " + onvifFaultMessage;

      // The cause is a plain Throwable carrying the same message and serves only as a carrier.
      Throwable cause = new Throwable(errorMessage);

      Log.error("ONVIF Fault error: " + errorMessage);
      throw new OnvifException(errorMessage, cause, onvifFault);
    }
  }

  /**
   * A new input factory with DTD and external entity support turned off parses the whole reply
   * from the string. The loop skips everything up to the first start element whose local name is
   * Body in any namespace and ignoring case. It then moves the reader past that start tag so the
   * mapper reads the content inside it. Returns null if the document has no Body.
   */
  private static Object deserializeJackson(final String xml, Object request, Object responseContainer,
      boolean hasOnvifFault) throws IOException, XMLStreamException {

    XMLInputFactory inputFactory = new WstxInputFactory();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    XMLStreamReader xmlStreamReader = null;

    try {
      Reader inputReader = new StringReader(xml);
      xmlStreamReader = inputFactory.createXMLStreamReader(inputReader);

      /*
       * The Body tag of the response may appear after other elements - Header etc., so leading
       * tokens skipping and lazy parsing is required.
       */
      while (xmlStreamReader.hasNext()) {
        // validateEvent advances the reader itself, so the loop needs no separate next() call.
        if (validateEvent(xmlStreamReader) == XMLEvent.START_ELEMENT) {
          QName name = xmlStreamReader.getName();

          // The deserialization should occur after start of "Body" tag found
          if ("Body".equalsIgnoreCase(name.getLocalPart())) {
            xmlStreamReader.next();

            if (hasOnvifFault) {
              Fault fault = deserializeXmlMapper.readValue(xmlStreamReader, Fault.class);
              Log.debug("[ONVIF Core] returning ONVIF Fault.");
              return fault;
            } else {
              Log.debug("[ONVIF Core] Verifying Object Mapping...");
              return verifyObjectMapping(xml, xmlStreamReader, responseContainer);
            }
          }
        }
      }
    } catch (IOException | XMLStreamException e) {
      // Logged here with the target type, then rethrown so the caller can wrap it.
      Log.error("Deserializing exception for class " + responseContainer, e);
      throw e;
    }
    return null;
  }

  /**
   * Three event response types are bound normally and then completed from the raw xml string,
   * because parts of them are parsed separately by OnvifEventsParser and OnvifEventsUtil. The
   * class check is an exact match, so a subclass falls through to the plain mapping at the end.
   */
  private static Object verifyObjectMapping(String xml, XMLStreamReader xmlStreamReader,
      Object responseContainer) throws IOException {

    if (responseContainer.getClass().equals(GetEventPropertiesResponse.class)) {
      // The topic set and namespace map come from the full reply text, not from the stream reader,
      // and replace the topic set fields on the mapped object.
      Map<String, MessageDescription> topicSet = OnvifEventsParser.extractTopicSet(xml);
      Map<String, String> namespaces = OnvifEventsUtil.extractNamespaces(xml, responseContainer);

      GetEventPropertiesResponse value = (GetEventPropertiesResponse) deserializeXmlMapper.readValue(xmlStreamReader,
          responseContainer.getClass());
      value.setTopicSet(OnvifEventsUtil.convertTopicSet(topicSet, namespaces));
      value.setTopicSetNamespaces(OnvifEventsUtil.extractTopicSetNamespaces(namespaces, topicSet));
      return value;

    } else if (responseContainer.getClass().equals(PullMessagesResponse.class)) {

      // Parse PullMessageResponse
      PullMessagesResponse value = (PullMessagesResponse) deserializeXmlMapper.readValue(xmlStreamReader,
          responseContainer.getClass());
      // Map element items to raw format
      value = OnvifEventsParser.convertElementItemsToRawFormat(value, xml);

      return value;

    } else if (responseContainer.getClass().equals(CreatePullPointSubscriptionResponse.class)) {

      // Parse CreatePullPointSubscriptionResponse
      CreatePullPointSubscriptionResponse value = (CreatePullPointSubscriptionResponse) deserializeXmlMapper.readValue(xmlStreamReader,
          responseContainer.getClass());
      // Extract child elements of WS Reference Parameters Body
      value = OnvifEventsParser.convertSubscriptionReferenceParameters(xml, value);

      return value;

    } else {
      // Any other response type gets the plain Jackson binding.
      return deserializeXmlMapper.readValue(xmlStreamReader, responseContainer.getClass());
    }
  }

  /**
   * Advances at least one token, then skips whitespace-only text, CDATA, processing instructions
   * and comments. Returns the type of the first other event.
   */
  private static int validateEvent(XMLStreamReader xmlStreamReader) throws XMLStreamException {
    int eventType = xmlStreamReader.next();
    while ((xmlStreamReader.isWhiteSpace() || eventType == XMLEvent.CDATA
        || eventType == XMLEvent.PROCESSING_INSTRUCTION || eventType == XMLEvent.COMMENT)) {
      eventType = xmlStreamReader.next();
    }
    return eventType;
  }

  /**
   * The order matters: reference parameters may open env:Header, the action step opens it only if
   * it is still closed, and authentication is told whether it is open. The closing tag is then
   * appended only when one of the first two steps opened the header.
   */
  public StringBuilder createRequestMessageAlternative(Object requestObject, boolean authenticate,
      String uri) throws JsonMappingException, IOException {

    boolean addedSOAPHeader = false;

    StringBuilder builder = new StringBuilder();
    builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");

    // WS-Addressing requests also declare the wsdl and wsa prefixes, which the wsa:Action element
    // needs.
    if (requestObject instanceof WSAddressing) {
      builder.append(
          "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsdl=\"http://www.pellatec.org/ver10/events/wsdl\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">");
    } else {
      builder.append(
          "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
    }

    addedSOAPHeader = addReferenceParameters(requestObject, builder);

    addedSOAPHeader = addSOAPActionWSDL(requestObject, builder, addedSOAPHeader, uri);

    // SOAP-level credentials are left out when the connection authenticates through TLS or when
    // the caller asked for none.
    if (!httpAuth.isTLSAuth() && authenticate) {
      soapAuth.addAuthentication(builder, addedSOAPHeader);
    }

    builder.append(addedSOAPHeader ? "</env:Header>" : "");

    builder.append("<env:Body>");
    serializeJackson(requestObject, builder);
    builder.append("</env:Body>");

    builder.append("</env:Envelope>");

    // May return a new builder in place of the one built here.
    return postProcessXML(requestObject, builder);
  }

  /**
   * Example: a PortTypePullPoint request of class PullMessages whose getSoapAction is "A" gets
   * "A/PullMessagesRequest"; other WS-Addressing requests use actionWSDL as the prefix. Requests
   * without WS-Addressing get nothing, and the flag comes back unchanged.
   */
  private boolean addSOAPActionWSDL(Object requestObject, StringBuilder builder, boolean addedHeader,
      String uri) {

    if (requestObject instanceof WSAddressing) {

      if (!addedHeader) {
        // Open the header unless reference parameters already did
        builder.append("<env:Header>");
        addedHeader = true;
      }

      builder.append("<wsa:Action>");
      if (requestObject instanceof PortTypePullPoint) {
        builder
            .append(((PortTypePullPoint) requestObject).getSoapAction().concat("/")
                .concat(requestObject.getClass().getSimpleName().concat("Request")));
      } else {
        builder.append(
            actionWSDL.concat("/").concat(requestObject.getClass().getSimpleName().concat("Request")));
      }

      builder.append("</wsa:Action>");
    }

    return addedHeader;
  }

  /**
   * Appends each reference parameter verbatim inside a newly opened env:Header and leaves it open
   * for the later steps. A null or empty list appends nothing and returns false.
   */
  private boolean addReferenceParameters(Object requestObject, StringBuilder builder) {
    if (requestObject instanceof ReferenceParameterizied) {
      ReferenceParameterizied request = (ReferenceParameterizied) requestObject;

      if (request.getReferenceParameters() != null && !request.getReferenceParameters().isEmpty()) {
        builder.append("<env:Header>");
        for (String referenceParameter : request.getReferenceParameters()) {
          Log.debug("Adding to header: " + referenceParameter);
          builder.append(referenceParameter);
        }
        return true;
      }

    }

    return false;
  }

  /**
   * Serializes the request with serializeXmlMapper to UTF-8 bytes and appends them to the builder.
   * The returned string is the whole builder content, which createRequestMessageAlternative does
   * not use.
   */
  protected static String serializeJackson(Object requestObject, StringBuilder builder)
      throws JsonGenerationException, JsonMappingException, IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    serializeXmlMapper.writeValue(baos, requestObject);
    byte bytes[] = baos.toByteArray();

    String xml = new String(bytes, "UTF-8");

    if (Log.isDebugEnabled()) {
      Log.debug("Jackson Serializing " + requestObject + " to XML:\n" + xml);
    }

    builder.append(xml);

    return builder.toString();
  }

  /**
   * Only an exact CreatePullPointSubscription with a filter is rewritten.
   * OnvifEventsUtil.editAttributes applies the filter's namespace attributes to the
   * TopicExpression and MessageContent elements of the finished envelope. If that fails, the
   * envelope is sent unchanged.
   */
  private static StringBuilder postProcessXML(Object requestObject, StringBuilder payload) {

    if (requestObject.getClass() == CreatePullPointSubscription.class) {
      try {
        CreatePullPointSubscription pullPointBean = (CreatePullPointSubscription) requestObject;

        if (pullPointBean.getFilter() == null) {
          return payload;
        }

        return new StringBuilder(
            OnvifEventsUtil.editAttributes(payload.toString(), pullPointBean.getFilter().getNamespaceAttributes(),
                "TopicExpression", "MessageContent"));

      } catch (XMLStreamException e) {
        Log.error("Not able to add dynamic namespaces for the Filter of " + requestObject.getClass().getName()
            + "Default namespaces will be used instead.", e);
        return payload;
      }
    }

    return payload;
  }

  /**
   * Reads the stream as UTF-8 in 64K-character chunks until read returns -1, and closes the stream
   * in the finally block even when reading fails.
   */
  private static StringBuilder readStream(InputStream in) throws IOException {
    StringBuilder builder = new StringBuilder();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      int buffSize = 64 * 1024;
      char buff[] = new char[buffSize];
      int available = buffSize;
      int read;

      while ((read = reader.read(buff, 0, available)) > 0) {
        builder.append(buff, 0, read);
      }
    } finally {
      in.close();
    }

    return builder;
  }
}
