/*
 * Parses a compact binary certificate into its issuer, validity period, subject and RSA public
 * key, and keeps the signed prefix and the trailing signature so the certificate can be re-encoded
 * or checked. A printable form, marked by five leading dashes, is first converted by
 * Printable.read. set fills the inherited fields version, validNotBefore, validNotAfter, signed
 * and sign, so verify, getEncoded and the getters all depend on set having run. Names are not
 * split into parts: each is stored as one raw string in slot 5 of an eight-element array.
 */
package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.impl.services.crypt.digest.SHA1;
import com.zalnoren.mbs.impl.services.crypt.rsa.RSA;
import com.zalnoren.mbs.impl.services.crypt.rsa.RSAPublicKey;
import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.Certificate;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.DigestOutputStream;
import com.zalnoren.mbs.services.crypt.Name;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

public class WTLSCertificate extends Certificate {

  public final byte ANONYMOUS = 0;
  public final byte ECDSA_SHA = 1;
  public final byte RSA_SHA = 2;

  public final byte RSA = 2;
  public final byte ECDH = 3;
  public final byte ECDSA = 4;

  private SignatureAlgorithm signatureVerifier;

  private com.zalnoren.mbs.impl.services.crypt.cert.SubjectInfo subjectInfo;
  private com.zalnoren.mbs.impl.services.crypt.cert.Info issuerInfo;

  public byte signatureAlgorithm = ANONYMOUS;

  public WTLSCertificate() {}

  public WTLSCertificate(byte[] data) throws CryptException {
    set(data);
  }

  /**
   * Only bytes 1 and 2 have names; 0 and any other value give "UNKNOWN".
   */
  public String getSignatureAlgorithm() {
    switch (signatureAlgorithm) {
      case 1: return "ECDSA_SHA";
      case 2: return "RSA_SHA";
    }
    return "UNKNOWN";
  }

  public void set(byte[] data) throws CryptException {

    // Input shorter than five bytes fails here with an index exception before any parsing.
    if (data[0] == '-' && data[1] == '-' && data[2] == '-' && data[3] == '-' && data[4] == '-') {
      data = Printable.read(data);
    }

    int pos = 0;
    version = data[pos++];
    signatureAlgorithm = data[pos++];
    int listSize = data[pos++];
    // Only a one-entry name list is handled; otherwise version becomes -1 and parsing stops,
    // leaving the remaining fields as they were.
    if (listSize != 1) {
      version = -1;
      return;
    }
    // skip list size and type
    pos += 2;
    // The length is one unsigned byte, so a name is 0 to 255 bytes, decoded with the platform
    // default charset.
    int issuerSize = data[pos++] & 0xFF;
    String name = new String(data, pos, issuerSize);
    issuerInfo = new com.zalnoren.mbs.impl.services.crypt.cert.Info(parse(name));
    pos += issuerSize;
    //long to Calendar
    long startDatel =
        ( ((long)(data[pos++] & 0xFF) << 24) |
                ((data[pos++] & 0xFF) << 16) |
                ((data[pos++] & 0xFF) << 8) |
                ( data[pos++] & 0xFF)
        ) & 0xFFFFFFFFL;

    long endDatel  =
        ( ((long)(data[pos++] & 0xFF) << 24) |
                ((data[pos++] & 0xFF) << 16) |
                ((data[pos++] & 0xFF) << 8) |
                ( data[pos++] & 0xFF)
        ) & 0xFFFFFFFFL;

    validNotBefore = new GregorianCalendar();
    validNotBefore.setTime(new Date(startDatel*1000));
    validNotAfter = new GregorianCalendar();
    validNotAfter.setTime(new Date(endDatel*1000));

    listSize = data[pos++];
    if (listSize != 1) {
      version = -1;
      return;
    }
    // skip list size and type
    pos += 2;
    int subjectSize = data[pos++] & 0xFF;
    String subject = new String(data, pos, subjectSize);
    String[] subjectv = parse(subject);
    pos += subjectSize;
    // skip encoding algorithm
    pos+=1;

    // Signature checks use RSA with SHA-1 whatever signatureAlgorithm byte was read.
    signatureVerifier = new SignatureAlgorithm(
              new RSA(),
              new DigestOutputStream(
                      new SHA1()
              ),
              RSA
      );

    // skip field type
    pos+=1;
    // public key: two length-prefixed parts (exponent and modulus)
    int length = ((data[pos] & 0xFF) << 8) | (0xFF & data[pos+1]);
    // The first part's length now includes its own 2-byte prefix, e.g. 3 becomes 5, so the second
    // prefix is read at pos+5 and rlength = 5 + exlength + 2 covers both parts, prefixes included.
    length += 2;
    int exlength = ((data[pos+length] & 0xFF) << 8) | (0xFF & data[pos+length+1]);
    int rlength = length + exlength + 2;
    byte[] rekey = new byte[rlength];
    System.arraycopy(data,pos,rekey,0,rlength);
    pos += rlength;
    subjectInfo = new com.zalnoren.mbs.impl.services.crypt.cert.SubjectInfo(subjectv, new RSAPublicKey(rekey));

    // signed covers every byte up to the end of the key; sign skips the 2 bytes that follow and
    // takes the rest of the input.
    signed = new byte[pos];
    System.arraycopy(data,0,signed,0,pos);
    sign = new byte[data.length-pos-2];
    System.arraycopy(data,pos+2,sign,0,data.length-pos-2);
  }

  /**
   * Rebuilds the input by writing signed and then sign through Auxil.add with width 2, matching
   * the 2 bytes set skipped; any failure is rethrown as a CryptException carrying only the
   * message.
   */
  public byte[] getEncoded() throws CryptException {
    try {
      ByteArrayOutputStream enc = new ByteArrayOutputStream();
      enc.write(signed);
      Auxil.add(enc, sign, 2);
      return enc.toByteArray();
    }
    catch (Exception e) {
      throw new CryptException(e.getMessage());
    }
  }

  public boolean verify(Certificate certificate) throws CryptException {
    // The argument must be a WTLSCertificate, or a ClassCastException results; its subject key
    // checks this certificate's signature.
    return signatureVerifier.verify(((WTLSCertificate)certificate).subjectInfo, signed, sign);
  }

  public boolean verify(PublicKey key) throws CryptException {
    return signatureVerifier.verify(key, signed, sign);
  }

  public String getSubjectInfo(int type) {
    return subjectInfo.toString(type);
  }

  public Name getSubjectName() {
    return new NameImpl(subjectInfo.info[5]);
  }

  public String getIssuerInfo() {
    return issuerInfo.getInfo();
  }

  public Name getIssuerName() {
    return new NameImpl(issuerInfo.info[5]);
  }

  public PublicKey getPublicKey() {
    return subjectInfo.publicKey;
  }

  /**
   * The whole name goes into index 5, which getSubjectName and getIssuerName read.
   */
  private String[] parse(String input) {
    String[] info = new String[8];
    info[5] =  input;
    return info;
  }

}
