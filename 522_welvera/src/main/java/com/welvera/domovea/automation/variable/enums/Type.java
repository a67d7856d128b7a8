package com.welvera.domovea.automation.variable.enums;

/**
 * Value types of automation variables; each variable implementation has one.
 */
public enum Type {
	/**
	 * Renaming a constant changes the text that name() and valueOf() use.
	 */
	BOOLEAN,
	DATETIME,
	DOUBLE,
	FLOAT,
	INT,
	LONG,
	SHORT,
	STRING;
}
