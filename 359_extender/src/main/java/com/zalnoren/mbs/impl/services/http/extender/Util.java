package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.useradmin.Authorization;

/**
 * Contains additional methods for working with libs in com.zalnoren.mbs.impl.services.http.extender
 */
final class Util {
    private Util() {
    }

    /**
     * The cahce of the bytes to be used when a stream is copied to another stream.
     */
    private static final byte[]   BBUF      = new byte[512];

    /**
     * Scans the array of cookies for a cookie with the supplied name
     *
     * @param req HTTP request to be scaned
     * @param cookieName cookie name to be scanned for
     * @return null or the Cookie object having cookieName as its
     * name.
     */
    static final Cookie getCookie(HttpServletRequest req, String cookieName) {
        Cookie[] cookies = req.getCookies();
        for (int c = 0; cookies != null && c < cookies.length; c++) {
            String cname = cookies[c].getName();
            // Cookies with max age 0 are skipped. Incoming cookies normally report -1, so only
            // code that set 0, such as logout, hides a cookie here.
            if (cname.equals(cookieName) && cookies[c].getMaxAge() != 0) {
                return cookies[c];
            }
        }
        return null;
    }

    /**
     * The request attribute set for the current request is checked first. The session is then
     * checked without creating one.
     */
    static boolean hasAuth(HttpServletRequest request) {
        // check for user auth available for the session
        Object auth = request.getAttribute("org.osgi.service.useradmin.authorization");
        if (auth instanceof Authorization) {
            return true;
        }
        HttpSession session = request.getSession(false);
        auth = (session == null) ? null : session.getAttribute("org.osgi.service.useradmin.authorization");
        if (auth instanceof Authorization) {
            return true;
        }
        return false;
    }

    /**
     * Sets the response headers that disable caching.
     *
     * @param resp the response to apply changes for.
     */
    final static void disableCache(HttpServletResponse resp) {
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
        resp.setHeader("Pragma", "no-cache");
    }


    /**
     * Extracts the basic authorization data out of the request.
     *
     * @param request request the auth data from.
     * @return the username and passwords or null if not basic auth is used.
     */
    final static String[] getBasicAuthData (HttpServletRequest request)
            throws Exception {
        String authorization = request.getHeader ("Authorization");
        String[] authData = null;

        if (null != authorization) {
            // "Basic" may appear anywhere in the header. The 6 skipped characters cover "Basic"
            // and the space after it, and trim removes any further whitespace.
            int basicInd = authorization.indexOf ("Basic");
            if (basicInd != -1) { // Basic found
                authorization = authorization.substring (basicInd + 6).trim ();
                // The header text is turned into bytes one per character before Base64 decoding.
                byte[] bytes = asciiGetBytes(authorization);
                bytes = Base64.decode(bytes);
                if (null != bytes) {
                    // The credentials charset comes from the system property mbs.http.encoding and
                    // defaults to ISO8859_1.
                    String decoded = new String(bytes, System.getProperty("mbs.http.encoding", "ISO8859_1"));
                    // Splits at the first colon, so the password may contain colons.
                    int i = decoded.indexOf (':');
                    String username = decoded.substring (0, i);
                    String pass = decoded.substring (i + 1);
                    authData = new String[] {username, pass};
                }
            }
        }
        return authData;
    }

  /**
   * Return the byte representation of the string
   * where each 1 byte represents one character.
   *
   * @return the bytes of the string.
   */
  private final static byte[] asciiGetBytes (String str) {
    int size = str.length ();
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++){
      // Keeps only the low 8 bits of each char; characters above 0xFF lose their high bits.
      bytes[i] = (byte) str.charAt (i);
    }
    return bytes;
  }


    /**
     * Copies one stream to another. Note only one thread is allowed at a time.
     *
     * @param is the stream to be copied.
     * @param os the destination.
     * @return the <code>OutputStream<code>.
     */
    static final OutputStream copy(InputStream is, OutputStream os) throws IOException {
        int r = -1;
        // Only one thread is allowed to copy data.
        synchronized (BBUF) {
            // Copies until read returns -1. Neither stream is flushed or closed here.
            while ((r = is.read(BBUF, 0, BBUF.length)) > -1) {
                os.write(BBUF, 0, r);
            }
        }
        return os;
    }

    /**
     * Logs an error with the given message and exception, if a log is available.
     *
     * @param message message to log
     * @param t exception to log
     */
    static void logError(String message,Throwable t) {
        Log log = Activator.log;
        if (log!= null) {
            log.error(message, t);
        }
    }
    static void logInfo(String message) {
        Log log = Activator.log;
        if (log!= null) {
            log.info(message);
        }
    }

    static void logWarning(String message, Throwable t) {
        Log log = Activator.log;
        if (log!= null) {
            log.warning(message, t);
        }
    }
    static void logDebug(String message, Throwable t) {
        Log log = Activator.log;
        if (log!= null && log.getDebug()) {
            log.debug(message, t);
        }
    }

}
