/*
 * Handles the login and logout flow and serves bundled or external pages under the /system/http
 * alias, and acts as its own HTTP context and as the target of its own privileged calls. GET and
 * POST map the path after the alias to a command or resource name, and the login and logout
 * commands end in the login page rendered by spoolResource, or in a redirect after a successful
 * POST login. Credentials go through login, which checks and updates per-user BruteForceAttempts
 * and runs SimpleLogin through securityUtil.doPrivileged, which calls back dispatchPrivileged with
 * method 1. Resource lookups take the same privileged route with method 0. A remember-me cookie
 * holds a random id keyed to a LoginCookieData record in a custom DB, which addCookie, logout and
 * loginWithCookie share.
 */
package com.zalnoren.mbs.impl.services.http.extender;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.http.BruteForceAttempts;
import com.zalnoren.mbs.services.http.HttpHelper;
import com.zalnoren.mbs.services.http.util.RandomIDGenerator;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/*
 * Handles requests to the system's /system/http alias.
 */
class Servlet extends HttpServlet implements HttpContext, PrivilegedDispatcher {
    /**
     * Name of the remember-me cookie, and also the name of the custom DB that holds the
     * LoginCookieData records.
     */
    private static final String     LOGIN_COOKIE_NAME = "mbs.http.login.auto";

    /**
     * The <code>User-Agent</code> key
     */
    private static final String     USER_AGENT = "User-Agent";

    /**
     * HTTP Alias for the system.
     */
    final static String     ALIAS = "/system/http";

    /**
     * The path of the login page relative to HTTP alias. Note that we can set HTTP
     * status of 401 for this page.
     */
    final static String     LOGIN = "401.html";

    /**
     * The attribute name of the error status returned with page
     * <code>LOGIN</code>. See LOGIN for details.
     */
    final static String     ATTR_CODE = "mbs.http.error.code";

    /**
     * The optional attribute name for an error message associated with an error code.
     */
    final static String     ATTR_MSG="mbs.http.error.message";

    /**
     * The attribute name of a message passed to the <code>LOGIN</code> page. Currently it is used to
     * pass the URL referer.
     */
    final static String     ATTR_REF = "mbs.http.error.referer";

    /**
     * The name of the attribute holding the seconds for which a login is blocked.
     */
    final static String     BLOCK_SECONDS_ATTR = "mbs.http.login_blocked_seconds";

    /**
     * The name of the attribute to store login fail information
     */
    final static String     ATTR_LOGIN_FAIL = "mbs.http.error.login.fail";

    /**
     * Attribute name for the servlet base path
     */
    final static String     ATTR_BASE = "mbs.http.servlet.base";

    final static String     ATTR_PS = "mbs.http.ps";

    /**
     * A constant value of 0
     */
    final static Integer    ZERO = 0;

    /**
     * Id length passed to RandomIDGenerator for remember-me cookie values.
     */
    private static final int REMEMBER_ME_ID_LEN = 35;
    /**
     * Digest used when the system property mbs.http.session.hashAlgorythm is not set.
     */
    private static final String DIGEST_ALGORITHM_DEFAULT = "MD5";
    private static final String UTF_8 = "UTF-8";

    private final Configuration         configuration;
    private final DB                    db;

    private final SimpleLogin           simpleLogin;
    private final UserAdmin             userAdmin;
    private final HttpHelper            httpHelper;
    /**
     * Null when the digest could not be created, in which case addCookie answers 500 instead of
     * issuing a cookie.
     */
    private final RandomIDGenerator     idGenerator;
    /**
     * Read from Activator once, when the instance is created.
     */
    private final SecurityUtil          securityUtil = Activator.securityUtil;
    /**
     * Loads bundled /resext/ and /res/ entries; the leading slash makes Class.getResource resolve
     * from the class loader root, not from this package.
     */
    private final Class                 resourceLoader = getClass();
    /**
     * Receives the Authorization after either a password login or a cookie login.
     */
    final SessionAuthManager            authManager;

    private static final String LOGOUT_COMMAND = "logout";
    private static final String LOGIN_COMMAND = "login";

