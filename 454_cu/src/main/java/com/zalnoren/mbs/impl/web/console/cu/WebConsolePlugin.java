/*
 * Registers the control unit page with the web console and splits its traffic: page loads render a
 * fixed HTML template, while data requests that carry a mode parameter and all POSTs go to the
 * shared Servlet.
 */
package com.zalnoren.mbs.impl.web.console.cu;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

/**
 * Control Unit web console plugin.
 */
final class WebConsolePlugin extends SimpleWebConsolePlugin {

    private static final String   LABEL    = "cu";
    private static final String   TITLE    = "%pluginTitle";
    private static final String[] CSS      = new String[] { "/cu/res/site-plugin.css" };
    private final Servlet servlet;
    private final String TEMPLATE;

    WebConsolePlugin(Servlet servlet) {
        super(LABEL, TITLE, CSS);
        this.servlet = servlet;
        // The template is read once here and printed unchanged on every page render.
        this.TEMPLATE = readTemplateFile("/res/body.html");
    }

    protected final void renderContent(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.getWriter().print(TEMPLATE);
    }

    protected final void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        this.servlet.doPost(request, response);
    }

    protected final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Requests with a mode are data calls answered by the servlet; without one, the console
        // framework renders the page around renderContent.
        if (request.getParameter("mode") != null) {
            this.servlet.doGet(request, response);
        } else {
            super.doGet(request, response);
        }
    }

}
