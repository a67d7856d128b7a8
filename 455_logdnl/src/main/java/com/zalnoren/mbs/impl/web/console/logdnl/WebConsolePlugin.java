/*
 * Provides a web console page that lists the log files and streams them. A GET with a "file"
 * parameter streams that file, but only if the reader currently lists the name. A GET without the
 * parameter renders the HTML template, and a POST returns the log names as a JSON array. Downloads
 * share one buffer and one lock.
 */
package com.zalnoren.mbs.impl.web.console.logdnl;

import com.zalnoren.mbs.services.log.RemoteLogReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.service.http.HttpContext;

class WebConsolePlugin extends SimpleWebConsolePlugin {

	private static final String LABEL = "logfiles";
	private static final String TITLE = "%pluginTitle";
	private static final String[] CSS_REFS = null;
	/**
	 * Loaded once from the bundle resource at construction and printed unchanged for each page
	 * view.
	 */
	private final String TEMPLATE;

	private final RemoteLogReader reader;
	private final HttpContext context;

	WebConsolePlugin(RemoteLogReader reader, HttpContext context) {
		super(LABEL, TITLE, CSS_REFS);

		this.reader = reader;
		this.context = context;
		TEMPLATE = readTemplateFile("/res/plugin.html");
	}

	protected final void renderContent(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final PrintWriter pw = response.getWriter();
		pw.print(TEMPLATE);
	}

	/**
	 * The requested name must exactly equal one of the names the reader lists right now, or the
	 * response is a 404. The MIME type is looked up by file name, and an unknown type leaves the
	 * content type unset.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final String file = req.getParameter("file");
		if (null != file) {
			if (!isLogFileName(file)) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			final InputStream is = reader.getLogFile(file);

			final String contentType = (context != null) ? context.getMimeType(file) : null;
			if (null != contentType) {
				resp.setContentType(contentType);
			}
			write(is, resp);
		} else {
			super.doGet(req, resp);
		}
	}

	/**
	 * For example, the names a.log and b.log produce ["a.log","b.log"]. A null array produces [].
	 * A comma is written only between elements.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");

		final PrintWriter pw = resp.getWriter();
		pw.print("[");
		final String[] names = reader.getLogFileNames();
		for (int i = 0; (names != null && i < names.length); i++) {
			pw.print('"');
			escape(names[i], pw);
			pw.print('"');
			if (i < names.length - 1) {
				pw.print(',');
			}
		}
		pw.print("]");
	}

	private final boolean isLogFileName(String name) throws IOException {
		final String[] names = reader.getLogFileNames();
		for (int i = 0; (names != null && i < names.length); i++) {
			if (name.equals(names[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One 512-byte buffer is shared by every request. The lock stops concurrent downloads from
	 * overwriting each other's data, so downloads run one at a time.
	 */
	private final Object lock = new Object();
	private final byte[] buf = new byte[512];

	private final void write(InputStream is, HttpServletResponse resp) throws IOException {
		addNoCacheHeaders(resp);
		// Matches the response buffer to the copy buffer.
		resp.setBufferSize(buf.length);

		final OutputStream os = resp.getOutputStream();
		synchronized (lock) {
			try {
				int len;
				// Copying stops when read returns -1 or 0. The input stream is closed even if a
				// read or write fails.
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
			} finally {
				is.close();
			}
		}
	}

	/**
	 * Stops browsers and proxies from caching the streamed log content.
	 */
	private static final void addNoCacheHeaders(HttpServletResponse resp) {
		resp.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
		resp.addHeader("Expires", "Mon, 2 Sun 2001 05:00:00 GMT");
		resp.addHeader("Pragma", "no-cache");

	}

	private static final void escape(final String value, final PrintWriter out) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			// escape for use inside a JSON string literal
			switch (c) {
			case '"':
				out.write("\\\"");
				break;
			case '\\':
				out.write("\\\\");
				break;
			case '\b':
				out.write("\\\b");
				break;
			case '\f':
				out.write("\\\f");
				break;
			case '\n':
				out.write("\\\n");
				break;
			case '\r':
				out.write("\\\r");
				break;
			case '\t':
				out.write("\\\t");
				break;
			default:
				if ((c < ' ') || (c > '\u007f')) {
					out.write("\\u");
					String hex = "000" + Integer.toHexString(c);
					out.write(hex.substring(hex.length() - 4));
				} else {
					out.write(c);
				}
			}
		}
	}
}
