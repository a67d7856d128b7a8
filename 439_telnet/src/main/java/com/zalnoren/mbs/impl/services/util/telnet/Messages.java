/*
 * Holds the fixed English texts of the Telnet service as string constants: log lines, prompts,
 * help text and the user list. Texts with numbered placeholders such as {0} must be formatted with
 * arguments in that order before output, and the rest are used as they stand. The class extends
 * NLS, has no instances and is used only through its static fields.
 */
package com.zalnoren.mbs.impl.services.util.telnet;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * This class is used as an accessor to the localized messages for 
 * implementation of the Telnet service.
 */
public final class Messages extends NLS {

    /**
     * Dotted base name of a resource bundle; nothing in this class reads it.
     */
    public static final String BUNDLE_NAME =
    "com.zalnoren.mbs.impl.services.telnet.messages";
    
    public static final String LOCALE =
    "";
    
    public static final String SERVER_STOPPED = "The server is stopped";
    /**
     * Each line ends in a bare \n; written through PPrintStream, each \n becomes CR LF, so every
     * row starts at the left margin.
     */
    public static final String COMMANDS_HELP =
        "Telnet Commands\n" +
        "Command        Description\n" +
        "---------------------------------------------------\n" +
        "help           Print this message\n" +
        "spy            Set online messages ON/OFF\n" +
        "finger         Print list of all users currently connected\n" +
        "logout         Logout from the Telnet server\n";