    Servlet(Configuration configuration, SimpleLogin sl, UserAdmin ua, DBManager dbm, HttpHelper httpHelper,
            SessionAuthManager authManager) throws IOException {
        // The cookie DB is opened and LoginCookieData initialised before any field is set, so a
        // failure here throws IOException out of the constructor.
        db  = dbm.getCustomDB(LOGIN_COOKIE_NAME);
        LoginCookieData.init(db);
        this.configuration = configuration;
        simpleLogin = sl;
        userAdmin = ua;
        this.httpHelper = httpHelper;
        this.authManager = authManager;
        String algo = System.getProperty("mbs.http.session.hashAlgorythm", DIGEST_ALGORITHM_DEFAULT);
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algo);
        } catch (NoSuchAlgorithmException e) {
            Log log = Activator.log;
            if (log != null) {
                log.error("Cannot initiate the MessageDigest instance, so cannot use Remember me feature", e);
            }
        }
        // Without a digest only remember-me is disabled; password login and resources still work.
        idGenerator = digest != null ? new RandomIDGenerator(REMEMBER_ME_ID_LEN, digest) : null;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        // The name is the part after the alias and its slash, e.g. "/system/http/login" gives
        // "login" and "/system/http" gives "".
        String name = path.length() == ALIAS.length() ? "" : path.substring(ALIAS.length() + 1);
        Log log = Activator.log;
        if (null != log && log.getDebug()) {
            log.debug(NLS.fmt("[HTTP EXT] Processing GET request {0}", path), null);
        }

        // A GET on login only shows the login page; credentials are accepted by POST alone.
        boolean isLogin = false, isLogout = false;
        if (Servlet.LOGIN_COMMAND.equals(name)) {
            isLogin = true;
        } else if (Servlet.LOGOUT_COMMAND.equals(name)) {
            isLogout = true;
        }

        if (!isLogout && !isLogin) {
            // Code 0 keeps the container's default status for ordinary resources.
            spoolResource(name, req, resp, false, 0);
        } else {
            if (isLogout) {
                logout(req, resp);
            }
            // The referer and base are request attributes for the login page, which is rendered
            // through PageFilterWriter; the page is HTML, so the 401 status is applied.
            req.setAttribute(ATTR_REF, "/");
            req.setAttribute(ATTR_BASE, ALIAS);
            spoolResource(LOGIN, req, resp, true, 401);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        String name = (path.length() == ALIAS.length() ? "" : path.substring(ALIAS.length() + 1));

        Log log = Activator.log;
        if (null != log && log.getDebug()) {
            log.debug(NLS.fmt("[HTTP EXT] Processing GET request {0}", path), null);
        }

        if (Servlet.LOGOUT_COMMAND.equals(name)) {
            logout(req, resp);
            req.setAttribute(ATTR_REF,"/");
            req.setAttribute(ATTR_BASE, ALIAS);
            spoolResource(LOGIN, req, resp, true, 401);
        } else if (Servlet.LOGIN_COMMAND.equals(name)) {
            // u and p are the credentials, r requests a remember-me cookie by its mere presence,
            // referer is the URL-encoded return target, and e is the session idle timeout in
            // seconds.
            String u = req.getParameter("u");
            String p = req.getParameter("p");
            String r = req.getParameter("r");
            String referer = req.getParameter("referer");
            referer = referer != null ? URLDecoder.decode(referer, UTF_8) : null;
            String expirationInSec = req.getParameter("e");
            // A non-numeric e answers 400 before any login is tried, so it causes no failed
            // attempt to be counted.
            if(expirationInSec != null) {
                int sessionExpirationInSeconds = 0;
                try {
                    sessionExpirationInSeconds = Integer.valueOf(expirationInSec);
                } catch(NumberFormatException e) {
                    if (null != log) {
                        log.error("The parameter \"e\" is not a valid integer", e);
                    }
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    resp.setContentLength(0);
                    return;
                }
                // Applied before the login, e.g. e=3600 ends the session after an hour of
                // inactivity; in the Servlet API a negative value means the session does not time
                // out.
                requestedSessionExpirationInSeconds(sessionExpirationInSeconds, log, expirationInSec, req, resp);
            }

            // A null result covers both a blocked user and wrong credentials; login has already
            // put the reason into attributes for the page.
            Authorization a = login(u, p, req);
            if (null != a) {
                authManager.setAuthorization(req, a);
                if (null != r) {
                    // The cookie is only issued after a successful authorization.
                    addCookie(u, p, req, resp);
                }
                boolean local = referer != null && referer.startsWith("/")
                        && !referer.startsWith("//") && !referer.startsWith("/\\");
                resp.sendRedirect(local ? referer : "/");
                resp.setContentLength(0);
            } else {
                // The decoded referer is encoded again so the login page can carry it into its
                // next form post; a failed login renders that page with 403.
                req.setAttribute(ATTR_REF, referer != null ? URLEncoder.encode(referer, UTF_8) : "");
                req.setAttribute(ATTR_BASE, ALIAS);
                spoolResource(LOGIN, req, resp, true, 403);
            }
        } else {
            // Any other POST path answers 501 with an empty body.
            resp.setStatus(501);
            resp.setContentLength(0);
        }
    }

    private void requestedSessionExpirationInSeconds(int sessionExpirationInSeconds, Log log, String expirationInSec, HttpServletRequest req, HttpServletResponse resp) {
        if (null != log && log.getDebug()) {
            log.debug(NLS.fmt("[HTTP EXT] The client requested max age time for the session cookie: {0}", expirationInSec), null);
        }
        // getSession(true) creates the session when the client has none, so the timeout always has
        // a session to apply to.
        HttpSession httpSession = req.getSession(true);
        httpSession = req.getSession(true);
        httpSession.setMaxInactiveInterval(sessionExpirationInSeconds);
    }

    /*
     * Sends the requested resource to the http client.
     *
     * @param resource -
     *            the name of the requested resource.
     * @param code 0 or the http code to be set for 404 and html resources.
     *            0 means to use the HttpServletResponse default - OK (200)
     */
    final void spoolResource(String resource, HttpServletRequest req, HttpServletResponse resp, boolean systemHtml, int code) throws IOException {
        Log log = Activator.log;
        if (null != log && log.getDebug()) {
            log.debug(NLS.fmt("[HTTP EXT] Sending resource {0}",resource), null);
        }

        URL url = getResource(resource);
        URLConnection conn = url != null ? url.openConnection() : null;
        InputStream is = conn != null ? conn.getInputStream() : null;
        // Any resource whose file name ends in .html, in any case, is handled as system HTML even
        // when the caller passed false, so code applies to it as well.
        systemHtml |= (url != null) && url.getFile().toUpperCase().endsWith(".HTML");
        try {
            if (null == is) {
                if (null != log) {
                    log.warning(NLS.fmt("[HTTP EXT] Can't find system resource {0}", resource), null);
                }
                // When nothing is found, code is used only for HTML, e.g. a missing LOGIN page
                // with 401 still yields 401, while a missing image yields 404.
                resp.setStatus(systemHtml && code > 0 ? code : 404);
                resp.setContentLength(0);
            } else if (systemHtml) {
                resp.setContentType("text/html; charset=" + UTF_8);
                if (code > 0) {
                    resp.setStatus(code);
                }
                Util.disableCache(resp);
                // The filtered page is buffered in memory so its length is known before the body
                // is written; the length comes from out.contentLength() and not from the buffer.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
                PageFilterWriter out = new PageFilterWriter(req, bos, httpHelper);
                Util.copy(is, out);
                int clen = out.contentLength();
                resp.setContentLength(clen);
                OutputStream o = resp.getOutputStream();
                o.write(bos.toByteArray());
            } else {
                String mime = conn != null ? conn.getContentType() : null;
                // URLConnection reports "content/unknown" when it cannot tell the type, so the
                // name-based lookup of httpHelper is tried then.
                if (mime == null || mime.equals("content/unknown")) {
                    mime = httpHelper.getMimeType(resource);
                }
                if (mime != null) {
                    resp.setContentType(mime);
                }
                // A length of -1 means unknown, and then no Content-Length header is set.
                int length = conn != null ? conn.getContentLength() : -1;
                if (length >= 0) {
                    resp.setContentLength(length);
                }
                if (code > 0) {
                    resp.setStatus(code);
                }
                Util.copy(is, resp.getOutputStream());
            }
        } finally {
            // The stream is closed in every case, including when writing to the client throws.
            if (null != is) {
                is.close();
            }
        }
    }

    /**
     * Deletes any record named by the client's current cookie first, so each remembered login
     * replaces the previous one instead of adding to it. The new record binds the id to the remote
     * address, user name and User-Agent, which loginWithCookie later checks through isValid.
     */
    private void addCookie(String u, String p, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Log log = Activator.log;
        String id = getIdFromCookie(req);
        if (id != null) {
            LoginCookieData old = LoginCookieData.getById(id, db);
            if (old != null) {
                old.delete(db);
            }
        }
        if (idGenerator == null) {
            if (log != null) {
                log.error("Remember me feature is disabled, because cannot create a RandomIDGenerator", null);
            }
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentLength(0);
            return;
        }
        id = idGenerator.nextId();

        // The id is the only value sent to the client; the user name stays in the DB.
        LoginCookieData loginCookieData = new LoginCookieData(id, req.getRemoteAddr(), u, req.getHeader(USER_AGENT));
        loginCookieData.save(db);
        if (null != log && log.getDebug()) {
            log.debug(NLS.fmt("[HTTP EXT] Added auto login cookie for user {0}", u), null);
        }

        Cookie cookie = new Cookie(LOGIN_COOKIE_NAME, loginCookieData.getId());
        // The configured expiry is cast to int for the cookie max age; the same value is passed to
        // isValid on use.
        cookie.setMaxAge((int)configuration.getLoginCookieExpiry());
        cookie.setPath(configuration.getLoginCookiePath());
        cookie.setHttpOnly(true);
        // The cookie is HttpOnly, and marked Secure only when the login request itself came over
        // HTTPS.
        cookie.setSecure(req.isSecure());
        resp.addCookie(cookie);
    }

    private String getIdFromCookie(HttpServletRequest req) {
        Cookie cookie = Util.getCookie(req, LOGIN_COOKIE_NAME);
        if (cookie == null) {
            return null;
        }

        String id = cookie.getValue();
        // An empty cookie value is treated like a missing cookie.
        return id == null || id.length() == 0 ? null : id;
    }

    /*
     * Handles logout: invalidates the session and removes the 'Auto-Login' cookie, if any.
     */
    final void logout(HttpServletRequest request, HttpServletResponse response) {
        Log log = Activator.log;
        if (null != log && log.getDebug()) {
            // The session user attribute is preferred, and the request attribute is the fallback;
            // both are read only for the debug message.
            Object user = request.getSession().getAttribute("org.osgi.service.http.authentication.remote.user");
            if (null == user) {
                user = request.getAttribute("org.osgi.service.http.authentication.remote.user");
            }
            log.debug(NLS.fmt("[HTTP EXT] Logout received for user {0}", user), null);
        }
        // getSession() creates a session if none exists, so invalidate always has a session to act
        // on.
        request.getSession().invalidate();

        Cookie cookie = Util.getCookie(request, LOGIN_COOKIE_NAME);
        if (cookie != null) {
            // Sending the request's cookie back with max age 0 asks the browser to drop it.
            cookie.setMaxAge(0);
            response.addCookie(cookie);// remove the cookie from the client browser
            // remove the 'autologin' data
            String cookieId = cookie.getValue();
            // With an empty id there is no DB record to remove.
            if (cookieId == null || cookieId.length() == 0) {
                return;
            }

            try {
                LoginCookieData lcookie = LoginCookieData.getById(cookieId, db);
                if (lcookie != null) {
                    lcookie.delete(db);
                }
            } catch (IOException e) {
                if (null != log) {
                    log.error("[HTTP EXT] Error deleting auto login cookie", e);
                }
            }
        }
    }

    /**
     * Checks the block state first; a blocked user gets null and BLOCK_SECONDS_ATTR on the request
     * without the password being tried. A success clears the user's attempt record. Any exception
     * counts as a failure: fail() returns the seconds to block once enough failures build up, and
     * that value goes into the session, while the exception message is put on the request as
     * ATTR_LOGIN_FAIL.
     */
    final Authorization login(String name, String pass, HttpServletRequest request) {
        Authorization auth = null;
        Log log = Activator.log;
        if (null != log && log.getDebug()) {
            log.debug(NLS.fmt("[HTTP EXT] Trying to authorize user {0}", name), null);
        }

        BruteForceAttempts bfs = BruteForceAttempts.get(name);
        int blockedFor = 0;
        try {
            // blockedFor is assigned inside the condition, so a non-zero shouldBlock result is
            // both the test and the value passed to the page.
            if (null != bfs && 0 != (blockedFor = bfs.shouldBlock())) {
                // login for this user is currently blocked
                Integer blockForInteger = new Integer(blockedFor);
                request.setAttribute(BLOCK_SECONDS_ATTR, blockForInteger);
                return null;
            }

            // actual login (1 = login dispatch)
            auth = (Authorization) securityUtil.doPrivileged (this, 1, simpleLogin, name, pass);
            BruteForceAttempts.remove(name);
        } catch (Exception e){ // login failed
            if (null != log) {
                log.error("Error during login!", e);
            }
            if (null == bfs) {
                bfs = BruteForceAttempts.create(name);
            }
            if (0 < (blockedFor = bfs.fail())) {
                // login attempt with the same username has to be blocked
                Integer iBlockFor = new Integer(blockedFor);
                if (null != log) {
                    log.debug(NLS.fmt("[HTTP EXT] Brute force attack detected! Blocking use {0} for {1} seconds",
                            name, iBlockFor), e);
                }
                request.getSession().setAttribute(BLOCK_SECONDS_ATTR, iBlockFor);
            } else if (null != log) {
                log.debug(NLS.fmt("[HTTP EXT] Authorization for user {0} failed!", name), e);
            }
            request.setAttribute(ATTR_LOGIN_FAIL, e.getMessage());
        }
        return auth;
    }

    /*
     * Handles authentication with the 'Auto-Login' cookie.
     *
     * @param req
     * @param resp
     * @return true if the cookie is recognized, false otherwise
     */
    boolean loginWithCookie(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Cookie cookie = Util.getCookie(req, LOGIN_COOKIE_NAME);
        if (cookie == null) {
            return false;
        }

        Log log = Activator.log;
        if (null != log && log.getLogLevel() >= 4) {
            log.debug(NLS.fmt("[HTTP EXT] Trying auto cookie login with cookie {0}",cookie), null);
        }

        String cookieId = cookie.getValue();
        if (cookieId == null || cookieId.length() == 0) {
            return false;
        }

        LoginCookieData autoLoginData = LoginCookieData.getById(cookieId, db);
        String host = req.getRemoteAddr();
        String userAgent = req.getHeader(USER_AGENT);

        if (null != autoLoginData) {
            if (autoLoginData.isValid(host, userAgent, configuration.getLoginCookieExpiry())) {
                User user = findUser(autoLoginData.getUserName(), userAdmin);
                if (null != user) {
                    Authorization auth = userAdmin.getAuthorization(user);
                    if (null != auth) {
                        if (null != log && log.getLogLevel() >= 4) {
                            log.debug(NLS.fmt("[HTTP EXT] Auto cookie login for user {0}",
                                    autoLoginData.getUserName()), null);
                        }

                        authManager.setAuthorization(req, auth);
                        cookie.setMaxAge((int)configuration.getLoginCookieExpiry());
                        resp.addCookie(cookie);
                        return true;
                    }
                }
            }
            autoLoginData.delete(db);
            if (null != log) {
                log.warning(NLS.fmt("[HTTP EXT] Invalid cookie id {0}", cookieId), null);
            }
        }

        return false;
    }

    /**
     * Finds the matching <code>User</code> to the specified username.
     *
     * @param username the username for which the <code>User</code>
     *                 is searched.
     * @param ua the <code>UserAdmin</code>, from which the <code>User</code>
     *           is retrieved.
     * @return <code>null</code> if <code>User</code> with that username
     *         is missing, otherwise it is returned.
     */
    User findUser(String username, UserAdmin ua) {
        // In case-insensitive mode every role is scanned and the first USER role whose name
        // matches ignoring case wins, e.g. "Admin" finds "admin"; UserAdmin.getRoles(null) returns
        // all roles, or null when there are none.
        if (Activator.useradmin_caseInsensitive)  {
            Role[] all = null;
            try {
                all = ua.getRoles(null);
            } catch (InvalidSyntaxException e) {
                // never happens
            }
            if (all != null) {
                for (int i = 0; i < all.length; ++i) {
                    if (all[i].getType() == Role.USER && all[i].getName().equalsIgnoreCase(username)) {
                        return (User)all[i];
                    }
                }
            }
        } else {
            // Exact lookup; a role of another type, such as a group, with that name gives null.
            Role role = ua.getRole(username);
            if (null != role && role.getType() == Role.USER) {
                return (User)role;
            }
        }
        return null;
    }

    /***************** HttpContext interface - BEGIN ******************/

    /*
     * Accepts all requests.
     *
     * @see org.osgi.service.http.HttpContext#handleSecurity(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public final boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
        // No authentication is enforced at this context; every request passes through to the
        // servlet.
        return true;
    }

    /**
     * Returns null, so the mime type is determined elsewhere.
     *
     * @see org.osgi.service.http.HttpContext#getMimeType(java.lang.String)
     */
    public final String getMimeType(String name) {
        // Let the container get the mime type.
        return null;
    }

    /*
     * Returns the registered System resource or null.
     *
     * @see org.osgi.service.http.HttpContext#getResource(java.lang.String)
     */
    public final URL getResource(String name) {
        // Runs dispatchPrivileged method 0; any exception, including one from isWithin, is logged
        // and turns into null, which spoolResource treats as a missing resource.
        try {
            // 0 = resource lookup dispatch
            return (URL)securityUtil.doPrivileged(this, 0, name);
        } catch (Exception e) {
            Log log = Activator.log;
            if (null != log) {
                log.error(NLS.fmt("[HTTP EXT] Error reading system resource {0}", name), e);
            }
            return null;
        }
    }

    /*
     * Performs the privileged operations: method 1 logs a user in, any other
     * method looks up a resource by name.
     *
     * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(int,
     *      java.lang.Object, java.lang.Object, java.lang.Object,
     *      java.lang.Object)
     */
    public final Object dispatchPrivileged(int method, Object p1, Object p2,
            Object p3, Object p4) throws Exception {
        // For method 1, p1 is the SimpleLogin, p2 the user name and p3 the password; exceptions
        // propagate to login.
        if (method == 1) {
            return ((SimpleLogin) p1).login((String) p2, (String) p3);
        }

        String name = (String) p1;

        // One leading slash is stripped, so "/a.html" and "a.html" resolve the same way.
        if (name.length() > 0 && name.charAt(0) == '/') {
            name = name.substring(1);
        }
        String resExtName = "/resext/" + name;

        // Bundled /resext/ entries take precedence over both the external directory and /res/.
        URL extRes = resourceLoader.getResource(resExtName);
        if (null != extRes) {
            return extRes;
        }

        File req = new File(configuration.getExternalPagesPath());
        File resource = new File(req, name);
        // externally provided pages
        if (isWithin(new File(req, ""), resource) && (resource.canRead()) && resource.isFile()) {
            return resource.toURL();
        }
        return resourceLoader.getResource("/res/" + name);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the appended
     * separator keeps base /srv/pages from matching /srv/pages2/x; getCanonicalPath may throw
     * IOException, which reaches getResource.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    /***************** HttpContext interface - END ******************/
}
