package com.hg.osgi.fwk.services.secureconnection.impl.process;

import com.hg.osgi.fwk.services.secureconnection.CertificateData;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process callback class used to handle the generated console output from the keytool command (getCertificateData()),
 * so that the certificate data to be identified in the most appropriate way.
 *
 */
public class CertificateDataProcessCallback implements ProcessCallbackProcessor<CertificateData> {
	private Logger logger = LoggerFactory.getLogger(CertificateDataProcessCallback.class);
	
	// CertificateData is filled as the process parse each line.
	CertificateData certificateData=new CertificateData();
	
	// Terminal Monitored Process line prefix constant
	private static final String OWNER = "Owner: ";
	private static final String VALIDFROM = "Valid from: ";
	private static final String UNTIL = "until: ";
	private static final String CN = "CN=";
	private static final String O = "O=";
	private static final String OU = "OU=";
	private static final String CET = "CET ";
	private static final String SHA1 = "SHA1: ";
	private static final String SHA256 = "SHA256: ";
	private static final String SERIAL_NUMBER = "Serial number: ";

	public void onClose(MonitoredProcess process) {
	}

	public void onCloseHang(MonitoredProcess process) {
	}

	/**
	 * Only the first matching prefix is handled per line, so a line containing several markers is
	 * parsed once.
	 */
	public void onOutLine(String line, TerminalMonitoredProcess process) {
		if (line.contains(OWNER)) {
			parseOwnerLine(line);
		} else if (line.contains(VALIDFROM)) {
			parseDateLine(line);
		} else if (line.contains(SHA1)) {
			parseSHA1Line(line);
		} else if (line.contains(SHA256)) {
			parseSHA256Line(line);
		} else if (line.contains(SERIAL_NUMBER)) {
			parseSerialLine(line);
		}
	}

	public void onErrLine(String line, TerminalMonitoredProcess process) {
	}

	/**
	 * Gets the certificate data from the process output line.
	 * 
	 * @return The certificate data from the process output line.
	 */
	@Override
	public CertificateData getResult() {
		return certificateData;
	}
	
	/**
	 * Parse process output line to parse  the <code>CN</code>, <code>O</code> and <code>OU</code> strings (see @CertificateData),
	 * separated by commas character.
	 * 
	 * @param ownerLine to parse.
	 */
	private void parseOwnerLine(String ownerLine) {
		String line = ownerLine.replaceFirst(OWNER, "");
		
		// Owner fields are split on commas, so a value that itself contains a comma is cut and its
		// tail ignored.
		String[] subStrings = line.split(",");
		for(int i=0; i<subStrings.length; i++) {
			String trimmedLine = subStrings[i].trim();
			if (trimmedLine.startsWith(CN)) {
				certificateData.setCommonName (getParameterContent(CN, trimmedLine));
			} else if (trimmedLine.startsWith(OU)) {
				certificateData.setOrganizationUnit (getParameterContent(OU, trimmedLine));
			} else if (trimmedLine.startsWith(O)) {
				certificateData.setOrganization (getParameterContent(O, trimmedLine));
			}
		}
		logger.debug("CertificateDataProcess: CN={0}, O={1}, OU={2}", certificateData.getCommonName(),
				certificateData.getOrganization(), certificateData.getOrganizationUnit());
	}
	
	/**
	 * Parse process output line to parse the start and stop certificate validity dates, separated by the string 'until'.
	 * 
	 * @param dateLine to parse.
	 */
	private void parseDateLine(String dateLine) {
		String line = dateLine.replaceFirst(VALIDFROM, "");
		// split takes a regular expression; "until: " has no special characters, so it splits
		// literally. Fewer than two parts makes dates[1] throw ArrayIndexOutOfBoundsException.
		String[] dates = line.split(UNTIL);
		
		// Example input after stripping: "Mon Jan 01 10:00:00 2024". The English locale is needed
		// for day and month names; a zone name other than CET stays in the text and makes parsing
		// throw.
		DateTimeFormatter fmt = DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss yyyy").withLocale(Locale.ENGLISH);
		certificateData.setValidityStart(fmt.parseDateTime(dates[0].trim().replace(CET, "")));
		certificateData.setValidityStop(fmt.parseDateTime(dates[1].trim().replace(CET, "")));
		
		logger.debug("CertificateDataProcess: startDate={0}, stopDate={1}", certificateData.getValidityStart(), certificateData.getValidityStop());
	}
	
	/**
	 * Parse process output line to parse the certificate fingerprint
	 * 
	 * @param sha1Line to parse.
	 */
	private void parseSHA1Line(String sha1Line) {
		certificateData.setFingerprintSHA1(getParameterContent (SHA1, sha1Line));
		logger.debug("CertificateDataProcess: SHA1: " + certificateData.getFingerprintSHA1());
	}
	
	/**
	 * Parse process output line to parse the SHA256 fingerprint of the certificate
	 * 
	 * @param sha256Line to parse.
	 */
	private void parseSHA256Line(String sha256Line) {
		certificateData.setFingerprintSHA256(getParameterContent (SHA256, sha256Line));
		logger.debug("CertificateDataProcess: SHA256: " + certificateData.getFingerprintSHA256());
	}
	
	
	/**
	 * Parse process output line to parse the serial number of the certificate.
	 * 
	 * @param serialNumberLine to parse.
	 */
	private void parseSerialLine(String serialNumberLine) {
		certificateData.setSerialNumber(getParameterContent (SERIAL_NUMBER, serialNumberLine));
		logger.debug("CertificateDataProcess: SerialNumber: " + certificateData.getSerialNumber());
	}
	
	/**
	 * Replaces property name and return its value in the process output line.
	 * 
	 * @param propertyName name.
	 * @param line the process output file line.
	 * 
	 * @return the line without the first occurrence of the property name.
	 */
	private String getParameterContent (String propertyName, String line) {
		// replaceFirst treats the name as a regular expression; the current prefixes have no
		// special characters, so they are removed literally.
		return line.replaceFirst(propertyName, "");
	}
}
