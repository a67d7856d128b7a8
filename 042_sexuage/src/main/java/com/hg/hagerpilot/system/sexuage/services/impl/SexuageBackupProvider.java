/*
 * Writes the device model, taken from the model.name system property or defaulting to TJA670, into
 * a Sexuage.txt entry of a zip backup. On restore it reads that entry back and decides whether a
 * backup from that model may be restored onto the current model. Restore first rejects a null
 * stream or a data version other than currentDataVersion, then compares the models through
 * checkIfIsPossibleToRestore, which throws IllegalSexuageException when the restore is refused.
 * Writing and reading the zip entry go through AbstractBackupProvider helpers.
 */
package com.hg.hagerpilot.system.sexuage.services.impl;

import com.google.common.base.Strings;
import com.hg.hagerpilot.system.sexuage.exceptions.IllegalSexuageException;
import com.hg.hagerpilot.utils.services.backup.impl.AbstractBackupProvider;
import com.zalnoren.mbs.services.backup.BackupProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sexuage Backup Provider implementation. Add to/Get from the zipInputStream a
 * property with the sexuage.
 * 
 */
@Component(service = BackupProvider.class, property = { "service.ranking:Integer=" + Integer.MAX_VALUE, })
public class SexuageBackupProvider extends AbstractBackupProvider {

	private static final String TJA470_VALUE = "TJA470";
	private static final String TJA670_VALUE = "TJA670";
	// Used both when writing and when the current property is missing, so an unset property counts
	// as TJA670 on either side.
	private static final String DEFAULT_SEXUAGE = TJA670_VALUE;
	private static final String SEXUAGE_FILENAME = "Sexuage.txt";
	private static final String PROPERTY_MODEL_NAME = "model.name";

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	// Restore accepts only this exact string, and getDataVersion returns it.
	private String currentDataVersion = "1.0.0";

	@Override
	public void backup(OutputStream out) throws Exception {
		logger.info("Sexuage Backup starting.");

		// Closing the zip stream at the end of the try block also closes the caller's out stream.
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(out)) {
			addZipEntrySexuage(zipOutputStream);
		}

		logger.info("Sexuage Backup finished.");
	}

	/*
	 * Adding to the zipFile the actual sexuage
	 */
	private void addZipEntrySexuage(ZipOutputStream zipOutputStream) throws IOException {
		String sexuage = System.getProperty(PROPERTY_MODEL_NAME);
		// A null or empty property falls back to the default, so an unset property writes
		// "TJA670".
		String contentSexuage = !Strings.isNullOrEmpty(sexuage) ? sexuage : DEFAULT_SEXUAGE;
		addZipEntry(zipOutputStream, SEXUAGE_FILENAME, contentSexuage.getBytes());
	}

	@Override
	public boolean restore(InputStream in, String dataVersion) throws Exception {

		logger.info("Sexuage restore starting.");

		if (in == null) {
			throw new IllegalArgumentException("InputStream for validate sexuage is null.");
		}

		// A version such as "1.0.1", or null, throws before any zip content is read.
		if (dataVersion == null || !dataVersion.equals(currentDataVersion)) {
			throw new IllegalArgumentException("Version backup is invalid.");
		}

		String currentSexuage = System.getProperty(PROPERTY_MODEL_NAME);

		if (Strings.isNullOrEmpty(currentSexuage)) {
			currentSexuage = DEFAULT_SEXUAGE;
		}

		/*
		 * The sexuage information is in the Sexuage.txt entry of the zip file from
		 * the backup resource
		 */
		ZipInputStream zipInputStream = new ZipInputStream(in);
		String sexuageInResource = getSexuage(zipInputStream);
		logger.info("Sexuage in resource is " + sexuageInResource);
		// A refused restore throws instead of returning false, so this method returns true only
		// when the restore is allowed.
		checkIfIsPossibleToRestore(currentSexuage, sexuageInResource);

		logger.info("Sexuage restore finished.");
		return true;
	}

	/*
	 * Check if with the current sexuage and the sexuage of the resource to restore,
	 * the restore are allowed
	 */
	private void checkIfIsPossibleToRestore(String currentValue, String resourceValue) throws IllegalSexuageException {

		boolean isPossible = false;

		// Any current model other than these two leaves isPossible false, so the restore is
		// refused.
		if (TJA470_VALUE.equals(currentValue)) {
			isPossible = checkIfIsPossibleToRestoreOn470(resourceValue);
		} else if (TJA670_VALUE.equals(currentValue)) {
			isPossible = checkIfIsPossibleToRestoreOn670(resourceValue);
		}

		if (!isPossible) {
			String message = String.format("Restoration impossible. Current model: %s. Resource model: %s.",
					currentValue, resourceValue);
			throw new IllegalSexuageException(message);
		}
	}

	// A TJA470 accepts backups from either model.
	private boolean checkIfIsPossibleToRestoreOn470(String resourceValue) {
		return TJA470_VALUE.equals(resourceValue) || TJA670_VALUE.equals(resourceValue);
	}

	// A TJA670 accepts only TJA670 backups. For example, a current TJA670 with a TJA470 resource
	// gives false, and the restore throws.
	private boolean checkIfIsPossibleToRestoreOn670(String resourceValue) {
		return TJA670_VALUE.equals(resourceValue);
	}

	/*
	 * Get the sexuage from the zipInputStream of the resource, from the sexuage
	 * file
	 */
	private String getSexuage(ZipInputStream zipInputStream) throws IOException {
		// The comparisons use exact equals, so any value other than the two model strings,
		// including null, fails the checks.
		return getContentZipEntry(zipInputStream, SEXUAGE_FILENAME);
	}

	@Override
	public String getDataVersion() {
		return currentDataVersion;
	}
}
