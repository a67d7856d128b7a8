package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.iconnection.IConnectionException;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.pm.ProgressMonitor;

import java.io.File;
import java.util.Dictionary;

/**
 * 
 *A MailClient interface is the kernel of the Mail Client API. It manages 
 *all the operations that can be performed. Basically it's used for
 *creating the messages and sending all their different types and
 *receiving messages from the mail server. Important part of the 
 *interface is the AccountManager and Storage used.
 */
public interface MailClient {
  /**
   * Constant for socket factory usage.
   */
  public static final String SOCKET_FACTORY = "socket_factory";
  
  /**
   * Constant for SSL key managers usage.
   */
  public static final String KEY_MANAGERS = "key_managers";
  
  /**
   * Constant for SSL trust managers usage.
   */
  public static final String TRUST_MANAGERS = "trust_managers";
  
  /**
   * Constant for turning On and Off the downloading of the attachments
   */
  public static final String DOWNLOAD_ATTACHMENTS = "download_attachments";
  
  /**
   * Creating a full new message that later can be send. The user must create an
   * account info structure where all the main data about the originator of the
   * message is stored. The data used is the data that will be present in the
   * headers of the created message.
   * @param authData account info data.
   * @return MailMessage object.
   */
  public MailMessage createMessage(Dictionary authData);
  
  /**
   * Loads message from a file system file.
   * @param messageFile the file that contains the message.
   * @return the loaded MailMessage object.
   * @throws MailException if something occurred during the check operation.
   */
  public MailMessage loadMessage(File messageFile) throws MailException;

  /**
   * Loads message from a file system file.
   * @param messageFile the file that contains the message.
   * @param charSet the default charset that will be used for the message part (if any).
   * @return the loaded MailMessage object.
   * @throws MailException if something occurred during the check operation.
   */
  public MailMessage loadMessage(File messageFile, String charSet) throws MailException;
  
  /**
   * Creates forwarded message. Different forward types can be selected by the user.
   * @param authData account info data.
   * @param forwarded array of MailMessage object that are subject of the forward.
   * @param forwardType type of forwarded message - with or without
   * attachments.
   * @return one MailMessage Object.
   * @throws MailException if something occurred during the creation of the 
   * forward message.
   */
  public MailMessage createForwardedMessage(Dictionary authData, MailMessage[] forwarded, boolean forwardType)
  throws MailException;
  
  /**
   * Creates the reply message taking into account all the parameters:
   * account info, message on which the reply message is created and reply
   * type.
   * @param authData account info data.
   * @param replied MailMessage object regarding which the reply message
   * will be created.
   * @param replyAll denotes the type of reply. If set to true reply to all
   * receivers is done.
   * @return one MailMessage object.
   * @throws MailException if something occurred during the creation of the 
   * reply message.
   */
  public MailMessage createReplyMessage(Dictionary authData, MailMessage replied, boolean replyAll)
  throws MailException;
  
  /** 
   * Creates message ready to be send by loading and editing another message
   * in draft status. Loading is different from MessageFromFileSystem later on 
   * the user can obtain also a message ID from the MailMessage object.
   * @param authData account info data.
   * @param draft the message that will be loaded as draft message.
   * @return one MailMessage object of the loaded message.
   * @throws MailException if the draft message cannot be created.
   */
  public MailMessage createMessageFromDraft(Dictionary authData, MailMessage draft)
  throws MailException;
  
  /** 
   * Normally one mail user will have only one mailbox from where messages will
   * be read. If there are sent copies on the mail server the user can manage
   * them taking advantage of this method.
   * Receives all messages of ShortMessageInfo type. Depending on the type of the mailbox
   * retrieved messages might be in two different folders.
   * @param authData account info data.
   * @return array of ShortMessageInfo objects that can be received from the server. 
   * @param pm used for showing the progress of some long lasting operation.
   * @throws IConnectionException if something occurred during the receive operation.
   */
  public ShortMessageInfo[] receiveMessages(Dictionary authData, ProgressMonitor pm) 
  throws IConnectionException;
  
  /** 
   * This method is used for receiving complete messages. All messages of MailMessage type.
   * @param authData account info data.
   * @param info array of ShortMessageInfo objects that represent the messages that will
   * be received from the server.
   * @param pm ProgressMonitor object that helps the progress of some
   * long lasting operation to be shown.
   * @return array of MailMessage objects
   */
  public MailMessage[] receiveMessages(Dictionary authData, ShortMessageInfo[] info, 
                                       ProgressMonitor pm) throws IConnectionException;
  
  /**
   * Deletes selected messages from a remote location. 
   * Messages that should not be stay on the server after they are received have to be
   * deleted using this method.
   * @param authData account info data.
   * @param selected array of messages that has to be deleted from the mail server.
   * @param pm ProgressMonitor object that helps the progress of some
   * long lasting operation to be shown.
   * @throws IConnectionException if something occurred during the delete operation.
   */
  public void deleteRemoteMessages(Dictionary authData, ShortMessageInfo[] selected, ProgressMonitor pm)
  throws IConnectionException;
  
  /**
   * Sends message. 
   * @param authData account info data.
   * @param message MailMessage or its subclass object that represents the message
   * that is sent to the mail server thus deployed to the final receiver.
   * @param pm ProgressMonitor object that helps the progress of some
   * long lasting operation to be shown.
   * @throws IConnectionException if something occurred during the send operation.
   */
  public void sendMessage(Dictionary authData, MailMessage message, ProgressMonitor pm)
  throws IConnectionException;
  
  /**
   * Closes connections out of some of the predefined sessions. Closes all
   * Connections if some Exception occurs. This method is useful as the
   * session can be used later and if there is no explicit call
   * of the closeConnections method no other user can open session with the
   * same ID.
   * @param authData account info data.
   * @throws SessionException if some session closes with a problem.
   */
  public void closeConnections(Dictionary authData) throws SessionException;
  
  /**
   * Gets AccountManager. The specific AccountManager responsible for the
   * management of the accounts is obtained with this method.
   * @return AccountManager object.
   */
  public AccountManager getAccountManager();
  
  /**
   * Gets specific storage defined by the dir User property. If it is not
   * available new storage is opened in the provided directory.
   * @param userName user name for which the storage is created.
   */
  
  public Storage getStorage(String userName);
  
  /**
   * Removes a store created for a specific user name.
   * @param userName
   */
  
  public void removeStorage(String userName);
}
