package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.pm.ProgressMonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;

/**
 * The AccountManager interface manages mail client accounts. The
 * constants that are defined there specify the keys that are used
 * to access the values stored for the particular accounts. When an
 * account is stored or updated in the AccountManager, values that
 * are listed as required must be present in the account data.
 * Otherwise an exception will be thrown. The other values are optional.
 * If some of them is missing default values will be set.</br>
 * <strong>Note:</strong> The pop3_delete key defines if messages will
 * be deleted from mail server (after download) or not. It is optional
 * key and could be set using true/false values. It is important to point
 * out that deleting messages from sever is affected from the default
 * folder on the server side. This means that if default folder isn't
 * set then messages won't be deleted from server.
 */
public interface AccountManager {
  
  /**
   * Required key used to access the POP3 server host.
   */
  public final static String POP3_SERVER = "pop3_server";
  
  /**
   * Required key used to access the POP3 server port.
   */
  public final static String POP3_PORT = "pop3_port";
  
  /**
   * Required key used to access the user login name on POP3 server.
   */
  public final static String POP3_USER = "pop3_user";
  
  /**
   * Required key used to access the user password on POP3 server.
   */
  public final static String POP3_PSW = "pop3_password";
  
  /**
   * Required key used to access the flag that tells if the password must
   * be stored or not.
   */
  public final static String SAVE_PSW = "save_password";
  
  /**
   * Optional key used to access the server port. The name will
   * be used also when sending messages.
   */
  public final static String POP3_FOR_SMTP = "pop3_for_smtp";
  
  /**
   * Required key used to access the flag that tells if the SMTP password
   * must be stored or not.
   */
  public final static String SAVE_SMTP_PSW = "save_password";
  
  /**
   * Optional key used to access the password needed for
   * authorisation on SMTP server.
   */
  public final static String SMTP_PSW = "smtp_password";
  
  /**
   * Optional key used to access the user name needed for
   * authorisation on SMTP server.
   */
  public final static String SMTP_USER = "smtp_user";
  
  /**
   * Optional key used to access the flag that tells if the POP3
   * server must be cleaned after downloading messages.
   */
  public final static String POP3_DELETE = "pop3_delete";
  
  /**
   * Optional key used to access the SMTP server host.
   */
  public final static String SMTP_SERVER = "smtp_server";
  
  /**
   * Optional key used to access the SMTP server port.
   */
  public final static String SMTP_PORT = "smtp_port";
  
  /**
   * Optional key used to access the display name.
   */
  public final static String DISPLAY_NAME = "display_name";
  
  /**
   * Optional key used to access the user's name.
   */
  public final static String FULL_NAME = "full_name";
  
  /**
   * Required key used to access the account's e-mail address.
   */
  public final static String E_MAIL = "e_mail";
  
  /**
   * Optional key used to access the replay address.
   */
  public final static String REPLY_ADDRESS = "reply_address";
  
  /**
   * Optional key used to access the organisation.
   */
  public final static String ORGANIZATION = "organization";
  
  /**
   * Optional key used to access the secure connection type of POP3 server.
   * The literals are: "none", "ssl"
   * The defined types in the first case are
   * none - no secure connection is needed (default)
   * ssl - SSL socket will be used for connection
   */
  public final static String POP3_SECURE_CONNECTION_TYPE = 
    "pop3_secure_connection_type";
  
  /**
   * Optional key used to access the secure connection type of SMTP server.
   * The literals are: none, none-tls try, none-tls force, ssl
   * The defined types in the first case are
   * none - no secure connection is needed (default)
   * none-tls try - no secure connection is needed but StartTLS will be used if 
   *               the server supports it
   * none-tls force - no secure connection is needed but StartTLS will be 
   *                  enforced as a precondition of sending mails
   * ssl - SSL socket will be used for connection
   */
  public final static String SMTP_SECURE_CONNECTION_TYPE = 
    "smtp_secure_connection_type"; 
  
  /**
   * Optional key used to access the default connection encoding.
   * The values for that key are: Cp1252, ISO8859-1, ISO8859-2,
   * UTF8, Cp1251, UTF-8 and KOI8-R.
   * The default value is the one for the UTF-8 encoding.
   */
  public final static String DEFAULT_CONNECTION_ENCODING =
    "server_connection_encoding";
  
  /**
   * Getting mail account data.
   * @param accountName the name of the account that is going to be returned.
   * @return mail account data or null if such does not exist.
   */
  public Dictionary getAccount(String accountName);

  /**
   * Getting all mail account data.
   * @return an array of Dictionary objects containing all the data about each account
   *         known by the underlying store.
   */
  public Dictionary[] getAllAccounts();
  
  /**
   * Adds mail account.
   * @param account the mail account to be added.
   * @throws Exception when there is a problem with the storage of the account
   */
  public void addAccount(Dictionary account) throws Exception;

  /**
   * Updates mail account. When an account name is changed and there is an
   * account with the same name exists, the new account will not be updated.
   * @param oldName the old name of the account.
   * @param account the mail account to be updated.
   */
  public void updateAccount(String oldName, Dictionary account) throws Exception;

  /**
   * Removes an account info under provided account name.
   * @param accountName the name of the account to be removed.
   */
  public void removeAccount(String accountName) throws Exception;
  
  /**
   * Gets all account names.
   */
  
  public String[] listAccountNames();
  
  /**
   * Exports a mail account.
   * @param account mail account.
   * @param out stream to write the exported data.
   * @param pm used for showing progress.
   * @throws Exception if something goes wrong with exporting.
   */
  public void exportMailAccount(Dictionary account, OutputStream out,
                                ProgressMonitor pm) throws Exception;
  
  /**
   * Imports a mail account.
   * @param authData authentication data.
   * @param in stream for exported data.
   * @param pm used for showing progress.
   * @throws Exception if something goes wrong with importing.
   */
  public void importMailAccount(Dictionary authData, InputStream in, 
                                ProgressMonitor pm) throws Exception;
  
  /**
   * Gets the default account.
   * @return the returned dictionary contains the default account data.
   */
  public Dictionary getDefaultAccount();
  
  /**
   * Returns the name of the default account.
   * @return the name of the default account, if any.
   */
  public String getDefaultAccountName();
  
  /**
   * Sets default mail account.
   * @param accountName account name.
   */
  public void setDefaultAccount(String accountName);
}
