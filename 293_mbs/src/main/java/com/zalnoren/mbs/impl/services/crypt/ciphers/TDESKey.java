package com.zalnoren.mbs.impl.services.crypt.ciphers;

import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Key;

/**
 *	Implementation of a TDES Key.
 */
public final class TDESKey implements Key{

	/**
	 * size of the single DES key
	 */
	static final byte DES_KEY_SIZE=8;
	
	/**
	 * Initial vector
	 */
	byte[] b_IV=null;                   
	
	/**
	 * TDES Key, consists of three single DES keys.
	 */
	byte[] b_key1 = null,b_key2 = null,b_key3 = null; 

	/**
	 * Constructs a TDESKey with the specified key and initial vector.
	 * @param key - the key bytes, must be 24 bytes long
	 * @param iv - the initial vector, 8 bytes long
	 * @throws CryptException - if the length of the key is invalid.
	 */
	public TDESKey(byte[] key,byte[] iv)throws CryptException{
		if(key==null)throw new CryptException("TDESKey Exception: null key."); 
		// Only 24 bytes are accepted, three 8-byte DES keys laid end to end. A null key is
		// rejected before its length is read.
		if(key.length!=(DES_KEY_SIZE*3))throw new CryptException("TDESKey Exception: invalid key size "+key.length);
    	setKey(key);
    	// A null iv is allowed; it leaves b_IV null, so getIV then returns null.
    	setIV(iv);
    }

	/**
	 * Returns the byte array of the key, as is basic encoding.
	 */
    public byte[] getEncoded() {
    	// Rebuilds the 24 bytes in key1, key2, key3 order, the same split setKey made, so the
    	// result can be passed back to the constructor.
    	byte[] key=new byte[24];
    	System.arraycopy(b_key1,0,key,0,8);
    	System.arraycopy(b_key2,0,key,8,8);
    	System.arraycopy(b_key3,0,key,16,8);
    	return key;
    }
	
	/**
	 * Returns the encoding format for this key. 
	 */
	public String getFormat(){
		return null;
	}

	public String getAlgorithm(){
		return "TripleDES";
	}

	public byte[][] getKeys() {
    	// Each part is copied into a new array, so callers cannot change the stored keys.
    	byte[][] key=new byte[][]{new byte[8],new byte[8],new byte[8]};
    	System.arraycopy(b_key1,0,key[0],0,8);
    	System.arraycopy(b_key2,0,key[1],0,8);
    	System.arraycopy(b_key3,0,key[2],0,8);
    	return key;
	}

    /**
     * Bytes 0-7 go to key1, 8-15 to key2 and 16-23 to key3. The constructor has already checked
     * that the length is 24.
     */
    private void setKey(byte[] key) {
    	b_key1 = new byte[DES_KEY_SIZE];
    	System.arraycopy(key,0,b_key1,0,DES_KEY_SIZE);
    	b_key2 = new byte[DES_KEY_SIZE];
    	System.arraycopy(key,DES_KEY_SIZE,b_key2,0,DES_KEY_SIZE);
    	b_key3 = new byte[DES_KEY_SIZE];
    	System.arraycopy(key,2*DES_KEY_SIZE,b_key3,0,DES_KEY_SIZE);
    } 

    public byte[] getIV(){
    	if(b_IV==null)return null;
    	byte[] ivector=new byte[DES_KEY_SIZE];
    	System.arraycopy(b_IV,0,ivector,0,DES_KEY_SIZE);
    	return ivector;
    }
    
    public void setIV(byte[] iv)throws CryptException {
    	if(iv==null)
    		return;
    	// The IV must be exactly 8 bytes. It is copied, so later changes to the caller's array do
    	// not reach this key.
    	if(iv.length!=DES_KEY_SIZE)throw new CryptException("TDESKey Exception: invalid IV key size "+iv.length);
    	this.b_IV=new byte[DES_KEY_SIZE];
    	System.arraycopy(iv,0,this.b_IV,0,DES_KEY_SIZE);
    }
    
 
}
