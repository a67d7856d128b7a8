package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.crypt.asn.ASN;
import com.zalnoren.mbs.crypt.asn.ASNObj;
import com.zalnoren.mbs.impl.services.crypt.dsa.DSAPublicKey;
import com.zalnoren.mbs.impl.services.crypt.rsa.RSAPublicKey;
import com.zalnoren.mbs.services.crypt.CryptException;
import com.zalnoren.mbs.services.crypt.PublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the ASN.1 structures of X.509 certificates: names, subject public key infos and
 * algorithm identifiers.
 */
public final class ASNStructs {

	/** The name attributes known by their short names (keys of {@link ASNObj#OID}). */
	static final String[] NAME_KEYS = {"CN", "C", "L", "ST", "STREET", "O", "OU", "E", "UID", "DC"};

	private ASNStructs() {
	}

	/**
	 * Fills info from the content of a Name (a sequence of relative distinguished names); an
	 * attribute that appears more than once gets its values joined by ", ".
	 */
	public static void readName(Info info, byte[] name) throws CryptException {
		List<String[]> attributes = attributes(name);
		for (String[] attribute : attributes) {
			// Info.KEYS has no slot for STREET, UID or a dotted identifier, so readName drops
			// those attributes.
			for (int i = 0; i < Info.KEYS.length; i++) {
				if (Info.KEYS[i].equals(attribute[0])) {
					// Repeated attributes are joined in encoded order: OU=a then OU=b gives "a,
					// b".
					info.info[i] = info.info[i] == null ? attribute[1] : info.info[i] + ", " + attribute[1];
				}
			}
		}
	}

	/**
	 * Reads the subject's public key (RSA or DSA) from the content of a SubjectPublicKeyInfo.
	 */
	public static void readPKI(SubjectInfo info, byte[] pki) throws CryptException {
		ASNObj[] parts = ASN.decode(pki);
		// parts[0] is the AlgorithmIdentifier, and its first element is the algorithm's object
		// identifier.
		int[] algorithm = (int[]) ASN.decode((byte[]) parts[0].value)[0].value;
		PublicKey key;
		if (Arrays.equals(algorithm, ASNObj.OID.get("rsaEncryption"))) {
			key = new RSAPublicKey();
		} else if (Arrays.equals(algorithm, ASNObj.OID.get("dsaEncryption"))) {
			key = new DSAPublicKey();
		} else {
			throw new CryptException("Unsupported public key algorithm " + dotted(algorithm));
		}
		try {
			// The key parses the whole SubjectPublicKeyInfo, not just the key bits. An IOException
			// is passed on with its message only.
			key.fromASNForm(pki);
		} catch (IOException e) {
			throw new CryptException(e.getMessage());
		}
		info.publicKey = key;
	}

	/**
	 * The AlgorithmIdentifier (OID and NULL parameters) of the named algorithm, e.g. "sha1".
	 */
	public static byte[] makeAI(String name) throws CryptException {
		int[] oid = ASNObj.OID.get(name);
		if (oid == null) {
			throw new CryptException("Unknown algorithm " + name);
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// ASN.1 tags: 6 is OBJECT IDENTIFIER, 5 is NULL and 48 (0x30) is SEQUENCE.
		byte[] id = ASN.code((byte) 6, oid);
		byte[] nul = ASN.code((byte) 5, null);
		content.write(id, 0, id.length);
		content.write(nul, 0, nul.length);
		return ASN.code((byte) 48, content.toByteArray());
	}

	/**
	 * The {key, value} pairs of a Name's content in their encoded order; a key is the attribute's
	 * short name, or its dotted object identifier when it has none.
	 */
	static List<String[]> attributes(byte[] name) throws CryptException {
		List<String[]> result = new ArrayList<String[]>();
		ASNObj[] rdns = ASN.decode(name);
		for (ASNObj rdn : rdns) {
			ASNObj[] pairs = ASN.decode((byte[]) rdn.value);
			for (ASNObj pair : pairs) {
				ASNObj[] typeAndValue = ASN.decode((byte[]) pair.value);
				int[] type = (int[]) typeAndValue[0].value;
				Object value = typeAndValue[1].value;
				// Byte values become '#' followed by lowercase hex, e.g. bytes 0x0A, 0xFF give
				// "#0aff"; other values use String.valueOf.
				result.add(new String[] {keyOf(type), value instanceof byte[] ? hex((byte[]) value) : String.valueOf(value)});
			}
		}
		return result;
	}

	private static String keyOf(int[] type) {
		// The first matching short name wins. An identifier with no short name in NAME_KEYS falls
		// back to dotted form, e.g. "1.2.3".
		for (String key : NAME_KEYS) {
			if (Arrays.equals(type, ASNObj.OID.get(key))) {
				return key;
			}
		}
		return dotted(type);
	}

	static String dotted(int[] oid) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < oid.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(oid[i]);
		}
		return sb.toString();
	}

	private static String hex(byte[] bytes) {
		StringBuffer sb = new StringBuffer("#");
		for (byte b : bytes) {
			// The shift and mask take each half-byte as unsigned, so a negative byte still gives
			// two digits: -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