    public static final String CLOSED_SERVER_SOCKET =
        "[Telnet][Server] Server's socket closed!";
    /**
     * Two slots: {0} fills the user part and {1} the 'from' part.
     */
    public static final String THREAD_NAME =
        "TelnetUser: {0} from: {1}";
    public static final String CANNOT_RESOLVE =
        "[Telnet][Server] Could not resolve {0}";
    public static final String ERROR_OPEN_SERVER_SOCKET =
        "[Telnet][Server] Error while trying to open server socket.";
    public static final String CANNOT_SET_THREAD_NAME =
        "Unable to set name {0} of the thread {1} ";
    public static final String CANNOT_OPEN_STREAMS =
        "[Telnet][Server] Unable to open I/O streams for the client";
    public static final String SPY_OFF =
        "Spy option is set OFF";
    public static final String LOGIN_FROM =
        "Login: {0} from {1}";
    public static final String NO_CM_LOAD_DEFAULTS =
        "[TelnetActivator] Could not get Telnet Configuration from CM. Loading defaults!";
    public static final String CANNOT_CLOSE_SOCKET =
        "Failed to close socket";
    public static final String CLOSING_SERVER_SOCKET =
        "[Telnet][Server] Closing the server's socket...";
    public static final String CLIENTS_DISCONNECTED =
        "[Telnet][Server] All: {0} clients disconnected!";
    public static final String SERVER_FAILED_OPEN =
        "[TelnetActivator] Unable to open TelnetServer!";
    /**
     * Ends in a space and no newline, so the cursor stays right after the prompt.
     */
    public static final String PASSWORD_PROMPT =
        "Password: ";
    public static final String USING_ANON =
        "Using anonymous connection.";
    public static final String LOGIN_TIMEOUT =
        "Login timed out!";
    public static final String DISCONNECTING_CLIENTS =
        "[Telnet][Server] Disconnecting the clients...";
    public static final String USER_INFO =
        "TelnetUser#{0} from: {1}";
    public static final String PARSER_NA =
        "Parser Service not available";
    public static final String TOO_MANY_TRIES_ERROR =
        "{0} unseccessfuls tries for login";
    public static final String END_START =
        "[TelnetActivator] [END - start method]: ";
    public static final String USER_NO_ADMIN_PERMISSION =
        "User {0} has no admin permission";
    public static final String LOAD_DEFAULTS =
        "[TelnetActivator] Loading default properties: ";
    public static final String READ_BYTE_INTERRUPTED =
        "Reading of data interrupted!";
    public static final String SIMPLELOGIN_NA =
        "SimpleLogin Service is not available!.";
    public static final String EXIT_PROMPT =
        "!!! Exit: (s)erver, (t)elnet, (a)bort";
    public static final String NO_CLIENTS_DISCONNECTED =
        "[Telnet][Server] No clients on the server to disconnect.";
    public static final String EXIT_SERVER =
        "[Telnet][Server] Exitting the TelnetServer thread!";
    public static final String WAIT_CM_UPDATE =
        "[TelnetActivator] Waiting to be updated from CM: ";
    public static final String BCAST_USER_LEAVE =
        "User: {0} leave from the server! Reason: {1}";
    public static final String USER_LEAVE =
        " User: {0} from {1} leave the server";
    public static final String SPY_ON =
        "Spy option is set ON";
    public static final String RESET_BY_PEER =
        "Connection reset by peer";
    public static final String CREATE_CONFIG_OBJECT =
        "[TelnetActivator] Creating TelnetConfiguration object: ";
    public static final String CANNOT_CLOSE_INPUT =
        "Failed to close socket input stream";
    public static final String SERVER_INIT = "[TelnetActivator] Creating and starting TelnetServer: ";   
    public static final String ERROR_SETTING_TIMEOUT =
        "Error in setting the user's socket timeout";
    public static final String REGISTER_MANAGED = "[TelnetActivator] Registering ManagedService: ";
    public static final String RESTART =
        "[Telnet][Server] Restart ...";
    /**
     * Ends with a space so that text appended to the prefix stays apart from it.
     */
    public static final String LOG_PREFIX_DEFAULT = "[Telnet][Protocol] ";
    /**
     * The adjacent literals join at compile time into one pattern with four slots: {0} port, {1}
     * maximum users, {2} user socket timeout and {3} maximum command length.
     */
    public static final String STARTED_WITH_INIT_PARAMS =
        "[Telnet][Server] The server is started with initial parameters:" +
        "[PORT={0}, MAX_USERS={1}, USER_SOCKET_TIMEOUT={2},  " +
         "MAX_LENGTH_OF_COMMAND= {3}]";
    public static final String BEGIN_START =
        "[TelnetActivator] [BEGIN - start method] Creating log instance: ";
    public static final String CANNOT_OPEN_AFTER_RESET =
        "[Telnet][Server] Unable to open after reset";
    public static final String CLOSING_SERVER_SOCKET_ERROR =
        "[Telnet][Server] Error closing the server's socket!";
    public static final String INCOMING_CONNECTION =
        "[Telnet][Server] New connection from {0}";
    public static final String NO_SLOTS =
        "No available slot to connect!";
    public static final String USER_LEFT =
        "User: {0} left the server";
    /**
     * The leading \n puts the prompt on a fresh line; this text has no placeholder.
     */
    public static final String LOGIN_PROMPT = "\nLogin: ";
    /**
     * Starts with \n then \r, so through PPrintStream it becomes CR LF followed by a raw CR,
     * because only \n is translated. Its three tab-separated titles match the three slots of
     * LIST_OF_USERS_USER.
     */
    public static final String LIST_OF_USERS_HEAD2 =
        "\n\r ID#\t NAME \t\t LOCATION";
    public static final String NOT_LOGGED =
        "NOT_LOGGED";
    public static final String INVALID_LOGIN =
        "Invalid login: {0}";
    /**
     * Five slots: {0} vendor, {1} framework version, {2} OS name, {3} OS version and {4}
     * processor. The matching TelnetConfiguration statics are declared in a different order, so
     * the arguments must follow the slots, not the field order.
     */
    public static final String WELCOME_MESSAGE =
        "mBedded Server\n" +
        "Vendor: {0}\n" +
        "Framework Version: {1}\n" +
        "OS Name: {2}" + "\n" +
        "OS Version: {3}" + "\n" +
        "Processor: {4}\n";
    /**
     * Two leading spaces, then three tab-separated slots for ID, name and location, under the
     * LIST_OF_USERS_HEAD2 titles.
     */
    public static final String LIST_OF_USERS_USER =
        "  {0}\t{1}\t{2}";
    public static final String CANNOT_CLOSE_OUTPUT =
        "Failed to close socket output stream";
    /**
     * {0} is the user limit; the \n\r pair is output as described for LIST_OF_USERS_HEAD2.
     */
    public static final String LIST_OF_USERS_HEAD1 =
        "\n\rList of users (MAX={0}):";
    /**
     * Two slots: {0} port and {1} maximum users.
     */
    public static final String SERVER_THREAD_NAME =
        "TelnetServer - Port:{0}/MaxUsers:{1}";
    public static final String OPEN_ANY_INTERFACE =
        "[Telnet][Server] Will open on any local interfaces...";

    /**
     * The private constructor leaves only the static constants in use.
     */
    private Messages() {}
}
