/*
 * Serves a Felix web console page labelled "backup" that lists BackupProvider services as JSON,
 * streams a zip backup of selected bundles and restores from an uploaded archive through the
 * BackupAdmin given at construction. A GET ending in data.json returns the provider list, and a
 * GET ending in .zip is handled like a POST. Every POST goes through PrivilegedRunner with this
 * plugin as dispatcher, and dispatchPrivileged calls doPost0, which branches on the action
 * parameter. The HTML body is read once in the constructor and printed for the plain page.
 */
package com.zalnoren.mbs.impl.services.core.web.console.backup;

import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONWriter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class WebConsolePlugin extends SimpleWebConsolePlugin implements PrivilegedDispatcher {
  private static final Logger LOG = LoggerFactory.getLogger(WebConsolePlugin.class);

  private static final long serialVersionUID = -8951202341235282454L;

  private static final String LABEL = "backup";
  private static final String TITLE = "%backup.pluginTitle";
  private static final String CATEGORY = "System";
  
  private static final String[] CSS = { 
    "/backup/res/site.css" 
  };

  /**
   * Holds the body.html text read at construction; renderContent prints it unchanged on every page
   * render.
   */
  private final String TEMPLATE;
  
  private final SecurityUtil securityUtil = new SecurityUtil(true);
  private final BundleContext bundleContext;
  private final BackupAdmin backupAdmin; 
  
  WebConsolePlugin(BundleContext bundleContext, BackupAdmin backupAdmin) {
    super(LABEL, TITLE, CATEGORY, CSS);
    this.bundleContext = bundleContext;
    this.backupAdmin = backupAdmin;
    TEMPLATE = readTemplateFile("/res/body.html");
  }
  
  protected final void renderContent(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.getWriter().print(TEMPLATE);
  }
  
  protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String uri = req.getRequestURI();
    if (uri.endsWith("/data.json")) {
      resp.setContentType("text/javascript; charset=UTF-8");
      getBackupProviders().write(resp.getWriter());
    } else if (uri.endsWith(".zip")) {
      // Lets a plain download link fetch a backup; the action parameter still decides what doPost0
      // does.
      doPost(req, resp);
    } else {
      super.doGet(req, resp);
    }
  }

  protected final void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    try {
      // dispatchPrivileged casts its second and third arguments back to the request and response
      // passed here.
      PrivilegedRunner.doPrivileged(null, this, -1, req, resp, null, null);
    } catch (ServletException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ServletException(e.toString());
    }
  }
  
  private final void doPost0(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, BackupAdminException {
    String action = WebConsoleUtil.getParameter(req, "action");
    if ("backup".equals(action)) {
      String checked  = req.getParameter("checked");
      String tstamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      
      // Headers are set before the output stream is handed to backup, since they cannot change
      // once the body is committed.
      resp.setContentType("application/octet-stream");
      resp.setHeader("Content-Disposition", "attachment; filename=backup-" + tstamp + ".zip");
      resp.setHeader("Connection", "close");
      
      // checked must be a JSON array of bundle ids; for example "[3,7]" selects bundles 3 and 7.
      List<Bundle> selectedBundles = getBundles(new JSONArray(checked));
      MultiBackupStatus status = backupAdmin.backup(selectedBundles, resp.getOutputStream(), true);
      // A failure status raises after backup has written to the response stream, so part of the
      // zip may already be sent.
      if (status.getStatus() != 0) {
        throw new ServletException(status.toString());
      }
    } else if ("restore".equals(action)) {
      // The console stores parsed multipart parts under this attribute as a map from field name to
      // FileItem arrays; passing false asks for a file part, not a form field.
      Map params = (Map)req.getAttribute("org.apache.felix.webconsole.fileupload");
      FileItem source = getFileItem(params, "source", false);
      InputStream inputStream = source.getInputStream();
      try {
        MultiBackupStatus status = backupAdmin.restore(inputStream, true);
        // A non-zero status answers 500 with the status as JSON via write; zero answers the text
        // "ok".
        if (status.getStatus() != 0) {
          resp.setContentType("application/json");
          resp.setStatus(500);
          write(status, resp.getWriter());
        } else {
          resp.setContentType("text/plain");
          resp.getWriter().write("ok");
        }
      } catch (Throwable t) {
        LOG.error("Exception occurred during POST method from Backup Web Console plugin:" + t);
        resp.setStatus(500);
      } finally {
        inputStream.close();
        source.delete();
      }
    } else {
      throw new ServletException("Invalid request");
    }
  }
  
  private static void write(MultiBackupStatus status, PrintWriter out) {
    // Status 1 puts a plain-text line ahead of the JSON, so that body is not pure JSON.
    if (status.getStatus() == 1) {
      out.println("Backup failed. Perhaps the given file is invalid.");
    }
    JSONWriter w = new JSONWriter(out);
    w.object();
    w.key("status");
    w.value(status.getStatus());
    w.key("list");
    w.array();
    BackupStatus[] nested = status.getList();
    // A null nested list yields an empty "list" array.
    for (int i = 0; nested != null && i < nested.length; i++) {
      BackupStatus s = nested[i];
      w.object();
      w.key("name");
      w.value(s.getName());
      w.key("version");
      w.value(s.getVersion());
      w.key("status");
      w.value(s.getStatus());
      w.key("cause");
      w.value(s.getCause());
      w.endObject();
    }
    w.endArray();
    w.endObject();
    out.flush();
  }

  /**
   * type and the last two arguments are ignored; the result is always null.
   */
  public final Object dispatchPrivileged(int type, Object req, Object resp,
                                         Object a3, Object a4) throws Exception {
    doPost0((HttpServletRequest)req, (HttpServletResponse)resp);
    return null;
  }
  
  private final JSONArray getBackupProviders() {
    JSONArray ret = new JSONArray();
    
    ServiceReference[] refs = null;
    try {
      // A null filter asks for every BackupProvider reference; InvalidSyntaxException comes only
      // from a filter string, and none is passed.
      refs = securityUtil.getServiceReferences(BackupProvider.class.getName(), null, bundleContext);
    } catch (InvalidSyntaxException e) { //NOSONAR
      // should not be thrown, since parameters are correct...
    }
    
    for (int i = 0; refs != null && i < refs.length; i++) {
      try {
        BackupProvider service = (BackupProvider)securityUtil.getService(refs[i], bundleContext);
        ret.put(toJSON(refs[i], service));
      } finally {
        // Each service is released in finally, balancing the getService above even when toJSON
        // throws.
        bundleContext.ungetService(refs[i]);
      }
    }
    
    return ret;
  }
  
  private final List<Bundle> getBundles(JSONArray bundleIDs) {
    List<Bundle> bundles = new ArrayList<Bundle>();
    for (int i = 0; bundleIDs != null && i < bundleIDs.length(); i++) {
      // getLong throws on an entry that is not a number; an id with no installed bundle adds null,
      // since getBundle returns null for it.
      long bid = bundleIDs.getLong(i);
      bundles.add(bundleContext.getBundle(bid));
    }
    
    return bundles;
  }
  
  private static final FileItem getFileItem(Map params, String name, boolean isFormField) {
    FileItem[] items = (FileItem[])params.get(name);
    for (int i = 0; items != null && i < items.length; i++) {
      // Returns the first item whose isFormField matches; null when the name is absent or no item
      // matches.
      if (items[i].isFormField() == isFormField) {
        return items[i];
      }
    }
    return null;
  }
  
  private static final JSONObject toJSON(ServiceReference ref, BackupProvider service) { 
    JSONObject ret = new JSONObject();
    // Produces objects such as {"id":service.id,"bid":owning bundle id,"bsn":symbolic
    // name,"ver":bundle version,"dataVer":provider data version}.
    ret.put("id", ref.getProperty(Constants.SERVICE_ID));
    ret.put("bid", ref.getBundle().getBundleId());
    ret.put("bsn", ref.getBundle().getSymbolicName());
    ret.put("ver", ref.getBundle().getVersion().toString());
    ret.put("dataVer", service.getDataVersion());
    return ret;
  }  
}
