/*
 * Implements the mail client service on top of pluggable POP3 and SMTP session services and
 * per-account file storages, each backed by a DB from an OSGi DBManager service. Accounts are
 * property dictionaries whose display_name keys two shared tables: one holds lazily created
 * storages rooted under rootDir in an escaped directory name, the other holds the last POP3
 * session opened for each account. Receiving runs in two steps. First, receiveMessages(account,
 * pm) opens a fresh POP3 session and returns header summaries, reusing stored summaries matched by
 * UIDL or Message-ID. Then the second receiveMessages or deleteRemoteMessages works on those
 * summaries through the stored session, reconnecting first if it has expired. Sending writes the
 * message into the account storage and streams that file to a new SMTP session.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.iconnection.ExtendedSession;
import com.zalnoren.mbs.services.iconnection.IConnectionException;
import com.zalnoren.mbs.services.iconnection.Session;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.iconnection.SocketFactory;
import com.zalnoren.mbs.services.mailclient.AccountManager;
import com.zalnoren.mbs.services.mailclient.MailClient;
import com.zalnoren.mbs.services.mailclient.MailException;
import com.zalnoren.mbs.services.mailclient.MailMessage;
import com.zalnoren.mbs.services.mailclient.ShortMessageInfo;
import com.zalnoren.mbs.services.mailclient.Storage;
import com.zalnoren.mbs.services.mailclient.pop3.POP3;
import com.zalnoren.mbs.services.mailclient.pop3.POP3Exception;
import com.zalnoren.mbs.services.mailclient.smtp.SMTP;
import com.zalnoren.mbs.services.mime.Headers;
import com.zalnoren.mbs.services.mime.HeadersImpl;
import com.zalnoren.mbs.services.mime.MessageReader;
import com.zalnoren.mbs.services.pm.ProgressMonitor;
import com.zalnoren.util.ref.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * MailClient service implementation
 */
public class MailClientImpl implements MailClient {
  /**
   * AccountManager instance
   */
  private AccountManager accountManager;
  /**
   * Temporary Storage for mail messages
   */
  private Hashtable storages = new Hashtable(5);
  /**
   * POP3Sessions for all accounts
   */
  private Hashtable pop3Sessions = new Hashtable(5);
  /**
   * root directory for the FileStoreService
   */
  protected String rootDir;
  /**
   * Bunndle context of the mail client service
   */
  private BundleContext bc;
  /**
   * Log object for logging the mailclient activity
   */
  private Log log;

  /**
   * character set for escaping in the account names
   */
  private static final char[] illegalChars = new char[] {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
  /**
   * escape char for escaping in the account names
   */
  private static final char escapeChar = '_';

  /**
   * Creates a new instance of MailClientImpl
   * 
   * @param rootDir is the rootDir for this service
   * @param l is the log object
   * @param bc service bundle context
   */
  public MailClientImpl(String rootDir, Log l, BundleContext bc, String accountsDir) {
    // The fields are all assigned before this instance is handed to AccountManagerImpl on the last
    // line, so they are already set when the account manager receives it.
    this.rootDir = rootDir;
    this.log = l;
    this.bc = bc;
    this.accountManager = new AccountManagerImpl(this, bc, accountsDir);
  }

  /**
   * Create a new instance of a MailMailMessage
   * 
   * @param account the account properties
   */
  public MailMessage createMessage(final Dictionary account) {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Create mail message for e-mail " + (String)account.get("e_mail"), null);
    }
    MailMessageImpl mail = new MailMessageImpl((String)account.get("e_mail"));
    // New messages are left writable, because sendMessage rejects read-only messages and marks
    // each message read-only once it has been written for sending.
    mail.setReadOnly(false);
    return mail;
  }


  public MailMessage loadMessage(File msgFile) throws MailException {
    // Same as the two-argument form with a null charset.
    return loadMessage(msgFile, null);
  }

  public MailMessage loadMessage(File msgFile, String charset) throws MailException {
    // Checked up front, so a missing path yields a MailException naming the absolute path instead
    // of a wrapped FileNotFoundException.
    if (!msgFile.exists()) {
      throw new MailException("The specified file does not exist: " + msgFile.getAbsolutePath());
    }
    MailMessageImpl msg = null;
    try {
      // Parses the file with no storage and no output stream; the trailing false sits in the same
      // position that receiveMessages fills with the negated download_attachments flag.
      msg = new MailMessageImpl(new FileInputStream(msgFile), null, charset, null, false);
      // The summary takes the file length as size, message number 0 and no UIDL, since the message
      // does not come from a POP3 server; it is tied to the file by its absolute path and marked
      // downloaded.
      ShortMessageInfoImpl smi = new ShortMessageInfoImpl(msg, msgFile.length(), 0, null);
      smi.setLocation(null);
      smi.setFilename(msgFile.getAbsolutePath());
      smi.setDownloaded(true);
      msg.setSMInfo(smi);
    }
    catch (Throwable t) {
      // Any failure, including runtime errors raised while parsing, is reported as a MailException
      // with the cause kept.
      throw new MailException("Error occured while loading message", t);
    }

    return msg;
  }

