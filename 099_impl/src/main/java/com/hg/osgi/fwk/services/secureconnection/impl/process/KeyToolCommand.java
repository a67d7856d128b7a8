package com.hg.osgi.fwk.services.secureconnection.impl.process;

import com.hg.osgi.fwk.services.secureconnection.CertificateData;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>KeyToolCommand</code> launch a new java native process to run
 * the Java Keytool command.</br>
 * <i>Keytool</i> is a key and certificate management utility. It enables users
 * to administer their public/private key pairs and associated certificates
 * for use in self-authentication. It also allows users to cache the public keys
 * (in the form of certificates) of their communicating peers.
 * 
 *
 */
public class KeyToolCommand {
	
	private Logger logger = LoggerFactory.getLogger (KeyToolCommand.class);
	
	// Keytool command constants
	private static final String KEYTOOL_PROCESS_NAME = "keytool";
	private static final String KEYTOOL_GENKEY_ARG = "-genkey";
	private static final String KEYTOOL_NOPROMPT_ARG = "-noprompt";
	private static final String KEYTOOL_KEYALG_ARG = "-keyalg";
	private static final String KEYTOOL_KEYALG_VAL = "RSA";
	private static final String KEYTOOL_VALIDITY_ARG = "-validity";
	private static final String KEYTOOL_KEYSIZE_ARG = "-keysize";
	private static final String KEYTOOL_KEYSIZE_VAL = "2048";
	private static final String KEYTOOL_ALIAS_ARG = "-alias";
	private static final String KEYTOOL_DNAME_ARG = "-dname";
	private static final String KEYTOOL_DNAME_VAL = "CN=%s, O=%s, OU=%s";
	private static final String KEYTOOL_STOREPATH_ARG = "-keystore";
	// The passwords are handed over in the environment of keytool, not in its argument list.
	private static final String KEYTOOL_STOREPASS_ARG = "-storepass:env";
	private static final String KEYTOOL_STOREPASS_ENV = "KEYTOOL_STOREPASS";
	private static final String KEYTOOL_KEYPASS_ARG = "-keypass:env";
	private static final String KEYTOOL_KEYPASS_ENV = "KEYTOOL_KEYPASS";
	private static final String KEYTOOL_STORETYPE_ARG = "-storetype";
	private static final String KEYTOOL_STORETYPE_VAL = "pkcs12";
	private static final String KEYTOOL_EXPORT_ARG = "-export";
	private static final String KEYTOOL_RFC_ARG = "-rfc";
	private static final String KEYTOOL_VERBOSE_ARG = "-v";
	private static final String KEYTOOL_LIST_ARG = "-list";
	
	// The program will wait for the end of the process during PROCESS_MAX_DURATION, 
	// it will verify the end of the program every PROCESS_PERIOD_CHECK milliseconds.
	// After the process is terminated, 
	// the program will wait again for PROCESS_JOIN_DELAY milliseconds.
	private static final int PROCESS_MAX_DURATION = 60000;
	private static final int PROCESS_PERIOD_CHECK = 500;
	private static final long PROCESS_JOIN_DELAY = 1000;
	
	private EventAdmin eventAdmin;
	private String pathToKeytool;
	
	public KeyToolCommand (EventAdmin eventAdmin, String pathToKeytool) {
		this.eventAdmin = eventAdmin;
		// A null or empty path falls back to plain "keytool", which must then be found on the
		// system path.
		if (pathToKeytool != null && !pathToKeytool.isEmpty()) {
			this.pathToKeytool = pathToKeytool ;
		} else {
			this.pathToKeytool = KEYTOOL_PROCESS_NAME ;
		}
	}
	
