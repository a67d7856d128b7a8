/*
 * Web console page that lists, downloads and zips the log files known to a RemoteLogReader. Every
 * request enters service and goes through PrivilegedRunner, which reaches dispatchPrivileged; that
 * calls the superclass service, which routes the request to doGet or doPost. A GET with a file
 * parameter streams one file, a URI ending in .zip streams all files as a zip, and any other GET
 * renders the HTML template. A POST returns the file names as a JSON array. The log directory is
 * read once from mbs.log.file.dir, with "logs" as the default.
 */
package com.zalnoren.mbs.impl.services.osgi.web.console.logdnl;

import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;

class WebConsolePlugin extends SimpleWebConsolePlugin implements PrivilegedDispatcher
{
	private static final String LABEL = "logfiles";
	private static final String TITLE = "%logfiles.pluginTitle";
	private static final String CATEGORY = "OSGi";
	private static final String[] CSS = null;
	private final String TEMPLATE;

	private final RemoteLogReader reader;
	
	private final String logFilesDir;
	
	WebConsolePlugin(RemoteLogReader reader)
	{
		super(LABEL, TITLE, CATEGORY, CSS);
		this.reader = reader;
		
		// The property is read inside doPrivileged so that the bundle's own permissions decide
		// access, not those of the calling code.
		logFilesDir = AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				return System.getProperty("mbs.log.file.dir", "logs");
			}
		});
		
		TEMPLATE = readTemplateFile("/res/plugin.html");
	}

	@Override
	protected final void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		try
		{
			PrivilegedRunner.doPrivileged(null, this, -1, req, resp, null, null);
		}
		catch (ServletException e)
		{
			// Checked servlet and I/O exceptions pass through unchanged. Any other exception is
			// wrapped using only its toString text, so the cause is not attached.
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ServletException(e.toString());
		}
	}

	protected final void renderContent(HttpServletRequest request, HttpServletResponse response)
			throws IOException
	{
		// Reached through the superclass doGet in the fallback branch of doGet.
		response.getWriter().print(TEMPLATE);
	}

	/**
	 * Walks up from file through its parents, comparing canonical paths with dir. Example: dir
	 * /opt/app/logs and file /opt/app/logs/a.log give true at the first parent. The walk returns
	 * false after passing the root, where getParentFile is null.
	 */
	public static boolean isInSubDirectory(File dir, File file) throws IOException {
		if (dir == null)
			return false;
		if (file == null)
			return false;

		if (file.getCanonicalPath().equals(dir.getCanonicalPath()))
			return true;
		else 
			return isInSubDirectory(dir, file.getParentFile());
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException
	{
		String file = req.getParameter("file");
		
		String currentDir = new File(".").getCanonicalPath();
		
		if (null != file)
		{
			// check file for parent/root traversal
			File toCheck = new File(new File(file).getCanonicalPath());

			File propertyDirectory = new File(logFilesDir);
			String toCheckIfSubFolder = null;
			
			// A relative directory is resolved against the working directory, so "logs" becomes
			// /opt/app/logs when the working directory is /opt/app. isInSubDirectory canonicalizes
			// the result later.
			if (!propertyDirectory.isAbsolute() && !logFilesDir.startsWith("/") && !logFilesDir.startsWith("\\")) {
				toCheckIfSubFolder = currentDir + File.separator + logFilesDir;
			} else {
				toCheckIfSubFolder = propertyDirectory.getCanonicalPath();
			}
			
			if (!isInSubDirectory(new File(toCheckIfSubFolder), toCheck)) { 
				respondAsNotFound(resp);
				return;
			}
			
			// Directories and missing paths are rejected here, using the parameter exactly as
			// given.
			if (!new File(file).isFile()) {
				respondAsNotFound(resp);
				return;
			}
			
			// The reader inflates a .gz file while it is read, so the body is always plain text.
			InputStream is = reader.getLogFile(file);
			resp.setContentType("text/plain; charset=UTF-8");
			write(is, resp);
		}
		else if (req.getRequestURI().endsWith(".zip"))
		{
			String[] names = reader.getLogFileNames();
			addNoCacheHeaders(resp);
			ZipOutputStream zip = new ZipOutputStream(resp.getOutputStream());
			for (int i = 0; names != null && i < names.length; i++)
			{
				String name = names[i];
				// Example: with working directory /opt/app, /opt/app/logs/a.log is stored as
				// logs/a.log; the extra character skipped is the separator. Other names keep their
				// full path.
				if (name.startsWith(currentDir)) {
					// store the entry relative to the working directory
					name = name.substring(currentDir.length() + 1);
				}
				
				zip.putNextEntry(new ZipEntry(name));
				
				write(reader.getLogFile(names[i]), zip);
				zip.closeEntry();
			}

			// Closing writes the zip directory and also closes the response stream.
			zip.close();
		}
		else
		{
			super.doGet(req, resp);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		PrintWriter pw = resp.getWriter();
		pw.print("[");
		String[] names = reader.getLogFileNames();
		// A null name list yields "[]". A comma goes after every entry except the last.
		for (int i = 0; names != null && i < names.length; i++)
		{
			pw.print('"');
			escape(names[i], pw);
			pw.print('"');
			if (i < names.length-1)
				pw.print(',');
		}
		pw.print("]");
	}

	/**
	 * A single 512-byte buffer is shared by all requests. The lock makes file copies run one at a
	 * time so the buffer is never used by two copies at once.
	 */
	private final Object lock = new Object();
	private final byte[] buf = new byte[512];

	private static void respondAsNotFound(HttpServletResponse resp)
	{
		addNoCacheHeaders(resp);
		resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	private final void write(InputStream is, HttpServletResponse resp) throws IOException
	{
		addNoCacheHeaders(resp);
		// Must run before the output stream is written, because the buffer size cannot change once
		// content has been written.
		resp.setBufferSize(buf.length);
		write(is, resp.getOutputStream());
	}

	private final void write(InputStream is, OutputStream os) throws IOException
	{
		synchronized(lock)
		{
			try
			{
				int len;
				while ((len = is.read(buf)) > 0)
					os.write(buf, 0, len);
			}
			finally
			{
				// The input stream is closed even if writing fails. The output stream is left open
				// for the caller.
				is.close();
			}
		}
	}

	private static final void addNoCacheHeaders(HttpServletResponse resp)
	{
		resp.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
		resp.addHeader("Expires", "Mon, 2 Sun 2001 05:00:00 GMT");
		resp.addHeader("Pragma", "no-cache");
	}

	private static final void escape(String value, PrintWriter out)
	{
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '"': out.write("\\\""); break;
				case '\\': out.write("\\\\"); break;
				case '\b': out.write("\\b"); break;
				case '\f': out.write("\\f"); break;
				case '\n': out.write("\\n"); break;
				case '\r': out.write("\\r"); break;
				case '\t': out.write("\\t"); break;
				default:
				{
					if (c >= ' ' && c <= '\u007F')
						out.write(c);
					else
					{
						out.write("\\u");
						String hex = "000" + Integer.toHexString(c);
						out.write(hex.substring(hex.length() - 4));
					}
				}
			}
		}
	}

	@Override
	public final Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception
	{
		// The superclass service routes the request to the right handler. Nothing is returned.
		super.service((HttpServletRequest)arg1, (HttpServletResponse)arg2);
		return null;
	}
}
