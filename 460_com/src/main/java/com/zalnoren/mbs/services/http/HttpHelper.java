package com.zalnoren.mbs.services.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.http.HttpSession;

/**
 * This interface and its implementation are not registered as a service.
 */
public interface HttpHelper {

    /**
     * The server is updating, used as a value of the session attribute <code>processType</code>.
     */
    public static String UPDATING = "updating";

    /**
     * The server is restarting, used as a value of the session attribute <code>processType</code>.
     */
    public static String RESTARING = "restarting";

    /**
     * The server is reseting, used as a value of the session attribute <code>processType</code>.
     */
    public static String RESETING = "reseting";

    /**
     * Name of the permission to create virtual session.
     */
    public static final String SESSION_PERMISSION_NAME = "mbs.http.createSession";

    /**
     * Processes HTTP <code>GET</code>, <code>POST</code>, or <code>HEAD</code> requests and returns
     * the HTTP response.
     *
     * @param httpRequest the request buffer that must contain a complete and valid HTTP request
     *
     * @return a partial or complete HTTP response
     *
     * @throws IOException if pipes establishing fails.
     */
    byte[] getHttpOutput(byte[] httpRequest) throws IOException;

    /**
     * Returns a set of AliasProperties for each registered alias.
     *
     * @return array of AliasProperties.
     *
     * @throws IllegalStateException if services is in UNREGISTERING state.
     */
    AliasProperties[] getAliases();

    /**
     * Processes data from the input stream, writes the response in the output stream and closes
     * them. The connection will be closed after returning of the method.
     * <p/>
     * If the request is compressed, the decompressed data is not tampered with in the process, that
     * is, the translation and localization of the response is not performed and the decompressed
     * data should be accessible by the servlet.
     * </p>
     *
     * @param is Input stream containing the request data.
     * @param os Output stream where the response should be written.
     * @param httpsEnforced true when it is HTTPS otherwise that is HTTP.
     *
     * @throws IllegalStateException if services is in UNREGISTERING state.
     */
    void process(InputStream is, OutputStream os, boolean httpsEnforced);

    /**
     * Processes data from the input stream and writes the response in the output stream.
     *
     * @param is input stream containing the request data.
     * @param os output stream where the response should be written.
     * @param httpsEnforced true when it is HTTPS otherwise that is HTTP.
     * @param keepAlive control keepAlive connection for HTTP.
     */
    void process(InputStream is, OutputStream os, boolean httpsEnforced, boolean keepAlive);

    /**
     * Processes HTTP request and writes the HTTP response in a socket stream.
     *
     * @param socket the socket for reading the request and writing the response.
     * @param httpsEnforced true when it is HTTPS otherwise that is HTTP.
     *
     * @throws IOException if pipes establishing fails
     * @see #process(InputStream, OutputStream, boolean)
     */
    void process(Socket socket, boolean httpsEnforced) throws IOException;

    /**
     * Add page to redirect the user when opening default context requested. This is only supported
     * when the HTTP Service is created by a user that has ADMIN_PERMISSION permission.
     *
     * @param page Page where the user should be redirected. If null, no redirection will be
     * performed.
     *
     * @throws java.lang.IllegalArgumentException if page is not a valid URL
     */
    void setRedirectPage(String page);

    /**
     * Get the page used for redirection when opening the default context. It is not recommended
     * that a bundle uses this method because the redirection may be set by another bundle (usually
     * some kind of portal bundle). When resource other than the default context is requested no
     * redirection is performed.
     *
     * @return the redirect page
     *
     * @throws IllegalStateException if services is in UNREGISTERING state.
     */
    String getRedirectPage();

    /**
     * Checks for known suffixes and returns the corresponding mime type if found. If unknown suffix
     * found, the <b>text/html</b> type is returned
     *
     * @param filename - the file name
     *
     * @return the match mime type for the specified file name.
     */
    String getMimeType(String filename);

    /**
     * Creates a session with application name specified. The default cookie is used. To use this
     * method, the user should be granted with a permission {@link #SESSION_PERMISSION_NAME}. The
     * session is virtual. To continue using a virtual session after server restart, the session has
     * to implement interface {@link java.io.Serializable}. Virtual sessions do not have inactive
     * period.
     *
     * @param application the application name.
     *
     * @return instance of virtual HTTP session
     *
     * @throws NullPointerException if parameter application is null
     */
    HttpSession createSession(String application);
}
