package com.zalnoren.mbs.crypt.asn;

import java.util.Hashtable;

/**
 * One decoded ASN.1 element: its tag byte and its value (see {@link ASN#decode(byte[])} for the
 * value types). {@link #OID} names the object identifiers the crypt services know.
 */
public class ASNObj {

	/**
	 * Object identifiers by name: key and signature algorithms, digests, name attributes and
	 * certificate extensions.
	 */
	public static final Hashtable<String, int[]> OID = new Hashtable<String, int[]>();

	static {
		// key algorithms
		OID.put("rsaEncryption", new int[] {1, 2, 840, 113549, 1, 1, 1});
		OID.put("dsaEncryption", new int[] {1, 2, 840, 10040, 4, 1});
		// signature algorithms
		OID.put("md2WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 2});
		OID.put("md5WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 4});
		OID.put("sha1WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 5});
		OID.put("sha256WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 11});
		OID.put("sha384WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 12});
		OID.put("sha512WithRSAEncryption", new int[] {1, 2, 840, 113549, 1, 1, 13});
		OID.put("dsaWithSHA1", new int[] {1, 2, 840, 10040, 4, 3});
		// digests
		OID.put("md2", new int[] {1, 2, 840, 113549, 2, 2});
		OID.put("md5", new int[] {1, 2, 840, 113549, 2, 5});
		OID.put("sha1", new int[] {1, 3, 14, 3, 2, 26});
		// name attributes
		OID.put("CN", new int[] {2, 5, 4, 3});
		OID.put("C", new int[] {2, 5, 4, 6});
		OID.put("L", new int[] {2, 5, 4, 7});
		OID.put("ST", new int[] {2, 5, 4, 8});
		OID.put("STREET", new int[] {2, 5, 4, 9});
		OID.put("O", new int[] {2, 5, 4, 10});
		OID.put("OU", new int[] {2, 5, 4, 11});
		OID.put("E", new int[] {1, 2, 840, 113549, 1, 9, 1});
		OID.put("UID", new int[] {0, 9, 2342, 19200300, 100, 1, 1});
		OID.put("DC", new int[] {0, 9, 2342, 19200300, 100, 1, 25});
		// certificate extensions
		OID.put("subjectKeyIdentifier", new int[] {2, 5, 29, 14});
		OID.put("keyUsage", new int[] {2, 5, 29, 15});
		OID.put("privateKeyUsagePeriod", new int[] {2, 5, 29, 16});
		OID.put("subjectAltName", new int[] {2, 5, 29, 17});
		OID.put("issuerAltName", new int[] {2, 5, 29, 18});
		OID.put("basicConstraints", new int[] {2, 5, 29, 19});
		OID.put("nameConstraints", new int[] {2, 5, 29, 30});
		OID.put("cRLDistributionPoints", new int[] {2, 5, 29, 31});
		OID.put("certificatePolicies", new int[] {2, 5, 29, 32});
		OID.put("authorityKeyIdentifier", new int[] {2, 5, 29, 35});
		OID.put("extKeyUsage", new int[] {2, 5, 29, 37});
		OID.put("authorityInfoAccess", new int[] {1, 3, 6, 1, 5, 5, 7, 1, 1});
	}

	/** The tag byte (0..255), e.g. 2 for INTEGER, 48 for SEQUENCE. */
	public int tag;

	/** The decoded value. */
	public Object value;

	public ASNObj(int tag, Object value) {
		this.tag = tag;
		this.value = value;
	}
}
