/*
 * Web console page that lists and edits the framework's conditional permission table.
 * renderContent serves a fixed HTML template that is read once at construction. POST requests
 * carry an action parameter and run through PrivilegedRunner, which calls back dispatchPrivileged
 * and through it doPost0. doPost0 takes a fresh update snapshot of the table, applies delete,
 * deleteAll, swap, edit or import to its list, commits, and answers with the resulting list as
 * JSON; import answers with a redirect instead. A GET on a path ending in /permissions.txt
 * downloads the table as text through Serializer, and any other GET goes to the console's normal
 * page handling.
 */
package com.zalnoren.mbs.impl.web.console.cpa;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleUtil;
import org.json.JSONObject;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;

/**
 * The goal of the servlet is to display(list) all {@link ConditionalPermissionInfo}
 * registered in {@link ConditionalPermissionAdmin}, and if possible, to add,
 * remove or modify (those which are written in readable format) the information.
 */
final class WebConsolePlugin extends SimpleWebConsolePlugin implements PrivilegedDispatcher {
      
      // Private section //
      
      private static final long serialVersionUID = 1538730272129380253L;
      private static final String LABEL = "cpa";
      private static final String TITLE = "%cpa.pluginTitle";
      private static final String CATEGORY = "OSGi";
      private static final String[] CSS = {"/cpa/res/site.css"};
      private final ConditionalPermissionAdmin cpa;
      /**
       * Page body read once in the constructor from the bundle resource /res/body.html and printed
       * verbatim on each render.
       */
      private final String TEMPLATE;
      
      WebConsolePlugin (ConditionalPermissionAdmin cpa) {
            super (LABEL, TITLE, CATEGORY, CSS);
            this.cpa = cpa;
            this.TEMPLATE = readTemplateFile ("/res/body.html");
      }
      
