/*
 * Holds one certificate extension (identifier, critical flag, raw value) and converts it to and
 * from ASN.1 encoding. code() wraps the three fields in a sequence, decode() refills them from
 * encoded bytes, and getID() names the identifier through the shared ASNObj.OID table.
 */
package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.X509Extension;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class X509ExtensionImpl implements X509Extension {

  int[] extnId;
  boolean critical = false;
  byte[] extnValue;

  public  X509ExtensionImpl() {}

  public X509ExtensionImpl(int[] id, boolean crtcl, byte[] value) {
    extnId = id;
    critical = crtcl;
    extnValue = value;
  }

  public byte[] code() throws CryptException, IOException {
    ByteArrayOutputStream enc = new ByteArrayOutputStream();
    enc.write(ASN.code((byte) 6, extnId)); //extension ID code
    // The flag is written only when true, because an absent flag means false; decode checks the
    // tag for the same reason.
    if(critical){
      enc.write(ASN.code((byte) 1, new Boolean(critical))); //critical code
    }
    enc.write(ASN.code((byte) 4, extnValue)); //extension value code
    return ASN.code((byte) 48, enc.toByteArray()); // everything in sequence
  }

  public void decode(byte[] arg) throws CryptException {
    ASNObj[] obj  = ASN.decode(arg);

    // Decoded items come as identifier, then an optional boolean, then the value, so the value
    // sits at index 1 or 2.
    int count = 0;
    extnId = (int[])obj[count++].value;
    // optional BOOLEAN "critical" flag
    if(obj[count].tag == 1){
      critical = ((Boolean)obj[count++].value).booleanValue();
    }
    extnValue = (byte[])obj[count].value;
  }

  public String getID() {
    // A linear search over the table, where the first name whose id array matches is returned.
    Enumeration en = ASNObj.OID.keys();
    while (en.hasMoreElements()) {
      String key = (String)en.nextElement();
      if (Auxil.equals(extnId,ASNObj.OID.get(key))) {
        return key;
      }
    }
    return "Unknown extension";
  }

  public String getValue(){
    // Decodes the bytes with the platform default charset.
    return new String(extnValue);
  }

  public int[] getOID() {
    return extnId;
  }

  public byte[] getByteArrValue() {
    return extnValue;
  }

  public String toString(){
    StringBuffer dump = new StringBuffer();
    dump.append("Extension    ID : ");
    dump.append(getID());
    dump.append("       critical : ");
    dump.append(critical + "\n");
    dump.append("Extension value : ");
    dump.append(byteArrayToString(extnValue));
    return dump.toString();
  }

  private String byteArrayToString(byte[] array){
    StringBuffer dump = new StringBuffer();
    dump.append("{");
    // Masking prints bytes as unsigned, so -1 shows as 255; the last byte gets no trailing comma,
    // and an empty array gives "{}".
    for(int i=0;i<array.length-1;i++){
      int num = array[i];
      num = num&0xFF;
      dump.append(num + ", ");
    }
    if (array.length != 0)
      dump.append(array[array.length-1]&0xFF);
    dump.append("}\n");
    return dump.toString();
  }
}
