/*
 * Tests the crypt services registered at the start by looking each one up with its type property
 * in a service filter. It covers a SHA-1 digest, reading and verifying a self-signed X.509
 * certificate, a DES encrypt and decrypt round trip, rejection of a wrong-sized DES key, and RSA
 * signing whose key pair survives an ASN.1 encode and decode. Every call goes through reflection,
 * so exceptions raised by a service are read from the cause of an InvocationTargetException.
 */
package com.zalnoren.mbs.impl.services.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import bundle.Program;

/** The crypt services (293_mbs) that CryptActivator registers at the start, used by their filters. */
public class CryptServicesTest {

	/** A self-signed certificate (sha1WithRSA) of "CN=Test Gateway, OU=Dev, O=Acme\, Inc, L=Sofia, C=BG". */
	static final String PEM = "-----BEGIN CERTIFICATE-----\n"
			+ "MIICTDCCAbWgAwIBAgIIXHM+pXd5wqAwDQYJKoZIhvcNAQEFBQAwVjELMAkGA1UE\n"
			+ "BhMCQkcxDjAMBgNVBAcTBVNvZmlhMRIwEAYDVQQKEwlBY21lLCBJbmMxDDAKBgNV\n"
			+ "BAsTA0RldjEVMBMGA1UEAxMMVGVzdCBHYXRld2F5MCAXDTI2MTIxMjE0MDcyNFoY\n"
			+ "DzIxMjYxMTE4MTQwNzI0WjBWMQswCQYDVQQGEwJCRzEOMAwGA1UEBxMFU29maWEx\n"
			+ "EjAQBgNVBAoTCUFjbWUsIEluYzEMMAoGA1UECxMDRGV2MRUwEwYDVQQDEwxUZXN0\n"
			+ "IEdhdGV3YXkwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAJfVDIZJnMZWYZsN\n"
			+ "M7ru+nVlzh689VioUMiEiOEn8ukXYqZ1WT2xd/rnWL3hIxDH5WU32zBFwQySqdyU\n"
			+ "qni4Qwk9btv5O3DEH6Ezn0PF6LLFzz9H2D3e9Y9yyIfOgdC5gSPdJIGE9LkcWIE1\n"
			+ "V4k9Pu0Vc+7H70BeOIU/t4T9Ut4RAgMBAAGjITAfMB0GA1UdDgQWBBTE/Oh8aDJn\n"
			+ "nJi2SP/dn3ZAn5/yYzANBgkqhkiG9w0BAQUFAAOBgQB02o5PgMnYYze683mjwxay\n"
			+ "KukyuCJUpr8z94UWn5zKfSms+W/uYC1WMF2RrHChJitQmb7s7s80zrMVqTAuCFdf\n"
			+ "pfLdo3RDO6xy1uI/q5x7+btKjRVtVlLAHv5urPnFvcolSUOyUVXHWvAuTBnFXbLJ\n"
			+ "gUfMT0ul6TYTVVKvAsXG+g==\n"
			+ "-----END CERTIFICATE-----\n";

	/** cert.verify(issuer): verify is overloaded, so it is looked up by its parameter type. */
	private static Object verify(final Object cert, final Object issuer) throws Exception {
		// Looking verify up with the Certificate interface as its parameter type selects the
		// overload that checks against an issuer certificate.
		final Class<?> type = Program.type("com.zalnoren.mbs.services.crypt.Certificate");
		return type.getMethod("verify", type).invoke(cert, issuer);
	}

	@Test
	public void sha1DigestOfAbc() throws Exception {
		final Object sha1 = Program.service("com.zalnoren.mbs.services.crypt.MessageDigest", "(MessageDigestType=SHA1)");
		final byte[] digest = (byte[]) Program.call(sha1, "digest", "abc".getBytes(StandardCharsets.US_ASCII));
		// new BigInteger(1, digest) reads the 20 bytes as a positive number; toString(16) would
		// drop leading zero digits, which is harmless here because the first byte is a9.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new BigInteger(1, digest).toString(16));
	}