      protected void renderContent (HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException 
      {
            // Nothing request-specific is added here; table contents are returned only by doPost0
            // and by the text export.
            resp.getWriter().print (TEMPLATE);
      }
      
      private static final ConditionalPermissionInfo optConditionalPermissionInfo
            (String name, List<ConditionalPermissionInfo> infos) 
      {
            // Returns the first entry whose name equals the given one; a null name matches
            // nothing, and a null list gives null.
            for (int i = 0; infos != null && i < infos.size(); i++) {
                  ConditionalPermissionInfo current = infos.get (i);
                  if (current.getName ().equals (name)) return current;
            }
            return null;
      }
      
      private static final ConditionalPermissionInfo getConditionalPermissionInfo
            (String name, List<ConditionalPermissionInfo> infos) throws ServletException 
      {
            ConditionalPermissionInfo ret = optConditionalPermissionInfo (name, infos);
            if (null == ret) {
                  // Used by delete and swap, where an unknown name must abort before anything is
                  // committed.
                  throw new ServletException (
                        "Unable to find ConditionalPermissionInfo with name: " + name);
            }
            return ret;
      }
      
      protected void doGet (HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException 
      {
            if (req.getRequestURI ().endsWith ("/permissions.txt")) {
                  // A fresh update gives a snapshot of the current table; here it is only read and
                  // never committed.
                  ConditionalPermissionUpdate update = cpa.newConditionalPermissionUpdate ();
                  List<ConditionalPermissionInfo> infos = update.getConditionalPermissionInfos ();
                  String tstamp = new SimpleDateFormat ("yyyy-MM-dd").format (new Date ());
                  // The download name embeds the current day, as permissions-yyyy-MM-dd.txt with
                  // the date filled in.
                  resp.setContentType ("text/javascript; charset=UTF-8");
                  resp.setHeader ("Content-Disposition", 
                        "attachment; filename=\"permissions-" + tstamp + ".txt\"");
                  Serializer.exportCPI (infos, resp.getWriter ());
            }
            else super.doGet (req, resp);
      }
      
      protected void doPost (HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException 
      {
          try {
              // The runner receives this object as the dispatcher along with req and resp;
              // dispatchPrivileged expects the request and response in its arg1 and arg2 slots.
              PrivilegedRunner.doPrivileged (
                    null, this, -1, req, resp, null, null);
          } 
          catch (IllegalArgumentException e) {
                //some illegal condition was entered. Write error message
              resp.setStatus (500);
              // For bad input, such as a permission or condition string that the info constructors
              // reject, only the message is sent.
              resp.getWriter().println (e.getMessage ());
          }
          catch (Throwable e) {
              resp.setStatus (500);
              // Any other failure from the dispatched work returns its stack trace as the response
              // body.
              e.printStackTrace (resp.getWriter());
          }
      }
      
      @SuppressWarnings("unchecked")
      private final void doPost0 (HttpServletRequest req, HttpServletResponse resp) 
            throws ServletException, IOException 
      {
            // All edits go to this update's list and take effect only at commit; each request
            // works on its own snapshot.
            ConditionalPermissionUpdate update = cpa.newConditionalPermissionUpdate ();
            List<ConditionalPermissionInfo> infos = update.getConditionalPermissionInfos ();
            String action = WebConsoleUtil.getParameter (req, "action");
            // The action list, a missing action or an unknown one changes nothing and falls
            // through to the JSON reply below.
            if (!"list".equals (action)) {
                  if ("deleteAll".equals (action)) {
                        infos.clear ();
                        update.commit ();
                  }
                  else if ("delete".equals (action)) {
                        String name = req.getParameter ("name");
                        ConditionalPermissionInfo cpi = 
                              getConditionalPermissionInfo (name, infos);
                        // The entry found above is removed, so exactly one entry goes even if
                        // names repeat.
                        infos.remove (cpi);
                        update.commit ();
                  }
                  else if ("swap".equals (action)) {
                        String  name1 = req.getParameter ("name1");
                        String name2 = req.getParameter ("name2");
                        ConditionalPermissionInfo cpi1 = getConditionalPermissionInfo (name1, infos);
                        ConditionalPermissionInfo cpi2 = getConditionalPermissionInfo (name2, infos);
                        int cpiIndex1 = infos.indexOf (cpi1);
                        int cpiIndex2 = infos.indexOf (cpi2);
                        // Example: with the list [A,B,C], swapping A and C gives indexes 0 and 2;
                        // setting index 2 to A and index 0 to C yields [C,B,A]. Naming the same
                        // entry twice leaves the list unchanged.
                        infos.set (cpiIndex2, cpi1);
                        infos.set (cpiIndex1, cpi2);
                        update.commit ();
                  }
                  else if ("edit".equals (action)) {
                        String cpiData = req.getParameter ("data");
                        // data holds an object with the keys toCPI reads, plus origName, the
                        // entry's name before editing, which may differ from its new name.
                        JSONObject json = new JSONObject (cpiData);
                        ConditionalPermissionInfo newCpi = Serializer.toCPI (json, cpa);
                        ConditionalPermissionInfo oldCpi = 
                              optConditionalPermissionInfo (json.getString ("origName"), infos);
                        // Replacing at the found index keeps the entry's place in the ordered
                        // table; with no match, the new entry goes to the end.
                        if (oldCpi != null) {
                              int index = infos.indexOf (oldCpi);
                              infos.remove (index);
                              infos.add (index, newCpi);
                        }
                        else infos.add (newCpi);
                        update.commit ();
                  }
                  else if ("import".equals (action)) {
                        // The multipart fields are read from this request attribute as a map from
                        // field name to FileItem arrays, the form getFileItem casts them to.
                        Map params = (Map) req.getAttribute (
                              "org.apache.felix.webconsole.fileupload");
                        FileItem source = getFileItem (params, "source", false);
                        FileItem _merge = getFileItem (params, "merge", true);
                        // merge is a plain form field: only the exact text true merges, and any
                        // other value, or no field at all, replaces the table.
                        boolean merge = null == _merge ? false : "true".equals (_merge.getString ());
                        InputStream is = source.getInputStream ();
                        try {
                              List<ConditionalPermissionInfo> imported = 
                                    Serializer.importCPI (new InputStreamReader (is), cpa);
                              // Without merge, the current entries are dropped and the imported
                              // ones take their place in file order; with merge, the imported
                              // entries follow the existing ones.
                              if (!merge) infos.clear ();
                              infos.addAll (imported);
                              update.commit ();
                        }
                        finally {
                              // Runs on success and on failure alike: the upload stream is closed,
                              // the stored item is deleted and the browser is sent back to the
                              // same URI.
                              is.close ();
                              source.delete ();
                              resp.sendRedirect (req.getRequestURI ());
                        }
                        // Import answers with the redirect alone and skips the JSON reply.
                        return;
                  }
            }
            resp.setContentType ("text/javascript; charset=UTF-8");
            // Every other action answers with the table as it now stands in the update's list.
            Serializer.toJSON (infos).write (resp.getWriter ());
            resp.flushBuffer ();
      }
      
      private static final FileItem getFileItem (Map params, String name, boolean isFormField) {
            FileItem[] items = (FileItem[]) params.get (name);
            for (int i = 0; items != null && i < items.length; i++) {
                  // Picks the first item whose form-field flag matches, so the source must be a
                  // file part and merge a plain field; a name missing from the map gives null.
                  if (items[i].isFormField () == isFormField) return items[i];
            }
            return null;
      }

      public final Object dispatchPrivileged (int type, Object arg1, Object arg2, Object arg3, Object arg4)
            throws Exception
      {
          // type, arg3 and arg4 are not used, and the return value is always null.
          doPost0 ((HttpServletRequest) arg1, (HttpServletResponse) arg2);
          return null;
      }
}