	/**
	 * Runs keytool command on new java native process.
	 * This method is synchronized so that only one keytool generation runs at a time.
	 * It also removes keystore if it exists.
	 * 
	 * @param certificateData the certificate properties.
	 * @param validityDuration the certificate duration.
	 * @param certificateAlias the certificate alias.
	 * @param keyStorePath default keystore access path.
	 * @param keystorePass keystore password.
	 * @param certificatePass certificate password.
	 */
	public synchronized void executeKeyToolCommand (CertificateData certificateData, int validityDuration, String certificateAlias, 
			String keyStorePath, String keystorePass, String certificatePass) {
	
		// Any existing keystore is deleted first, which also posts the DELETED event, before the
		// GENERATED event below.
		removeKeystoreIfNecessary (keyStorePath) ;

		// A failure to create the folder is only logged; keytool still runs and the GENERATED
		// event is still posted.
		createKeystoreFolder (keyStorePath);
		
		logger.debug ("KeyToolCommand: create a new keystore and certificate, this action can take 10s.");
		// GENERATED is only posted when keytool ended successfully.
		boolean generated = runKeytoolCommand ( new String[] {
					pathToKeytool,
					KEYTOOL_GENKEY_ARG,
					KEYTOOL_NOPROMPT_ARG,
					KEYTOOL_KEYALG_ARG, KEYTOOL_KEYALG_VAL,
					KEYTOOL_VALIDITY_ARG,  String.valueOf (validityDuration),
					KEYTOOL_KEYSIZE_ARG, KEYTOOL_KEYSIZE_VAL,
					KEYTOOL_ALIAS_ARG, certificateAlias,
					KEYTOOL_DNAME_ARG, String.format(KEYTOOL_DNAME_VAL, certificateData.getCommonName(), 
							certificateData.getOrganization(), certificateData.getOrganizationUnit()),
					KEYTOOL_STOREPATH_ARG, keyStorePath,
					KEYTOOL_STOREPASS_ARG, KEYTOOL_STOREPASS_ENV,
					KEYTOOL_KEYPASS_ARG, KEYTOOL_KEYPASS_ENV,
					KEYTOOL_STORETYPE_ARG, KEYTOOL_STORETYPE_VAL
				}, getEnvironment(keystorePass, certificatePass), null);
		
		if (generated) {
			eventAdmin.postEvent(new Event("com/hg/osgi/fwk/services/securemanagemnt/CertificateEvent/GENERATED", (Map<String, Object>) null));
		}
	}
	
	/**
	 * Runs keytool command to retrieve the public key.
	 * 
	 * @param keyStorePath keystore path access.
	 * @param keystorePass keystore password.
	 * @param certificateAlias certificate alias.
	 * 
	 * @return the <code>String</code> that contain the exported certificate in PEM format if the process end successfully, else it returns null;
	 */
	public String getPublicKey(String keyStorePath, String keystorePass, String certificateAlias) {
		logger.debug ("KeyToolCommand: try to get the certificate public key.");
		return runKeyToolCommandWithResult(keyStorePath, new String[] {
				pathToKeytool,
				KEYTOOL_EXPORT_ARG,
				KEYTOOL_NOPROMPT_ARG,
				KEYTOOL_ALIAS_ARG, certificateAlias,
				KEYTOOL_STOREPATH_ARG, keyStorePath,	
				KEYTOOL_STOREPASS_ARG, KEYTOOL_STOREPASS_ENV,
				KEYTOOL_STORETYPE_ARG, KEYTOOL_STORETYPE_VAL,
				KEYTOOL_RFC_ARG
			}, getEnvironment(keystorePass, null), new PublicKeyProcessCallback());	
	}
	
	/**
	 * Runs keytool command to retrieve the certificate data.
	 * 
	 * @param keyStorePath keystore path access.
	 * @param keystorePass keystore password.
	 * @param certificateAlias certificate alias.
	 * 
	 * @return the {@link CertificateData} filled by the process, if the process end successfully, else it returns null;
	 */
	public CertificateData getCertificateData(String keyStorePath, String keystorePass, String certificateAlias) {
		logger.debug ("KeyToolCommand: try to get the certificate data.");
		return runKeyToolCommandWithResult(keyStorePath, new String[] {
				pathToKeytool,
				KEYTOOL_VERBOSE_ARG,
				KEYTOOL_LIST_ARG,
				KEYTOOL_ALIAS_ARG, certificateAlias,
				KEYTOOL_STOREPATH_ARG, keyStorePath,	
				KEYTOOL_STOREPASS_ARG, KEYTOOL_STOREPASS_ENV,
				KEYTOOL_STORETYPE_ARG, KEYTOOL_STORETYPE_VAL
			}, getEnvironment(keystorePass, null), new CertificateDataProcessCallback());			
	}
	
	/**
	 * Executes the keytool process and gets the result of the {@link ProcessCallbackProcessor}.
	 */
	private <T> T runKeyToolCommandWithResult(String keyStorePath, String[] args, String[] env, ProcessCallbackProcessor<T> callback) {
		T res = null;
		// When the keystore file is missing, null is returned without starting keytool.
		if (isKeystoreAvailable(keyStorePath)) {
			boolean runRes = runKeytoolCommand(args, env, callback);
			// true means the wait finished without exception and keytool exited with code 0.
			if (runRes) {
				res = callback.getResult();
			}
		}
		return res;
	}
	
