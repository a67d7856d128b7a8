/*
 * Offers the reader's log files as a zip attachment in the web console's configuration status, for
 * zip mode only. Each call to getAttachments rebuilds one zip in the bundle's data area. It adds
 * one entry per reported log name and returns the zip's file URL.
 */
package com.zalnoren.mbs.impl.web.console.logdnl;

import com.zalnoren.mbs.services.log.RemoteLogReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.felix.webconsole.AttachmentProvider;
import org.apache.felix.webconsole.ConfigurationPrinter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

class Printer implements ConfigurationPrinter, AttachmentProvider {

	private final RemoteLogReader reader;
	private final File file;

	Printer(RemoteLogReader reader, BundleContext bc) {
		this.reader = reader;
		// The same data file is overwritten on every request and deleted when the JVM exits.
		file = bc.getDataFile("logfiles.zip");
		file.deleteOnExit();
	}

	public String getTitle() {
		return "Log Files";
	}

	public void printConfiguration(PrintWriter pw) {
		pw.print("Check the " + getTitle() + " folder for attached files");
	}

	/**
	 * Returns null if there are no log names, if an IOException occurs, or if the URL conversion
	 * fails. The streams are closed in finally before the URL is built, so the zip is finished
	 * when it is handed out.
	 */
	public URL[] getAttachments(String mode) {
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = null;
		ZipOutputStream zip = null;
		try {
			final String[] names = reader.getLogFileNames();
			// The earlier zip has already been deleted at this point, so no attachment file is
			// left behind.
			if (null == names || 0 == names.length) {
				return null;
			}
			fos = new FileOutputStream(file);
			zip = new ZipOutputStream(fos);
			for (int i = 0; i < names.length; i++) {
				appendLogFile(zip, names[i]);
			}
		} catch (IOException ex) {
			return null;
		} finally {
			IOUtils.closeQuietly(zip);
			IOUtils.closeQuietly(fos);
		}

		try {
			final URL url = file.toURL();
			return new URL[] { url };
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	/**
	 * A null stream skips that name. An IOException is swallowed, so the remaining files are still
	 * added. For example, "app.log.gz" becomes the entry "app.log".
	 */
	private final void appendLogFile(ZipOutputStream zip, String name) {
		InputStream is = null;
		try {
			is = reader.getLogFile(name, false);
			if (null != is) {
				if (name.endsWith(".gz")) {
					name = name.substring(0, name.length() - 3);
				}
				zip.putNextEntry(new ZipEntry(name));
				IOUtils.copy(is, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			return;
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * The mode property limits this printer to the console's zip output.
	 */
	ServiceRegistration register(BundleContext bc) {
		final Hashtable props = new Hashtable();
		props.put("felix.webconsole.configprinter.modes", "zip");
		return bc.registerService(ConfigurationPrinter.SERVICE, this, props);
	}
}
