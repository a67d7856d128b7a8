/*
 * Encodes a key pair as a tag-48 element that wraps a run of integer elements, and decodes such
 * bytes back into a KeyPair. encodeKeyPair writes a leading version integer (0 for RSA, 2 for
 * DSA), then the public values, then the private value. decodeKeyPair unwraps the outer element
 * and decodes its content into items. It chooses the key layout from kp.getName() together with
 * that leading integer, so the caller must set the name first.
 */
package com.zalnoren.mbs.crypt.kpm;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.impl.services.crypt.dsa.DSAParams;
import com.zalnoren.mbs.impl.services.crypt.dsa.DSAPublicKey;
import com.zalnoren.mbs.impl.services.crypt.rsa.RSAParams;
import com.zalnoren.mbs.impl.services.crypt.rsa.RSAPublicKey;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.KeyPair;
import com.zalnoren.mbs.services.crypt.KeyPairManager;
import com.zalnoren.mbs.services.crypt.PrivateKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class ASNKeyPairManager extends KeyPairManager {
	
	/**
	 * Compared byte for byte against the start of the decoded inner content; a full match sends
	 * decoding into the third item as a nested encoded key pair.
	 */
	private static final byte[] RSA_ENCYRPTION_PREFIX = 
		new byte[] {2, 1, 0, 48, 13, 6, 9, 42, (byte)0x86, 
					72, (byte)0x86, (byte)0xf7, 13, 1, 1, 1, 5, 0};

	/**
	 * @see		com.zalnoren.mbs.services.crypt.KeyPairManager#encodeKeyPair(com.zalnoren.mbs.services.crypt.KeyPair)
	 */
	public byte[] encodeKeyPair(KeyPair kp) throws CryptException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Only RSA and DSA public keys are encoded; any other type returns null, not an
			// exception.
			if (kp.publicKey instanceof RSAPublicKey) {
				buffer.write(ASN.code((byte) 2, new BigInteger("0")));
				buffer.write(ASN.code((byte) 2, 
							((RSAPublicKey) kp.publicKey).getModulus()));
				buffer.write(ASN.code((byte) 2, 
						((RSAPublicKey) kp.publicKey).getExp()));
			} else if (kp.publicKey instanceof DSAPublicKey) {
				DSAPublicKey DSAPubKey = (DSAPublicKey) kp.publicKey;
				buffer.write(ASN.code((byte) 2, new BigInteger("2")));
				buffer.write(ASN.code((byte) 2, ((DSAParams) 
									DSAPubKey.params).p));
				buffer.write(ASN.code((byte) 2, ((DSAParams) 
									DSAPubKey.params).q));
				buffer.write(ASN.code((byte) 2, ((DSAParams) 
									DSAPubKey.params).g));
				buffer.write(ASN.code((byte) 2, DSAPubKey.publicKey));
			} else {
				return null;
			}
			// The private value always comes last, so decoding reads it at ao[3] for RSA and ao[5]
			// for DSA.
			buffer.write(ASN.code((byte) 2, kp.privateKey.privateKey));
			buffer.flush();
			// constructed SEQUENCE
			return ASN.code((byte) 48, 
						buffer.toByteArray());
		} catch (Exception e) {
			// Every failure, whether from I/O, a cast or the ASN coder, leaves as a CryptException
			// carrying only e.toString().
			throw new CryptException(e.toString());
		}
	}
	
	/**
	 * @see		com.zalnoren.mbs.services.crypt.KeyPairManager#decodeKeyPair(KeyPair, byte[])
	 */
	public void decodeKeyPair(KeyPair kp, byte[] buffer) 
			throws CryptException {
		// The first decoded element is the outer sequence, and its value is the content bytes,
		// which are decoded again into the individual items.
		byte[] b = (byte[]) ASN.decode(buffer)[0].value;
		ASNObj[] ao = ASN.decode(b);
		if (("RSA".equals(kp.getName()))&&(((BigInteger) ao[0].value).intValue() == 0)) {
			int i = RSA_ENCYRPTION_PREFIX.length;
			// i starts at the prefix length (18) and counts down, stopping at the first mismatch.
			// If every byte matches, the test runs with i at 0, fails, and leaves i at -1. A
			// mismatch at b[5] leaves i at 5.
			while (i-- > 0 && b[i] == RSA_ENCYRPTION_PREFIX[i]) {
				/*empty*/
			}
			if (i == -1) {
				// Recurses on the third item's bytes, which must themselves hold a complete
				// encoding; kp's name stays "RSA".
				decodeKeyPair(kp, (byte[]) ao[2].value);
				return;
			}
			// Item order mirrors encodeKeyPair: ao[1] is the modulus and ao[2] the exponent.
			kp.publicKey = new RSAPublicKey(new RSAParams(
							(BigInteger) ao[1].value), (BigInteger) ao[2].value);
			kp.privateKey = new PrivateKey((BigInteger) ao[3].value);
		} else if (("DSA".equals(kp.getName()))&&(((BigInteger) ao[0].value).intValue() == 2)) {
			kp.publicKey = new DSAPublicKey(new DSAParams((BigInteger) ao[1].value, 
						(BigInteger) ao[2].value, (BigInteger) ao[3].value), 
						(BigInteger) ao[4].value);
			kp.privateKey = new PrivateKey((BigInteger) ao[5].value);
		} else {
			// Reached for any other name, or a mismatched version, such as "DSA" with a leading 0.
			throw new CryptException("Unknown key format!");
		}
	}

}
