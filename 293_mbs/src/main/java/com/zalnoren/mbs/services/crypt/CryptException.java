/*
 * Checked exception carrying only a message, declared by this package's key, certificate and
 * cipher operations.
 */
package com.zalnoren.mbs.services.crypt;

public class CryptException extends Exception{
  public CryptException(String msg){
    super(msg);
  }
}
