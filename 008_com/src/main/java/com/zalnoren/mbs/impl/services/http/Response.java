/*
 * Builds and sends one HTTP response for a parsed Request, to a socket, a caller's stream or an
 * in-memory buffer, and reuses instances from a pool. getInstance takes an object from the pool
 * and binds the target and the request. makeAnswer then runs the filter, servlet or resource path
 * through defaultResponse, or an error through sendError. It flushes and finishes the
 * HttpOutputStream, drains any unread request body and decides whether to close the connection.
 * writeStatusLineAndHeaders builds the status line, keep-alive, compression, chunking and cookie
 * headers in one buffer, and release clears the state and returns the object to the pool.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.HttpErrorHandler;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlContext;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * low-level response class. Provides access to certain protected
 * fields, and extended access to the headers
 *
 */
public class Response {
  /**
   * Number of skip calls in a row that may consume nothing while makeAnswer drains an unread
   * request body, before it gives up.
   */
  private static final int SKIP_RETRY_COUNT = 5;

  protected MessageHeaders headers;
                                           
  /**
   * -1 means no status was chosen yet; writeStatusLineAndHeaders turns it into 200, and makeAnswer
   * dispatches the request only while it is still -1.
   */
  protected int status = -1;
  /**
   * While set, sendError, sendContinue and addCookie return at once, reset keeps the headers, and
   * setIgnoreMode passes the same mode to the MessageHeaders.
   */
  protected boolean ignoreMode = false;
  /**
   * getOutputStream refuses a stream once writerGot is set; internal callers that need the stream
   * set streamGot back to false, so a servlet may still ask for a writer.
   */
  protected boolean streamGot = false;
  protected boolean writerGot = false;
  protected boolean headersCommitted = false;
  protected boolean committed = false;
  /** Set by startAsync: the body comes after the headers, so none written yet is no empty body. */
  protected boolean async = false;
  protected Socket socket =null;
  protected OutputStream os = null;
  protected HttpOutputStream output = null;
  protected Request request;
  protected PrintWriter writer;
  protected int bufferSize = -1;
  protected boolean requestClosesConnection;

  /**
   * Mirrors the last value given to setContentLength; it is -1 when none was set.
   */
  protected int contentLength = -1;
  
  private boolean used = false;
  
  /**
   * Resets the per-response flags to their starting values; socket, os, request, headers, acc,
   * persistentConnection and responseTimeout are not touched here, and release clears the first
   * four of these itself.
   */
  private void initVars() { 
    status = -1;
    ignoreMode = false;
    streamGot = false;
    writerGot = false;
    headersCommitted = false;
    committed = false;
    async = false;
    writer = null;
    bufferSize = -1;
    requestClosesConnection = false;
    contentLength = -1;
    cookies = null;
    output = null;
    
    hasCompressionSupport = true;
  }
  
  /**
   * Shared by all request threads; getInstance takes from it and release gives back to it.
   */
  protected static ObjectPool responsePool =
                  new ObjectPool(Response.class, 4, 2, 0);
  
  
  /**
   * The headers are always a fresh MessageHeaders because release drops the old ones; output stays
   * null until a stream is first requested.
   */
  public static Response getInstance(Socket socket, Request request,
                                     boolean persistentConnection, int responseTimeout) {
    Response r = (Response) responsePool.getObject();
    r.socket = socket;
    r.request = request;
    r.headers = new MessageHeaders();
    
    r.persistentConnection = persistentConnection;
    
    r.responseTimeout = responseTimeout;
    
    return r;
  }
  
  /**
   * Same as the socket variant, but the answer goes to the given stream, which makeAnswer closes
   * only through the HttpOutputStream.
   */
  public static Response getInstance(OutputStream output, Request request,
          boolean persistentConnection, int responseTimeout) {
      Response r = (Response) responsePool.getObject();
      r.os = output;
      r.request = request;
      r.headers = new MessageHeaders();
      
      r.persistentConnection = persistentConnection;
      
      r.responseTimeout = responseTimeout;
      
      return r;
    }
    
  
  /**
   * The first call only marks the object as in use; a later call before release frees the old
   * output stream and clears the state and buffered headers, so a second answer starts clean.
   */
  void checkUsed() {
    if( !used )
      used = true;
    else {
      if(output != null) {
        output.release();
      }
      initVars();
      reset();
    }
  }
  
