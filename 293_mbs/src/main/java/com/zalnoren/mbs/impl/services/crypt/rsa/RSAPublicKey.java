/*
 * Holds an RSA public exponent, with RSAParams carrying the modulus, and converts them to and from
 * an ASN.1 public-key structure. getASNForm writes SEQUENCE { SEQUENCE { OID rsaEncryption, NULL
 * }, BIT STRING { SEQUENCE { modulus, exponent } } }. fromASNForm reads that inner sequence back
 * into a new RSAParams and the exponent.
 */
package com.zalnoren.mbs.impl.services.crypt.rsa;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Params;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class RSAPublicKey extends PublicKey{
	public RSAPublicKey(){
		this.params=new RSAParams();
	}
	public RSAPublicKey(Params params, BigInteger publicKey){
		this.set(params, publicKey);
	}
	public RSAPublicKey(byte[] publicKey){
		this.params=new RSAParams();
		this.set(publicKey);
	}
	

	
	public byte[] getASNForm() throws CryptException, IOException{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(ASN.code((byte)6, ASNObj.OID.get("rsaEncryption")));
		// Tag 5 is ASN.1 NULL, the empty parameters field that follows the rsaEncryption OID.
		b.write(ASN.code((byte)5, null));
		byte[] b1 = ASN.code((byte)48, b.toByteArray());
		b.reset();b.write(b1);	
		ByteArrayOutputStream sup=new ByteArrayOutputStream();
		// The first BIT STRING content byte is the unused-bit count, zero because only whole bytes
		// follow.
		sup.write(0);
		sup.write(computePublicKeyInfo());
		b1=sup.toByteArray();
		b.write(ASN.code((byte)3, b1));
		return ASN.code((byte)48, b.toByteArray());
	}

	public void fromASNForm(byte[] publicKey) throws CryptException{
		ASNObj[]  a0=ASN.decode(publicKey);
		// The second top-level element is the BIT STRING; two further decodes reach the SEQUENCE
		// holding the modulus and then the exponent, in the order computePublicKeyInfo writes
		// them.
		a0= ASN.decode((byte[])a0[1].value);
		a0=ASN.decode((byte[])a0[0].value);
		// These params get only the modulus; phi stays null, so RSA.createKeyPair cannot be used
		// with them.
		this.params=new RSAParams((BigInteger)a0[0].value);
		this.publicKey=(BigInteger)a0[1].value;
	}
	public byte getType() {
		return 3;
	}
	public String getName() {
		return "RSA";
	}

	public BigInteger getExp(){
		return this.publicKey;
	}
	public BigInteger getModulus(){
		// The modulus comes from the params, so it is null while the params are still the empty
		// RSAParams from the no-argument constructor.
		return ((RSAParams)this.params).modulus;
	}
	private byte[] computePublicKeyInfo() throws CryptException {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(ASN.code((byte)2, ((RSAParams)params).modulus));
			b.write(ASN.code((byte)2, this.publicKey));
			return ASN.code((byte)48, b.toByteArray());
		} catch(Exception ex) { throw new CryptException(ex.toString()); }
	}

}
