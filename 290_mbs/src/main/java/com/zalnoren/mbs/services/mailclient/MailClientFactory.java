package com.zalnoren.mbs.services.mailclient;

import org.osgi.service.useradmin.User;

/**
 * A MailClientFactory interface allows getting a new MailClient instance.
 */
public interface MailClientFactory {
 
  /**
   * Returns a new MailClient instance.
   * @param user user object from the UserAdmin service for which the MailClient
   *             must be retrieved.
   * @return a mail client from the default store.
   */
  public MailClient getMailClient(User user) throws MailException;
  
  /**
   * Returns a new MailClient instance.
   * @param user user object from the UserAdmin service for which the MailClient
   *             must be retrieved.
   * @param storeFolder the path to the desired store.
   * @return a mail client from the given store.
   */
  public MailClient getMailClient(User user,String storeFolder)
    throws MailException;
  
}
