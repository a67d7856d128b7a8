package com.zalnoren.mbs.impl.services.crypt.cert;

import com.zalnoren.mbs.services.crypt.PublicKey;

/**
 * The subject of a certificate: its name and its public key.
 */
public class SubjectInfo extends Info {

	/** The subject's public key; null until read. */
	public PublicKey publicKey;

	/**
	 * publicKey stays null until readPKI or the second constructor sets it.
	 */
	public SubjectInfo() {
	}

	public SubjectInfo(String[] info, PublicKey publicKey) {
		super(info);
		this.publicKey = publicKey;
	}

	/**
	 * The name lines followed by the public key, whose numbers are printed in groups per line
	 * (nBlocks).
	 */
	public String toString(int nBlocks) {
		return getInfo() + (publicKey != null ? publicKey.toString(nBlocks) : "PublicKey : null");
	}
}
