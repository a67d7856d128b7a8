package com.zalnoren.mbs.impl.services.crypt.dh;

import com.zalnoren.mbs.crypt.kpm.ASNKeyPairManager;
import com.zalnoren.mbs.impl.services.crypt.cert.Printable;
import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.DigestOutputStream;
import com.zalnoren.mbs.services.crypt.KeyPair;
import com.zalnoren.mbs.services.crypt.KeyPairManager;
import com.zalnoren.mbs.services.crypt.PKAlgorithm;
import com.zalnoren.mbs.services.crypt.Params;
import com.zalnoren.mbs.services.crypt.PrivateKey;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.math.BigInteger;
import java.security.SecureRandom;

/** 
 *	Diffie-Hellman algorithm.
 */
public class DH implements PKAlgorithm{
	
	/**
      * Create the DH parameters  
      * @param length the length of the DH module key parameter in bytes
      * @return DHParameters
      */
  public Params createParams(int length){
  	return new DHParams(length);  
  }
	  
  /**
   * Create DH parameters from the array.
   * @param array the encoded parameters
   */
  public Params toParams(byte[] array){
  	return new DHParams(array);  
  }

  /**
   * Create the DH key pair. 
   * @param dhparams the DH algorithm parameters  
   */
	public KeyPair createKeyPair(Params dhparams){
		// The private exponent is random in 0..2^(length*8)-1. length is in bytes, so length 128
		// gives up to 1024 bits.
		BigInteger bi_privateKey = new BigInteger(dhparams.length<<3, new SecureRandom());
		// dhparams must be a DHParams; any other Params type fails the cast.
		BigInteger bi_publicKey = computePublicKey(((DHParams)dhparams).dh_p, ((DHParams)dhparams).dh_g, bi_privateKey);
    return new KeyPair(new DHPublicKey(dhparams,bi_publicKey),new PrivateKey(bi_privateKey));
	}
	
	
	/**
	 * Not supported, returns null.
	 */
	public KeyPair createKeyPair(Params dhparams,BigInteger privateKey){
		return null;
	}      
	/**
	 * Compute the public key using the public key parameters and the base key Exponent
   * PublicKey = (dh_g^exponent) mod dh_p
   */
	private BigInteger computePublicKey(BigInteger dh_p,BigInteger dh_g,BigInteger exponent){
		return dh_g.modPow(exponent,dh_p);
	}

	/**
	 * Multiply the data by the shield ((publicKey^privateKey) mod p) 
	 * @param keys the key pair
	 * @param key the public key
	 * @param bytes the data to be encoded
	 * @return the encoded data
	 */
	public byte[] encrypt(KeyPair keys,PublicKey key,byte[] bytes){	    
		BigInteger A = computeShield(keys,key);
		BigInteger m = Auxil.toBigInteger(bytes);
		// The result is m*A mod p, so only data whose value is below p comes back unchanged from
		// decrypt.
		return Auxil.toByteArray(m.multiply(A).mod(((DHParams)key.params).dh_p));
	};

	/**
	 * Multiply the data by the inverse of the shield ((publicKey^privateKey)^-1 mod p) 
	 * to decode the original data
	 * @param keys the Key Pair
	 * @param key the public key
	 * @param bytes the data to be decoded
	 * @return the decoded data
	 */
	public byte[] decrypt(KeyPair keys,PublicKey key,byte[] bytes){
		// This undoes encrypt only when both sides form the same shield, g^(ab) mod p, from their
		// own private key and the other's public key.
		BigInteger A = computeShieldInverse(keys,key);
		BigInteger m = Auxil.toBigInteger(bytes);
		return Auxil.toByteArray(m.multiply(A).mod(((DHParams)key.params).dh_p));
	}    
	
	/**
	 * DH sign not supported
	 */
	public byte[] sign(KeyPair keys,DigestOutputStream out,byte[] bytes,byte hash){
		return null;
	}

	/**
	 * DH verification not supported  
	 */
	public boolean verify(PublicKey key,DigestOutputStream out,byte[] bytes,byte[] signed,byte hash){
		return false;
	}

	/**
	 * Create the negotiated secret
	 * Compute ((publicKey^privateKey) mod p) 
	 * @param keys the local key pair with the private key
	 * @param key the other public key
	 */
	public byte[] getNegotiatedKey(KeyPair keys,PublicKey key){
		// p is taken from the local pair's params here but from the other key's params in
		// computeShield, so both sides must use the same p.
		return Auxil.toByteArray(((DHPublicKey)key).publicKey.modPow(keys.privateKey.privateKey,((DHParams)keys.publicKey.params).dh_p));
	}

	public byte getType(){
		// Type 4 marks DH; DHPublicKey.getType returns the same value.
		return 4;
	}

	/**
	 * Computes the shield ((publicKey^privateKey) mod p) 
	 * @param keys the Key Pair
	 * @param key the public key
	 * @return the shield
	 */
	private BigInteger computeShield(KeyPair keys,PublicKey key){
		return ((DHPublicKey)key).publicKey.modPow(keys.privateKey.privateKey,((DHParams)key.params).dh_p);
  }
    
	/**
	 * Computes the shield ^(-1) ((publicKey^privateKey) mod p)^-1 
	 * @param keys the Key Pair
	 * @param key the public key
	 * @return the shield
	 */
  private BigInteger computeShieldInverse(KeyPair keys,PublicKey key){
  	// modInverse throws ArithmeticException when the shield and p share a factor, for example when
  	// the shield is zero.
  	return computeShield(keys,key).modInverse(((DHParams)key.params).dh_p);
  }
  
	public PublicKey toPublicKey(byte[] array){
		return new DHPublicKey(array);
	}   
	
	/**
	 * Create the key pair from native keys
	 * @param array data bytes containing a private and a public key 
	 * @return the key pair
	 * @throws CryptException if an exception occurs
	 */
	public KeyPair toKeys(byte[] array) throws CryptException{
		KeyPair keys=new KeyPair(new DHPublicKey());
		keys.set(new KeyPairManager(),array);
		return keys;
	}   	

	/**
	 * Construct a key pair from DH public and private keys defined in the ASN form or other format
	 * defined in the KeyPairManager.
	 * @param data the DH public and private keys defined in the ASN form or other format defined in the
	 * KeyPairManager.
	 * @return the key pair
	 * @throws CryptException if exception occurs
	 */
	public KeyPair toKeyPair(byte[] data)throws CryptException{
		KeyPair keys=new KeyPair(new DHPublicKey());
		// Four leading dashes mark the printable form, which Printable.read turns into bytes
		// before the format check below.
		if((data[0]=='-')&&(data[1]=='-')&&(data[2]=='-')&&(data[3]=='-')){
      data=Printable.read(data);
    }
		
    // 0x30 is the ASN.1 SEQUENCE tag, so such data goes to the ASN reader and anything else to the
    // native format.
    if(data[0]==(byte)0x30){
    	keys.set(new ASNKeyPairManager(),data);  
		}
    else{
    	keys.set(new KeyPairManager(),data);
    }
		return keys;
	}   

	public String getName(){
		return "DH";
	}   
}
