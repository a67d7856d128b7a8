package com.zalnoren.mbs.impl.services.rest.doc;

import com.zalnoren.mbs.services.rest.doc.DocGeneratorService;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.JSONWriter;
import org.osgi.framework.Bundle;
import org.osgi.util.tracker.BundleTracker;

class Servlet extends HttpServlet implements PrivilegedDispatcher {
   
   private static final long         serialVersionUID = -4917662515805235544L;

   private final String              apiVersion;
   private final BundleTracker<Bundle> bundleTracker;
   private final Map<Long,DocGeneratorService>  docServices;
   
   /**
    * Replaced by Application's callbacks on other threads; holds the tag for the service.json
    * listing only.
    */
   private String                    etag;

   Servlet(BundleTracker<Bundle> tracker, Map<Long,DocGeneratorService> docServices, SecurityUtil securityUtil) {
      this.bundleTracker = tracker;
      this.docServices = docServices;
      // Falls back from the product version to the framework version, then to "1.0".
      String version = securityUtil.getProperty("mbs.product.version");
      if (null == version) {
         version = securityUtil.getProperty("org.osgi.framework.version");
      }
      if (null == version) {
         version = "1.0";
      }
      this.apiVersion = version;
      updateEtag();
   }

   void updateEtag() {
      // The tag changes whenever the tick differs from that of the last refresh.
      this.etag = String.valueOf(Time.getTick());
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      try {
         // The request and response travel as arg1 and arg2 and come back in dispatchPrivileged.
         PrivilegedRunner.doPrivileged(null, this, 0, req, resp, null, null);
      }
      catch (Exception e) {
         if (e instanceof ServletException)
            throw (ServletException) e;
         else if (e instanceof IOException)
            throw (IOException) e;
         else if (e instanceof RuntimeException)
            throw (RuntimeException) e;
         else
            throw new ServletException(e);
      }
   }

   private void doGet0(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String servletPath = req.getServletPath();
      // Example: servlet path "/restdoc" and URI "/restdoc/service/42.json/" give
      // "/service/42.json/", which the two trims below turn into "service/42.json".
      String cmd = req.getRequestURI().substring(servletPath.length());
      if (cmd.length() > 0 && '/' == cmd.charAt(cmd.length() - 1)) {
          cmd = cmd.substring(0, cmd.length() - 1);
      }
      if (cmd.length() > 0 && '/' == cmd.charAt(0)) {
          cmd = cmd.substring(1);
      }
            
      if (cmd.length() == 0) {
          resp.sendRedirect(req.getServletPath()+"/swagger-ui/index.html");
      }
      // cacheHit later overwrites this with plain application/json when it sets an ETag.
      resp.setContentType("application/json; charset=\"UTF-8\"");
      if ("service.json".equals(cmd)) {
          doServicesJson(req, resp);
      } else if (cmd.startsWith("service/")) {
          // 8 is the length of "service/".
          doServiceResource(req, resp, cmd.substring(8));
      } else {
         doBundleResource(req, resp, cmd);
      }
   }

   private void doServiceResource(HttpServletRequest req, HttpServletResponse resp, String cmd) throws IOException {
      // The id ends at the first slash, or at the first dot if there is none: "42.json" and
      // "42/pets" both give "42".
      int idx = cmd.indexOf('/');
      if (idx == -1) {
          idx = cmd.indexOf('.');
      }
      String id = cmd.substring(0, idx);
      // The id itself is the ETag, so a client that echoes it gets 304 before any lookup or
      // generation.
      if (cacheHit(id, req, resp)) {
         return;
      }
      DocGeneratorService docService;
      synchronized (docServices) {
            // A non-numeric id makes Long.valueOf throw NumberFormatException, which leaves doGet
            // as a RuntimeException.
            docService = docServices.get(Long.valueOf(id));
      }
      if (null == docService) {
          resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Service not found");
          return;
      }
      JSONObject service = docService.generate();
      // basePath is overwritten so clients call back the host they actually reached.
      service.put("basePath", getBaseUri(req));
      service.write(resp.getWriter());
   }

   private final Bundle getBundle(long id) {
       // Only bundles accepted by Application.addingBundle appear here, and the tracker returns
       // null when it tracks none.
       final Bundle[] bundles = bundleTracker.getBundles();
       if (null == bundles)
           return null;
       for(final Bundle bundle:bundles) {
           if(id == bundle.getBundleId())
               return bundle;
       }
       return null;
   }

