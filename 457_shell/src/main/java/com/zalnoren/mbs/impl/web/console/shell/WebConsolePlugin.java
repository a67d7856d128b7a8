/*
 * Serves a web console page whose form posts command lines back to the same label through
 * XMLHttpRequest, and answers those posts in doPost. A post either gets the completion candidates
 * for a buffer, or runs a trimmed command through the shared parser service. For a command, the
 * parser's output is captured in a byte buffer and returned as UTF-8 plain text.
 */
package com.zalnoren.mbs.impl.web.console.shell;

import com.zalnoren.util.parser.ParserService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleUtil;
import org.osgi.framework.FrameworkUtil;

/**
 * A web console page that types command lines at the command parser and shows what they printed.
 * A POST with "command" runs the line and answers its output as text; a POST with "complete"
 * answers the completion candidates of the given buffer, one per line.
 */
final class WebConsolePlugin extends SimpleWebConsolePlugin {

	private static final long serialVersionUID = 1L;

	/** The label. */
	static final String LABEL = "shell";

	private final ParserService parserService;

	private final Completer completer;

	WebConsolePlugin(final ParserService parserService) {
		super(LABEL, "Shell", "System", null);
		this.parserService = parserService;
		this.completer = new Completer(FrameworkUtil.getBundle(WebConsolePlugin.class).getBundleContext(), parserService);
	}

	protected void renderContent(final HttpServletRequest request, final HttpServletResponse response)
		throws IOException {
		final PrintWriter pw = response.getWriter();
		// The script sends the command URL-encoded and appends "> command", a newline and the
		// reply to shellOut through textContent, so the output is never parsed as HTML. It then
		// clears the input, and returning false stops the browser's normal form submission.
		pw.println("<form method='post' action='" + LABEL + "' onsubmit=\"var f=this;"
			+ "var x=new XMLHttpRequest();x.open('POST','" + LABEL + "');"
			+ "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
			+ "x.onload=function(){document.getElementById('shellOut').textContent+='> '+f.command.value+'\\n'+x.responseText;f.command.value='';};"
			+ "x.send('command='+encodeURIComponent(f.command.value));return false;\">");
		pw.println("<pre id='shellOut'></pre>");
		pw.println("<input type='text' name='command' size='80'/> <input type='submit' value='Execute'/>");
		pw.println("</form>");
	}

	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
		throws ServletException, IOException {
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		final PrintWriter pw = response.getWriter();
		final String complete = WebConsoleUtil.getParameter(request, "complete");
		// Completion is checked first, so a post that carries both parameters gets only
		// candidates.
		if (complete != null) {
			final List<CharSequence> candidates = new ArrayList<CharSequence>();
			completer.complete(complete, candidates);
			for (final CharSequence c : candidates) {
				pw.println(c);
			}
			return;
		}
		final String command = WebConsoleUtil.getParameter(request, "command");
		// A missing or whitespace-only command gets a 400 and is never parsed.
		if (command == null || command.trim().length() == 0) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no command");
			return;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Setting the output stream and parsing must happen as one step under the parser's lock,
		// or two concurrent posts could write into each other's buffers.
		synchronized (parserService) {
			parserService.setOutputStream(out);
			parserService.parseCommand(command.trim());
		}
		// The buffer is decoded as UTF-8, the same charset the response declares.
		pw.print(out.toString("UTF-8"));
	}
}
