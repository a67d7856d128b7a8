package com.zalnoren.mbs.impl.services.crypt.dh;

import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.Params;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/** 
 *	DH parameters contain the modulus and the base.
 */

public class DHParams extends Params {
	
	public BigInteger dh_p,dh_g;
	
	/**
	 * With certainty 40, BigInteger accepts a composite p with probability below 2^-40.
	 */
	static private final int PROBABILITY = 40;

/**
 * Constructs empty DH parameters
 */
public DHParams(){}

/**
 * Constructs DH parameters with the specified length
 */
public DHParams(int length){
	// length is in bytes, and <<3 turns it into bits, so length 64 gives a 512-bit probable prime.
	this.dh_p = createDH_P(length<<3, PROBABILITY);
	// p has exactly length*8 bits, so drawing g with 3 fewer bits keeps g below p.
	this.dh_g = createDH_G(dh_p, (length<<3)-3);
	this.length=length;
}

/**
 * Constructs DH parameters set from the specified byte array.
 */
public DHParams(byte[] array){
	set(array);
}

	/**
	 * Set params from byte array
	 * @param array length of the p parameter, p and g parameters
	 */
	public void set(byte[] array){
		ByteArrayInputStream in = new ByteArrayInputStream(array);
		// The layout read here must mirror toByteArray: a 2-byte big-endian length, then p, then
		// g.
		length=((in.read()&0xFF)<<8)|(in.read()&0xFF);
		dh_p = Auxil.toBigInteger(Auxil.get(in,2));
		dh_g = Auxil.toBigInteger(Auxil.get(in,2));
	}

	/**
	 * Returns the byte array representation of the params: {length of the p parameter,p and g parameter}<br>
	 * The lengths are contained in 2 bytes.
	 * This format is used for initializing the params when constructing with byte array.
	 */
	public byte[] toByteArray(){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only two bytes are written, high first, so length must stay within 0..65535 to
		// round-trip.
		out.write((byte)(length>>8));
		out.write((byte)length);
		Auxil.add(out,Auxil.toByteArray(dh_p),2);
		Auxil.add(out,Auxil.toByteArray(dh_g),2);
		return out.toByteArray();
	}
	  
	  /**
	   * Returns the string representation of the params.
	   */
	public String toString(int space){
	  // length is stored in bytes but shown in bits.
	  return "Length : "+(length<<3)+"\n"+
	  	  		  "dh_p :\n"+(dh_p!=null?Auxil.parseString(dh_p.toString(16),space):"null")+"\n"+
	  	  		  "dh_g :\n"+(dh_g!=null?Auxil.parseString(dh_g.toString(16),space):"null");
	}

	  /**
	   * Create the DH modulus p
	   * @param bit_length the Length of the number in bits
	   * @param certainty the certainty that the number is prime
	   */
	private static BigInteger createDH_P(int bit_length, int certainty){
	  return new BigInteger(bit_length, certainty, new SecureRandom());
	}

	  /**
	   * Create the DH generator g
	   * @param p the module
	   * @param bit_length the Length of the number in bits
	   */
	private static BigInteger createDH_G(BigInteger p, int bit_length){
	  BigInteger g = new BigInteger(bit_length, new SecureRandom());
	  while(p.mod(g).equals(ZERO)){
	   g.subtract(ONE);
	  }
	  return g;
	}
}
