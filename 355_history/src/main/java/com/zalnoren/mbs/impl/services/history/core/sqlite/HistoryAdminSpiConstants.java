/*
 * Shared constants for the SQLite history store: the configuration PID, JDBC URL pieces, the
 * driver class name, synchronous-mode words, sort suffixes, qualified column names, LIKE wildcard
 * characters, dotted query key names and the positions used with prepared statements. Most values
 * are compile-time constants, but the strings built with String.valueOf or from another such
 * string are set when the interface is initialized.
 */
package com.zalnoren.mbs.impl.services.history.core.sqlite;

/**
 * Constants of the SQLite history implementation.
 */
public interface HistoryAdminSpiConstants {

	/**
	 * Factory SPI configuration PID
	 */
	String CONFIGURATION_PID								= "mbs.history.core.sqlite";
	
	/**
	 * Database URL prefix and suffix.
	 */
	String DB_URL_PREFIX									= "jdbc:sqlite:/";
	/**
	 * The suffix is a bare file name, while the prefix already ends in a slash.
	 */
	String DB_URL_SUFFIX									= "mbs.history.sqlite.db";
	
	/**
	 * JDBC driver class
	 */
	String SQLITE_DRIVER_CLASS								= "SQLite.JDBCDriver";
	
	String FLAG_SYNCHRONOUS_OFF								= "OFF";
	String FLAG_SYNCHRONOUS_NORMAL							= "NORMAL";
	String FLAG_SYNCHRONOUS_FULL							= "FULL";
	String FLAG_SYNCHRONOUS_EXTRA							= "EXTRA";
	
	/**
	 * Each suffix starts with a space so it can be appended straight to a column name, e.g.
	 * TABLE_ENTRIES_ID + SQL_SUFFIX_DESC gives "Entries.id DESC".
	 */
	String SQL_SUFFIX_ACS									= " ASC";
	String SQL_SUFFIX_DESC									= " DESC";
	
	/**
	 * Table fields
	 */
	String TABLE_ENTRIES_ID									= "Entries.id";
	/**
	 * Column names carry their table name so they stay unambiguous when Entries and Namespaces
	 * appear in one query.
	 */
	String TABLE_ENTRIES_TIMESTAMP							= "Entries.timestamp";
	String TABLE_NAMESPACES_NAMESPACE						= "Namespaces.namespace";
	
	/**
	 * SQL Wildcards characters
	 */
	char SQL_WILDCARD_CHAR_PERCENT							= '%';
	/**
	 * In a LIKE pattern '%' matches any run of characters and '_' matches exactly one; the escape
	 * is a single backslash, written '\\' in Java source.
	 */
	char SQL_WILDCARD_CHAR_UNDERSCORE						= '_';
	char SQL_WILDCARD_ESCAPE_CHAR							= '\\';
	
	/**
	 * The result is the one-character string "%".
	 */
	String SQL_WILDCARD_PERCENT								= String.valueOf(SQL_WILDCARD_CHAR_PERCENT);
	
	/**
	 * SQL separators
	 */
	char SQL_LIST_SEPARATOR									= ',';
	char SQL_QUERY_END_CHAR									= ';';
	
	/**
	 * SQL query termination string
	 */
	String SQL_QUERY_END									= String.valueOf(SQL_QUERY_END_CHAR);
	/**
	 * A char plus a String concatenates rather than adds, so this yields ");".
	 */
	String SQL_QUERY_CLOSE_END								= ')' + SQL_QUERY_END;
	
	/**
	 * Queries file name
	 */													     						   
	String FILE_QUERIES										= "/queries.properties";	
	
	/*
	 * SQL elements
	 */
	String SQL_CREATE_ENTRIES								= "create.entries";
	/**
	 * These values are dotted key names, not SQL text.
	 */
	String SQL_CREATE_NAMESPACES							= "create.namespaces";
	String SQL_CREATE_TOKENS								= "create.tokens";
	String SQL_CREATE_GROUPS								= "create.groups";
	
	String SQL_ENTRIES_FROM									= "entries.from";
	String SQL_ENTRIES_WHERE								= "entries.where";
	String SQL_ENTRIES_LIMIT								= "entries.limit";
	
	String SQL_DELETE_ENTRIES_PREFIX						= "delete.entries.prefix";
	String SQL_DELETE_NAMESPACES							= "delete.namespaces";
	String SQL_DELETE_GROUPS								= "delete.groups";
	String SQL_DELETE_TOKENS								= "delete.tokens";
	