  public MailMessage createForwardedMessage(
      final Dictionary account,
      MailMessage[] messages,
      boolean asAttachment
  )
      throws MailException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Create forwarded mail message for e-mail " + (String)account.get("e_mail"), null);
    }
    // Unlike the other factory methods, this one needs the account storage, so the account must
    // carry display_name or getStorage throws IllegalArgumentException; the storage is created on
    // first use.
    MailMessageImpl mail = new MailMessageImpl((String)account.get("e_mail"), messages, asAttachment, getStorage(account));
    mail.setReadOnly(false);
    return mail;
  }

  public MailMessage createReplyMessage(final Dictionary account, MailMessage message, boolean replyAll)
      throws MailException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Create reply mail message for e-mail " + (String)account.get("e_mail"), null);
    }
    MailMessageImpl mail = new MailMessageImpl((String)account.get("e_mail"), message, replyAll);
    mail.setReadOnly(false);
    return mail;
  }

  /**
   * Create a new instance of MailMessage from given MailMessage object
   * 
   * @param account the account properties
   * @param draft a mail message to create from
   */
  public MailMessage createMessageFromDraft(final Dictionary account, MailMessage draft)
      throws MailException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Create mail message from draft mail message with subject " + draft.getSubject(), null);
    }
    // A draft must still be writable; sendMessage sets a message read-only, so a message already
    // sent cannot serve as a draft.
    if (draft.isReadOnly()) {
      throw new MailException("Cannot create draft message from readonly message!");
    }
    MailMessageImpl mail = new MailMessageImpl((String)account.get("e_mail"), draft);
    mail.setReadOnly(false);
    return mail;
  }

  /**
   * prepare the persistent messages in the mail storage for further search
   * 
   * @return a Map of <UIDL, ShortMessageInfo> containing all the messages from the storage
   */
  private Map prepareMessagesSearch(Storage storage) {
    // Lists every stored summary, recursing from the storage root; a null listing is treated as an
    // empty storage.
    ShortMessageInfo[] infos = storage.listMessagesInfos(".", true, null);
    if (infos == null) {
      return Collections.EMPTY_MAP;
    }
    Map searchMap = new HashMap(infos.length);
    for (int i = 0, sizei = infos.length; i < sizei; i++) {
      // Keys each summary by UIDL; summaries without one collect under the null key, and with
      // duplicate UIDLs the last one listed wins. The cast requires the storage to hold
      // ShortMessageInfoImpl objects.
      searchMap.put(((ShortMessageInfoImpl)infos[i]).getUIDL(), infos[i]);
    }
    return searchMap;
  }

  /**
   * Receive the message headers from the specified POP3 mail account
   * but <b>don't delete the messages from the server</b>
   * 
   * @param account specifies the account to receive messages from
   * @param pm the progress monitor object used for reporting progress or null for internal
   *            processing
   * @return An array of ShortMessageInfo objects for the received messages, or an empty array if no
   *         messages received
   * @throws MailException if an error occurs
   */
  public ShortMessageInfo[] receiveMessages(final Dictionary account, ProgressMonitor pm)
      throws IConnectionException {
    ShortMessageInfo[] infos = null;
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Receive all messages headers for e-mail " + (String)account.get("e_mail"), null);
    }
    try {
      // Always opens a new session, closing any live one for this account, and registers it in
      // pop3Sessions, where the second receiveMessages and deleteRemoteMessages pick it up.
      POP3 pop3 = getPOP3Service(account);
      if (MailClientActivator.LOG_DEBUG) {
        MailClientActivator.log.debug("Construct a POP3Session object for the specified mail account.", null);
      }
      boolean hasPop3UIDL = false;
      StorageImpl tmpstore = getStorage(account);
      try {
        // Preferred path: the server's UIDL dictionary, mapping message number to unique id, lets
        // known messages be matched with local copies without fetching their headers. A
        // POP3Exception anywhere in this block drops to the LIST-based path below.
        Dictionary dictionary = pop3.pop3UIDL();
        Map oldMsgsMap = prepareMessagesSearch(tmpstore);
        Enumeration keys = dictionary.keys();
        Vector newInfos = new Vector();
        // Progress on this path counts messages, one unit per dictionary entry.
        if (pm != null) {
          pm.startTask("Receiving", dictionary.size());
        }
        int work = 0;
        // The result follows the enumeration order of the UIDL dictionary, with one summary per
        // server message.
        while (keys.hasMoreElements()) {
          Integer key = (Integer)keys.nextElement();
          int keyInt = key.intValue();
          String val = (String)dictionary.get(key);
          ShortMessageInfo localMsgInfo = (ShortMessageInfo)oldMsgsMap.get(val);
          if (localMsgInfo != null) { // message found in the local storage, use it instead of downloading
                                      // it....
            if (MailClientActivator.LOG_DEBUG) {
              MailClientActivator.log.debug("Find short message info with given properties in the storage.", null);
            }
            if (pm != null) {
              // A cancel returns null rather than a partial array; the outer finally still calls
              // done on the monitor.
              if (pm.isCanceled()) {
                return null;
              }
              pm.workPerformed(++work);
            }
            newInfos.addElement(localMsgInfo);
            continue;
          }

          // Headers are fetched with TOP and zero body lines. The reply string is turned back into
          // bytes with the account's connection encoding, or the platform default when none is
          // set, and the same charset is given to MessageReader, so encoding and decoding match.
          String charset = (String)account.get("server_connection_encoding");
          String nextMsg = pop3.pop3ReadTopOfMessage(keyInt, 0);
          byte[] bytes;
          if (charset != null) {
            bytes = nextMsg.getBytes(charset);
          }
          else {
            bytes = nextMsg.getBytes();
          }
          InputStream bis = new ByteArrayInputStream(bytes);
          MessageReader mr = new MessageReader(bis, charset);
          Headers headers = new HeadersImpl();
          if (MailClientActivator.LOG_DEBUG) {
            MailClientActivator.log.debug("Read mail message headers.", null);
          }
          mr.readHeaders(headers);

          // The size comes from a per-message LIST. The new summary records the current message
          // number and the UIDL, so a later run can match it to a stored copy.
          int size = pop3.pop3List(keyInt);
          if (MailClientActivator.LOG_DEBUG) {
            MailClientActivator.log.debug("Create short message info.", null);
          }
          ShortMessageInfo newInfo = new ShortMessageInfoImpl(headers, size, keyInt, val);
          bis.close();
          if (pm != null) {
            if (pm.isCanceled()) {
              return null;
            }
            pm.workPerformed(++work);
          }
          newInfos.addElement(newInfo);
        }
        infos = new ShortMessageInfo[newInfos.size()];
        for (int i = 0; i < newInfos.size(); i++) {
          infos[i] = (ShortMessageInfoImpl)newInfos.elementAt(i);
        }
        // Set only after the loop completes, so the fallback below runs whenever the UIDL path
        // ended in a POP3Exception, even one raised partway through the loop.
        hasPop3UIDL = true;
      }
      catch (POP3Exception ex) {
        if (MailClientActivator.LOG_DEBUG) {
          MailClientActivator.log.debug("Pop3Exception occured: " + ex.getMessage(), ex);
        }
      }
      finally {
        if (hasPop3UIDL) {
          if (pm != null) {
            pm.done();
          }
        }
      }
      if (!hasPop3UIDL) {
        // Fallback when UIDL is unavailable: the array holds pairs of message number and size, so
        // for example {1, 500, 2, 1200} gives two summaries and a progress total of 1700 bytes.
        int[] m = pop3.pop3ListAll();
        int sizeTotal = 0;
        int particularTotal;
        int work = 0;
        if (m.length > 0) {
          infos = new ShortMessageInfo[m.length / 2];
          for (int i = 0; i < infos.length; i++) {
            sizeTotal += m[i * 2 + 1];
          }
          if (pm != null) {
            pm.startTask("Receiving", sizeTotal);
          }
          if (MailClientActivator.LOG_DEBUG) {
            MailClientActivator.log.debug("Readed all receive messages for the specified mail account.", null);
          }
          for (int i = 0; i < infos.length; i++) {
            if (pm != null) {
              if (pm.isCanceled()) {
                return null;
              }
              // Progress here counts bytes: for the pairs above, workPerformed receives 500 and
              // then 1700. Each message's work is reported before its headers are fetched.
              particularTotal = work + m[i * 2 + 1];
              work = particularTotal;
              pm.workPerformed(work);
            }

            // getMessage matches by Message-ID instead of UIDL, so a stored copy is returned when
            // one exists.
            infos[i] = getMessage(account, pop3, m[i * 2], m[i * 2 + 1]);
          }
        }
      }
    }
    catch (SessionException ex) {
      // Session failures and I/O failures are both reported as MailException, keeping the cause.
      throw new MailException("Unable to establish POP3 Session", ex);
    }
    catch (IOException ioex) {
      throw new MailException("Unable to get message from POP3 Session", ioex);
    }
    finally {
      if (pm != null) {
        pm.done();
      }
    }
    // infos stays null when the server lists no messages, so callers get an empty array; null is
    // returned only on cancel.
    if (infos == null) {
      return new ShortMessageInfo[0];
    }
    return infos;
  }

  /**
   * Receive the full mail message from the POP3 server for each ShortMessageInfo in the array passed as
   * a parameter and create corresponding MailMessage object.
   * 
   * @param account specifies the mail account from which to receive messages
   * @param info an array of ShortMessageInfo objects, each of which describes a message to be
   *            retrieved from the server
   * @param pm the progress monitor object used for reporting progress or null for internal processing
   * @return an array of MailMessage object for the received messages
   * @throws MailException if an error occurs
   */
  public MailMessage[] receiveMessages(final Dictionary account, ShortMessageInfo[] info, ProgressMonitor pm)
      throws IConnectionException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Receive all mail messages for specified account and ShortMessageInfo.", null);
    }
    // A null array is rejected; an empty one passes and yields an empty result.
    if (info == null) {
      throw new MailException("ShortMessageInfos are null.");
    }
    Object accountName = getAccountName(account);
    Object o = pop3Sessions.get(accountName);
    POP3 pop3;

    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Construct a POP3Session object for the specified mail account.", null);
    }
    boolean refreshByUIDL = false;
    // A live session from an earlier call is reused as is, and the message numbers of the
    // summaries are refreshed from its UIDL listing below.
    if (o != null && (!((POP3)o).hasExpired())) {
      refreshByUIDL = true;
      pop3 = (POP3)o;
    }
    else {
      // no live session: reconnect and keep only the infos still present on the server
      ShortMessageInfo[] serverInfos = receiveMessages(account, pm);
      // Null means the header pass was canceled, which cancels this call as well.
      if (serverInfos == null) {
        return null;
      }

      // Keeps the server's summary for each requested one that equals it, so the kept objects
      // carry the new session's message numbers. Requested messages no longer on the server are
      // dropped, the result can be shorter than the input, and it follows the server's order.
      Vector vInfo = new Vector(info.length + 3);
      for (int i = 0; i < serverInfos.length; i++) {
        for (int j = 0; j < info.length; j++) {
          if (info[j].equals(serverInfos[i])) {
            vInfo.addElement(serverInfos[i]);
            break;
          }
        }
      }

      info = new ShortMessageInfo[vInfo.size()];
      vInfo.copyInto(info);
      // receiveMessages opened a new session and stored it in pop3Sessions under the same display
      // name, so it is read back from there.
      pop3 = (POP3)pop3Sessions.get(accountName);
    }
    if (refreshByUIDL) {
      try {
        // For each non-persistent summary whose UIDL matches a server entry, the message number is
        // set in place to that entry's number in this session. Persistent summaries and those
        // without a UIDL keep their numbers. Any exception here leaves the remaining numbers
        // unchanged, and the download continues.
        Dictionary dictionary = pop3.pop3UIDL();

        Enumeration keys = dictionary.keys();
        while (keys.hasMoreElements()) {
          Integer key = (Integer)keys.nextElement();
          int keyInt = key.intValue();
          String val = (String)dictionary.get(key);
          for (int i = 0; i < info.length; i++) {
            if (!info[i].isPersistent()) {
              ShortMessageInfoImpl smi = (ShortMessageInfoImpl)info[i];
              if (smi.getUIDL() != null) {
                if (smi.getUIDL().equals(val)) {
                  if (smi.getMessageNumber() != keyInt) {
                    smi.setMessageNumber(keyInt);
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception ex) {

      }
    }

    StorageImpl tmpstore = getStorage(account);

    // One slot per remaining summary, filled in the same order as info.
    MailMessage[] messages = new MailMessage[info.length];

    if (pm != null) {
      pm.startTask("Receiving Mail Messages", info.length);
    }

    try {
      if (MailClientActivator.LOG_DEBUG) {
        MailClientActivator.log.debug("Read all mail messages for given ShortMessageInfos.", null);
      }
      int work = 0;
      // A missing download_attachments value means attachments are downloaded; the negated flag
      // goes to MailMessageImpl.
      Boolean downloadAttachments = (Boolean)account.get("download_attachments");
      if (downloadAttachments == null) {
        downloadAttachments = Boolean.TRUE;
      }
      for (int i = 0; i < info.length; i++) {
        if (pm != null) {
          if (pm.isCanceled()) {
            return null;
          }

          pm.workPerformed(++work);
        }

        // Summaries not yet stored are downloaded from the server: a non-persistent one gets a
        // temporary file, a persistent one its existing storage file.
        if (!info[i].isStored()) {
          File tmpFile;
          if (!info[i].isPersistent()) {
            tmpFile = tmpstore.createTMPFile((ShortMessageInfoImpl)info[i]);
          }
          else {
            tmpFile = tmpstore.getFile((ShortMessageInfoImpl)info[i]);
          }
          FileOutputStream fos = null;
          InputStream messageStream = null;
          try {
            fos = new FileOutputStream(tmpFile);
            // The server stream is opened by the summary's current message number. The open file
            // stream is handed to the MailMessageImpl constructor along with it, and both are
            // closed in the finally block whether or not parsing succeeds, with close errors
            // ignored.
            messageStream = pop3.pop3StreamMsg(((ShortMessageInfoImpl)info[i]).getMessageNumber());
            messages[i] = new MailMessageImpl(
                messageStream,
                tmpstore,
                (String)account.get("server_connection_encoding"),
                fos,
                !downloadAttachments.booleanValue()
            );
          }
          finally {
            if (fos != null) {
              try {
                fos.close();
              }
              catch (IOException e) {
              }

            }
            if (messageStream != null) {
              try {
                messageStream.close();
              }
              catch (IOException e) {
              }
            }
          }

          ((ShortMessageInfoImpl)info[i]).setDownloaded(true);
          ((MailMessageImpl)messages[i]).setSMInfo((ShortMessageInfoImpl)info[i]);
        }
        else { // message is already stored in the Storage - we use it from there
          // Stored messages are loaded from the storage instead of the server, using the account's
          // connection encoding.
          messages[i] = tmpstore.loadMessage(info[i], (String)account.get("server_connection_encoding"));
        }
      }
    }
    catch (IOException ioex) {
      // An I/O failure aborts the whole batch; messages already read in this call are not
      // returned.
      throw new MailException("Unable to retreive message", ioex);
    }
    finally {
      if (pm != null) {
        pm.done();
      }
    }
    return messages;
  }

  /**
   * returns the display name of the account
   * 
   * @throws IllegalArgumentException if no name for the account supplied
   */
  private Object getAccountName(Dictionary account) {
    // display_name identifies the account in both the session table and the storage table, so it
    // is required.
    Object accountName = account.get("display_name");
    if (accountName == null) {
      throw new IllegalArgumentException("Account properties must include value for DISPLAY_NAME property");
    }
    return accountName;
  }

  /**
   * Fetch the headers of a single message.
   * 
   * @param account The MailAccount configured by the user
   * @param pop3 The POP3Session object
   * @param msgNum The numeric ID of the message to get
   * @param size the message size
   */
  private ShortMessageInfo getMessage(final Dictionary account, POP3 pop3, int msgNum, int size)
      throws POP3Exception, IOException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Get mail message headers for given account and POP3.", null);
    }
    String charset = (String)account.get("server_connection_encoding");
    // Same header fetch as in receiveMessages: TOP with zero body lines, re-encoded with the
    // connection encoding so MessageReader decodes with the same charset.
    String nextMsg = pop3.pop3ReadTopOfMessage(msgNum, 0);
    byte[] bytes;
    if (charset != null) {
      bytes = nextMsg.getBytes(charset);
    }
    else {
      bytes = nextMsg.getBytes();
    }
    InputStream bis = new ByteArrayInputStream(bytes);
    MessageReader mr = new MessageReader(bis, charset);
    Headers headers = new HeadersImpl();

    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Read mail message headers.", null);
    }
    mr.readHeaders(headers);

    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Create short message info.", null);
    }
    // No UIDL is known on this path, so the summary carries only the message number and size.
    ShortMessageInfo info = new ShortMessageInfoImpl(headers, size, msgNum, null);
    bis.close();
    Storage tmpStorage = getStorage(account);
    Properties props = new Properties();

    String localMesID = info.getLocalMessageID();

    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Set local message id for this short message info.", null);
    }
    props.put("Message-ID", localMesID);

    // Looks across the whole storage for a stored copy with the same local message id; the first
    // match is returned in place of the new summary.
    ShortMessageInfo[] matches = tmpStorage.findMessages(props, ".", true, null);

    if (matches.length > 0) {
      if (MailClientActivator.LOG_DEBUG) {
        MailClientActivator.log.debug("Find short message info with given properties in the storage.", null);
      }
      return matches[0];
    }
    return info;
  }

  /**
   * Send a MailMessage object using the specified account.
   * 
   * @param account the account properties
   * @param mm the mail message object
   * @param pm the progress monitor object used for reporting progress
   */
  public void sendMessage(final Dictionary account, MailMessage mm, ProgressMonitor pm)
      throws IConnectionException {
    try {
      // Read-only messages are rejected before any connection is opened.
      if (mm.isReadOnly()) {
        throw new MailException("Cannot send read only message");
      }
      // A new SMTP session is opened for each send and closed after the message has been handed
      // over.
      SMTP smtp = getSMTPService(account);
      if (MailClientActivator.LOG_DEBUG) {
        MailClientActivator.log.debug("Getting storage for the given dictionary account.", null);
      }
      StorageImpl storage = getStorage(account);

      ((Headers)mm).setDateHeader("Date", System.currentTimeMillis());

      // The message must be a MailMessageImpl that also implements Headers; any other MailMessage
      // implementation fails with ClassCastException.
      MailMessageImpl mmi = (MailMessageImpl)mm;
      Vector rcpt = mmi.getAllReceivers();
      // The message, with the Date header just set, is written to the account storage first and
      // then sent from that file, so the bytes sent are the stored ones.
      File file = storage.writeMessage(mmi, pm);
      FileInputStream fis = new FileInputStream(file);
      if (MailClientActivator.LOG_DEBUG) {
        MailClientActivator.log.debug("SMTP send the created message for all receivers.", null);
      }
      // Marked read-only before sending, so the same object cannot be edited or sent again through
      // this method.
      mmi.setReadOnly(true);
      // The envelope sender is the message's From header, and the recipients are those gathered by
      // getAllReceivers.
      smtp.send(rcpt, ((Headers)mm).getHeader("From"), fis, pm);
      ((Session)smtp).close();
      try {
        fis.close();
      }
      catch (IOException ioex) {

      }
      return;
    }
    catch (IOException ex) {
      throw new MailException("Error while sending message", ex);
    }
    catch (SessionException e) {
      throw new MailException("Unable to open SMTP Session", e);
    }
  }


  public void closeConnections(final Dictionary account) throws SessionException {
    Object accountName = getAccountName(account);
    // Only closes the session; the entry stays in pop3Sessions, and later calls decide through
    // hasExpired whether to reuse it.
    Object o = pop3Sessions.get(accountName);
    if (o != null) {
      ((POP3)o).close();
    }

  }

  /**
   * Accounts manager getter.
   * 
   * @return AccountManger instance
   */
  public AccountManager getAccountManager() {
    return accountManager;
  }

  /**
   * Storage getter.
   * 
   * @param accountName the account name for which the storage is geted.
   */
  public Storage getStorage(String accountName) {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Get or create storage if storage for the given account name not existing.", null);
    }
    // Storages are created lazily, once per account name, and cached until they are removed.
    Storage storage = (Storage)storages.get(accountName);
    if (storage == null) { // no storage has been created for this account yet
      storage = addStorage(accountName);
    }
    return storage;
  }

  public Storage addStorage(String accountName) {
    // The storage directory is rootDir plus the escaped account name, and its DB is named after
    // that directory. The DB is null when no DBManager is available or it fails. Any existing
    // entry for the name is replaced.
    String dir = getAccountDir(accountName);
    Storage storage = new StorageImpl(dir, getDB(new File(dir)), log);
    storages.put(accountName, storage);
    return storage;
  }

  private String getAccountDir(String accountName) {
    String dir = rootDir + File.separator + escapeAccountName(accountName);
    return dir;
  }

  /**
   * Escapes characters not allowed in directory names as the escape char followed by the hex digits
   * of their UTF-8 bytes; the escape char itself is doubled.
   */
  private static String escapeAccountName(String accountName) {
    // Example: "a_b:c d" becomes "a__b_3ac_20d", because the underscore is doubled and the colon
    // and the space each become the escape char plus two hex digits. A non-ASCII character yields
    // one pair of hex digits per UTF-8 byte, so "é" gives "_c3a9".
    StringBuffer result = new StringBuffer();
    char[] accountChars = accountName.toCharArray();
    for (int i = 0; i < accountChars.length; i++) {
      byte[] charBytes;
      try {
        charBytes = String.valueOf(accountChars[i]).getBytes("UTF8");
      }
      catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java runtime must support, so this fallback to the default
        // encoding is not expected to run.
        e.printStackTrace();
        charBytes = String.valueOf(accountChars[i]).getBytes();
      }
      if (accountChars[i] == escapeChar) {
        result.append(escapeChar);
        result.append(escapeChar);
      }
      else {
        boolean escapeIt = false;
        // Multi-byte characters and characters with byte value 32 or below, such as space and
        // control characters, are escaped. Other single-byte characters are escaped only when
        // listed in illegalChars.
        if (charBytes.length != 1 || charBytes[0] <= 32 || charBytes[0] >= 128) {
          escapeIt = true;
        }
        else {
          for (int j = 0; j < illegalChars.length; j++) {
            if (accountChars[i] == illegalChars[j]) {
              escapeIt = true;
            }
          }
        }

        if (escapeIt) {
          result.append(escapeChar);
          for (int j = 0; j < charBytes.length; j++) {
            // Each byte becomes two lowercase hex digits, high nibble first; masking with 15
            // discards the sign extension of negative bytes.
            result.append(Character.forDigit((charBytes[j] >> 4) & 15, 16));
            result.append(Character.forDigit(charBytes[j] & 15, 16));
          }
        }
        else {
          result.append(accountChars[i]);
        }
      }
    }
    return result.toString();
  }

  public void removeStorage(String accountName) {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Remove storage for the given account name.", null);
    }
    // Releases the storage's DB and clears the storage; names without a cached storage are
    // ignored.
    StorageImpl storage = (StorageImpl)storages.remove(accountName);
    if (storage != null) {
      ungetDB(storage.db);
      storage.clear();
    }
  }

  /**
   * Storage getter
   * 
   * @param account <code>Dictionary</code> instance
   * @return StorageImpl instance getted from the <code>account</code> name
   */
  private StorageImpl getStorage(Dictionary account) {
    // Uses the same key as getAccountName, but resolves it to the storage, creating the storage on
    // first use.
    String name = (String)account.get("display_name");
    if (name == null) {
      throw new IllegalArgumentException("Specified account doesn't have DISPLAY_NAME property");
    }
    return (StorageImpl)getStorage(name);
  }

  /**
   * POP3 service getter
   * 
   * @param account <code>Dictionary</code> instance
   * @return POP3 service instance
   */
  private POP3 getPOP3Service(Dictionary account) throws SessionException {
    // Fails with SessionException when the activator holds no POP3 service.
    if (MailClientActivator.pop3Service == null) {
      throw new SessionException("POP3 Service unavalable");
    }
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Get pop3 sessions for the given account.", null);
    }
    Object accountName = getAccountName(account);
    Object o = pop3Sessions.get(accountName);
    // A live session for this account is closed, with errors ignored, before a new one replaces it
    // in the table.
    if ((o != null) && (!((POP3)o).hasExpired())) {
      try {
        ((POP3)o).close();
      }
      catch (Exception ioex) {

      }
    }

    Properties pop3Props = new Properties();

    String host = (String)account.get("pop3_server");
    String port = (String)account.get("pop3_port");
    String user = (String)account.get("pop3_user");
    String psw = (String)account.get("pop3_password");

    if (host != null) {
      pop3Props.put("host", host);
    }
    if (port != null) {
      pop3Props.put("port", port);
    }

    if (user != null) {
      pop3Props.put("user", user);
    }
    if (psw != null) {
      pop3Props.put("pass", psw);
    }
    // Sessions are created unopened and opened explicitly below, so the socket factory can be
    // chosen.
    pop3Props.put("auto_open", "false");

    String encoding = (String)account.get("server_connection_encoding");
    if (encoding != null) {
      pop3Props.put("connection_encoding", encoding);
    }

    String connectionType = (String)account.get("pop3_secure_connection_type");
    if (connectionType != null) {
      // Any connection type containing TLS asks the session for STARTTLS; the type is also passed
      // to the secure socket factory below.
      if (connectionType.indexOf("TLS") != -1) {
        pop3Props.put("starttls", "true");
      }
    }

    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Create new pop3 session for the given pop3 properties.", null);
    }
    POP3 session = (POP3)MailClientActivator.pop3Service.newSession(pop3Props);
    // Open order: a socket_factory supplied in the account comes first, then a secure factory
    // built from the connection type, then a plain open. A session that is not an ExtendedSession
    // can only open plainly, so a requested secure type fails.
    if (session instanceof ExtendedSession) {
      if (account.get("socket_factory") != null) {
        SocketFactory factory = (SocketFactory)account.get("socket_factory");
        ((ExtendedSession)session).open(factory);
      }
      else if (connectionType != null) {
        SocketFactory factory = MailClientSocketFactory.createSecureSocket(connectionType, account);
        ((ExtendedSession)session).open(factory);
      }
      else {
        ((Session)session).open();
      }
    }
    else if (account.get("pop3_secure_connection_type") == null) {
      ((Session)session).open();
    }
    else {
      throw new SessionException(
                                 "Secure connection is required, but POP3 client does not support secure connections"
      );
    }

    // Registered only after a successful open.
    pop3Sessions.put(accountName, session);
    return session;
  }

  /**
   * SMTP service getter.
   * 
   * @param account <code>Dictionary</code> properties of account
   * @return SMTP service instance
   */
  private SMTP getSMTPService(Dictionary account) throws SessionException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Get SMTP service for the given account properties.", null);
    }

    if (MailClientActivator.smtpService == null) {
      throw new SessionException("SMTP Service unavalable");
    }

    Properties smtpProps = new Properties();

    String host = (String)account.get("smtp_server");
    String port = (String)account.get("smtp_port");

    if (host != null) {
      smtpProps.put("host", host);
    }
    if (port != null) {
      smtpProps.put("port", port);
    }

    // Boolean.valueOf is true only for the string "true", ignoring case. The POP3 credentials are
    // then reused, and since Properties rejects null values, both pop3_user and pop3_password must
    // be set.
    if (Boolean.valueOf((String)account.get("pop3_for_smtp")).booleanValue()) {
      smtpProps.put("user", account.get("pop3_user"));
      smtpProps.put("pass", account.get("pop3_password"));
    }
    else {
      if (account.get("smtp_user") != null) {
        smtpProps.put("user", account.get("smtp_user"));
        // the password is only used together with a user name
        String pass = (String)account.get("smtp_password");
        if (pass != null) {
          smtpProps.put("pass", pass);
        }
      }
    }
    smtpProps.put("auto_open", "false");
    String encoding = (String)account.get("server_connection_encoding");
    if (encoding != null) {
      smtpProps.put("connection_encoding", encoding);
    }
    String connectionType = (String)account.get("smtp_secure_connection_type");
    if (connectionType != null) {
      if (connectionType.indexOf("TLS") != -1) {
        smtpProps.put("starttls", "true");
      }
    }
    SMTP session = (SMTP)MailClientActivator.smtpService.newSession(smtpProps);
    // Same open order as for POP3: explicit socket factory, then secure factory for the connection
    // type, then plain open, with a secure type refused when the session is not an
    // ExtendedSession.
    if (session instanceof ExtendedSession) {
      if (account.get("socket_factory") != null) {
        SocketFactory factory = (SocketFactory)account.get("socket_factory");
        ((ExtendedSession)session).open(factory);
      }
      else if (connectionType != null) {
        SocketFactory factory = MailClientSocketFactory.createSecureSocket(connectionType, account);
        ((ExtendedSession)session).open(factory);
      }
      else {
        ((Session)session).open();
      }
    }
    else if (connectionType != null) {
      throw new SessionException(
                                 "Secure connection is required, but SMTP client does not support secure connections"
      );
    }
    else {
      ((Session)session).open();
    }
    return session;
  }

  public String getRootDir() {
    return rootDir;
  }

  /**
   * Moves the account storage to the new account name when the account has been renamed
   * 
   * @throws IOException if an I/O error occurs
   */
  public void changeAccountStorage(String oldName, String newName) throws IOException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Change account storage - remove old storage and add new storage for the given new name " + newName, null);
    }
    // The existing storage object is kept and re-rooted: its DB is released, its root moves to the
    // escaped new name, and a DB is acquired for the new directory. Without an entry for the old
    // name, a new storage is created.
    StorageImpl storage = (StorageImpl)storages.remove(oldName);
    if (storage != null) {
      ungetDB(storage.db);
      storage.setRoot(getAccountDir(newName));
      storage.db = getDB(new File(getAccountDir(newName)));
      storages.put(newName, storage);
    }
    else {
      addStorage(newName);
    }
  }

  /**
   * Removes acocunt name from mail client storages table to free the account storage from the mail
   * client
   * 
   * @param oldName the name of the account whose storage tobe detached from MailClient storage table
   */
  public void freeAccountStorage(String oldName) {
    // Unlike removeStorage, the storage is not cleared; only the table entry is dropped and its DB
    // released.
    StorageImpl storage = (StorageImpl)storages.remove(oldName);
    if (storage != null) {
      ungetDB(storage.db);
    }
  }

  public void deleteRemoteMessages(final Dictionary account, ShortMessageInfo[] info, ProgressMonitor pm)
      throws IConnectionException {
    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Receive messages for the given account.", null);
    }
    Object accountName = getAccountName(account);
    Object o = pop3Sessions.get(accountName);
    POP3 pop3;

    if (o == null || ((POP3)o).hasExpired()) {
      // no live session: reconnect and keep only the infos still present on the server
      ShortMessageInfo[] serverInfos = receiveMessages(account, pm);
      if (serverInfos == null) {
        return;
      }

      // As in the second receiveMessages, only requested summaries still on the server are kept,
      // using the server's objects with the new session's message numbers.
      Vector vInfo = new Vector(info.length + 3);
      for (int i = 0; i < serverInfos.length; i++) {
        for (int j = 0; j < info.length; j++) {
          if (info[j].equals(serverInfos[i])) {
            vInfo.addElement(serverInfos[i]);
            break;
          }
        }
      }

      info = new ShortMessageInfo[vInfo.size()];
      vInfo.copyInto(info);
      pop3 = (POP3)pop3Sessions.get(accountName);
    }
    else {
      // A live session is used as is; message numbers are not refreshed by UIDL on this path.
      pop3 = (POP3)o;
    }

    if (MailClientActivator.LOG_DEBUG) {
      MailClientActivator.log.debug("Delete from pop3 all received messages for the given account.", null);
    }
    if (pm != null) {
      pm.startTask("Deleting", info.length);
    }
    try {
      int work = 0;
      for (int i = 0; i < info.length; i++) {
        if (pm != null) {
          if (pm.isCanceled()) {
            // On cancel, pop3UnDelete is issued on the session before returning, and the finally
            // block still closes the progress task.
            pop3.pop3UnDelete();
            return;
          }

          pm.workPerformed(++work);
        }
        // Deletes by the message number held in each summary, so the numbers must belong to the
        // current session.
        pop3.pop3Delete(((ShortMessageInfoImpl)info[i]).getMessageNumber());
      }
    }
    finally {
      if (pm != null) {
        pm.done();
      }
    }
  }

  /*
   * DB API
   */
  protected DB getDB(File dbDir) {
    // The DBManager is looked up on each call; with no service registered, the storage gets a null
    // DB.
    ServiceReference sref = bc.getServiceReference(DBManager.class.getName());
    try {
      if (sref == null) {
        return null;
      }
      // The custom DB is named after the last path component of the directory, which is the
      // escaped account name.
      return ((DBManager)bc.getService(sref)).getCustomDB(dbDir.getName(), dbDir);
    }
    catch (IOException ioex) {
      log.error("Could not create DB", ioex);
      return null;
    }
  }

  protected void disposeDB() {
    ServiceReference sref = bc.getServiceReference(DBManager.class.getName());
    if (sref != null) {
      DBManager dbman = (DBManager)bc.getService(sref);
      // Releases the DB of every cached storage, ignoring errors; the storages remain in the
      // table.
      Enumeration en = storages.elements();
      while (en.hasMoreElements()) {
        StorageImpl storage = (StorageImpl)en.nextElement();
        try {
          dbman.ungetCustomDB(storage.db);
        }
        catch (IOException e) {

        }
      }
    }
  }

  /**
   * Looks up DBManager again to release the DB, and releases the service reference in finally even
   * when ungetCustomDB fails.
   */
  protected void ungetDB(DB db) {
    ServiceReference sref = bc.getServiceReference(DBManager.class.getName());
    if (sref != null) {
      DBManager dbman = (DBManager)bc.getService(sref);
      try {
        dbman.ungetCustomDB(db);
      }
      catch (IOException e) {
      }
      finally {
        bc.ungetService(sref);
      }
    }
  }
}
