/*
 * Static helpers for the SQLite history store. They turn a query's token filter into an OSGi
 * Filter, values into JSON, namespace wildcards into SQL LIKE patterns and order lists into ORDER
 * BY clauses. They also read single-number query results, copy streams, and close or roll back
 * JDBC and I/O resources, logging failures instead of throwing them. The methods are independent
 * of each other and share only the JSON mapper and the logger.
 */
package com.zalnoren.mbs.impl.services.history.core.sqlite;

import com.zalnoren.mbs.services.history.HistoryQuery;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DBUtil {
	private static final MappingUtil INSTANCE = MappingUtil.getInstance();
	private static final Logger LOGGER = LoggerFactory.getLogger(DBUtil.class);

	private DBUtil() {
		// inaccessible constructor
	}

	/**
	 * Returns null both when the query has no token filter and when its filter string fails to
	 * parse. The parse error is only logged, so callers cannot tell the two cases apart.
	 */
	public static Filter getLDAPFilter(HistoryQuery query) {
		String filterStr = query.getTokensFilter();
		if (filterStr != null) {
			try {
				return FrameworkUtil.createFilter(filterStr);
			} catch (InvalidSyntaxException e) {
				LOGGER.error("Unexpected query filter string '{}'", filterStr);
			}
		}
		return null;
	}

	public static String toDefaultJSON(Object value) {
		try {
			return String.valueOf(INSTANCE.serialize(value));
		} catch (SerializationException e) {
			// A serialization failure becomes an IllegalArgumentException; the original exception
			// is not attached as its cause.
			throw new IllegalArgumentException("Unable to create JSON object of " + value);
		}
	}

	public static Properties loadProperties(String resourceName) throws IOException {
		InputStream propertiesInStream = DBUtil.class.getResourceAsStream(resourceName);
		Properties properties = new Properties();
		try {
			properties.load(propertiesInStream);
		} finally {
			silentClose(propertiesInStream);
		}

		return properties;
	}

	/**
	 * Any SQLException from the rollback is logged as a warning and swallowed, so this can be
	 * called on an error path without replacing the original failure.
	 */
	public static void silentRollback(Connection connection) {
		try {
			connection.rollback();
		} catch (SQLException sqle) {
			LOGGER.warn("An exception while calling the connection rollback.", sqle);
		}
	}

	public static void silentClose(Connection connection) {
		if (connection == null) {
			return;
		}

		try {
			connection.close();
		} catch (SQLException sqle) {
			LOGGER.warn("The database connection cannot be closed.", sqle);
		}
	}

	public static void silentClose(Statement statement) {
		if (statement == null) {
			return;
		}

		try {
			statement.close();
		} catch (SQLException sqle) {
			LOGGER.warn("The database statement cannot be closed.", sqle);
		}
	}

	public static void silentClose(ResultSet resultSet) {
		if (null == resultSet) {
			return;
		}

		try {
			resultSet.close();
		} catch (SQLException sqle) {
			LOGGER.warn("The database result set cannot be closed.");
		}
	}

	/**
	 * An IOException from close is ignored without logging, unlike the JDBC overloads above.
	 */
	public static void silentClose(Closeable c) {
		if (c == null) {
			return;
		}

		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	/**
	 * Converts the passed wildcard pattern filter to SQL <code>LIKE</code>
	 * pattern.
	 * 
	 * @param namespaceFilter
	 *            the wildcard pattern filter; <code>null</code> matches
	 *            everything.
	 * @return the SQL <code>LIKE</code> pattern filter.
	 */
	public static String toSqlLikePattern(String namespaceFilter) {
		if (null == namespaceFilter) {
			return HistoryAdminSpiConstants.SQL_WILDCARD_PERCENT;
		}

		// An empty filter is returned unchanged as an empty pattern; only null maps to the
		// match-all wildcard.
		final int lastFilterIndex = namespaceFilter.length() - 1;
		if (-1 == lastFilterIndex) {
			return namespaceFilter;
		}

		final StringBuilder sqlLikePattern = new StringBuilder();
		for (int i = 0; i <= lastFilterIndex; i++) {
			final char currentChar = namespaceFilter.charAt(i);
			// LIKE treats '_' and '%' as wildcards, so they and the backslash itself get a
			// backslash prefix to match literally.
			if (currentChar == '_' || currentChar == '%'
					|| currentChar == '\\') {
				sqlLikePattern.append('\\');
			}
			sqlLikePattern.append(currentChar);
		}
		// A trailing '*' becomes '%'. It was copied unescaped, so it is the builder's last
		// character and can be swapped directly. For example "a_b*" gives "a\_b%". A '*' anywhere
		// else stays a literal '*'.
		if (namespaceFilter.charAt(lastFilterIndex) == '*') {
			sqlLikePattern.deleteCharAt(sqlLikePattern.length() - 1);
			sqlLikePattern.append('%');
		}
		return sqlLikePattern.toString();
	}

	/**
	 * Writes the values comma-separated, e.g. {3, 7} gives "3,7". The final deleteCharAt removes
	 * the trailing comma, so the set must hold at least one value.
	 */
	public static void appendSQLInRange(StringBuilder query, Set<?> values) {
		for (Object value : values) {
			query.append(value).append(',');
		}
		query.deleteCharAt(query.length() - 1);
	}

	/**
	 * Adds nothing for an empty list. Otherwise each order is rendered by appendSQLOrder and the
	 * trailing comma is dropped, e.g. [TIMESTAMP_DESC, ID_ASC] gives " ORDER BY Entries.timestamp
	 * DESC,Entries.id ASC".
	 */
	public static void appendSQLOrderBy(StringBuilder query, List<HistoryQuery.Order> orderBy) {
		if (orderBy.isEmpty()) {
			return;
		}

		query.append(" ORDER BY ");
		for (HistoryQuery.Order order : orderBy) {
			appendSQLOrder(query, order);
			query.append(',');
		}
		query.deleteCharAt(query.length() - 1);
	}

	/**
	 * Executes the statement and returns column 1 of the first row. An empty result raises
	 * IllegalArgumentException, and the result set is closed in every case.
	 */
	public static long getFirstLong(PreparedStatement statement) throws SQLException {
		ResultSet resultSet = statement.executeQuery();
		try {
			if (resultSet.next()) {
				return resultSet.getLong(1);
			}
			throw new IllegalArgumentException("There is not result.");
		} finally {
			DBUtil.silentClose(resultSet);
		}
	}

	public static int getFirstInt(PreparedStatement statement) throws SQLException {
		ResultSet resultSet = statement.executeQuery();
		try {
			if (resultSet.next()) {
				return resultSet.getInt(1);
			}
			throw new IllegalArgumentException("There is not result.");
		} finally {
			DBUtil.silentClose(resultSet);
		}
	}

	/**
	 * Copies in 4096-byte chunks until end of stream. Neither stream is closed, so the caller owns
	 * both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int read;
		while ((read = in.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
	}

	/**
	 * Maps each order to a column of the Entries or Namespaces table, so the surrounding query
	 * must include those tables. Any order value not listed throws.
	 */
	private static void appendSQLOrder(StringBuilder query, HistoryQuery.Order order) {
		switch (order) {
		case ID_ASC:
			query.append("Entries.id").append(' ').append("ASC");
			break;
		case ID_DESC:
			query.append("Entries.id").append(' ').append("DESC");
			break;
		case TIMESTAMP_ASC:
			query.append("Entries.timestamp").append(' ').append("ASC");
			break;
		case TIMESTAMP_DESC:
			query.append("Entries.timestamp").append(' ').append("DESC");
			break;
		case NAMESPACE_ASC:
			query.append("Namespaces.namespace").append(' ').append("ASC");
			break;
		case NAMESPACE_DESC:
			query.append("Namespaces.namespace").append(' ').append("DESC");
			break;
		default:
			throw new IllegalArgumentException("Unsupported order: " + order);
		}
	}
}
