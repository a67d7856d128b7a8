package com.zalnoren.mbs.impl.services.crypt.rsa;

import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.Params;
import com.zalnoren.mbs.services.crypt.PrivateKey;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class RSAParams  extends Params{
	public BigInteger modulus;
	private BigInteger phi;
	public RSAParams(){
	}
	public RSAParams(int keyLength) {
		createAndSetParams(keyLength);
		// keyLength is in bytes; the modulus has exactly keyLength*8 bits.
		this.length=keyLength;
	}
	public RSAParams(byte[] paramsAsByteArray) {
		set(paramsAsByteArray);
	}
	/** creates params for a given modulus */
	public RSAParams(BigInteger _modulus) {
		this.modulus = _modulus;
		// phi is only set by createAndSetParams; params built from a modulus or bytes carry none.
		this.length=(((modulus.bitLength()-1)>>>3)+1);
	}
	public RSAParams(BigInteger publicKey,int keyLength) {
		do {
			createAndSetParams(keyLength);
			//until publicKey & phi are not relatively prime we make another params
		} while(!relativelyPrime(publicKey,phi));
		this.length=keyLength;
	}
	

	public void set(byte[] fromWhereCopy) {
		this.modulus=Auxil.toBigInteger(fromWhereCopy);
		this.length=(((modulus.bitLength()-1)>>>3)+1);
	}
	public byte[] toByteArray() {
		return Auxil.toByteArray(this.modulus);
	}
	
	public String toString(int hLength) {
		return "Modulus Length : "+(length<<3)+"\n"+
			"Modulus :\n"+(
				(modulus!=null)?
							Auxil.parseString(modulus.toString(16),hLength)
							:"null");
	}
	public PrivateKey computePrivateKey(BigInteger publicKey) {
		if(!relativelyPrime(publicKey,phi)) return null;
		BigInteger privateKey = publicKey.modInverse(phi);
		return new PrivateKey(privateKey);
	}
	private void createAndSetParams(int keyLength){
		BigInteger p,q;
		Random sc = new SecureRandom();
		do{
			/* prime numbers 'p' and 'q' */
			p = new BigInteger(keyLength<<2,80,sc);
			q = new BigInteger(keyLength<<2,80,sc);
			/* N = p*q - modulus, make sure it has exactly keyLength bytes */
			modulus = p.multiply(q);
		} while(modulus.bitLength() != keyLength<<3);
		/* phi=(p-1)*(q-1) */
		phi = (p.subtract(ONE)).multiply(q.subtract(ONE));
	}
	/** checks two numbers to be mutually prime one.
	 * Some private keys are not available for params.
	 * Generate another publick key or recalculate params for it.*/
	private boolean relativelyPrime(BigInteger x,BigInteger y){
		// Euclid's algorithm; true only when gcd(x, y) is 1. If y starts at 0, the result is x ==
		// 1.
		while (!y.equals(ZERO)) {
			BigInteger t = y;
			y = x.remainder(y);
			x = t;
		}
		return x.equals(ONE);
	}
}