  /**
   * requestClosesConnection is fixed from the request's version and Connection header before
   * anything is written, because writeStatusLineAndHeaders reads it; an HTTP/1.0 request without
   * "keep-alive" gives true.
   */
  protected void makeAnswer(int status_code, String errMsg) throws IOException {
    requestClosesConnection = (request == null ||
                              !checkIfAlive(request.version, 
                                         (String) request.headers.get("connection")));
    boolean success = false;
    try {
      if (HttpActivator.LOG_DEBUG)
        HttpActivator.log.debug(NLS.fmt(
                "[HTTP] New request should be serviced. Request URI is {0} from connection {1}", 
                request.requestURI, request.conn), null);
      // A given code other than -1 sends that error; otherwise the request is dispatched only if
      // no status was recorded before this call.
      if (status_code != -1) {
        status = status_code;
        sendError(status, errMsg);
      } else if (status == -1) {
        HttpServletRequestImpl req = null;
        HttpServletResponseImpl res = null;
        try {
          req = HttpServletRequestImpl.getInstance(request, this);
          res = HttpServletResponseImpl.getInstance(req, this);
          if (HttpActivator.useFilters) {
                HttpActivator.filters.dispatch(req, res);
          } else {
            defaultResponse(req, req, res);
          }
        } finally {
          // The wrappers are released in finally, so they go back even when a servlet or filter
          // throws.
          if (req != null)
            req.release();
          if (res != null)
            res.release();
        }
      }
      // A response that never produced a stream still needs one here so the headers and last chunk
      // can be written; streamGot is cleared again because no caller asked for it.
      if (output == null) {
        getOutputStream();
        streamGot = false;
      }
      if (writer != null) {
        writer.flush();
      }
      // Order matters: the writer flush moves buffered characters into output first, then the gzip
      // trailer is finished and flushed, and the terminating chunk comes last.
      output.toFinishGzip = true;
      output.flush();
      output.writeLastChunk();
      success = true;
    }
    catch (ServletException se) {
      Throwable t = se.getRootCause();
      HttpActivator.log.error(NLS.fmt(
              "[HTTP] Servlet Exception while servicing request {0}. ",
              request.requestURI), (t != null ? t : (Throwable) se));
    }
    catch (SocketException se) {
      if (Utils.checkSocketException(se)) {
        HttpActivator.log.error(NLS.fmt(
            "[HTTP] Problem while making answer to request {0} from client address {1}",
             request.requestURI, request.conn), se);
      }
    }
    catch (Throwable e) {
      HttpActivator.log.error(NLS.fmt(
                    "[HTTP] Problem while making answer to request {0} from client address {1}",
                     request.requestURI, request.conn), e);
    }
    finally {
      // Null headers mean the response was released during processing, so nothing more is done
      // here, including the body drain and the connection close below.
      if(headers == null) {
        return;
      }
      if (!success) {
        // the response could not be completed normally - send an error if still possible
        if (!committed)
          sendError(500);
      }
    }

    if (request.hasBody()) {
      // we must try to read all body (or dispose the forgotten part of body)
      // otherwise next request can be misinterpreted;
      // the body may be encoded, so first get correct stream to read from
      try {
        InputStream is = request.getProperStream();
        HttpInputStream httpIs = null;
        if(is instanceof HttpInputStream) {
          httpIs = (HttpInputStream) is;
        }
        // An HttpInputStream reports the exact bytes left of the body; any other stream falls back
        // to available(), which is only an estimate.
        int available = httpIs == null ? is.available() : httpIs.remaining();
        // give up after several skips in a row that consumed nothing
        int zeroSkipIterations = 0;
        // A skip that consumes bytes resets the counter, so only five zero-byte skips in a row end
        // the loop early and lead to the warning below.
        while (available > 0 && zeroSkipIterations < SKIP_RETRY_COUNT) {
          long skipped = is.skip(available);
          if (skipped == 0) {
            zeroSkipIterations++;
          } else {
            // skipped has value, reset counter
            zeroSkipIterations = 0;
          }
          available = httpIs == null ? is.available() : httpIs.remaining();
        }
        if (zeroSkipIterations == SKIP_RETRY_COUNT) {
          HttpActivator.log.warning(NLS.fmt(
          "Reading request input stream from {0} is aborted, because underlying stream cannot skip more bytes.", 
           request.conn), null);
        }
      }
      catch (SocketException se) {
        if (Utils.checkSocketException(se)) {
          if (HttpActivator.LOG_DEBUG)
            HttpActivator.log.debug(NLS.fmt(
                         "[HTTP] Problem while cleaning forgotten request bytes in connection {0}",
                         request.conn), se);
        }
      }
      catch (IOException ioe) {
        if (HttpActivator.LOG_DEBUG)
          HttpActivator.log.debug(NLS.fmt(
                      "[HTTP] Problem while cleaning forgotten request bytes in connection {0}",
                  request.conn), ioe);
      }
    }
    // The connection is closed when the request asked for it, on a 400, or when the response's own
    // Connection header ends keep-alive, for example "close" set by writeStatusLineAndHeaders.
    if (request == null || requestClosesConnection || status_code == 400 ||
        !checkIfAlive(request.version, (String) headers.get("connection"))) {
      if (socket != null) {
        // give the data a moment to be transferred before closing the socket
        try { Thread.sleep(10); } catch (InterruptedException ie) {} 
        if (HttpActivator.LOG_DEBUG)
          HttpActivator.log.debug(NLS.fmt(
                     "[HTTP] Will close the connection from {0}",
                     request.conn), null);
        // Closing through output first lets the HttpOutputStream finish; the socket is then closed
        // only if that did not already close it.
        if (output != null) {
          output.closeIt();
        }
        if (!socket.isClosed()) {
          // not closed by output.closeIt?
          socket.close();
        }
      }
      
      else if (os != null) {
          if (output != null) {
            output.closeIt();
          }
      }
    }
    if(socket != null && HttpActivator.LOG_DEBUG) {
      HttpActivator.log.debug( NLS.fmt("[HTTP] Request for {0} from client address {1} has been sent response status {2}",
                           request.requestURI, request.conn, Integer.toString(status)),
                           null);
    }
  }

