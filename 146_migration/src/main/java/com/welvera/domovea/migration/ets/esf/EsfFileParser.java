/*
 * Reads a tab-separated ESF export into an EsfProjectData. The first line becomes the project
 * name, and each later line goes through parseLine, which matches it against one compiled pattern.
 * failOnError decides whether a line that does not match is skipped or ends the parse.
 */
package com.welvera.domovea.migration.ets.esf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsfFileParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(EsfFileParser.class);
	// principal[.middle].number <TAB> name <TAB> data type <TAB> priority [<TAB> connected group addresses]
	private static final String ESF_LINE_REGEX = "^([^\\.\t]+)(\\.([^\\.\t]+))?\\.([^\\.\t]+)\t([^\t]*)\t([^\t]+)\t([^\t]+)\t?(([^\t]+)?)$";
	/**
	 * Capture groups: 1 is the principal part, 3 the optional middle part, 4 the number, 5 the
	 * name (may be empty), 6 the data type, 7 the priority and 9 the optional connected addresses.
	 * For "1.3", the optional middle group finds no second dot and backtracks, so group 3 is null.
	 */
	private static final Pattern ESF_LINE_PATTERN = Pattern.compile(ESF_LINE_REGEX);

	private EsfFileParser() {
	}

	/**
	 * Same as parseFile(file, false): lines that do not match are logged and dropped, and the
	 * lines that do match are still returned.
	 */
	public static EsfProjectData tryParseFile(File file) throws IOException, ParseException {
		return parseFile(file, false);
	}

	public static EsfProjectData parseFile(File file, boolean failOnError) throws IOException, ParseException {
		EsfProjectData projectData = new EsfProjectData();
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// The header line is not matched. On an empty file it is null, the loop never runs,
			// and the line list is empty.
			String readLine = raf.readLine();
			projectData.setProjectName(readLine);
			List<EsfLineData> projectDataLines = new ArrayList<>();
			while ((readLine = raf.readLine()) != null) {
				try {
					EsfLineData parsedLineData = parseLine(readLine);
					projectDataLines.add(parsedLineData);
				} catch (ParseException parseException) {
					if (failOnError) {
						// The rethrow leaves try-with-resources to close the file, and every line
						// parsed so far is discarded.
						throw parseException;
					}
					LOGGER.warn("Invalid ESF Line [" + readLine + "]");
				}
			}
			projectData.setProjectDataLines(projectDataLines);
		}
		return projectData;
	}

	private static EsfLineData parseLine(String line) throws ParseException {
		Matcher lineMatcher = ESF_LINE_PATTERN.matcher(line);
		if (lineMatcher.matches()) {
			EsfLineData lineData = new EsfLineData();
			lineData.setPrincipalGroupAddressName(lineMatcher.group(1));
			lineData.setMiddleGroupAddressName(lineMatcher.group(3));
			lineData.setGroupAddressNumber(lineMatcher.group(4));
			lineData.setGroupAddressName(lineMatcher.group(5));
			lineData.setDataType(lineMatcher.group(6));
			lineData.setPriority(lineMatcher.group(7));
			lineData.setConnectedGroupAddresses(lineMatcher.group(9));
			return lineData;
		}
		// The message is the whole offending line, and the error offset is always 0.
		throw new ParseException(line, 0);
	}

}
