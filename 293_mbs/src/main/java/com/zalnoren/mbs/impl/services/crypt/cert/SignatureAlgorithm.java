package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.impl.services.crypt.digest.MD2;
import com.zalnoren.mbs.impl.services.crypt.digest.MD5;
import com.zalnoren.mbs.impl.services.crypt.digest.SHA1;
import com.zalnoren.mbs.impl.services.crypt.dsa.DSA;
import com.zalnoren.mbs.impl.services.crypt.rsa.RSA;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.Digest;
import com.zalnoren.mbs.services.crypt.DigestOutputStream;
import com.zalnoren.mbs.services.crypt.PKAlgorithm;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.util.Arrays;
import java.util.Map;

/**
 * The algorithm a certificate is signed with: a public key algorithm and a digest, given directly
 * or by the signature algorithm's object identifier (md2/md5/sha1 with RSA, DSA with SHA-1). The
 * type is handed to {@link PKAlgorithm#verify}: 0 makes RSA compare a PKCS#1 DigestInfo.
 */
class SignatureAlgorithm {

	/**
	 * Set only by the first constructor. When it is null, algorithm and digest must be given
	 * directly, or getName throws.
	 */
	private final int[] oid;
	private final byte type;
	private PKAlgorithm algorithm;
	private DigestOutputStream digest;

	SignatureAlgorithm(int[] oid, byte type) {
		this.oid = oid;
		this.type = type;
	}

	SignatureAlgorithm(PKAlgorithm algorithm, DigestOutputStream digest, byte type) {
		this.oid = null;
		this.algorithm = algorithm;
		this.digest = digest;
		this.type = type;
	}

	/**
	 * The name of the signature algorithm's object identifier, e.g. "sha1WithRSAEncryption".
	 */
	String getName() throws CryptException {
		if (oid != null) {
			// Linear search by value over the whole table; the first name mapped to this
			// identifier is returned.
			for (Map.Entry<String, int[]> e : ASNObj.OID.entrySet()) {
				if (Arrays.equals(oid, e.getValue())) {
					return e.getKey();
				}
			}
			throw new CryptException("Unknown signature algorithm " + ASNStructs.dotted(oid));
		}
		throw new CryptException("Signature algorithm has no identifier");
	}

	/** Whether sign is the signature of signed made with the key of that subject. */
	boolean verify(SubjectInfo signer, byte[] signed, byte[] sign) throws CryptException {
		return verify(signer.publicKey, signed, sign);
	}

	/** Whether sign is the signature of signed made with the private key of that public key. */
	boolean verify(PublicKey key, byte[] signed, byte[] sign) throws CryptException {
		if (key == null) {
			throw new CryptException("No public key to verify with");
		}
		resolve();
		// The same digest stream is reused across calls, so it must be reset before each check.
		digest.reset();
		return algorithm.verify(key, digest, signed, sign, type);
	}

	/**
	 * The algorithm and digest are made on the first verify and kept. An instance given them
	 * directly skips the lookup.
	 */
	private void resolve() throws CryptException {
		if (algorithm != null) {
			return;
		}
		String name = getName();
		Digest d;
		// Names must match exactly; any other signature algorithm is refused.
		if (name.equals("md2WithRSAEncryption")) {
			algorithm = new RSA();
			d = new MD2();
		} else if (name.equals("md5WithRSAEncryption")) {
			algorithm = new RSA();
			d = new MD5();
		} else if (name.equals("sha1WithRSAEncryption")) {
			algorithm = new RSA();
			d = new SHA1();
		} else if (name.equals("dsaWithSHA1")) {
			algorithm = new DSA();
			d = new SHA1();
		} else {
			throw new CryptException("Unsupported signature algorithm " + name);
		}
		digest = new DigestOutputStream(d);
	}
}
