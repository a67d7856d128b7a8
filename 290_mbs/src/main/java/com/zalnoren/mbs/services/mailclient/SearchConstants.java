package com.zalnoren.mbs.services.mailclient;

/**
 * Denotes the different search types that can be used when looking for certain
 * messages in the local store.
 */
public interface SearchConstants {
  /**
   * Text part of messages.
   */
  public final static String MESSAGE_TEXT = "Text";
  
  /**
   * Messages received before the specified date.
   */
  public final static String RECEIVED_BEFORE_DATE = "Before date";

  /**
   * Messages received after the specified date.
   */
  public final static String RECEIVED_AFTER_DATE = "After date";
  
  /**
   * Read messages.
   */
  public final static String IS_READ = "Read";
  
  /**
   * Messages with or without attachments.
   */
  public final static String HAS_ATTACHMENTS = "Attachments";
  
  /**
   * Gives the opportunity for finding messages with specific UIDs.
   */
  public final static String UIDL = "UIDL";
    
  /**
   * Denotes that the senders of a messages will be used for the search.
   */
  public final static String FROM = "From";
  
  /**
   * Denotes that the party ids of the message will be used for the search.
   */
  public final static String MESSAGE_ID = "Message-ID";
  
  /**
   * Denotes that the destinations of a messages will be used for the search.
   */
  public final static String TO = "To";
  
  /**
   * Subject of the message.
   */
  public final static String SUBJECT = "Subject";

}