  /**
   * Sends a 404 response, through the HttpErrorHandler if one is available.
   */
  void send404( HttpServletRequestImpl req, HttpServletResponse wres ) throws IOException {
      // Creates a stream if needed so the 404 can be committed even when the servlet wrote
      // nothing; error output is never compressed.
      if (output == null) {
          getOutputStream();
          streamGot = false;
      }
        
      status = 404;
      hasCompressionSupport = false;
      // A HEAD request gets only the status, with no handler call and no headers set here.
      if (!Utils.compareByteArr(request.command, HttpConstants.HEAD, false)) {
          HttpErrorHandler errorHandler= HttpActivator.getErrorHandler();
          boolean done = false;
          if (errorHandler != null) {
              try {
                  errorHandler.handleError(req, wres, 
                     404, 
                     NLS.fmt("Missing resource {0}", request.requestURI));
                  done = true;
              }
              catch (Throwable th) {
                  HttpActivator.log.error(NLS.fmt(
                    "Error from HttpErrorHandler {0}", errorHandler), th);
              }
          }
          // The fallback has no body: no-cache and an explicit Content-Length of 0, which also
          // keeps writeStatusLineAndHeaders from chunking.
          if (!done) {
              status = 404;
              headers.putHeader("pragma", "no-cache", false);
              setContentLength(0); // No body explicitly !
          }
      }
  }

