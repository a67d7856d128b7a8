package com.zalnoren.util.propertiesfile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Properties;

/**
 * Base of the message classes ({@code Messages extends NLS}) and message formatting.
 * {@link #initializeMessages(String, Class)} fills a message class's texts from its properties
 * file; {@link #fmt(String, Object...)} puts arguments into a message.
 */
public class NLS {

	protected NLS() {
	}

	/**
	 * Puts arguments into a message. {@code {n}} is replaced by argument n; {@code {}} by the
	 * argument after the one the previous {@code {}} took (starting with the first). A backslash
	 * makes the next character literal. Placeholders without a matching argument and all other
	 * text are kept as they are.
	 *
	 * @param pattern the message
	 * @param args the arguments
	 * @return the message with the arguments
	 */
	public static String fmt(String pattern, Object... args) {
		if (pattern == null) {
			return null;
		}
		int count = args == null ? 0 : args.length;
		StringBuilder buf = new StringBuilder(pattern.length() + 16 * count);
		int next = 0;
		int length = pattern.length();
		for (int i = 0; i < length; i++) {
			char c = pattern.charAt(i);
			// "\{0}" gives "{0}" literally; a backslash at the very end is dropped.
			if (c == '\\') {
				if (++i < length) {
					buf.append(pattern.charAt(i));
				}
				continue;
			}
			// A '{' with no '}' after it is kept as a plain character.
			int close = c == '{' ? pattern.indexOf('}', i + 1) : -1;
			if (close < 0) {
				buf.append(c);
				continue;
			}
			String inside = pattern.substring(i + 1, close);
			int index;
			// Example: fmt("{} of {}", 3, 5) gives "3 of 5"; fmt("{1}{0}", "a", "b") gives "ba".
			// Text such as "{x}" is kept, and only its '{' is consumed here.
			if (inside.length() == 0) {
				index = next++;
			} else if (isDigits(inside)) {
				index = Integer.parseInt(inside);
			} else {
				buf.append(c);
				continue;
			}
			// Example: with two arguments, "{2}" stays "{2}". A null argument appears as "null".
			if (index < count) {
				buf.append(args[index]);
			} else {
				buf.append(pattern, i, close + 1);
			}
			i = close;
		}
		return buf.toString();
	}

	private static boolean isDigits(String text) {
		// At most 9 digits, so parseInt cannot overflow: 999999999 is below Integer.MAX_VALUE.
		if (text.length() > 9) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the static, non-final String fields of a message class to the texts of the same name in
	 * the properties file {@code bundleName} (dots as folders, {@code .properties} appended) found by
	 * the class's loader; the files for the default locale ({@code _lang}, {@code _lang_COUNTRY})
	 * override the base file. Fields without a text in the files keep the text they hold.
	 *
	 * @param bundleName the base name of the properties file, e.g. {@code com.example.messages}
	 * @param clazz the message class
	 */
	public static void initializeMessages(String bundleName, Class<?> clazz) {
		Properties texts = new Properties();
		ClassLoader loader = clazz.getClassLoader();
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		String path = bundleName.replace('.', '/');
		Locale locale = Locale.getDefault();
		// Loaded in this order into one Properties, so the more specific files override. With no
		// country, the third name ends in "_", e.g. messages_de_.properties.
		String[] suffixes = {"", "_" + locale.getLanguage(), "_" + locale.getLanguage() + '_' + locale.getCountry()};
		for (String suffix : suffixes) {
			InputStream in = loader.getResourceAsStream(path + suffix + ".properties");
			if (in == null) {
				continue;
			}
			try {
				texts.load(in);
			} catch (IOException e) {
				// the texts read so far are used
			} finally {
				try {
					in.close();
				} catch (IOException ignore) {
					// nothing to do
				}
			}
		}
		// Without any file, every field keeps its compiled text.
		if (texts.isEmpty()) {
			return;
		}
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType() != String.class) {
				continue;
			}
			String text = texts.getProperty(field.getName());
			if (text == null) {
				continue;
			}
			try {
				// Lets private message fields be set too.
				field.setAccessible(true);
				field.set(null, text);
			} catch (IllegalAccessException e) {
				// the field keeps its text
			}
		}
	}
}
