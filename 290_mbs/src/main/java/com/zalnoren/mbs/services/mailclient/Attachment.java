package com.zalnoren.mbs.services.mailclient;

/**
 * The Attachment interface provides the properties and methods
 * needed to rule the attachment part-specific data.
 */
public interface Attachment {
  /**
   * Returns the name of the attachment.
   * @return the name.
   */
  public String getName();
  
  /**
   * Returns the disposition of the attachment.
   * @return the disposition.
   */
  public String getDisposition();
  
  /**
   * Returns the size of the attachment.
   * @return the size.
   */
  public int getSize();
  
  /**
   * Returns the content type of the attachment.
   * @return the content type.
   */
  public String getContentType();
  
  /**
   * Sets the name of the attachment.
   * @param name the new name.
   */
  public void setName(String name);
  
  /**
   * Sets the disposition of the attachment.
   * @param disposition the new disposition.
   */
  public void setDisposition(String disposition);
  
  /**
   * Sets the content type of the attachment.
   * @param contentType the new content type.
   */
  public void setContentType(String contentType);
}