  /**
  * A plain vanilla response from this server. Req is the
  * higher-level request, wreq, wres are req/res from servlets
  * (may be different if servlet wrapped them into some extension
  * classes)
  */
  void defaultResponse(HttpServletRequestImpl req,
      HttpServletRequest wreq,
      HttpServletResponse wres ) throws IOException, ServletException {
        
    // The path depends on the alias found for the request: with none the answer is 401 or 404, a
    // failed security check gives 401, a servlet alias runs the servlet, and any other alias is
    // served as a resource.
    AliasPropertiesImpl aliasProps = request.aliasProps;
    
    if( aliasProps == null ) { // 401 if connection is not local and anonymous
      if( !request.localAnonConnect && !DefaultHttpContext.handleSecurity0(req, wres)) {
          sendError( 401, "Not Authorized", req, wres);
      } else {
        send404(req, wres);
      }
    } else if(  !request.localAnonConnect && aliasProps.httpCtx.handleSecurity(wreq, wres) == false) {
        // A security handler that already committed its own answer is left alone.
        if( !wres.isCommitted() )  {
            sendError( 401, "Not Authorized", req, wres);
        }
    } else {
        if( aliasProps instanceof ServletProperties ) { // ServletProperties
            long start = 0L;
            if(HttpActivator.toTimeWatch )
                start = Time.getTick();
            
            // For servlets run in doPriviledged block !!!
            if( acc != null ) {
                try {
                    // With an access control context the servlet runs through the shared security
                    // runner; IOException and ServletException pass through unchanged, and any
                    // other exception becomes a ServletException that carries only its text.
                    PrivilegedRunner.doPrivileged( acc, 
                        HttpServiceImpl.security_runner,
                        6, 
                        aliasProps, wreq, wres, null);
                } catch( IOException ioExc ) {
                    throw ioExc;
                } catch( ServletException se ) {
                    throw se;
                } catch( Exception e ) {
                    throw new ServletException( e.toString() );
                }
                
            } else {
                 ( (ServletProperties) aliasProps).service(wreq, wres);
                 // A servlet's sendError(404) with the default message only records the status
                 // (see sendError), so when no output exists yet send404 writes the actual 404
                 // here.
                 if (status == 404 
                     && output == null) {
                     send404(req, wres);
                 }
            }
            req.awaitAsync();
            // With timing on, debug mode logs the connection, URI, query, start and end ticks and
            // their difference.
            if(HttpActivator.toTimeWatch ) {
                long end = Time.getTick();
                if(HttpActivator.LOG_DEBUG )
                  HttpActivator.log.debug( "SS " + request.conn + ":" + request.requestURI + "?" + request.query + ""
                                          + ":" + start + ""
                                          + ":" + end + ""
                                          + ":" + (end - start), null );
            }
        } else {
            ResourceProperties resourceProps = (ResourceProperties)aliasProps;
            
            // A true result from service means the resource was not found.
            if( resourceProps.service( request.pathInfo, request, this, wreq, wres ) ) { // 404
                // not found if no service(resource)
                send404(req, wres);
            }
        }
    }
  }


  
  /**
   * Called if the likeness is that the request processing
   * has completed.
   */
  protected void finish() {
    // Flushes but does not write the last chunk or close anything, which makeAnswer does; setting
    // closed marks the stream finished, and I/O errors are only logged in debug mode.
    if (output != null) {
      if (writer != null) {
        writer.flush();
      }
      try {
        output.toFinishGzip = true;
        output.flush();
        output.closed = true; // to mark output finished
      }
      catch (IOException ioe) {
        if (HttpActivator.LOG_DEBUG)
          HttpActivator.log.debug(NLS.fmt(
                            "[HTTP] IO Error while finishing response for URI {0}  from client address {1}",
                             request.requestURI, request.conn),ioe);
      }
    }
  }

  /**
   * Shared result of getHttpOutput when nothing was written.
   */
  static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  /**
   * Returns the output buffer *without CR* and without any preceeding headers
   */
  byte[] getHttpOutput() {
    // Requires output to wrap a ByteArrayOutputStream, as it does when the response had neither a
    // socket nor a stream; the bytes exclude the headers.
    if (output != null) {
      ByteArrayOutputStream baos = (ByteArrayOutputStream) output.getOutput();
      return baos.toByteArray();
    } else {
      return EMPTY_BYTE_ARRAY;
    }
  }


