/*
 * Web console page under the automation-esh label in the IoT category. It serves a fixed HTML
 * template, read once from the bundle resources when constructed, and links its stylesheet.
 */
package com.zalnoren.mbs.impl.services.automation.webconsole;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

class AutomationPlugin extends SimpleWebConsolePlugin {
	
	private static final String LABEL = "automation-esh";
    /**
     * The leading percent sign makes the console treat the title as a localization key.
     */
    private static final String TITLE = "%automationPluginTitle";
    private static final String[] CSS_REFS = { "/" + LABEL + "/res/automation.css" } ;
    private final String template;
    
    public AutomationPlugin() {
        super(LABEL, TITLE, "IoT", CSS_REFS);
        template = readTemplateFile("/res/automation.html");
    }
    
    protected void renderContent(HttpServletRequest request, HttpServletResponse response) 
                                                                        throws ServletException, IOException {
        PrintWriter pw = response.getWriter();
        // Every request gets the same template text, whatever the request holds.
        pw.print(template);
    }

}
