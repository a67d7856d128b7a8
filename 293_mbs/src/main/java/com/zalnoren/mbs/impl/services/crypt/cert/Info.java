package com.zalnoren.mbs.impl.services.crypt.cert;

/**
 * The parts of a distinguished name as a certificate shows them: {@link #info} holds one value per
 * attribute of {@link #KEYS} (null when absent), e.g. info[5] is the common name.
 */
public class Info {

	/** The attribute of each slot of {@link #info}. */
	static final String[] KEYS = {"C", "ST", "L", "O", "OU", "CN", "E", "DC"};

	/** The attribute values, in the order of {@link #KEYS}. */
	public String[] info;

	public Info() {
		info = new String[KEYS.length];
	}

	/**
	 * The array is kept as given, not copied. It may differ in length from KEYS; getInfo prints
	 * only the indexes both share.
	 */
	public Info(String[] info) {
		this.info = info;
	}

	/**
	 * One "KEY = value" line per present attribute.
	 */
	public String getInfo() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < info.length && i < KEYS.length; i++) {
			if (info[i] != null) {
				sb.append(KEYS[i]).append(" = ").append(info[i]).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * nBlocks is unused here; SubjectInfo uses it for the public key.
	 */
	public String toString(int nBlocks) {
		return getInfo();
	}
}