  /**
   * Only sizes above HttpConstants.RESP_BUFFER_SIZE are taken, so requests to shrink or keep the
   * default are ignored; a live output gets the new size at once.
   */
  void setBufferSize(int buffSize) {
    if (buffSize > HttpConstants.RESP_BUFFER_SIZE && buffSize != bufferSize) {
      bufferSize = buffSize;
      if (output != null)
        output.setBufferSize(bufferSize);
    }
  }

  /**
   * Allows compression again, clears the headers unless ignore mode is on, and drops the buffered
   * body.
   */
  void reset() {
    hasCompressionSupport = true;
    if (headers == null) {
        return;
    }
    if (!ignoreMode) {
      headers.clear();
    }
    resetBuffer();
  }

  void resetBuffer() {
    if (output != null) {
      // The writer is flushed while output is flagged closed, and the flag is restored in finally
      // even if flush throws; output.reset then drops the buffered bytes.
      if (writer != null && !output.closed) {
        // empty write and flush so that write's state is changed as well
        output.closed = true;
        try {
          writer.flush();
        } finally {
          output.closed = false;
        }
      }
      output.reset();
    }
  }

  /**
   * So far it's a PoolableObject simulation
   */
  public void release() {
    // Null headers mean release already ran, so a second call does nothing and the object is not
    // pooled twice.
    if (headers == null) {
      return;
    }
    used = false;
    headers.release();
    headers = null;
    if (output != null)
      output.release();
    initVars();
    socket = null;
    os = null;
    request = null;
    responsePool.releaseObject(this);
  }

  /**
   * rfc 2616, 14.10
   */
  private static boolean checkIfAlive(int version, String header) {
    // Version 0 is HTTP/1.0, which stays open only with an explicit keep-alive; later versions
    // stay open unless the header says close. Examples: (0, null) is false, (0, "Keep-Alive")
    // true, (1, null) true, (1, "CLOSE") false.
    if (version == 0) {
      if (header == null)
        return false;
      return "keep-alive".equalsIgnoreCase(header);
    } else {
      if (header == null)
        return true;
      return !"close".equalsIgnoreCase(header);
    }
  }

  /**
   * When false, every HTTP/1.1 response is sent with "Connection: close".
   */
  protected boolean persistentConnection;
  
  protected int responseTimeout; 

  void setIgnoreMode(boolean mode) {
    ignoreMode = mode;
    headers.setIgnoreMode(ignoreMode);
  }

  void setContentType(String contentType) {
    headers.putHeader("content-type", contentType, false);
  }

  /**
   * Setting a length keeps writeStatusLineAndHeaders from choosing chunked encoding or an empty
   * body.
   */
  void setContentLength(int length) {
    headers.putIntHeader("content-length", length, false);
    contentLength = length;
  }

  /**
   * Throws IllegalStateException once a writer was taken. The target is chosen in order: socket,
   * then the caller's stream, then a new in-memory buffer; later calls return the same stream.
   */
  ServletOutputStream getOutputStream() throws IOException {
    if (writerGot) {
      throw new IllegalStateException("Writer already got!");
    }
    streamGot = true;
    if (output == null) {
      if(socket != null) {
        output = HttpOutputStream.getInstance(socket.getOutputStream(), this);
      } else if( os != null) {
        output = HttpOutputStream.getInstance(os, this);
      } else {
        output = HttpOutputStream.getInstance(new ByteArrayOutputStream(), this);
      }
    }
    return output;
  }

  /**
   * Same choice of target as getOutputStream, but without the writer check or setting streamGot,
   * for internal writes.
   */
  ServletOutputStream getDirectOutputStream() throws IOException {
    if (output == null) {
      if(socket != null) {
        output = HttpOutputStream.getInstance(socket.getOutputStream(), this);
      } else if( os != null) {
        output = HttpOutputStream.getInstance(os, this);
      } else {
        output = HttpOutputStream.getInstance(new ByteArrayOutputStream(), this);
      }
    }
    return output;
  }

