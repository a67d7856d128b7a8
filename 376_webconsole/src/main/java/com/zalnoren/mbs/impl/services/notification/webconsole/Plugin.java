/*
 * Web Console page for notifications: it reads its HTML template once when built and prints it
 * unchanged on every render. Activator builds and registers it only once both the HTTP service and
 * the NAdmin-PID service are present.
 */
package com.zalnoren.mbs.impl.services.notification.webconsole;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

class Plugin extends SimpleWebConsolePlugin
{
	private static final long	serialVersionUID	= 4101438967540766387L;
	private static final String LABEL		= "notification";
	
	private static final String TITLE		= "%notification.pluginTitle";
	
	/**
	 * The path begins with the label, giving /notification/res/notification.css.
	 */
	private static final String[] CSS_REFS = new String[] {
		"/" + LABEL + "/res/notification.css"
	};
	
	private final String template;
	
	public Plugin()
	{
		super(LABEL, TITLE, "IoT", CSS_REFS);
		template = readTemplateFile("/res/notification.html");
	}
	
	@Override
	protected void renderContent(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.getWriter().print(template);
	}

}
