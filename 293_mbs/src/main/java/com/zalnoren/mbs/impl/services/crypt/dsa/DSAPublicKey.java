/*
 * Carries the DSA public value y with its DSAParams and converts them to and from an ASN.1
 * public-key structure. getASNForm writes SEQUENCE { SEQUENCE { OID dsaEncryption, SEQUENCE { p,
 * q, g } }, BIT STRING { INTEGER y } }. fromASNForm walks the same nesting to rebuild the params
 * and y.
 */
package com.zalnoren.mbs.impl.services.crypt.dsa;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Params;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DSAPublicKey extends PublicKey {

	public DSAPublicKey() {
		// Starting with empty params lets a KeyPair be built first and filled later, as
		// DSA.toKeyPair does.
		this.params=new DSAParams();
	}
	public DSAPublicKey(Params params, BigInteger publicKey) {
		this.set(params, publicKey);
	}
	public DSAPublicKey(byte[] publicKey) {
		this.set(publicKey);
	}

	public byte[] getASNForm() throws CryptException, IOException {
		ByteArrayOutputStream b1 = new ByteArrayOutputStream();
		b1.write(ASN.code((byte)2, ((DSAParams)params).p));
		b1.write(ASN.code((byte)2, ((DSAParams)params).q));
		b1.write(ASN.code((byte)2, ((DSAParams)params).g));
		byte[] b2 = b1.toByteArray();b1.reset();
		b1.write(ASN.code((byte)6, ASNObj.OID.get("dsaEncryption")));
		b1.write(ASN.code((byte)48, b2));
		b2 = ASN.code((byte)48, b1.toByteArray());
		b1.reset();
		b1.write(b2);

		b2=ASN.code((byte)2, this.publicKey);
		byte b3[]=new byte[b2.length+1];
		// A BIT STRING's content begins with the count of unused bits, so a zero byte is placed in
		// front of the encoded INTEGER.
		System.arraycopy(b2, 0, b3,1, b2.length);
		b1.write(ASN.code((byte)3,b3));
		return ASN.code((byte)48, b1.toByteArray());
	}
	public void fromASNForm(byte[] publicKey) throws CryptException {
		ASNObj[]  a0 = ASN.decode(publicKey);
		ASNObj[]  a1 = ASN.decode((byte[])a0[0].value);
		a1 = ASN.decode((byte[])a1[1].value);
		// Rebuilding DSAParams from p, q and g also recomputes length from p.
		this.params=new DSAParams((BigInteger)a1[0].value,(BigInteger)a1[1].value,(BigInteger)a1[2].value);
		a1 = ASN.decode((byte[])a0[1].value);
		this.publicKey=(BigInteger)a1[0].value;
	}
	public byte getType() {
		return 5;
	}
	public String getName() {
		return "DSA";
	}
}
