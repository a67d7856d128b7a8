package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.iconnection.IConnectionException;
import com.zalnoren.mbs.services.mime.RFC822Constants;
import com.zalnoren.mbs.services.pm.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

/**
 * Interface that represents the basic operations that can be performed over a 
 * storage realm. Basic kinds of operations are for create, read, remove, move mails 
 * to/from the storage.
 * The storage can be used to keep the message related information (MailMessage objects).
 * For that purpose appropriate RFC822 and X-Status headers are added to the 
 * messages contents. These headers store the short summary info for the message.
 * Basically such information includes From, To, Cc, Subject and some other fields
 * and X-Status headers that suggests if some further action with the message
 * was performed.
 * However if the "outbox store" option is enabled for some Storage object, only
 * the X-Status headers will be applied, allowing only message movements inside
 * the storage.
 */
public interface Storage extends RFC822Constants {
  /**
   *Constant value that can be taken in consideration when creating URLs
   *for storage directory.
   */
  public static final String INBOX = "Inbox";
  
  /**
   * Constant name for the Drafts folder.
   */
  public static final String DRAFTS = "Drafts";
  
  /**
   * Constant name for the Sent folder.
   */
  public static final String SENT = "Sent";

  /**
   * Constant name for the Trash folder.
   */
  public static final String TRASH = "Trash";
  
  /**
   * Method used to save the incoming mail messages to ShortMessages
   * in the storage bind with the auth data. The available field that can be used
   * when saving ShortMessange objects is the folder name.
   * @param message message to save in a store.
   * @param folder the folder where the message will be saved.
   * @throws IOException if something occurs during the save.
   * @throws IConnectionException if some session exception occurs.
   */
  public void saveMessage(MailMessage message, String folder) throws IOException, 
                                                                IConnectionException;
  
  /**
   * Saves header info for set of messages. Saved files are just the headers or
   * so-called partially read messages. This can be considered as plugging in the
   * placeholders, where actual content can be set later when retrieved from the
   * server.
   * @param hdrsInfo array of ShortMessageInfo objects which contents will be stored
   * in the provided folder.
   * @param folder the folder where the message will be saved.
   * @throws IOException if something occurs during the save.
   * @throws IConnectionException if some session exception occurs.
   */
  public void saveHeaders(ShortMessageInfo[] hdrsInfo, String folder) throws IOException,
                                                                              IConnectionException;
  
  /**
   * Loads MailMessage object from a storage using the short message info, without
   * attachments. If the object is not stored the appropriate exception is thrown.
   * @param info ShortMessageInfo object which message is to be loaded from the
   * local storage.
   * @return the loaded MailMessage object.
   * @exception IOException if something goes wrong with the load operation. 
   */
  public MailMessage loadMessage(ShortMessageInfo info) throws IOException;
  
  /**
   * Loads MailMessage object from a storage using the short message info. If the object is not stored the appropriate 
   * exception is thrown. Loads a full MailMessage. One can specifies the charset that will be used in case 
   * when it is not specified in Content-Type.
   * @param info ShortMessageInfo object which message is to be loaded in the
   * local storage.
   * @param charset if not provide in the message this charset will be used. 
   * @return the loaded MailMessage object.
   * @exception IOException if something goes wrong during the load operation. 
   */
  public MailMessage loadMessage(ShortMessageInfo info, String charset) throws IOException;

  /**
   * Gets the InputStream of the MailMessage original content corresponding to the info.
   * @param info for the MailMessage to retrieve.
   * @return InputStream for reading the original MailMessage content.
   * @throws IOException if something occurs during the operation.
   */
  public InputStream getOriginalMessage(ShortMessageInfo info) throws IOException;
  
  /**
   * Lists all ShortMessageInfo objects located in certain Dir in the informat
   * persistence.
   * @param folder the name of the folder from where. 
   * The content that is probably located somewhere is listed according to the 
   * UIDL list that is retrieved from the POP3 server. The result is array of
   * specific ShortMessagesInfo objects that perform like headers of the present
   * in the store full messages.
   * @return array of ShortMessageInfo objects.
   */
  public ShortMessageInfo[] listMessagesInfos(String folder, ProgressMonitor pm);

  /**
   * Lists all ShortMessageInfo objects located in certain one or more directories of the informat
   * persistence.
   * @param folder the name of the folder from where. 
   * The content that is probably located somewhere is listed according to the 
   * UIDL list that is retrieved from the POP3 server. The result is array of
   * specific ShortMessagesInfo objects that perform like headers of the present
   * in the store full messages.
   * @param multiple if set to true one can get the infos from multiple directories
   * belonging to the current Dir.
   * @return array of ShortMessageInfo objects.
   */
  public ShortMessageInfo[] listMessagesInfos(String folder, boolean multiple, ProgressMonitor pm);

