/*
 * Defines the web console page labelled "fim" in the "IoT" category. Its title is a localization
 * key, and its stylesheet path is built from the label. The HTML template is read once when the
 * plugin is built and is written unchanged for every request.
 */
package com.zalnoren.mbs.impl.services.fim.webconsole;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

class Plugin extends SimpleWebConsolePlugin {
    private static final long serialVersionUID = 1281215711397004315L;
    private static final String LABEL = "fim"; 
    private static final String TITLE = "%fim.pluginTitle"; 
    /**
     * Evaluates to "/fim/res/fim.css".
     */
    private static final String CSS_REFS[] = new String[]{"/" + LABEL + "/res/fim.css"};
    private final String template;

    public Plugin() {
        super(LABEL, TITLE, "IoT", CSS_REFS);
        template = readTemplateFile("/res/index.html");
    }
    
    protected void renderContent(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.getWriter().print(template);
    }
    
}
