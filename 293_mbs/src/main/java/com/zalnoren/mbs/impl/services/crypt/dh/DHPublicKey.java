package com.zalnoren.mbs.impl.services.crypt.dh;

import com.zalnoren.mbs.services.crypt.Params;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.math.BigInteger;

/**
 *	Class for Public Keys in DH algorithm.
 */
public class DHPublicKey extends PublicKey {

	/**
	 * Constructs a DH public key
	 * @param params the params, which are intended for this publickey
	 * @param publicKey the value
	 */
  public DHPublicKey(Params params,BigInteger publicKey){
		this.set(params,publicKey);
  }


	/**
	 * Constructs a DH public key with empty parameters.
	 */
	public DHPublicKey(){
  	// The params start empty and are filled later from encoded key data.
  	this.params = new DHParams();
	}

	/**
	 * Constructs a DHPublicKey with key value and parameters from the specified byte array.
	 * @param barray the byte array to set value.
	 */
	public DHPublicKey(byte[] barray){
		// The params are assigned first, so they exist when set(barray) runs.
		this.params = new DHParams();
  	this.set(barray);
	}   
	
	/**
	 * Do nothing
	 */
	public void fromASNForm(byte[] data){
	}

	/**
	 * Not supported
	 */
	public byte[] getASNForm(){
		return null;
	}

	public byte getType(){
		// Same value as DH.getType.
		return 4;
	}

	public String getName(){
		return "DH";
	}
}