   private void doBundleResource(HttpServletRequest req, HttpServletResponse resp, String cmd) throws IOException {
      if(cmd.length() == 0) 
          return;
      int idx = cmd.indexOf('/');
      // Example: "12/pets" gives bundle id "12" and path "pets".
      String bid = cmd.substring(0, idx);
      String path = cmd.substring(idx + 1);
      final Bundle bundle = getBundle(Long.parseLong(bid));
      if(null == bundle) {
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Bundle not found");
         return;
      }
      // The path serves as the findEntries file pattern, searched recursively from the bundle
      // root, and only the first match is served.
      final Enumeration<URL> entry = bundle.findEntries("/", path, true);
      if (entry != null && entry.hasMoreElements()) {
          final URL url = entry.nextElement();
          final URLConnection conn = url.openConnection();
          // The entry's last-modified time serves as the ETag.
          final String lEtag = String.valueOf(conn.getLastModified());
          if (cacheHit(lEtag, req, resp)) {
             return;
          }
          final JSONObject service = this.readServiceJson(conn.getInputStream());
          service.put("basePath", getBaseUri(req));
          service.write(resp.getWriter());
      } else {
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
         return;
      }
   }

   private String getBaseUri(HttpServletRequest req) {
      String host = req.getHeader("host");
      if (null == host) {
          // Without a Host header, the local address and port are used instead.
          host = req.getLocalAddr() + ":" + req.getLocalPort();
      }
      return req.getScheme() + "://" + host;
   }

   private boolean cacheHit(String lEtag, HttpServletRequest req, HttpServletResponse resp) throws IOException {
      final String ifNoneMatch = req.getHeader("if-none-match");
      // Cache-Control is set on both outcomes, so clients revalidate after 60 seconds.
      resp.setHeader("cache-control", "public, max-age=60, must-revalidate");
      // The tag must match the If-None-Match value exactly as sent. A 304 is sent with an empty
      // body, and callers must stop writing when this returns true.
      if (lEtag.equals(ifNoneMatch)) {
          resp.setContentLength(0);
          resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
          return true;
      }
      resp.setHeader("ETag", lEtag);
      resp.setContentType("application/json");
      return false;
   }

   private void doServicesJson(HttpServletRequest req, HttpServletResponse resp) throws JSONException, IOException {
      if (cacheHit(etag, req, resp)) {
          return;
      }
      final JSONWriter w = new JSONWriter(resp.getWriter());
      // Opens the root object and the apis array. Bundle entries are written first, then service
      // entries, and the closing calls at the end balance both.
      w.object().key("swaggerVersion").value("2.2.10").key("apiVersion").value(apiVersion).key("basePath").value(getBaseUri(req)).key("apis").array();
      final Bundle[] bundles = bundleTracker.getBundles();
      if (null != bundles) {
          for (Bundle bundle : bundles) {
              processBundleResources(req, w, bundle);
          }
      }
      // The lock is held while entries are written, so bind and unbind wait. HashMap gives no
      // fixed order.
      synchronized (docServices) {
         for(final Map.Entry<Long, DocGeneratorService>  e : docServices.entrySet()) {
            processServiceResources(req, w, e.getKey().longValue(), e.getValue());
         }
      }
      w.endArray();
      w.endObject();
   }

   private void processBundleResources(HttpServletRequest req, JSONWriter w, Bundle bundle) throws IOException {
      // Every service.json anywhere in the bundle contributes its apis.
      final Enumeration<URL> entries = bundle.findEntries("/", "service.json", true);
      while (null != entries && entries.hasMoreElements()) {
         final JSONObject service = readServiceJson(entries.nextElement().openStream());
         final JSONArray apis = service.getJSONArray("apis");
         for (int i = 0; i < apis.length(); i++) {
            final JSONObject api = apis.getJSONObject(i);
            final String path = api.getString("path");
            if (!"/.{format}".equals(path)) {
                // Example: path "/pets" in bundle 12 becomes "/restdoc/12/pets", which
                // doBundleResource later splits back into bundle 12 and "pets". The "/.{format}"
                // entry is left out.
                api.put("path", req.getServletPath() + "/" + bundle.getBundleId() + path);
                    w.value(api);
            }
         }
      }
   }

   private void processServiceResources(HttpServletRequest req, JSONWriter w, long id, DocGeneratorService docService) {
      w.object();
      w.key("description");
      w.value(docService.getDescription());
      w.key("path");
      String abstractPath = docService.getPath();
      // A null path yields "/restdoc/service/42.{format}", and any other yields
      // "/restdoc/service/42/<path>". doServiceResource recovers id 42 from either form.
      if (abstractPath == null) {
          w.value(req.getServletPath() + "/service/" + id + ".{format}");
      } else {
          w.value(req.getServletPath() + "/service/" + id + "/" + abstractPath);
      }
      w.endObject();
   }

   private JSONObject readServiceJson(InputStream is) throws JSONException {
      final JSONTokener reader = new JSONTokener(is);
      final JSONObject ret = new JSONObject(reader);
      // validate the mandatory swagger fields
      ret.getString("swaggerVersion");
      // Each getter throws JSONException if the field is missing or has the wrong type. The values
      // are discarded.
      ret.getString("apiVersion");
      ret.getString("basePath");
      ret.getJSONArray("apis");
      return ret;
   }

   @Override
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
	   doGet0((HttpServletRequest) arg1, (HttpServletResponse) arg2);
      return null;
   }
}
