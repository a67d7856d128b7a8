package com.zalnoren.mbs.impl.services.log.meta;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * Implementation of the {@link AttributeDefinition} of a log level: an integer chosen from the
 * log levels, or -1 to inherit the level from the wider configuration.
 */
public final class AD implements AttributeDefinition {

	/**
	 * Same order as LABELS, index for index; LEVELS[0], -1, is the inheriting default.
	 */
	private static final String[] LEVELS = { "-1", "1", "2", "3", "4", "5" };

	private static final String[] LABELS = { "Inherit", "Error", "Warning", "Info", "Debug", "Trace" };

	/** The level of all loggers of a bundle, under the key "level". */
	public static final AD LOG_LEVEL_BUNDLE = new AD("level", "Bundle log level",
			"Log level of the whole bundle; a logger with its own level uses that one");

	private final String id;

	private final String name;

	private final String description;

	private AD(final String id, final String name, final String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/**
	 * Creates the definition of the log level of one logger.
	 * @param id the logger name, the key of its level
	 * @param name the name of this definition
	 * @param description the description of this definition
	 * @return the definition
	 */
	public static AD newLogLevel(final String id, final String name, final String description) {
		return new AD(id, name, description);
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Cardinality 0: one value, not an array or a vector.
	 */
	public int getCardinality() {
		return 0;
	}

	public int getType() {
		return INTEGER;
	}

	public String[] getOptionValues() {
		// Copies, so a caller cannot change the shared option tables.
		return LEVELS.clone();
	}

	public String[] getOptionLabels() {
		return LABELS.clone();
	}

	/**
	 * @return "" for one of the option values, otherwise the reason
	 */
	public String validate(final String value) {
		// Only the exact option strings pass, so "01" or " 1" is rejected though it reads as a
		// number.
		for (String level : LEVELS) {
			if (level.equals(value)) {
				return "";
			}
		}
		return "Not a log level: " + value;
	}

	/**
	 * A new array on each call; the default -1 inherits the level.
	 */
	public String[] getDefaultValue() {
		return new String[] { LEVELS[0] };
	}
}
