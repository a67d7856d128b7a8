/*
 * Text-layout helpers for the printers: left-justified padded columns, rows made of such columns,
 * repeated-character rules, and tables of a title, a dash line and rows, each ended by the
 * platform line separator. Also turns a rule status into text.
 */
package com.zalnoren.mbs.impl.services.automation.commands.util;

import static java.lang.String.format;
import static java.lang.System.lineSeparator;

import com.zalnoren.mbs.services.automation.RuleStatus;

import java.util.ArrayList;
import java.util.List;

public final class Utils {

	private Utils() {}

	static final String ROW_END = lineSeparator();
	static final char FILLER = ' ';
	static final char TABLE_DELIMITER = '-';

	static String getTableContent(int width, List<String> values, String titleRow) {
		final StringBuilder sb = new StringBuilder();
		final List<String> tableRows = collectTableRows(width, values, titleRow);
		for (final String tableRow : tableRows) {
			sb.append(tableRow + ROW_END);
		}
		return sb.toString();
	}

	static List<String> collectTableRows(int width, List<String> values, String titleRow) {
		final List<String> tableRows = getTableTitle(titleRow, width);
		for (final String value : values) {
			tableRows.add(value);
		}
		return tableRows;
	}

	/**
	 * Reads one value per width, so values must have at least as many entries as there are widths;
	 * extra values are ignored.
	 */
	static String getRow(List<String> values, int... columnWidths) {
		final StringBuilder sb = new StringBuilder();
		if (columnWidths != null) {
			for (int i = 0; i < columnWidths.length; i++) {
				sb.append(getColumn(columnWidths[i], values.get(i)));
			}
		}
		return sb.toString();
	}

	static List<String> getTableTitle(String titleRow, int width) {
		final List<String> res = new ArrayList<>();
		res.add(titleRow);
		res.add(printChars(TABLE_DELIMITER, width));
		return res;
	}

	static String getColumn(int width, String value) {
		// The width is a minimum: shorter values are padded with spaces on the right, and longer
		// ones are kept whole.
		return format("%-" + width + "s", value);
	}

	static String printChars(char ch, int count) {
		// Zero is handled separately because a width of 0 in the format string is not accepted;
		// the count spaces are then swapped for ch.
		return count == 0 ? "" : format("%" + count + "s", "").replace(FILLER, ch);
	}

	/**
	 * With skipDescription true, only the state is shown; otherwise a non-empty description is
	 * appended after a colon.
	 */
	public static String statusToString(RuleStatus ruleStatus, boolean skipDescription) {
		if (skipDescription) {
			return ruleStatus.getState() + "";
		} else {
			final String description = ruleStatus.getDescription();
			final boolean hasDescription = description != null && !description.isEmpty();
			return ruleStatus.getState() + (hasDescription ? ": " + description : "");
		}
	}

}
