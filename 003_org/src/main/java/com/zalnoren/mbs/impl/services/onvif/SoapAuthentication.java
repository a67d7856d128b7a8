package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

/**
 * The SOAP-level credentials of a device: a WS-Security UsernameToken with a password digest
 * (Base64 of SHA-1 over nonce, creation time and password), or none when the device is reached
 * through TLS client authentication (made without user name).
 */
public class SoapAuthentication {

	private static final SecureRandom RANDOM = new SecureRandom();

	String username;
	String password;

	/** Credentials of a device that authenticates by TLS client certificate. */
	public SoapAuthentication() {
	}

	public SoapAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public boolean isTLSAuth() {
		// Only a null user name counts; a user name with a null password still sends a token,
		// digested with an empty password.
		return username == null;
	}

	/**
	 * Appends the Security header; the Header element is opened and closed here unless the caller
	 * says it is open already.
	 */
	public void addAuthentication(StringBuilder builder, boolean headerOpen) {
		// A fresh nonce and time for each call give each message a distinct digest; 16 bytes are
		// 24 Base64 characters.
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		// SimpleDateFormat is not thread-safe, so one per call; the literal 'Z' is right only
		// because the zone is UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String created = format.format(new Date());
		String digest;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// Nonce, then creation time, then password; the same created string goes into
			// wsu:Created, or the digest will not match.
			sha1.update(nonce);
			sha1.update(created.getBytes(StandardCharsets.UTF_8));
			sha1.update((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
			digest = Base64.getEncoder().encodeToString(sha1.digest());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-1.
			throw new IllegalStateException(e);
		}
		if (!headerOpen) {
			builder.append("<env:Header>");
		}
		builder.append("<wsse:Security env:mustUnderstand=\"true\"><wsse:UsernameToken><wsse:Username>")
				.append(escape(username))
				.append("</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">")
				.append(digest)
				.append("</wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">")
				.append(Base64.getEncoder().encodeToString(nonce))
				.append("</wsse:Nonce><wsu:Created>").append(created)
				.append("</wsu:Created></wsse:UsernameToken></wsse:Security>");
		if (!headerOpen) {
			builder.append("</env:Header>");
		}
	}

	private static String escape(String s) {
		// Escapes &, < and >, enough for element text; a null name gives an empty element.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void writeObject(OutputStream os) throws IOException {
		// The field order is the stored format and must match readObject, which does not read
		// databaseVersion.
		PDataStream.writeString(username, os);
		PDataStream.writeString(password, os);
	}

	public void readObject(InputStream is, int databaseVersion) throws IOException {
		username = PDataStream.readString(is);
		password = PDataStream.readString(is);
	}
}
