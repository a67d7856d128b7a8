/*
 * Posts a byte body to a URL as an XML request and turns the server's answer into a
 * DomoveaErrorCode. sendRequest opens the connection, writes and closes the body, then
 * getResponseErrorCode reads the status. A status from 200 to 300 counts as success; any other
 * status makes it parse the error stream as XML and read the first ErrorCode element. An IO
 * failure while sending becomes EasyExportException with UNKNOWNERROR. Failures while reading the
 * answer are logged and reported as UNKNOWN_ERROR.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Http Sender of the domovea configuration file using a POST Request.
 */
public class DomoveaServerHttpHelper {
    
    /**
     * The logger
     */
    Logger logger = LoggerFactory.getLogger(getClass());

    private final static String ACCEPT = "Accept";
    private static final String ACCEPT_CHARSET = "Accept-Charset";
    private final static String CONTENT_TYPE = "Content-Type";
    private final static String CONTENT_LENGTH = "Content-Length";
    /**
     * The read timeout in milliseconds, applied while waiting for the response.
     */
    private final static int READ_TIMEOUT = 10000;
    private final static String ERROR_CODE = "ErrorCode";
    private final static String APPLICATION_XML = "application/xml";
    private final static String HTTP_POST = "POST";

    /**
     * Opens a POST connection sending and accepting XML.
     * 
     * @throws IOException
     */
    private HttpURLConnection getConnection(URL url, int length) throws IOException  {
        if (url == null) {
            logger.error("getConnection: The url can not be null.");
            throw new InvalidParameterException("url can not be null.");
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Output must be enabled before getOutputStream can be used to send the body.
        conn.setDoOutput(true);
        conn.setRequestMethod(HTTP_POST);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty(ACCEPT, APPLICATION_XML);
        conn.setRequestProperty(ACCEPT_CHARSET, "UTF-8");
        conn.setRequestProperty(CONTENT_TYPE, APPLICATION_XML);
        // The header carries the length the caller passes, so that length must match the bytes
        // written; sendRequest passes body.length, or 0 for a null body.
        conn.setRequestProperty(CONTENT_LENGTH, String.valueOf(length));
        return conn;
    }

    /**
     * Posts the body to the given url.
     * 
     * @param url
     * @param body
     * @return the error code reported by the server
     * @throws EasyExportException
     */
    public DomoveaErrorCode sendRequest(URL url, byte[] body) throws EasyExportException {
        logger.debug("DomoveaServerExporter: Send Request To: " + url);
        try {
            HttpURLConnection conn = getConnection(url, body == null ? 0 : body.length);

            // Obtaining the output stream opens the connection, so an unreachable host fails here
            // with IOException.
            BufferedOutputStream req = new BufferedOutputStream(conn.getOutputStream());

            if (body != null) {
                req.write(body);
            }
            req.flush();
            // The body is finished and the stream closed before the response code is requested.
            req.close();

            logger.debug("DomoveaServerExporter: Getting Response code");
            return getResponseErrorCode(conn);
        } catch (IOException e) {
            logger.error("IO Error during sending of the request to domovea", e);
            throw new EasyExportException("IO Error during sending of the request to domovea", ExportError.UNKNOWNERROR);
        }

    }

    /**
     * @param responseCode
     * @return true for a code between 200 and 300
     */
    private boolean isSuccessfulCode(int responseCode) {
        logger.debug("Checking HTTP Response code {0} ", responseCode);
        // HTTP_OK is 200 and HTTP_MULT_CHOICE is 300, so 200 through 300 inclusive count as
        // success. For example, 204 succeeds, while 400 leads to reading an error code.
        return responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * Reads the error code from the XML body of an unsuccessful response.
     * 
     * @param connection
     * @return the error code, UNKNOWN_ERROR if it can not be read
     */
    private DomoveaErrorCode getResponseErrorCode(HttpURLConnection connection) {
        // The result stays UNKNOWN_ERROR unless a success status or a readable ErrorCode replaces
        // it.
        DomoveaErrorCode error = DomoveaErrorCode.UNKNOWN_ERROR;
        try {
            if (isSuccessfulCode(connection.getResponseCode())) {
                return DomoveaErrorCode.NO_ERROR;
            }

            // getErrorStream gives null when the server sent no error body, and the method then
            // answers UNKNOWN_ERROR.
            InputStream errorStream = connection.getErrorStream();
            if (errorStream == null) {
                return error;
            }

            Document doc;

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // The response comes from the network: no DTDs or entity expansion.
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(errorStream);

            if (doc != null) {
                NodeList list = doc.getElementsByTagName(ERROR_CODE);
                // Only the first ErrorCode element counts. For example, -103 maps to
                // ALREADY_PENDING, and a number not in the enum maps to UNKNOWN_ERROR through
                // getEnum.
                if (list.getLength() > 0) {
                    error = DomoveaErrorCode.getEnum(Integer.parseInt(list.item(0).getTextContent()));
                }
            }

        } catch (DOMException e) {
            logger.error("DOM Exception during reading of ErrorCode", e);
        } catch (IOException e) {
            logger.error("IOException during reading of ErrorCode", e);
        } catch (ParserConfigurationException e) {
            logger.error("Parser during reading of ErrorCode", e);
        } catch (SAXException e) {
            logger.error("SAXException during reading of ErrorCode", e);
        }

        // Reached after a parse or read failure has been logged, or when the document has no
        // ErrorCode element.
        return error;
    }

}
