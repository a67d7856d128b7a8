package com.zalnoren.mbs.impl.services.remote.backup;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;

/**
 *HttpContext for accessing files that was created durring backups.
 * Such files shoud be accessed only for certain period of time.
 *</p>
 */
public class BackupDataContext implements HttpContext {

	private static final String ZIP_TYPE = "application/zip";

	private BundleContext context;

	//default context of the http service - it checks the login of the request
	HttpContext defaultContext;

    /**Creates a new <code>BackupDataContext</code>
	 * @param context the bundle context.
	 */
	BackupDataContext(BundleContext context) {
		this.context = context;
	}

	public boolean handleSecurity(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		HttpContext defCtx = defaultContext;
		return defCtx != null && defCtx.handleSecurity(request, response);
	}

	public URL getResource(String name) {
		//get rid off '/' symbols
		int slash = name.lastIndexOf('/');
		String filename = slash == -1 ? name : slash == name.length() - 1 ? null : name.substring(slash + 1);

		if(filename == null)
			return null;

		try {
			return context.getDataFile(filename).toURI().toURL();
		} catch (Exception exc) {
			return null;
		}
	}

	public String getMimeType(String name) {
		return ZIP_TYPE;
	}
}
