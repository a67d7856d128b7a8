package com.ge.dspmicro.machineadapter.opcua.impl.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class OPCUASecurityUtil {

	/**
	 * Loads an OPCUA keystore.
	 * 
	 * @param keystorePath keystore file name
	 * @param keystorePass keystore file password
	 * @param keystoreType keystore file type
	 * @return loaded keystore
	 */
	public static KeyStore loadKeyStore(String keystorePath, char[] keystorePass, String keystoreType)
			throws OPCUASecurityException {
		KeyStore opcUaKeyStore = null;

		// Try-with-resources closes the stream on every path, including when a load fails.
		try (FileInputStream keystoreIS = new FileInputStream(keystorePath)) {
			opcUaKeyStore = KeyStore.getInstance(keystoreType);
			// A null password loads the store without an integrity check, as KeyStore.load allows.
			opcUaKeyStore.load(keystoreIS, keystorePass);
		} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			// All four failure kinds, including a missing file, are wrapped in one exception, with
			// the original kept as the cause.
			throw new OPCUASecurityException(Messages.getString("OPCUASecurityUtil.error_loading_keystore"), e); //$NON-NLS-1$
		}

		return opcUaKeyStore;
	}
}
