/*
 * Decodes a DER certificate, or its printable form, with the ASN helpers into three parts: the
 * to-be-signed body, the signature algorithm and the signature. It then reads the body's fields
 * into the inherited fields and the issuer and subject info. signed holds the body re-wrapped as a
 * SEQUENCE, so verify checks it against sign, and getDN re-decodes it to return the raw issuer or
 * subject name. getEncoded reassembles the three parts. Extensions are read only for version 3 or
 * later.
 */
package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.services.crypt.Certificate;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Name;
import com.zalnoren.mbs.services.crypt.PublicKey;
import com.zalnoren.mbs.services.crypt.X509Extension;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Calendar;

public class X509Certificate extends Certificate {

  public IssuerInfo issuerInfo = new IssuerInfo();

  private SubjectInfo subjectInfo = new SubjectInfo();
  private SignatureAlgorithm signatureVerifier;
  private X509Extension[] extensions;

  public X509Certificate() {
  }

  public X509Certificate(byte[] data) throws CryptException {
    set(data);
  }

  /**
   * Drops a trailing "Encryption" (10 characters), e.g. a name "xWithRSAEncryption" becomes
   * "xWithRSA".
   */
  public String getSignatureAlgorithm() {
    try {
      String algOID = signatureVerifier.getName();
      if (!algOID.endsWith("Encryption"))
        return algOID;
      return algOID.substring(0, algOID.length() - 10);
    }
    catch (CryptException e) {
      return "UNKNOWN"; // returns this on error
    }
  }

  /**
   * Receives a byte array of data (PEM or DER encoded certificate)
   * and sets parameters.
   * @param data - a byte array of PEM or DER encoded certificate
   */
  public void set(byte[] data) throws CryptException {

    if (data[0] == '-' && data[1] == '-' && data[2] == '-' && data[3] == '-' && data[4] == '-') {
      data = Printable.read(data);
    }
    // Decodes the outer SEQUENCE, then its content into the three top-level parts.
    ASNObj[] obj = ASN.decode((byte[])ASN.decode(data)[0].value);
    // The verifier is built from the OID, the first element of the AlgorithmIdentifier.
    signatureVerifier = new SignatureAlgorithm((int[])ASN.decode((byte[])obj[1].value)[0].value, (byte) 0);

    // Tag 48 (0x30) is SEQUENCE; this rewraps the body content into the bytes the signature is
    // checked over.
    signed = ASN.code((byte) 48, obj[0].value);
    algOID = (byte[]) obj[1].value;
    sign = (byte[])obj[2].value;
    readTBS((byte[])obj[0].value);

  }

  public byte[] getEncoded() throws CryptException {
    try {
      ByteArrayOutputStream enc = new ByteArrayOutputStream();
      enc.write(signed);
      enc.write(ASN.code((byte) 48, algOID));
      // Prepends a zero unused-bits byte and wraps the value with tag 3, BIT STRING.
      byte[] bStr = new byte[sign.length+1];
      System.arraycopy(sign,0,bStr,1,sign.length);
      enc.write(ASN.code((byte) 3, bStr));
      return ASN.code((byte) 48, enc.toByteArray());
    }
    catch (Exception e) {
      throw new CryptException(e.getMessage());
    }
  }

  /**
   * Returns null, not an empty array, when there are no extensions; otherwise one {ID, value} pair
   * per extension.
   */
  public String[][] getExtensions() {
    String[][] extnValuesStrArr = null;
    if(extensions != null && extensions.length != 0){
      extnValuesStrArr = new String[extensions.length][];
      for(int i=0;i<extensions.length;i++){
        extnValuesStrArr[i] = new String[]{extensions[i].getID(), extensions[i].getValue()};
      }
    }
    return extnValuesStrArr;
  }


  public boolean verify(Certificate certificate) throws CryptException {
    // The argument must be an X509Certificate; its subject key checks this certificate's
    // signature.
    return signatureVerifier.verify(((X509Certificate)certificate).subjectInfo, signed, sign);
  }

