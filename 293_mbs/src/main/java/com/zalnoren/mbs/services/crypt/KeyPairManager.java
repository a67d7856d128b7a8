/*
 * Serialises a key pair as one type byte, a two-byte params length, then the public and private
 * keys as blocks with two-byte prefixes. decode reads these back in the same order into an
 * existing KeyPair, and the instance methods forward to the static ones.
 */
package com.zalnoren.mbs.services.crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class KeyPairManager{
  public byte[] encodeKeyPair(KeyPair keyPair)
  throws CryptException{
    return encode(keyPair);
  }

  public void decodeKeyPair(KeyPair keyPair, byte[] asn)
  throws CryptException{
    decode(keyPair, asn);
  }

  public static byte[] encode(KeyPair keyPair){
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The top five bits are set and the low three carry the type, e.g. 251 for type 3; decode
    // compares only the low three bits.
    baos.write( (byte)(248 | keyPair.getType()) );
    baos.write( keyPair.publicKey.params.length >>> 8 );
    baos.write( keyPair.publicKey.params.length );
    Auxil.add(baos, keyPair.publicKey.toByteArray(), 2);
    Auxil.add(baos, keyPair.privateKey.toByteArray(), 2);
    return baos.toByteArray();
  }

  public static void decode(KeyPair keyPair, byte[] asn)
  throws CryptException{
    ByteArrayInputStream bais = new ByteArrayInputStream(asn);
    // keyPair must already hold a public key with params of the expected type: getType reads it
    // here, and the later steps fill it in place.
    if( (bais.read() & 7) != keyPair.getType() ){
      throw new CryptException("Key Pair is not from " + keyPair.getName() +
                               " type!");
   }
    keyPair.publicKey.params.length = ( (bais.read() & 255) << 8) |
                                      (bais.read() & 255);
    keyPair.publicKey.set( Auxil.get(bais, 2) );
    keyPair.privateKey = new PrivateKey( Auxil.get(bais, 2) );
  }
}
