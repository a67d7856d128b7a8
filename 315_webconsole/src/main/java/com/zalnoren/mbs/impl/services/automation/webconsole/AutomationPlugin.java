/*
 * Defines a web console page labelled automation in the IoT category. It reads an HTML template
 * once when built and prints it unchanged on each request.
 */
package com.zalnoren.mbs.impl.services.automation.webconsole;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

class AutomationPlugin extends SimpleWebConsolePlugin
{
	private static final String LABEL = "automation";
	/**
	 * The leading percent sign makes the web console treat the title as a localization key.
	 */
	private static final String TITLE = "%automationPluginTitle";

	private static final String[] CSS_REFS = { "/automation/res/automation.css" };
	private final String template;

	public AutomationPlugin()
	{
		super(LABEL, TITLE, "IoT", CSS_REFS);
		// Read per instance, so each registration in Activator loads the template again.
		this.template = readTemplateFile("/res/automation.html");
	}

	@Override
	protected void renderContent(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Template is sent as is, with no per-request data filled in.
		resp.getWriter().print(this.template);
	}
}
