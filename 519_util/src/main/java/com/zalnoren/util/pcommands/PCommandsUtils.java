package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Output helpers shared by the console commands: column padding, separator lines, wrapping and
 * printing of values, dates and events.
 */
public final class PCommandsUtils {

	/**
	 * Falls back to "\n" when the property is unset, so separators never read "null".
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	/** Width of the property name column of {@link #printEvent}. */
	private static final int EVENT_NAME_COLUMN = 30;

	private PCommandsUtils() {
	}

	/**
	 * Pads a column: prints {@code columnWidth - usedLength} spaces (none if the text already fills
	 * the column).
	 *
	 * @param out where to print
	 * @param columnWidth the width of the column
	 * @param usedLength how much of the column is already printed
	 */
	public static void printSpaces(PrintStream out, int columnWidth, int usedLength) {
		// Starting at usedLength means text wider than the column prints no spaces. For example,
		// width 30 with 34 used prints none.
		for (int i = usedLength; i < columnWidth; i++) {
			out.print(' ');
		}
	}

	/**
	 * Prints a character a number of times, e.g. a separator line of dashes.
	 *
	 * @param out where to print
	 * @param c the character
	 * @param count how many times
	 * @param newLine whether to end the line afterwards
	 */
	public static void printChars(PrintStream out, char c, int count, boolean newLine) {
		// Clamped at zero because a negative array size would throw NegativeArraySizeException.
		char[] chars = new char[Math.max(count, 0)];
		Arrays.fill(chars, c);
		out.print(chars);
		if (newLine) {
			out.println();
		}
	}

	/**
	 * Splits a text into lines of at most {@code width} characters, for printing it in a column.
	 *
	 * @param text the text; null is taken as empty
	 * @param width the column width
	 * @return the lines, at least one
	 */
	public static String[] breakDownString(String text, int width) {
		if (text == null) {
			text = "";
		}
		// A width of zero or less would divide by zero below, so the text comes back whole as one
		// line.
		if (width <= 0 || text.length() <= width) {
			return new String[] {text};
		}
		// Ceiling division: 25 characters at width 10 give 3 lines of 10, 10 and 5.
		int count = (text.length() + width - 1) / width;
		String[] lines = new String[count];
		for (int i = 0; i < count; i++) {
			lines[i] = text.substring(i * width, Math.min(text.length(), (i + 1) * width));
		}
		return lines;
	}

	/**
	 * Formats a value for the console. Arrays and collections are shown as {@code [a, b]} and maps
	 * as {@code {k=v}}; with {@code multiLine} their elements (map entries as {@code k = v}) are put
	 * one per line, each line after the first indented by {@code pos} spaces so that they stay in
	 * the column where the first one starts.
	 *
	 * @param value the value, may be null
	 * @param newLine whether to end the text with a line separator
	 * @param multiLine whether to put the elements of arrays, collections and maps on own lines
	 * @param pos the column of the value
	 * @return the text
	 */
	public static String formatObjectToString(Object value, boolean newLine, boolean multiLine, int pos) {
		StringBuilder buf = new StringBuilder();
		format(value, multiLine, pos, buf);
		if (newLine) {
			buf.append(LINE_SEPARATOR);
		}
		return buf.toString();
	}

	private static void format(Object value, boolean multiLine, int pos, StringBuilder buf) {
		// Primitive arrays are not Object[], so each element is boxed through reflection and the
		// array is then handled as a list.
		if (value != null && value.getClass().isArray()) {
			int length = Array.getLength(value);
			Object[] elements = new Object[length];
			for (int i = 0; i < length; i++) {
				elements[i] = Array.get(value, i);
			}
			value = Arrays.asList(elements);
		}
		if (value instanceof Collection) {
			Collection<?> collection = (Collection<?>) value;
			// In multi-line mode a non-empty container drops its brackets. Only an empty one
			// prints them, so it still shows as [] rather than nothing.
			if (!multiLine || collection.isEmpty()) {
				buf.append('[');
			}
			boolean first = true;
			for (Object element : collection) {
				if (!first) {
					separate(multiLine, pos, buf);
				}
				// Nested elements always get multiLine false, so only the top level is split
				// across lines. Deeper containers stay on one line.
				format(element, false, pos, buf);
				first = false;
			}
			if (!multiLine || collection.isEmpty()) {
				buf.append(']');
			}
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (!multiLine || map.isEmpty()) {
				buf.append('{');
			}
			boolean first = true;
			for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = it.next();
				if (!first) {
					separate(multiLine, pos, buf);
				}
				// The key goes through append(Object), so a null key prints "null" and a container
				// key prints with its own toString.
				buf.append(entry.getKey()).append(multiLine ? " = " : "=");
				format(entry.getValue(), false, pos, buf);
				first = false;
			}
			if (!multiLine || map.isEmpty()) {
				buf.append('}');
			}
		} else {
			// A null value prints as "null".
			buf.append(value);
		}
	}

	private static void separate(boolean multiLine, int pos, StringBuilder buf) {
		if (multiLine) {
			buf.append(LINE_SEPARATOR);
			for (int i = 0; i < pos; i++) {
				buf.append(' ');
			}
		} else {
			buf.append(", ");
		}
	}

	/**
	 * @param time milliseconds since the epoch
	 * @return the local time as {@code yyyy-MM-dd HH:mm:ss.SSS}
	 */
	public static String toDateString(long time) {
		// A new format per call because SimpleDateFormat is not thread-safe. It uses the default
		// time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	/**
	 * Sorts strings in place.
	 *
	 * @param array the strings
	 * @param ascending true for ascending, false for descending order
	 * @param caseSensitive false to compare ignoring case
	 */
	public static void sort(String[] array, final boolean ascending, final boolean caseSensitive) {
		Arrays.sort(array, new Comparator<String>() {
			public int compare(String s1, String s2) {
				int result = caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
				// Negating the comparison reverses the order for descending sorts.
				return ascending ? result : -result;
			}
		});
	}

	/**
	 * Prints an event: the title, a separator line and the properties sorted by name, one per
	 * line. A property named in {@code types} with the type {@link Date} and a numeric value is
	 * printed as a date.
	 *
	 * @param event the event
	 * @param out where to print
	 * @param title the first line
	 * @param types the types to show some properties as, by property name; may be null
	 */
	public static void printEvent(Event event, PrintStream out, String title, Map<String, ? extends Class<?>> types) {
		out.println(title);
		printChars(out, '-', 80, true);
		String[] names = event.getPropertyNames();
		// Sorted by name so the properties print in the same order every time.
		sort(names, true, true);
		for (String name : names) {
			Object value = event.getProperty(name);
			out.print(name);
			// A name of 30 characters or more gets no padding; the space below still separates it
			// from the value.
			printSpaces(out, EVENT_NAME_COLUMN, name.length());
			out.print(' ');
			Class<?> type = types == null ? null : types.get(name);
			// Only Number values become dates. A Date-typed property with any other value is
			// formatted as usual.
			if (type == Date.class && value instanceof Number) {
				out.println(toDateString(((Number) value).longValue()));
			} else {
				out.println(formatObjectToString(value, false, false, 0));
			}
		}
		out.println();
	}
}
