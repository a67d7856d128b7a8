/*
 * Implements DSA key creation, signing and verification over a DSAParams group (p, q, g).
 * createKeyPair draws a private x in [1, q-1] through randomBelow and derives the public value g^x
 * mod p. sign hashes the data with SHA-1, computes r and s, and wraps them as an ASN.1 SEQUENCE of
 * two INTEGERs. verify decodes that SEQUENCE, recomputes v from the public key and compares it
 * with r. toKeyPair accepts printable text that starts with four dashes, ASN.1 bytes, or the plain
 * KeyPairManager layout.
 */
package com.zalnoren.mbs.impl.services.crypt.dsa;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.crypt.kpm.ASNKeyPairManager;
import com.zalnoren.mbs.impl.services.crypt.cert.Printable;
import com.zalnoren.mbs.impl.services.crypt.digest.SHA1;
import com.zalnoren.mbs.services.crypt.Auxil;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.DigestOutputStream;
import com.zalnoren.mbs.services.crypt.KeyPair;
import com.zalnoren.mbs.services.crypt.KeyPairManager;
import com.zalnoren.mbs.services.crypt.PKAlgorithm;
import com.zalnoren.mbs.services.crypt.Params;
import com.zalnoren.mbs.services.crypt.PrivateKey;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

public class DSA implements PKAlgorithm{

	public Params createParams(int length) {
		return new DSAParams(length);
	} 
	public Params toParams(byte[] b) {
		return new DSAParams(b);
	}
	public KeyPair createKeyPair(Params params) {
		DSAParams _params = (DSAParams)params;
		PrivateKey privateKey=new PrivateKey(randomBelow(_params.q, new SecureRandom()));
		// The public value y = g^x mod p is bound to the same params object, so verify can read p,
		// q and g from the key alone.
		DSAPublicKey publicKey=new DSAPublicKey(_params, _params.g.modPow(privateKey.privateKey, _params.p));
		return new KeyPair(publicKey,privateKey);
	}
	public KeyPair createKeyPair(Params params, BigInteger k) {
		return null;
	}
	
	public byte[] encrypt(KeyPair keyPair,PublicKey publicKey, byte[] message) {
		return null;
	}
	public byte[] decrypt(KeyPair keyPair,PublicKey publicKey, byte[] signMessage) {
		return null;
	}

	/* first generate r with setected random
	 * s = ((hashOfMessage + priv * r) mod q) * inverse(rnd,q) mod q
	 */
	public byte[] sign(KeyPair keyPair,DigestOutputStream digestOutputStream,byte[] signThis,byte compressionType) throws CryptException {
		BigInteger r, s;
		// Repeats until both r and s are non-zero: with r = 0, s would not depend on the private
		// key, and s = 0 has no inverse in verify.
		do{
			DSAParams  m  = ((DSAParams)keyPair.publicKey.params);
			// A fresh nonce k in [1, q-1] is drawn for each attempt; its inverse mod q exists
			// whenever q is prime.
			BigInteger rn = randomBelow(m.q, new SecureRandom());
			r = m.g.modPow(rn, m.p).mod(m.q);  
			// The SHA-1 digest of signThis is read as a number H, so s = (H + x*r) * k^-1 mod q;
			// digestOutputStream and compressionType are not consulted.
			s = ( Auxil.toBigInteger(new SHA1().digest(signThis)).add(keyPair.privateKey.privateKey.multiply(r)).mod(m.q)). multiply(rn.modInverse(m.q)).mod(m.q);
		} while( r.compareTo(PKAlgorithm.ZERO)== 0|| s.compareTo(PKAlgorithm.ZERO) == 0 );
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try{
			// Tag 2 is INTEGER and tag 48 (0x30) is SEQUENCE, giving SEQUENCE { r, s }, which
			// verify reads back in the same order.
			b.write(ASN.code((byte)2, r));
			b.write(ASN.code((byte)2, s));
		} catch(Exception ex) {
			throw new CryptException(ex.getMessage());
		}
		return ASN.code((byte)48, b.toByteArray());
	}

	/* signature Veerification
	 *  w = inverse(s, q)
	 *  u1 = hashOfData*w mod q
	 *  u2 = r* w mod q  
	 *  v = ((g^u1 * pub^u2) mod p) mod q
	 *           which must be equal to r 
	 */
	public boolean verify(PublicKey publicKey,DigestOutputStream digestOutputStream,byte[] data ,byte[] digest,byte compressionType)throws CryptException {
		// The first decode yields the outer SEQUENCE; its value bytes are decoded again to reach r
		// and s.
		ASNObj[] a1 = ASN.decode((byte[])ASN.decode(digest)[0].value);
		BigInteger r = (BigInteger)a1[0].value;
		// w = s^-1 mod q; an s that is zero or a multiple of q makes modInverse throw
		// ArithmeticException.
		BigInteger inv = ((BigInteger)a1[1].value).modInverse(((DSAParams)publicKey.params).q);
		BigInteger u1 = (Auxil.toBigInteger(new SHA1().digest(data)).multiply(inv)).mod(((DSAParams)publicKey.params).q);
		BigInteger u2 = r.multiply(inv).mod(((DSAParams)publicKey.params).q);
		BigInteger v = (((DSAParams)publicKey.params).g.modPow(u1, ((DSAParams)publicKey.params).p).multiply(publicKey.publicKey.modPow(u2,((DSAParams)publicKey.params).p)).mod(((DSAParams)publicKey.params).p)).mod(((DSAParams)publicKey.params).q);
		// For a valid signature, g^(H*w) * y^(r*w) = g^((H + x*r)*w) = g^k mod p, so v reduces to
		// the same r that sign produced.
		return v.compareTo(r) == 0;
	}
	public byte getType() {
		return 5;
	}
	public String getName() {
		return "DSA";
	}
	public PublicKey toPublicKey(byte[] key) {
		return new DSAPublicKey(key);	
	}
	public KeyPair toKeyPair(byte[] keysByteArray) throws CryptException {
		KeyPair ret=new KeyPair(new DSAPublicKey());
		// Four leading dashes mark printable text, which Printable.read turns back into binary
		// before the tag check; input shorter than four bytes throws
		// ArrayIndexOutOfBoundsException.
		if((keysByteArray[0] == '-') && (keysByteArray[1] == '-') && (keysByteArray[2] == '-') && (keysByteArray[3] == '-'))  {
			keysByteArray=Printable.read(keysByteArray);
		}
		// 48 is the ASN.1 SEQUENCE tag, so that input goes to the ASN.1 manager and anything else
		// goes to the plain KeyPairManager.
		if(keysByteArray[0] == 48)  {
			ret.set(new ASNKeyPairManager(), keysByteArray );
		}else{
			ret.set(new KeyPairManager(),keysByteArray);
		}
		return ret;
	}
	public byte[] getNegotiatedKey(KeyPair keyPair, PublicKey publicKey) {
		return null;
	}

	/* uniformly distributed value in the range [1, q-1] */
	private static BigInteger randomBelow(BigInteger q, SecureRandom rnd) {
		BigInteger k;
		do {
			// new BigInteger(bits, rnd) is uniform over [0, 2^bits - 1], and redrawing 0 and
			// values >= q leaves a uniform value in [1, q-1]; for q = 11 (4 bits), the draws 0 and
			// 11..15 are redrawn.
			k = new BigInteger(q.bitLength(), rnd);
		} while (k.signum() == 0 || k.compareTo(q) >= 0);
		return k;
	}

}