	@Test
	public void x509FactoryReadsAndVerifiesACertificate() throws Exception {
		final Object factory = Program.service("com.zalnoren.mbs.services.crypt.CertificateFactory", "(CertificateType=X509)");
		final Object cert = Program.call(factory, "getCertificateInstance");
		// The certificate is loaded from the PEM text as US-ASCII bytes.
		Program.call(cert, "set", PEM.getBytes(StandardCharsets.US_ASCII));
		assertEquals("sha1WithRSA", Program.call(cert, "getSignatureAlgorithm"));
		assertEquals(new BigInteger("5c733ea57779c2a0", 16), Program.call(cert, "getSerialNumber"));
		final Object subject = Program.call(cert, "getSubjectName");
		// The expected subject has no spaces after commas and keeps the escaped comma in "Acme\,
		// Inc"; the Java literal doubles the backslash.
		assertEquals("CN=Test Gateway,OU=Dev,O=Acme\\, Inc,L=Sofia,C=BG", Program.call(subject, "toString", 1));
		// Self-signed, so the certificate verifies with itself as issuer.
		assertEquals(Boolean.TRUE, verify(cert, cert));

		// The same certificate with one byte of its signature changed no longer verifies.
		final byte[] der = (byte[]) Program.call(cert, "getEncoded");
		// Flips the lowest bit of the final DER byte, which lies inside the signature, leaving the
		// rest of the certificate intact.
		der[der.length - 1] ^= 1;
		// A fresh instance is used so the original certificate stays valid as the issuer.
		final Object tampered = Program.call(factory, "getCertificateInstance");
		Program.call(tampered, "set", der);
		// A bad signature is expected to produce FALSE, not an exception.
		assertEquals(Boolean.FALSE, verify(tampered, cert));
	}

	@Test
	public void desEncryptsWithChainingAndDecryptsBack() throws Exception {
		final Object des = Program.service("com.zalnoren.mbs.services.crypt.Cipher", "(CipherType=DES)");
		final byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 };
		final byte[] iv = { 8, 7, 6, 5, 4, 3, 2, 1 };
		final byte[] text = "the gateway's secret".getBytes(StandardCharsets.US_ASCII);
		// The 20-byte text comes back as 24 bytes, the next multiple of the 8-byte DES block.
		final byte[] sealed = (byte[]) Program.call(des, "crypt", text, Program.call(des, "prepareKey", key, iv, 0), -1);
		assertEquals(24, sealed.length);
		// ISO_8859_1 turns each byte into exactly one char, so the search runs over the raw
		// ciphertext.
		assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("secret"));
		// The key is prepared again from the same key and IV for decryption, and the round trip
		// must give back the original bytes.
		final byte[] opened = (byte[]) Program.call(des, "decrypt", sealed, Program.call(des, "prepareKey", key, iv, 0), -1);
		assertArrayEquals(text, opened);
	}

	@Test
	public void desRefusesAKeyOfTheWrongLength() throws Exception {
		final Object des = Program.service("com.zalnoren.mbs.services.crypt.Cipher", "(CipherType=DES)");
		try {
			// DES needs an 8-byte key; the message must report the wrong size, 7.
			Program.call(des, "prepareKey", new byte[7], null, 0);
			fail("a 7-byte key was taken");
		} catch (final InvocationTargetException e) {
			assertEquals("com.zalnoren.mbs.services.crypt.CryptException", e.getCause().getClass().getName());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("invalid key size 7"));
		}
	}

	@Test
	public void rsaKeyPairSignsAndKeepsItsAsn1Form() throws Exception {
		final Object rsa = Program.service("com.zalnoren.mbs.services.crypt.PKAlgorithm", "(PublicKeyAlgorithm=RSA)");
		final Object params = Program.call(rsa, "createParams", 64);
		final Object pair = Program.call(rsa, "createKeyPair", params);
		final Object sha1 = Program.service("com.zalnoren.mbs.services.crypt.MessageDigest", "(MessageDigestType=SHA1)");
		final byte[] message = "switch on".getBytes(StandardCharsets.US_ASCII);
		// The digest stream comes from the SHA1 service, and the same kind of stream is requested
		// again for each verify.
		final byte[] signature = (byte[]) Program.call(rsa, "sign", pair, Program.call(sha1, "getDigestStream"), message, (byte) 0);

		// Written by the ASN.1 key pair manager and read back by the algorithm, the pair still verifies.
		final Object manager = Program.type("com.zalnoren.mbs.crypt.kpm.ASNKeyPairManager").newInstance();
		final byte[] encoded = (byte[]) Program.call(manager, "encodeKeyPair", pair);
		// A DER-encoded ASN.1 structure opens with the SEQUENCE tag 0x30; the byte is widened to
		// match the int.
		assertEquals(0x30, encoded[0]);
		final Object back = Program.call(rsa, "toKeyPair", encoded);
		// publicKey is a public field on the key pair object and is read reflectively.
		final Object publicKey = back.getClass().getField("publicKey").get(back);
		assertEquals(Boolean.TRUE, Program.call(rsa, "verify", publicKey, Program.call(sha1, "getDigestStream"), message, signature, (byte) 0));
		// The same signature over a different message must fail.
		assertEquals(Boolean.FALSE, Program.call(rsa, "verify", publicKey, Program.call(sha1, "getDigestStream"),
				"switch off".getBytes(StandardCharsets.US_ASCII), signature, (byte) 0));
	}
}
