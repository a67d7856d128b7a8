/*
 * Supplies gateway login credentials as an immediate OSGi component. On activation it reads the
 * serial number from a one-line file. It then runs mmc to read one block of the eMMC RPMB device
 * and hashes the last output line into a password. getCredentials packs both values with writeUTF.
 * When enabled, the password is also written to the shared properties through PropertyUtils and
 * removed again on deactivation.
 */
package com.hg.osgi.fwk.cloud.rmauth;

import com.google.common.hash.Hashing;
import com.zalnoren.mprm.gateway.authentication.PRMAuthentication;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = PRMAuthentication.class)
public class CustomBasicAuthenticationDataProvider implements PRMAuthentication {

	Logger logger = LoggerFactory.getLogger(getClass());	
	

	private static final String MMC_COMMAND = "mmc";
	private static final String RPMB_COMMAND = "rpmb";
	private static final String READ_BLOCK_COMMAND = "read-block";
	private static final String PATH_COMMAND = "/dev/mmcblk0rpmb";
	private static final String ADDR_COMMAND = "0x00";
	private static final String NB_BLOCK_COMMAND = "1";
	private static final String OUTPUT_COMMAND = "-";

	/**
	 * Number of leading hex characters kept from the 64-character SHA-256 digest, which is 96 of
	 * its 256 bits.
	 */
	private static final int HASH_SIZE = 24;

	private static final String AUTH_HASH_PROP = "welvera.remote.auth.hash";
	protected static final String AUTH_HASH_ENABLED_PROP = "welvera.remote.auth.hash.enabled";

	protected static final String LOGIN_PATH_PROP = "welvera.gateway.id";
	protected static final String LOGIN_PATH_DEFAULT = "/proc/HBox-SerialNumber";

	private String serialNumber;
	private String password;

	private BundleContext bundleContext;

	@Activate
	public void activated(BundleContext bundleContext) {		

		this.bundleContext = bundleContext;
		// If the file is missing or does not hold exactly one line, serialNumber stays null and
		// getCredentials returns null.
		readGatewayId(bundleContext.getProperty(LOGIN_PATH_PROP));

		password = getSHA256(getSecret());

		String enabled = bundleContext.getProperty(AUTH_HASH_ENABLED_PROP);
		// Only the exact string "true" enables publishing, so null or "TRUE" leaves the hash
		// unpublished.
		if ("true".equals(enabled)) {
			generateHashProp(password);
		}
	}

	@Deactivate
	public void deactivate(){
		// Runs even when publishing was disabled, and the copied set is still written back.
		removeHashProp();
	}

	@Override
	public byte[] getCredentials() {
		byte[] creds = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			logger.debug("[Authentication Provider] username: " + serialNumber);
			// A null or empty value yields null rather than a partial payload.
			if (serialNumber != null && password != null && !serialNumber.isEmpty() && !password.isEmpty()) {
				// writeUTF puts a two-byte length before each string, so a 10-character ASCII
				// serial takes 12 bytes and the 24-character hex password takes 26.
				dataOut.writeUTF(serialNumber);
				dataOut.writeUTF(password);
				creds = byteOut.toByteArray();
			} else {
				logger.error("[Authentication Provider] Invalid username and/or password.");
				creds = null;
			}
		} catch (Exception e) {
			logger.error("[Authentication Provider] error while trying to get credentials.", e);
		}

		return creds;
	}

	private String getSecret() {

		TerminalMonitoredProcess process = null;

		AuthTerminalMonitoredProcessCallback callback = new AuthTerminalMonitoredProcessCallback();

		try {
			// Asks mmc to read one block from address 0x00 of the RPMB device, with "-" as the
			// output target, so the data is printed as lines that reach the callback's onOutLine.
			process = new TerminalMonitoredProcess(new String[] { MMC_COMMAND, RPMB_COMMAND, READ_BLOCK_COMMAND,
					PATH_COMMAND, ADDR_COMMAND, NB_BLOCK_COMMAND, OUTPUT_COMMAND }, 300L, true, callback);
		} catch (IOException e) {
			logger.error("CustomBasicAuthenticationDataProvider error while trying to call Terminal Monitored Process.", e);
		}
		// wait
		if (process != null) {
			try {
				// Waits up to 4000 ms. An interruption is logged, and the process is still
				// destroyed afterwards.
				process.waitFor(4000L);
			} catch (InterruptedException e) {
				logger.error("CustomBasicAuthenticationDataProvider error while trying to stop Terminal Monitored Process.", e);
			}
			int exitValue = process.destroy(1000);
			logger.debug("CustomBasicAuthenticationDataProvider Terminal Monitored Process destroyes with exit code: "
					+ exitValue);
		}
		return callback.getKey();
	}

	private String getSHA256(String key) {
		// Guava renders the digest as lowercase hex, and only its first 24 characters are kept.
		return Hashing.sha256().hashString(key, StandardCharsets.UTF_8).toString().substring(0, HASH_SIZE);
	}

	private void generateHashProp(String password) {

		// Works on a new Properties object, so the set read from the bundle context is not changed
		// in place.
		Properties newProps = getCopyOfAllProperties();
		
		newProps.setProperty(AUTH_HASH_PROP, password);
		PropertyUtils.setProperties(newProps);
		
	}

	private void removeHashProp() {

		Properties newProps = getCopyOfAllProperties();
	
		newProps.remove(AUTH_HASH_PROP);
		PropertyUtils.setProperties(newProps);

	}

	private Properties getCopyOfAllProperties() {
		Properties props = PropertyUtils.getProperties(bundleContext);
		Properties newProps = new Properties();
		// putAll copies only the entries held directly in props, not those reachable only through
		// a defaults chain.
		newProps.putAll(props);
		return newProps;
	}

	@Override
	public boolean verify(byte[] credentials) {
		return true;
	}

	private void readGatewayId(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			logger.debug("No file path in properties, use the default path.");
			filePath = LOGIN_PATH_DEFAULT;
		}
				
		Path fileP = Paths.get(filePath);
		
		if (!Files.exists(fileP)) {
			logger.error("CustomBasicAuthenticationDataProvider the gatewayId file does not exists: {}.", filePath);
			return;
		}
		
		try {
			List<String> lines = Files.readAllLines(fileP);
			// A trailing newline after the single line still counts as one line, while an empty
			// file or a second line is rejected.
			if (lines.size() == 1) {
				serialNumber = lines.get(0);
				logger.debug("The gatewayId is:{}.", serialNumber);
			} else
				logger.error("CustomBasicAuthenticationDataProvider the number of lines in the gatewayid file is not equal to 1.");
		} catch (IOException e) {
			logger.error("CustomBasicAuthenticationDataProvider an error occured while trying to read gatewayid file: " + filePath, e);
		}
	}

}