  /**
   * Saves only the ShortMessageInfo data for already stored message. All
   * other messages will throw exception when tries to store the info.
   * When storing the provided folder name to ShorgMessageInfo a check is performed
   * so that it is matched with some of the DIR points. Attempt to
   * store info about the message stored in different directory will be ignored.
   * @param info the info that will be stored.
   * @throws IOException when there is problem with the update, or the
   * message IDs does not match.
   */
  public void updateInfo(ShortMessageInfo info) throws IOException;
  
  /**
   * Removes messages from folder.
   * @param messagesReceived the infos of the messages that are the subject of the removal.
   * @param pm a progress monitor used to monitor the progress of the action.
   * @throws IOException in case of an exception.
   */
  public void deleteMessages(ShortMessageInfo[] messagesReceived, ProgressMonitor pm) throws IOException;
  
  /**
   * Moves incoming mail messages from one folder to another. Moving WILL lead
   * to file size change if moving encapsulates moving from folder coded in UTF-8
   * to folder that has other encoding (e.g.: one of the folders is basic INBOX).
   * @param messages ShortMessageInfo objects that locates set of emails in the
   * local storage which content must be moved.
   * @param to the name of the folder where the mails are going to be moved.
   * @param pm a progress monitor used to monitor the progress of the action.
   * @throws IOException is thrown when some error occurs during the move.
   */
  public void moveMessages(ShortMessageInfo[] messages, String to, ProgressMonitor pm) throws IOException;
  
  /**
   * Deletes certain folder keeping all the messages in it.
   * @param folder the name of the folder that is going to be deleted.
   * @param ifExists method will delete the folder only if it exists.
   * @throws IOException in case of problem with the delete of the folder or
   *         if the folder does not exist.
   */
  public void deleteFolder(String folder, boolean ifExists) throws IOException;
  
  /**
   * Creates folder with the provided name in the parent directory provided
   * by url. If the folder with the provided name exists does nothing. When using
   * this method locks of the folder must be considered. Moreover each newly created
   * folder has an attribute that is contained in the File object name itself.
   * When creating a folder with the provided name automatically a dot ('.') is
   * added in front of the folder name. This allows the user to use there if it's
   * called in certain operations. (For example when showing folders list).
   * @param urlPath the path where the folder will be created.
   * @param folderName the name of the folder that will be created.
   * @throws IOException if the folder with the name cannot be created.
   */
  public void createFolder(String urlPath, String folderName) throws IOException;
  
  /**
   * Renames mail folder.
   * @param urlPath the path of the folder.
   * @param folderName the name of the folder that will be renamed.
   * @param newName the new name of the folder.
   * @throws IOException in case of problem with the rename of the folder.
   */
  public void renameFolder(String urlPath, String folderName, String newName) throws IOException;
  
  /**
   * Gets all mail folders. Unlike the {@link #listMessagesInfos} method this method does not
   * discover all the directories and subdirectories belonging to the current
   * store.
   * @param urlPath the path of the folders.
   * @return a list of all folder names.
   * @throws IOException  in case of error.
   */
  public String[] listFolders(String urlPath) throws IOException;

  /**
   * Method for searching in the message storage certain set of message.
   * Restrictive conditions are provided by the keys in the search type 
   * and appropriate values regarding some long lasting operation.
   * @param searchTypes key-value pairs showing what type of search
   * should be used.
   * @param folder the name of the folder where the mails are going to be looked for.
   * @param multiple decides if the results has to search for all the messages in all sub-folders of the provided
   * folder dir.
   * @param pm a progress monitor used to monitor the progress of the action.
   * @return ShortMessageInfo objects satisfying the specified filter (realized as a Dictionary).
   * A filter can be specified using id and value. The ids are constants defined in {@link SearchConstants}.
   * @throws IOException in case of an error - for example if the folder is missing.
   */
  public ShortMessageInfo[] findMessages(Dictionary searchTypes, String folder, boolean multiple, ProgressMonitor pm) 
  throws IOException;
  
  /**
   * Checks if the info matches the provided filter ({@link SearchConstants}
   * @param info the info to check.
   * @param filter the filter used to check.
   * @return true is the info matches the provided filter.
   */
  public boolean match(ShortMessageInfo info, Dictionary filter);
  
  /**
   * Removes messages that are marked as deleted but not actually physically.
   */
  public void cleanTMP();
  
  /**
   * Cleans actually the messages deleted from SENT or INBOX.
   * @param messages messages to clean
   * @throws IOException if an error occurs
   */
  public void cleanTemporary(ShortMessageInfo[] messages) throws IOException;
  
  /**
   * Physically removes folders marked for deletion.
   * @param url the URL of the folder to clean.
   * @throws IOException if an error occurs.
   */
  public void cleanFolder(String url) throws IOException;
}
