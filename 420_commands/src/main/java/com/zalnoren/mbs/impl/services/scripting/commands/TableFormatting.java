/*
 * Renders plain-text tables to a PrintStream. printTable sizes each column from its widest header
 * or cell plus padding and left-aligns every cell with %-Ns formats. printDetails prints a titled
 * two-column block of names and values. Both print a header line, then a dash underline as wide as
 * the table, then the rows.
 */
package com.zalnoren.mbs.impl.services.scripting.commands;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class TableFormatting {
	
	public static final int DEFAULT_PADDING = 4;
	
	public static final char HEADER_UNDERLINE_CHARACTER = '-';
	
	private TableFormatting() {
	}
	
	public static void printDetails(PrintStream out, String header, Map<String, String> info) {
		printDetails(out, header, info, DEFAULT_PADDING);
	}

	public static void printDetails(PrintStream out, String header, Map<String, String> info,
			int padding) {
		
		// The name column is the longest key plus padding: 'Supported Mime-Types' (20 characters)
		// with padding 4 gives 24. The underline spans both columns but is never shorter than the
		// header text.
		int namesLength = maxLength(info.keySet());
		int valuesLength = maxLength(info.values());
		int tableLength = Math.max(namesLength + padding + valuesLength, header.length());
		
		out.println(header);
		out.println(multipy(HEADER_UNDERLINE_CHARACTER, tableLength));
		
		String rowFormat = "%-" + (namesLength + padding) + "s" + "%-" + valuesLength + "s";
		
		for (Map.Entry<String, String> entry : info.entrySet()) {
			out.println(String.format(rowFormat, entry.getKey(), entry.getValue()));
		}
	}
	
	public static void printTable(PrintStream out,
			String[] headers, List<String[]> rows) {
		printTable(out, headers, rows, DEFAULT_PADDING);
	}

	public static void printTable(PrintStream out,
			String[] headers, List<String[]> rows, int padding) {
		
		int[] columnsWidth = calculateColumnsWidth(headers, rows, padding);
		String format = getRowFormat(columnsWidth);
		// The cast spreads the array as varargs instead of passing it as a single argument.
		out.println(String.format(format, (Object[]) headers));
		String underline = multipy(HEADER_UNDERLINE_CHARACTER, sum(columnsWidth));
		out.println(underline);
		for (String[] row : rows) {
			out.println(String.format(format, (Object[]) row));
		}
	}

	public static String multipy(char ch, int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			result.append(ch);
		}
		return result.toString();
	}

	private static String getRowFormat(int[] widths) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < widths.length; i++) {
			result.append("%-")
					.append(widths[i])
					.append('s');
		}
		return result.toString();
	}

	private static int[] calculateColumnsWidth(String[] headers,
			List<String[]> rows, int padding) {
		
		int[] widths = new int[headers.length];
		// Headers are measured first, so each column is at least its header length plus padding.
		updateColumnWidths(widths, headers, padding);
		
		for (String[] row : rows) {
			updateColumnWidths(widths, row, padding);
		}
		return widths;
	}

	private static void updateColumnWidths(int[] widths, String[] values, int padding) {
		for (int i = 0; i < widths.length; i++) {
			int length = values[i].length();
			// Stored widths already include padding, so a later value widens the column only when
			// its length reaches the current width. 'ID' gives 6, a 1-character cell leaves it at
			// 6, and a 7-character cell raises it to 11.
			if (widths[i] <= length) {
				widths[i] = length + padding;
			}
		}
	}
	
	private static int maxLength(Collection<String> strings) {
		int result = Integer.MIN_VALUE;
		for (String string : strings) {
			int length = string.length();
			if (length > result) {
				result = length;
			}
		}
		return result;
	}
	
	private static int sum(int[] widths) {
		int result = 0;
		for (int width : widths) {
			result += width;
		}
		return result;
	}

}