  /**
   * calls sendError(sc, "No message", null, null)
   */
  void sendError(int sc) throws IOException {
    // The literal passed here is the one sendError compares by identity for 404.
    sendError(sc, "No message", null, null);
  }

  /**
   * Sends an error with the default message
   */
  void sendError(int sc, HttpServletRequestImpl req,
              HttpServletResponse res) throws IOException {
    sendError(sc, "No message", req, res);
  }
  
  void sendError(int sc, String msg) throws IOException {
    sendError(sc, msg, null, null);
  }

  /**
   * even though we shall probably never use it with HTTP_1.0
   */
  void sendContinue() throws IOException {
    // Writes the continue status and CR LF CR LF straight to the underlying stream, past the
    // HttpOutputStream, so it has to come before the real response is committed.
    if (ignoreMode) {
      return;
    }
    if (committed) {
      throw new IllegalStateException("Response already committed!");
    }
    OutputStream out =
              ((HttpOutputStream) this.getDirectOutputStream()).getOutput();

    out.write(HttpConstants.STATUS_CONTINUE);
    out.write(eof);
    out.flush();
  }


  void sendError(int sc, String msg,
      HttpServletRequestImpl req,
      HttpServletResponse res) throws IOException  {
    if (ignoreMode) {
      return;
    }
    if (committed) {
      throw new IllegalStateException("Response already committed!");
    }
    // Every code but 401 first clears the headers (outside ignore mode) and the buffered body; a
    // 401 keeps what was set so far.
    if( sc != 401 )
      reset();
    
    // a 404 with the default message only records the status
    if(sc == 404 && msg == "No message" ) {
      // The == check matches only the shared literal from the short overloads, so a caller's own
      // equal string still gets a full error page.
      status = 404;
      return;  
    }  
    
    // Error output is never compressed, and a null message falls back to the default text.
    hasCompressionSupport = false;
    status = sc;
    if (msg == null) msg = "No message";

    // For HEAD only the status is set before finish; there is no body and no error handler call.
    if (!Utils.compareByteArr(request.command, HttpConstants.HEAD, false)) {
      HttpErrorHandler errorHandler =
          HttpActivator.getErrorHandler();
      boolean done = false;
      if (errorHandler != null) {
        try {
            // The handler needs servlet objects, so wrappers are created here when the caller had
            // none.
            if( req == null ) req = HttpServletRequestImpl.getInstance(request, this);
            if( res == null ) res = HttpServletResponseImpl.getInstance(req, this);
            errorHandler.handleError(req,
                                   res,
                                   sc,
                                   msg);
            done = true;
        }
        catch (Throwable th) {
            HttpActivator.log.warning(
              NLS.fmt("Exception while calling handleError() on HttpErrorHandler {0}",
                errorHandler), th);
        }
      }
      if (!done) {
        // The fallback page escapes the message before putting it into HTML.
        String fancyError = NLS.fmt("<HTML><HEAD><TITLE>{0}</TITLE></HEAD><BODY><H1>{0} {1}</H1></BODY></HTML>",
            Integer.toString(status), Utils.escape(msg));
        setContentType("text/html");
        headers.putHeader("pragma", "no-cache", false);
        if (output == null) {
          getOutputStream();
          streamGot = false;
        }
        Buffer b = Buffer.getBuffer(fancyError.length());
        try {
          Utils.asciiGetBytes(fancyError, b);
          // A 70-byte page gives a Content-Length of 74, since the four eof bytes follow it.
          setContentLength(b.len + eof.length);
          output.write(b.buff, 0, b.len);
          // After the body, a CRLF CRLF sequence is appended; its bytes are counted in the
          // content length.
          output.write(eof); // termination
        } finally {
          b.freeBuffer();
        }
      }
    }
    finish();
  }

  /**
   * The four bytes CR LF CR LF.
   */
  final static byte[] eof = {13, 10, 13, 10};

