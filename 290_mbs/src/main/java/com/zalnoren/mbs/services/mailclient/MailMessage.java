package com.zalnoren.mbs.services.mailclient;

import com.zalnoren.mbs.services.mime.Headers;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Interface that represents the basic operations that can be performed over
 * e-mail messages.
 */
public interface MailMessage extends Headers {
  /**
   * Denotes the default mime version used when sending messages.
   */
  public final static String DEFAULT_MIME_VERSION = "1.0";
  
  /**
   * Sets To, CC, field values
   * @param To
   * @param CC
   */
  public void setReceivers(String To, String CC);
  
  /**
   * Sets the sender of the message.
   * @param sender
   */
  public void setSender(String sender);
  
  /**
   * Sets the subject of the message.
   * @param subject
   */
  public void setSubject(String subject);
  
  /**
   * Sets the priority of the message.
   * @param priority
   */
  public void setPriority(int priority);
  
  /**
   * Sets the charset of the message.
   * @param charset
   */
  public void setCharset(String charset);
  
  /**
   * Sets the primary message as a String.
   * @param message
   */
  public void setMessage(String message);
  
  /**
   * Sets the primary message as a byte array with default platform encoding.
   * @param message
   */
  public void setMessage(byte[] message);
  
  /**
   * Sets the primary message as a byte array with the given encoding.
   * @param message
   * @param encoding
   */
  public void setMessage(byte[] message, String encoding)
    throws UnsupportedEncodingException;
  
  /**
   * Sets the MessageContentType.
   * @param messageContentType
   */
  public void setMessageContentType(String messageContentType);
  
  /**
   * Adds an attachment in the message.
   * @param atcName the name of the attachment.
   * @param contentType the content type of the attachment.
   */
  public Attachment addAttachment(String atcName, String contentType);

  /**
   * Adds an attachment in the message.
   * @param atcName the name of the attachment.
   * @param contentType the content type of the attachment.
   * @param disposition the disposition of the attachment.
   */
  public Attachment addAttachment(String atcName, String contentType, String disposition);

  /** 
   * Gets the receivers of the message.
   * Possible fields that can be obtained are TO and CC.
   * This method can be used to get the destinations of the message.
   * @param field the field type that is wanted to be obtained.
   * @return a String containing the list of addresses in the given field.
   */
  public String getReceivers(String field);
  
  /**
   * Gets the sender of the message.
   * @return a string containing the mail address of the sender.
   */
  public String getSender();
  
  /**
   * Gets the subject of the message. 
   * @return the subject of the message as a String object.
   */
  public String getSubject();
  
  /**
   * Gets the priority of the message.
   * @return the priority of the message.
   */
  public int getPriority();
  
  /**
   * Gets the charset of the message.
   * @return the charset of the message.
   */
  public String getCharset();
  
  /**
   * Gets charset of an alternative text content.
   * @param type mime type of the text.
   * @return alternative text charset or null if not available.
   */
  public String getAlternativeCharset(String type);
  
  /**
   * Gets the message as an alternative part. That can be used when there are
   * parts in different encoding of the same message.
   * @param type mime type that informs of what type is retrieved.
   * @return message in String format.
   * @throws MailException thrown when something occurs during the get operation. 
   */
  public String getAlternativeMessage(String type) throws MailException;
  
  /**
   * Gets the message.
   * @return the content of the message.
   * @throws MailException when something occurs during the get operation.
   */
  public String getMessage() throws MailException;
  
  /**
   * Gets alternative message bytes of the given type.
   * @param type
   * @return a byte array representing the content.
   * @throws MailException in case of a problem.
   */
  public byte[] getAlternativeMessageBytes(String type) throws MailException;
  
  /**
   * Returns the message bytes.
   * @return a byte array, representing the message, null if the message is absent.  
   * @throws MailException when something occurs during the get operation.
   */
  public byte[] getMessageBytes() throws MailException;
  
  /**
   * Gets the MessageContentType.
   * @return the messageContentType.
   */
  public String getMessageContentType();
  
  /**
   * Gets the InputStream containing the contents of a defined part.
   * @param attachNo number of the attachment starting from zero - the first attachment.
   * @return InputStream containing the contents of a defined part.
   * @throws MailException if something occurs during the get operation.
   */
  public InputStream getAttachment(int attachNo) throws MailException;

  /**
   * Retrieves the InputStream with the contents of the given attachment.
   * @param info which content to be retrieved.
   * @return InputStream that can be used to read the contents of the attachment.
   * @throws MailException when something occurs during the get operation.
   */
  public InputStream getAttachment(Attachment info) throws MailException;
  
  /**
   * Gets ids of all related resources. Related resources are all embedded resources
   * contained in the message body.
   * @return an array of ids of related resources or null if no related resources.
   * are present.
   */
  public String[]  getRelatedCids();
  
  /**
   * Gets the InputStream containing the contents of a particular embedded image.
   * @param id the content id of the related object which resource is retrieved.
   * @return InputStream containing the contents of the requested image.
   * @throws MailException when something occurs during the get operation.
   */
  public InputStream getRelated(String id) throws MailException;
  
  
  /**
   * Gets the content type of a particular related object.
   * @param id the content id of the related object.
   * @return the type of the related object.
   * @throws MailException when the related object does not exist.
   */
  public String getRelatedType(String id) throws MailException;
  
  /**
   * Returns an array of attachment infos regarding the attachments present in the current
   * message. If there are no attachments an array with size zero is returned.
   * @return an array of Attachment objects regarding the attachments.
   * @throws MailException when something occurs during the get operation.
   */
  public Attachment[] getAttachmentInfos() throws MailException;
  
  /**
   * Removes an attachment bases on its position among all attachments.
   * @param position the position of the attachment.
   * @throws MailException when something occurs during the remove operation.
   * @throws MailException if retrieved attachment is for a read-only message.
   */
  public void removeAttachment(int position) throws MailException;

  /**
   * Removes an attachment bases on its info taken from the attachment container.
   * @param info attachment information.
   * @throws MailException when something occurs during the remove operation.
   * @throws MailException if retrieved attachment is for a read-only message.
   */
  public void removeAttachment(Attachment info) throws MailException;
  
  /**
   * Returns the sent date of the message.
   * @return number that points a moment in time when the message has been
   * sent.
   */
  public long getSentDate();
  
  /**
   * Returns the received date of the message.
   * @return number that points a moment in time when the messages was received.
   */
  public long getReceivedDate();
  
  /**
   * Gets MCE specific alternative type texts that can be used. All possible
   * text types that have to be dealt with are returned. If there are no
   * alternative types an array with size zero is returned.
   * @return all types of text mail parts that are presented in the current
   * message. This array can be used to obtain the different text parts.
   */
  public String[] getAlternativeTypes();
  
  /**
   * Checks the read only state of the message.
   * @return true for read-only message.
   */
  public boolean isReadOnly();
}