	String SQL_INSERT_ENTRY									= "insert.entry";
	String SQL_INSERT_NAMESPACE								= "insert.namespace";
	String SQL_INSERT_TOKEN									= "insert.token";
	String SQL_INSERT_GROUP									= "insert.group";
	
	String SQL_PRAGMA_FOREIGN_KEYS_ON						= "pragma.foreign_keys.on";
	String SQL_PRAGMA_CASE_SENS_LIKE_ON						= "pragma.case_sensitive_like.on";
	String SQL_PRAGMA_SYNCHRONOUS_PREFIX					= "pragma.synchronous.prefix";
	
	String SQL_SELECT_ENTRIES_PREFIX						= "select.entries.prefix";
	String SQL_SELECT_COUNT_ENTRIES_PREFIX					= "select.count.entries.prefix";
	String SQL_SELECT_GROUPS								= "select.groups";
	String SQL_SELECT_LAST_INSERT_ROWID						= "select.last_insert_rowid";
	String SQL_SELECT_MAX_GROUP_ID							= "select.max.group.id";
	String SQL_SELECT_NAMESPACE_ID							= "select.namespace.id";
	String SQL_SELECT_TOKEN_ID								= "select.token.id";
	
	/*
	 * Prepared statements indexes
	 */
	int INDEX_SELECT_NAMESPACE_ID							= 0;
	/**
	 * Slot indexes run 0 through 16 with no gaps, so a 17-entry table holds every statement; a new
	 * statement would take 17.
	 */
	int INDEX_SELECT_TOKEN_ID								= 1;
	int INDEX_SELECT_LAST_INSERT_ROWID                      = 2;
	
	int INDEX_SELECT_ALL_ENTRIES							= 3;
	int INDEX_SELECT_ENTRIES								= 4;
	int INDEX_SELECT_COUNT_ALL_ENTRIES						= 5;
	int INDEX_SELECT_COUNT_ENTRIES							= 6;
	int INDEX_SELECT_GROUPS									= 7;
	
	int INDEX_INSERT_NAMESPACE								= 8;
	int INDEX_INSERT_TOKEN									= 9;
	int INDEX_INSERT_GROUP									= 10;
	int INDEX_INSERT_ENTRY									= 11;
	
	int INDEX_DELETE_ALL_ENTRIES							= 12;
	int INDEX_DELETE_ENTRIES								= 13;
	int INDEX_DELETE_NAMESPACES								= 14;
	int INDEX_DELETE_GROUPS									= 15;
	int INDEX_DELETE_TOKENS									= 16;
	
	/*
	 * Prepared statements IO indices
	 */
	int IN_ENTRIES_START_ID									= 1;
	/**
	 * JDBC parameter positions start at 1; the entries filter binds an id range, a time range, a
	 * namespace and a limit, in that order.
	 */
	int IN_ENTRIES_END_ID									= 2;
	int IN_ENTRIES_START_TIME								= 3;
	int IN_ENTRIES_END_TIME									= 4;
	int IN_ENTRIES_NAMESPACE								= 5;
	int IN_ENTRIES_LIMIT									= 6;
	
	/**
	 * An entry insert binds four parameters: timestamp, value, namespace id and group id.
	 */
	int IN_INSERT_ENTRY_TIMESTAMP							= 1;
	int IN_INSERT_ENTRY_VALUE								= 2;
	int IN_INSERT_ENTRY_NAMESPACE_ID						= 3;
	int IN_INSERT_ENTRY_GROUP_ID							= 4;

	int IN_INSERT_NAMESPACE									= 1;
	int IN_SELECT_NAMESPACE_ID								= 1;
	
	int IN_INSERT_GROUP_TOKEN_ID							= 1;
	int IN_INSERT_GROUP_GROUP_ID							= 2;
	
	int IN_TOKEN_KEY										= 1;
	int IN_TOKEN_VALUE										= 2;
	
	/**
	 * Result-set column positions are also 1-based and must follow the column order of the
	 * matching select.
	 */
	int OUT_SELECT_ENTRIES_ID								= 1;
	int OUT_SELECT_ENTRIES_TIMESTAMP						= 2;
	int OUT_SELECT_ENTRIES_VALUE							= 3;
	int OUT_SELECT_ENTRIES_NAMESPACE						= 4;
	int OUT_SELECT_ENTRIES_GROUP_ID							= 5;
	
	int OUT_SELECT_GROUPS_ID								= 1;
	int OUT_SELECT_GROUPS_KEY								= 2;
	int OUT_SELECT_GROUPS_VALUE								= 3;
	
	int OUT_SELECT_GROUP_TOKENS_ID							= 1;
	int OUT_SELECT_GROUP_TOKENS_COUNT						= 2;
}
