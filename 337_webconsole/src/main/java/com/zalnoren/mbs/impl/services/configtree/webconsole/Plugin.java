/*
 * Web console page under the "configtree" label in the System category that serves a static HTML
 * page. The page text is loaded once in the constructor and printed unchanged on every render,
 * along with the stylesheet listed in CSS_REFS.
 */
package com.zalnoren.mbs.impl.services.configtree.webconsole;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

class Plugin extends SimpleWebConsolePlugin {

	private static final String LABEL = "configtree";
	private static final String TITLE = "%configtree.pluginTitle";
	private static final String CATEGORY = "System";
	private static final String[] CSS_REFS = new String[] { "/configtree/res/config.css" };

	private final String template;

	public Plugin() {
		super(LABEL, TITLE, CATEGORY, CSS_REFS);
		template = readTemplateFile("/res/config.html");
	}

	protected void renderContent(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.getWriter().print(template);
	}

}
