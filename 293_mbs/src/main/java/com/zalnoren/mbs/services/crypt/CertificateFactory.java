/*
 * Creates a new, unset certificate of the same concrete class as the one given, through its
 * no-argument constructor; any reflection failure returns null.
 */
package com.zalnoren.mbs.services.crypt;

public class CertificateFactory{
  private Certificate cert;

  public CertificateFactory(Certificate cert){
    this.cert = cert;
  }

  public Certificate getCertificateInstance(){
    try{
      return (Certificate)cert.getClass().newInstance();
    }catch(Exception e){
      return null;
    }
  }
}