	/**
	 * Check if the keystore is available or not.
	 * 
	 * @return <code>True</code> if the keystore is available, else <code>false</code>.
	 */
	public boolean isKeystoreAvailable(String keyStorePath) {
		return Files.exists(Paths.get(keyStorePath));
	}
	
	/**
	 * Remove the keyStore access path and post the certificate deletion event.
	 * 
	 * @param keystorePath absolute path to keystore.
	 */
	public void removeKeyStore(String keystorePath) {
		logger.debug ("KeyToolCommand: remove keystore: " + keystorePath );
		Path path = Paths.get(keystorePath);
		
		try {
			// Files.delete throws if the path is missing; this is caught and logged, and no
			// DELETED event is posted then.
			Files.delete (path);
			eventAdmin.postEvent (new Event("com/hg/osgi/fwk/services/securemanagemnt/CertificateEvent/DELETED", (Map<String, Object>) null));
		} catch (IOException e) {
			logger.error ("KeyToolCommand: an error occured while trying to remove keystore", e);
		}
	}
	
	/**
	 * Runs the keytool program in a new process.
	 * The method waits for the process to end. 
	 * The keytool can take some time to finish, after about maximum 60 seconds,
	 * the program stops the process forcefully.
	 * If the keytool process ends or an error occures, we destroy the process.
	 * 
	 * @param parameters list of process parameters.
	 * @param env the environment of the process, as "name=value" entries.
	 */
	private <T> boolean runKeytoolCommand (String[] parameters, String[] env, ProcessCallbackProcessor<T> callback) {
		boolean res = false;
		MonitoredProcess keytoolProcess = null;
		try {	
			// The callback may be null, as in the generation call, so output is then not
			// collected.
			keytoolProcess = new TerminalMonitoredProcess (parameters, env, 300, true, callback);
			keytoolProcess.waitFor (PROCESS_MAX_DURATION, PROCESS_PERIOD_CHECK, PROCESS_JOIN_DELAY);
			// Reached once waitFor returns; the exit code is checked in the finally block.
			res = true;
		} catch (IOException | InterruptedException e) {
			logger.error ("KeyToolCommand, an error occured while trying to run the keytool command.", e);
		} finally {
			if (keytoolProcess != null) {
				// The process is always destroyed, even after a normal end, with a 1000 ms limit;
				// a non-zero exit value marks the run as failed.
				int exitValue = keytoolProcess.destroy (1000);
				res = res && exitValue == 0;
				logger.debug ("KeyToolCommand, keytool process destroyed with exitValue: {0}.", exitValue);
			}
			keytoolProcess = null ;
		}
		return res;
	}
	
	/**
	 * Gets the environment of this program with the keystore password and, if given, the key
	 * password added, for the keytool process.
	 */
	private static String[] getEnvironment (String keystorePass, String certificatePass) {
		Map<String, String> env = new HashMap<String, String>(System.getenv());
		env.put(KEYTOOL_STOREPASS_ENV, keystorePass);
		if (certificatePass != null) {
			env.put(KEYTOOL_KEYPASS_ENV, certificatePass);
		}
		String[] result = new String[env.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : env.entrySet()) {
			result[i++] = entry.getKey() + "=" + entry.getValue();
		}
		return result;
	}
	
	/**
	 * Checks if the keystore already exists, if yes we remove it.
	 * 
	 * @param keyStorePath absolute path to keystore.
	 */
	private void removeKeystoreIfNecessary (String keyStorePath) {
		logger.debug ("KeyToolCommand, checks if there is already a keystore.");
		Path path = Paths.get(keyStorePath);
		if (Files.exists(path)) {
			removeKeyStore (keyStorePath) ;
		}
	}
	
	/**
	 * Checks if the keystore directory exists, if not we create it.
	 * 
	 * @param keyStorePath absolute path to keystore.
	 */
	private void createKeystoreFolder (String keyStorePath) {
		logger.debug ("KeyToolCommand, checks if keystore folder exists, otherwise create it.");
		Path path = Paths.get(keyStorePath);
		Path folder = path.getParent();
		// A bare file name has no parent, so folder is null and Files.exists throws
		// NullPointerException.
		if (!Files.exists (folder)) {
			try {
				Files.createDirectories (folder);
			} catch (IOException e) {
				logger.error ("KeyToolCommand, an error occured while trying to create keystore directory", e);
			}
		}
	}
	
}
