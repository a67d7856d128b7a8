/*
 * Abstract base for certificates: a subclass parses an encoded form in set and fills the shared
 * fields. The base supplies getters, a validity-period check and a text summary built from the
 * subclass's issuer and subject info. Signature checks, names, the public key and encoding are
 * left to subclasses.
 */
package com.zalnoren.mbs.services.crypt;

import java.math.BigInteger;
import java.util.Calendar;

public abstract class Certificate{

  protected int version;
  protected BigInteger serialNumber;
  protected Calendar validNotBefore;
  protected Calendar validNotAfter;
  protected byte[] signed;
  protected byte[] algOID;
  protected byte[] sign;
  protected X509Extension[] extensions;

  public abstract void set(byte[] asn) throws CryptException;

  public abstract String getSignatureAlgorithm();


  public int getVersion(){
    return version;
  }

  public BigInteger getSerialNumber(){
    return serialNumber;
  }

  public abstract Name getSubjectName() throws CryptException;

  public String getSubjectInfo(){
    return getSubjectInfo(16);
  }

  public abstract String getIssuerInfo();

  public abstract Name getIssuerName() throws CryptException;

  public Calendar getValidNotBefore(){
    return validNotBefore;
  }

  public Calendar getValidNotAfter(){
    return validNotAfter;
  }


  /**
   * True only while the current time lies strictly between both bounds; a null bound throws inside
   * the try and yields false.
   */
  public boolean isNotExpired(){
    try{
      return validNotBefore.getTime().getTime() < System.currentTimeMillis() &&
             validNotAfter.getTime().getTime() > System.currentTimeMillis();
    }catch(Exception e){
      return false;
    }
  }


  public abstract boolean verify(Certificate cert) throws CryptException;
  
  public abstract boolean verify(PublicKey pKey) throws CryptException;

  public abstract byte[] getEncoded() throws CryptException;


  /**
   * This base version returns null, so callers must handle a missing array.
   */
  public String[][] getExtensions(){
    return null;
  }
  
  public abstract PublicKey getPublicKey(); 
  
  public abstract String getSubjectInfo(int nBlocks);
  
  /**
   * Each missing part prints as unknown; nBlocks is passed only to getSubjectInfo.
   */
  public String toString(int nBlocks){
	  StringBuffer sb = new StringBuffer();
	  sb.append("Version " + version + "\nSerial Number " + serialNumber + "\n");
	  sb.append("Issuer : \n" + 
			  (getIssuerInfo()!=null ? getIssuerInfo() : "unknown") + "\n");
	  sb.append("Subject : \n" + 
			  (getSubjectInfo(nBlocks)!=null ? getSubjectInfo(nBlocks) : "unknown") + "\n");
	  sb.append("Valid after  : " + 
			  (getValidNotBefore()!=null ? getValidNotBefore().getTime().toString() : "unknown") + "\n");
	  sb.append("Valid before : " + 
			  (getValidNotAfter()!=null ? getValidNotAfter().getTime().toString() : "unknown") + "\n");
	  return sb.toString();
  }
  
  public String toString(){
	  return toString(16);  
  }  
}
