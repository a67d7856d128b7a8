/*
 * Servlet registered by HttpServer for its alias that hands every request to the owning server's
 * getStream, logging the start and end of each request when debug logging is on.
 */
package com.zalnoren.mbs.impl.services.io.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default servlet implementation
 */
class HttpServletImpl extends HttpServlet {

    private HttpServer notifier;

    HttpServletImpl(HttpServer notifier) {
        this.notifier = notifier;
    }

    /**
     * Synchronized, so requests on one alias are served one at a time; each may block in getStream
     * until its stream is closed.
     */
    protected synchronized void service(HttpServletRequest req,
                                        HttpServletResponse resp)
        throws IOException {
        if(Activator.LOG_DEBUG) {
            Activator.log.debug(NLS.fmt(Messages.REQ_NOTIFIER , notifier.alias), null);
        }
        try {
            notifier.getStream(req, resp);
        } catch (Exception ex) {
            // Any failure while handing off the request is logged and answered with status 400,
            // using the exception message as the reason.
            Activator.log.error(NLS.fmt(Messages.REQ_ERR , notifier.alias), ex);
            resp.sendError(resp.SC_BAD_REQUEST, ex.getMessage());
        }
        if(Activator.LOG_DEBUG) {
            Activator.log.debug(NLS.fmt(Messages.REQ_END , notifier.alias, notifier.alias), null);
        }

    }
};
