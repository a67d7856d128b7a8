/*
 * Felix web console plugin that serves one static HTML page under the useradmin label, styled by
 * the listed stylesheets. ActivatorComponent creates it, registers it with the bundle context on
 * activation and unregisters it on deactivation.
 */
package com.ge.dspmicro.webconsole.useradmin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

/**
 * Web console plugin that adds a UI page for managing users and changing
 * passwords.
 */
public class UserAdminPlugin extends SimpleWebConsolePlugin {

    public static final String SERVICE_PID = "UserAdminPlugin";

    /**
     * Groups the page under this heading in the console's navigation menu.
     */
    private static final String CATEGORY = "Predix";

    private static final long serialVersionUID = 6616444879517733819L;

    private static final String TITLE = "%plugin.title"; //$NON-NLS-1$
    private static final String LABEL = "useradmin"; //$NON-NLS-1$

    /**
     * The paths start with the plugin label, so the console resolves them against this plugin's
     * resources.
     */
    private static final String[] CSS_REFS = {
            "/useradmin/res/css/bootstrap.min.css",
            "/useradmin/res/css/bootstrap-theme.min.css",
            "/useradmin/res/css/app.css", //$NON-NLS-1$
    };

    /**
     * Read once, when each instance is built, through the base class from this plugin's resources.
     */
    private final String TEMPLATE = readTemplateFile("/res/body.html"); //$NON-NLS-1$

    public UserAdminPlugin() {
        super(LABEL, TITLE, CSS_REFS);
    }

    @Override
    protected void renderContent(HttpServletRequest req,
            HttpServletResponse response) throws ServletException, IOException {

        // Writes the template unchanged on every request; nothing from the request is used.
        response.getWriter().println(TEMPLATE);

    }

    @Override
    public String getCategory() {
        return CATEGORY;
    }

}
