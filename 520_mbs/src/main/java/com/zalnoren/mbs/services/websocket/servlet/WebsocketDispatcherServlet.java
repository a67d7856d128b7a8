package com.zalnoren.mbs.services.websocket.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that takes the websocket upgrade requests of an HTTP runtime. The runtime offers it each
 * request first, and serves the request itself when this servlet declines it.
 */
public interface WebsocketDispatcherServlet extends Servlet {

    /**
     * @return true if the request was a websocket upgrade and has been answered, false to let the
     *         HTTP runtime serve it
     */
    boolean processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
