/*
 * Holds the DSA domain parameters p, q and g, with the byte length of p in the inherited length
 * field. Parameters come from generation, from three BigIntegers, or from the byte form that
 * toByteArray writes and set reads: p, q, then g, each stored through Auxil with argument 2.
 * Generation draws a seed, builds a 160-bit prime q from two SHA-1 digests, then forms p
 * candidates from consecutive seed digests until one is prime with q dividing p - 1, and finally
 * picks g.
 */
package com.zalnoren.mbs.impl.services.crypt.dsa;

import com.zalnoren.mbs.impl.services.crypt.digest.SHA1;
import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.Params;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Random;

public class DSAParams extends Params {

	public BigInteger p,q,g;

	public DSAParams() {}
	/** generates params for given key length in bytes*/
	public DSAParams(int keyLength) {
		// keyLength is in bytes, so shifting left by 3 gives bits; 128 bytes asks for a 1024-bit
		// p.
		generateParams(keyLength<<3);
		this.length=keyLength;
	}
	public DSAParams(byte[] paramsAsBytes) {
		set(paramsAsBytes);
	} 
	public DSAParams(BigInteger p,BigInteger q,BigInteger g) {
		this.p=p;
		this.q=q;
		this.g=g;
		// Byte length of p, rounded up: a 1024-bit p gives ((1023 >>> 3) + 1) = 128.
		this.length=(((p.bitLength()-1)>>>3)+1);
	}

	public void set(byte[] fromWhereCopy) {
		ByteArrayInputStream b = new ByteArrayInputStream(fromWhereCopy);
		this.p = Auxil.toBigInteger(Auxil.get(b, 2));
		this.q = Auxil.toBigInteger(Auxil.get(b, 2));
		this.g = Auxil.toBigInteger(Auxil.get(b, 2));
		this.length = ((p.bitLength()-1)>>>3)+1;
	}
	
	public byte[] toByteArray() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Auxil.add(b, Auxil.toByteArray(this.p),2);
		Auxil.add(b, Auxil.toByteArray(this.q),2);
		Auxil.add(b, Auxil.toByteArray(this.g),2);
	    return b.toByteArray();
	}
	
	public String toString(int hlength) {
		return "Length : "+(length<<3)+"\n"+
				"p :\n"+
				((p==null)?"null":Auxil.parseString(p.toString(16),hlength))+"\n"+
				"q:"+
				((q==null)?"null":Auxil.parseString(q.toString(16),hlength))+"\n"+
				"g:"+
				((g==null)?"null":Auxil.parseString(g.toString(16),hlength));
	}
	
	/*
	    a = SHA-1(s)
	    b = SHA-1((s + 1) mod (2^g))
	    Q = a XOR b
	 */
	private void generateParams(int len) {
		BigInteger sB;
		Random sc = new Random();
		int counter  = 0;
		int offset   = 2;
		int n        = (len-1)/160;
		byte[] w     = new byte[(n+1)*20];

		while(true){
			BigInteger possibleQ = new BigInteger(160, sc);
			BigInteger mask=ONE.shiftLeft(possibleQ.bitLength()).subtract(ONE);
			q = Auxil.toBigInteger(new SHA1().digest(Auxil.toByteArray(possibleQ))).xor(Auxil.toBigInteger(new SHA1().digest(Auxil.toByteArray(possibleQ.add(ONE).and(mask)))));
			// Setting bit 159 and bit 0 makes q exactly 160 bits long and odd before the primality
			// test.
			q = q.setBit(160 - 1).setBit(0);
			if(q.isProbablePrime(40) == true){
				for(;;){
					sB = possibleQ.add(new BigInteger(new Integer(offset).toString())).add(new BigInteger(new Integer(counter).toString()));

					for(int k = 0; k <= n; k++){
						System.arraycopy(new SHA1().digest(Auxil.toByteArray(sB.and(mask))), 0, w, w.length-(k+1)*20, 20);
						sB        = sB.add(ONE);
					}

					// Keeps the low len-1 bits of the digest block and sets bit len-1, so the
					// candidate has exactly len bits.
					sB = Auxil.toBigInteger(w).and(ONE.shiftLeft(len-1).subtract(ONE)).setBit(len - 1);
					p    = sB.mod(q.add(q));
					// Subtracting sB mod 2q and adding 1 makes p congruent to 1 mod 2q, so q
					// divides p - 1 as g's order requires.
					p    = sB.subtract(p).add(ONE);

					if(p.bitLength() >= len-1 && p.isProbablePrime(40) == true) break;
					else{
						counter++;
						offset += n+1;
						// After 4096 rejected p candidates this seed is dropped, and the outer
						// loop draws a new one.
						if(counter >= 4096) break;
					}
				}

				if(counter >= 4096) continue;
				else{
					BigInteger h    = new BigInteger(20, sc);
					do{
						// g = h^((p-1)/q) mod p has order q unless it equals 1, in which case
						// another h is tried.
						g    = h.modPow((p.subtract(ONE)).divide(q), p);
						h = new BigInteger(20, sc);
					} while(g.compareTo(ONE) == 0);

				} break;
			} 
		}
	}
}