  public boolean verify(PublicKey key) throws CryptException {
    return signatureVerifier.verify(key, signed, sign);
  }

  public String getSubjectInfo(int type) {
    return subjectInfo.toString(type);
  }

  public Name getSubjectName() throws CryptException {
    return new NameImpl(getDN(false));
  }

  public String getIssuerInfo() {
    return issuerInfo.getInfo();
  }

  public Name getIssuerName() throws CryptException {
    return new NameImpl(getDN(true));
  }

  public PublicKey getPublicKey() {
    return subjectInfo.publicKey;
  }

  public String toString(int type) {
    return super.toString(type) + extensionsToString();
  }

  /**
   * Formats with type 16.
   */
  public String toString() {
    return toString(16);
  }

  private void readTBS(byte[] tbs) throws CryptException {
    ASNObj[] obj = ASN.decode(tbs);

    int count = 0;

    // The version field is optional, and a leading INTEGER means it is absent and the serial
    // number comes first.
    boolean versioned = hasVersion(obj);
    if (versioned) {
      readVersion((byte[])obj[count++].value);
    }

    serialNumber = (BigInteger)obj[count++].value;
    // Skips the body's own signature AlgorithmIdentifier.
    count++;
    ASNStructs.readName(issuerInfo, (byte[])obj[count++].value);
    readValidity(obj[count++]);
    ASNStructs.readName(subjectInfo, (byte[])obj[count++].value);
    ASNStructs.readPKI(subjectInfo, (byte[])obj[count++].value);
    // extensions, if present, are the last field of a v3 TBSCertificate
    if (versioned && version >= 3 && count < obj.length) {
      try {
        // Reads the last body element; malformed content that throws a RuntimeException becomes a
        // CryptException.
        readExtensions((byte[])obj[obj.length - 1].value);
      } catch (RuntimeException e) {
        throw new CryptException("Invalid certificate extensions");
      }
    }
  }

  private byte[] getDN(boolean issuer) throws CryptException {
    ASNObj[] obj = ASN.decode((byte[])ASN.decode(signed)[0].value);
    int s = 0;
    if (hasVersion(obj))
      s = 1;

    // With a version, the issuer is at index 3 and the subject at 5; without one, at 2 and 4.
    return (byte[])obj[issuer ? s + 2 : s + 4].value;
  }

  private boolean hasVersion(ASNObj[] obj) {
    return !(obj[0].value instanceof BigInteger);
  }

  private void readVersion(byte[] ver) {
    try {
      // The encoded value is zero-based, so 2 becomes version 3; a decode failure gives 0.
      version = ((BigInteger)ASN.decode(ver)[0].value).intValue() + 1;
    }
    catch (Exception e) {
      version = 0;
    }
  }

  private void readValidity(ASNObj valid) throws CryptException {
    ASNObj[] times = ASN.decode((byte[])valid.value);
    validNotBefore = (Calendar)times[0].value;
    validNotAfter = (Calendar)times[1].value;
  }

  private void readExtensions(byte[] extensions) throws CryptException{
    ASNObj[] extns = ASN.decode(extensions);
    int k = 0;
    // The extensions element wraps one SEQUENCE; its first item's content holds one entry per
    // extension.
    ASNObj[] extnsValue = ASN.decode((byte[])extns[k].value);
    this.extensions = new X509Extension[extnsValue.length];
    for(int i=0; i<this.extensions.length; i++){
      this.extensions[i] = new X509ExtensionImpl();
      this.extensions[i].decode((byte[])extnsValue[i].value);
    }
  }

  /**
   * Gives an empty string when no extensions were read.
   */
  private String extensionsToString(){
    if(extensions != null){
      StringBuffer dump = new StringBuffer();
      for(int i=0; i<extensions.length ; i++){
        dump.append( extensions[i].toString() );
      }
      return dump.toString();
    }else return "";
  }
}