  /**
   * Requires output to exist, because compression and chunking are set on it.
   */
  void writeStatusLineAndHeaders(OutputStream out) throws IOException {
    if(status == -1)
        status = 200;

    // With status other than 304, no length header, not async and nothing written, the response
    // goes out as Content-Length 0 with its encodings removed, so it is neither gzipped nor
    // chunked.
    boolean emptyResponse = false;
    if (status != 304 && headers.get("content-length") == null && !async &&
              (output == null || output.bytesWritten == 0)) {
      emptyResponse = true;
      headers.put("content-length", "0");
      headers.remove("content-encoding");
      headers.remove("transfer-encoding");
    }
    
    // peek the bigbuffer each time when we need it
    final Buffer b = Buffer.getBigBuffer();
    final boolean mode = ignoreMode;
    // Ignore mode is lifted so the headers added below take effect, and it is restored in finally.
    if (mode) {
      headers.setIgnoreMode(false);
    }
    try {
      // Layout: version bytes, a space at index 8, three status digits at 9 to 11, a space at 12,
      // the reason phrase, then CRLF; status 404 gives digits '4', '0', '4' and then "Not Found".
      System.arraycopy(HttpConstants.HTTP1_1, 0, b.buff, 0, HttpConstants.HTTP1_1.length);
      b.buff[8] = 32;
      b.len = 9;
      // status code
      statusCodeToASCII(status, b.buff, b.len);
      b.buff[12] = 32;
      b.len = 13;
      Utils.asciiGetBytes(getReason(status), b);
      b.buff[b.len++] = 13;
      b.buff[b.len++] = 10;
      // Gzip is used only when the body is not empty, no error path turned compression off, the
      // request accepts it, no x-no-compress or content-encoding header is set and GZIPMap
      // includes the content type; the length is dropped because the compressed size differs.
      if (!emptyResponse && hasCompressionSupport && 
          (request.aliasProps instanceof ServletProperties || !HttpConstants.resprops_doNotChunk)  && 
          request.isCompressionSupported() &&
          headers.get("x-no-compress") == null &&
          headers.get("content-encoding") == null &&
          GZIPMap.isIncluded((String) headers.get("content-type"))) {
        headers.remove("content-length");
        headers.putHeader("content-encoding", "gzip", false);
        output.setCompression(true);
      }
      if (!headers.containsKey("date")) {
        headers.putDateHeader("date", false);
      }
      // keepalive stuff
      if (request.version == 0) {
        // HTTP/1.0
        if (requestClosesConnection || 
                headers.getIntHeaderInternal("content-length") < 0) {
          // HTTP/1.0 keeps the connection only with a known non-negative Content-Length, since
          // without chunking the length is the only end marker.
          headers.putHeader("connection", "close", false);
        } else {
          headers.putHeader("connection", "keep-alive", false);
        }
      } else {
        //HTTP/1.1
        if (!persistentConnection || requestClosesConnection) {
          // HTTP/1.1 stays persistent by default, so only the close case is written.
          headers.putHeader("connection", "close", false);
        }
      }
      // determine whether chunk is required
      output.chunked = !emptyResponse && 
          status != 204 && 
          status != 304 && 
          request != null && 
          request.version == 1 && 
          (headers.get("transfer-encoding") == null 
           || !((String) headers.get("transfer-encoding")).toLowerCase().endsWith("chunked")) 
            && !"close".equalsIgnoreCase((String) headers.get("connection")) 
                && headers.get("content-length") == null
             && ( socket != null || os != null) ;


      // Chunking is on only for a non-empty HTTP/1.1 response that is not 204 or 304, has no
      // Content-Length, no chunked transfer-encoding already and no Connection: close, and goes to
      // a socket or stream. Example: gzip removed the length above, so a gzipped servlet page on
      // keep-alive is chunked.
      if (output.chunked) {
        HttpOutputStream.init();
        headers.addHeader("transfer-encoding", "chunked", false);
      }

      // Each header becomes "name: value" plus CRLF in the shared buffer.
      Enumeration headerE = headers.keys();
      while (headerE.hasMoreElements()) {
        String headerNameStr = (String) headerE.nextElement();
        String headerValueStr = (String) headers.get(headerNameStr);
        Utils.asciiGetBytes(headerNameStr, b);
        b.buff[b.len++] = 58;
        b.buff[b.len++] = 32;
        Utils.asciiGetBytes0(headerValueStr, b);
        b.buff[b.len++] = 13;
        b.buff[b.len++] = 10;
      }
      if (cookies != null) {
        Enumeration e = cookies.elements();
        while (e.hasMoreElements()) {
          Cookie cookie = (Cookie)e.nextElement();
          // Cookies named with the JSESSIONID_U prefix get version 1, and with SESSION_COOKIES set
          // they expire with the browser session.
          if( cookie.getName().startsWith( HttpConstants.JSESSIONID_U ) ) {
            if (HttpActivator.SESSION_COOKIES) {
              cookie.setMaxAge(-1);
            }
            cookie.setVersion(1); // RFC
          }
          appendBytes(HttpConstants.SET_COOKIE, b);
          b.buff[b.len++] = 58;
          b.buff[b.len++] = 32;

          Utils.asciiGetBytes0(CookieUtils.getCookieHeaderValue(cookie, request != null && request.isSecure), b);
          b.buff[b.len++] = 13;
          b.buff[b.len++] = 10;
          
        }
      }
      // The blank line ends the header block, and the whole block goes out in one write.
      b.buff[b.len++] = 13;
      b.buff[b.len++] = 10;
      if (HttpActivator.LOG_DEBUG)
        HttpActivator.log.debug(NLS.fmt("[HTTP] Status Line and headers for URI {0}, connection {1}: \"{2}\"",
                                request.requestURI,
                                request.conn,
                               b.getString()), null);
      out.write(b.buff, 0, b.len);

    } finally {
      headers.setIgnoreMode(mode);
      // release
      b.freeBuffer();
    }
  }

