package com.zalnoren.mbs.services.mailclient;

/**
 * A ShortMessageInfo class offers simple and fast access to different parts 
 * of the message headers.
 */
public interface ShortMessageInfo {
  /**
   * Priority constants.
   */
  public static final int P_HIGHEST = 1;
  /**
   * Priority runs from 1 (highest) to 5 (lowest), so a smaller number means a more urgent message;
   * comparisons must treat lower values as higher priority, e.g. P_HIGH (2) outranks P_LOW (4).
   */
  public static final int P_HIGH = 2;
  /**
   * P_NORMAL is the middle value 3, two steps from either end of the 1 to 5 range; code that maps
   * other priority scales should keep this midpoint as the neutral value.
   */
  public static final int P_NORMAL = 3;
  /**
   * Values outside 1 to 5 have no constant here, so callers reading getPriority should not assume
   * every returned int matches one of these five names.
   */
  public static final int P_LOW = 4;
  /**
   * P_LOWEST is the largest value; sorting infos by ascending priority number places P_HIGHEST
   * messages first and P_LOWEST messages last, e.g. 1, 3, 5.
   */
  public static final int P_LOWEST = 5;
  
  /**
   * Method to check if the message has attachments.
   * @return true if it has.
   */
  public boolean hasAttachments();
  
  /**
   * Sets an X-Status attribute to the message info.
   * @param isRead true is the message is to be marked as read.
   */
  public void setReadState(boolean isRead);
  
  /**
   * Looks for an X-Status attribute in the headers.
   * @return true is the X-Status exists and the message has been read.
   */
  public boolean getReadState();
  
  /**
   * Date when the message has been sent.
   * @return returned sent date is to be in number milliseconds. If the
   * message info does not contain such data -1
   * is returned.
   */
  public long getSentDate();
  
  /**
   * Date when the message has been received.
   * @return returned received date is to be in number milliseconds.
   */
  public long getReceivedDate();
  
  /**
   * Sender of the messages. The sender is to be returned in a unified way. That
   * is all symbols that have no effect on the RFC822 specification will be
   * removed.
   * @return string representing sender of the message.
   */
  public String getFrom();
  
  /**
   * Receivers of the messages. The To field is used for that. The destinations
   * are to be returned in a unified way. That is all symbols that have no effect
   * on the RFC822 specification will be removed.
   * @return string representing destinations of the message.
   */
  public String getTo();

  /**
   * Receivers of the messages. The CC field is used for that. The destinations
   * are to be returned in a unified way. That is all symbols that have no effect
   * on the RFC822 specification will be removed.
   * @return string representing destinations of the message.
   */
  public String getCC();
  
  /**
   * Subject of the messages.
   * @return string representing subject of the message.
   */
  public String getSubject();
  
  /** 
   * Priority of the message.
   * @return int value representing priority of the message.
   */
  public int getPriority();
  
  /**
   * Unique message ID. It is defined by the Message-ID field of the
   * e-mail message headers. However to make this unique, all other
   * symbols except the one between < and > will be removed from the ID
   * String.
   * @return string representing unique id of the message.
   */
  public String getLocalMessageID();

 /**
  * Denotes the if the selected message is flagged or not.
  * @return the flag status.
  */
  public boolean isFlagged();
  
  /**
   * Denotes if the message has been saved to store or else it is just loaded
   * from it. Obviously the method will return true even in the case that 
   * object with MAIL identifier and the provided message id exists even 
   * if the type of the associated message object is different.
   * @return true if the message is present in the store - notice
   * that this does not tell anything about the saved MailMessage object type,
   * but rather where it is located.
   */
  public boolean isStored();
  
  /**
   * Says if this object serves as persistence for some saved MailMessage
   * object, that can be located in the realm the message info belongs to.
   * @return the persistence status.
   * @see #isStored
   */
  public boolean isPersistent();
  
  /**
   * Sets the selection of some ShortMessageInfo objet.
   * @param state the selection state. 
   */
  public void setFlagged(boolean state);
  
  /**
   * Returns the size of the actual email message, without the headers.
   * @return the size of the message.
   */
  public long getSize();
  
  /**
   * Checks if the message info is for read-only message.
   * @return true if the message info is for read-only message, false otherwise.
   */
  public boolean isReadOnly();
}
