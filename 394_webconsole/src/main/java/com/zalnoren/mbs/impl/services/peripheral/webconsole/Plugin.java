/*
 * Web console page with label "peripheral" in the "System" category, which serves a fixed HTML
 * template and one stylesheet. The template is read once, when the instance is created, and
 * written unchanged for every request. Activator creates the instance and registers it.
 */
package com.zalnoren.mbs.impl.services.peripheral.webconsole;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleContext;

class Plugin extends SimpleWebConsolePlugin {
	private static final long serialVersionUID = 7280359657804650968L;
	
	/**
	 * The label refers to this plugin.
	 */
	private static final String LABEL = "peripheral";    
	
	/**
	 * The title of this plugin.
	 */
	private static final String TITLE = "%peripheral.pluginTitle";
	
	/**
	 * The css file of this plugin.
	 */
	private static final String[] CSS_REFS = { "/peripheral/res/peripheral.css" };
	
	public Plugin(BundleContext bc) {
		super(LABEL, TITLE, "System", CSS_REFS);
	}
	
	/**
	 * HTML template
	 */
	private final String template = this.readTemplateFile("/res/peripheral.html");
	
	protected void renderContent(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Every request gets the same template string with no request data merged in.
		res.getWriter().print(template);
	}
	
}