  /**
   * Grows dest unless at least four bytes remain after src, room for the ": " and CRLF that
   * follow.
   */
  private void appendBytes(byte[] src, Buffer dest) {
    if (dest.len + src.length + 4 >= dest.buff.length)
      dest.expand();
    System.arraycopy(src, 0, dest.buff, dest.len, src.length);
    dest.len += src.length;
  }

  /**
   * Created by the first addCookie; null means no Set-Cookie headers.
   */
  private Vector cookies = null;

  /**
   * Note here that this is not a wrapper for HttpServletResponse
   */
  void addCookie(Cookie cookie) {
    if (ignoreMode) {
      return;
    }
    if (cookies == null)
      cookies = new Vector(2, 5);
    cookies.addElement(cookie);
  }

  /**
   * Status codes not listed give "Unknown".
   */
  static String getReason(int status) {
    switch (status) {
      case 200:
        return "OK";
      case 201:
        return "Created";
      case 202:
        return "Accepted";
      case 204:
        return "No Content";
      case 206:
        return "Partial Content";
      case 302:
        return "Found";
      case 304:
        return "Not Modified";
      case 307:
        return "Moved Temporarily";
      case 400:
        return "Bad Request";
      case 401:
        return "Unauthorized";
      case 403:
        return "Forbidden";
      case 404:
        return "Not Found";
      case 405:
        return "Method Not Allowed";
      case 408:
        return "Request Timeout";
      case 500:
        return "Internal Server Error";
      case 501:
        return "Not Implemented";
    }
    return "Unknown";
  }

  /**
   * Writes exactly three decimal digits from dstoff; 302 gives '3' at dstoff, '0' next and '2'
   * last.
   */
  private static void statusCodeToASCII(int src, byte[] dst, int dstoff) {
    dst[dstoff + 2] = (byte) ((src % 10) + 48);
    dst[dstoff + 1] = (byte) (((src / 10) % 10) + 48);
    dst[dstoff] = (byte) ((src / 100) + 48);
  }
  
  /**
   * Cleared by the error paths so their output is not gzipped; reset and initVars set it back.
   */
  protected boolean hasCompressionSupport = true; 
  
  AccessControlContext acc; // context to call servlets and filters with
  
}
