package com.zalnoren.util.log;

/**
 * Logger writing formatted entries ({@link Formatter}) to {@code System.out}. Debug entries are
 * written too: the callers filter levels before.
 */
public class ConsoleLogger extends Logger {

	private static final ConsoleLogger INSTANCE = new ConsoleLogger();

	private final Formatter formatter = new Formatter();

	private ConsoleLogger() {
		// Debug is switched on so that every entry handed in is printed.
		setDebugOn(true);
	}

	/**
	 * @return the shared console logger
	 */
	public static ConsoleLogger getInstance() {
		return INSTANCE;
	}

	@Override
	protected void entry(LogEntry entry) {
		// println adds the line end that the formatter leaves off.
		System.out.println(formatter.format(entry));
	}
}
