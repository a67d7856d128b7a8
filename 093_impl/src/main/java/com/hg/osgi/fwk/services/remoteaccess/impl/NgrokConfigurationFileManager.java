package com.hg.osgi.fwk.services.remoteaccess.impl;

import com.google.common.base.Strings;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationException;
import com.hg.osgi.fwk.services.remoteaccess.exception.RemoteAccessConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class NgrokConfigurationFileManager.
 */
public class NgrokConfigurationFileManager {

	/** The logger. */
	private static Logger LOGGER = LoggerFactory.getLogger(NgrokConfigurationFileManager.class);

	/** The Constant CHARSET_NAME. */
	private static final String CHARSET_NAME = "UTF-8";

	/** The Constant DELIMITER. */
	private static final String DELIMITER = "\\A";

	/** The file utils. */
	private FileUtils fileUtils;

	/**
	 * Instantiates a new ngrok configuration file manager.
	 *
	 * @param fileUtils
	 *            the file utils
	 */
	public NgrokConfigurationFileManager(final FileUtils fileUtils) {
		this.fileUtils = fileUtils;
	}

	/**
	 * Write configuration file.
	 *
	 * @param pathToConfigurationFile
	 *            the path to configuration file
	 * @param dataPath
	 *            the data path
	 * @param properties
	 *            the properties
	 * @throws RemoteAccessConfigurationException
	 *             the remote access configuration exception
	 */
	public void writeConfigurationFile(final String pathToConfigurationFile, final URL dataPath,
			final Map<String, String> properties) throws RemoteAccessConfigurationException {
		try (InputStream is = dataPath.openStream()) {
			try (Scanner scanner = new Scanner(is, CHARSET_NAME)) {
				// The "\A" delimiter matches only at the start of input, so next() returns the
				// whole template as one token; an empty template makes next() throw
				// NoSuchElementException rather than IOException.
				String parsableFileContent = scanner.useDelimiter(DELIMITER).next();
				// With a null or empty map the template is written out unchanged.
				if (!CollectionUtils.isMapNullOrEmpty(properties)) {
					for (Map.Entry<String, String> entry : properties.entrySet()) {
						// Each key replaces every "{#key}" placeholder, e.g. key "port" with value
						// 4040 turns "{#port}" into "4040"; a null value becomes an empty string
						// and placeholders with no key stay as written.
						parsableFileContent = parsableFileContent.replace("{#" + entry.getKey() + "}",
								Strings.nullToEmpty(entry.getValue()));
					}
				}
				writeDataToFile(pathToConfigurationFile, parsableFileContent);
			}
		} catch (IOException e) {
			LOGGER.error("An error occured while trying to write Daemon configuration file.", e);
			// I/O failures reading the template are wrapped with the same UPDATE_ERROR code used
			// for write failures.
			throw new RemoteAccessConfigurationException(e, RemoteAccessConfigurationExceptionCode.UPDATE_ERROR);
		}
	}

	/**
	 * Write data to file.
	 *
	 * @param pathToConfigurationFile
	 *            the path to configuration file
	 * @param parsableFileContent
	 *            the parsable file content
	 * @throws RemoteAccessConfigurationException
	 *             the remote access configuration exception
	 */
	private void writeDataToFile(final String pathToConfigurationFile, final String parsableFileContent)
			throws RemoteAccessConfigurationException {
		File destinationFile = new File(pathToConfigurationFile);
		try {
			// The whole file is written from the substituted content in one call.
			fileUtils.writeStringToFile(destinationFile, parsableFileContent);
		} catch (IOException e) {
			LOGGER.error("An error occured while trying to write Daemon configuration file.", e);
			throw new RemoteAccessConfigurationException(e, RemoteAccessConfigurationExceptionCode.UPDATE_ERROR);
		}
	}

}
