package com.zalnoren.mbs.impl.services.history.core.sqlite;

import com.zalnoren.mbs.impl.services.history.TypesUtil;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryEntry;
import com.zalnoren.mbs.services.history.HistoryQuery;
import com.zalnoren.mbs.services.history.spi.HistoryEntrySpi;
import com.zalnoren.util.io.PDataStream;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is not a thread safe class and it was developed to be a wrapper to a
 * {@link java.sql.Connection DB connection}. This class should be used to make
 * a single connection to a DB. The methods of this class call
 * {@link java.sql.Connection#commit() commit} in case of successful execution
 * and {@link java.sql.Connection#rollback() rollback} in case of errors.
 * DBManager also provides methods for initializing the connection, serializing
 * and deserializing a {@link FunctionalItemObject FunctionalItemObject}.
 */
public final class DBManager implements HistoryAdminSpiConstants, TypeInfo {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DBManager.class);
	
	private static final Map<String, Byte> mappings;

	/**
	 * This buffer is reused for every insert, so one DBManager must not serialize two entries at
	 * the same time.
	 */
	private final MemoryStore storeBuff = new MemoryStore(32);

	/**
	 * The prepared statements to work with the DB. 
	 */
	private final List<PreparedStatement> statements = new ArrayList<>(17);

	/**
	 * The connection to the DB.
	 */
	private final Connection connection;

	private final String sqlDeleteEntriesPrefix;
	private final String sqlSelectEntriesPrefix;
	private final String sqlSelectCountEntriesPrefix;
	private final String sqlLimitEnd;
	private final String sqlLimitCloseEnd;

	private long lastGroupId;

	static {
		// Primitive types and their wrappers share one code, so an int and an Integer are both
		// read back as Integer. The codes are stored inside the BLOBs and must match getTypeInfo
		// and writeValue0.
		final Map<String, Byte> typeCodeMap = new HashMap<String, Byte>(64, 1);
		typeCodeMap.put(int.class.getName(), (byte) 2);
		typeCodeMap.put(byte.class.getName(), (byte) 3);
		typeCodeMap.put(boolean.class.getName(), (byte) 4);
		typeCodeMap.put(long.class.getName(), (byte) 5);
		typeCodeMap.put(double.class.getName(), (byte) 6);
		typeCodeMap.put(float.class.getName(), (byte) 7);
		typeCodeMap.put(char.class.getName(), (byte) 18);
		typeCodeMap.put(short.class.getName(), (byte) 19);
		typeCodeMap.put(String.class.getName(), (byte) 1);
		typeCodeMap.put(Integer.class.getName(), (byte) 2);
		typeCodeMap.put(Byte.class.getName(), (byte) 3);
		typeCodeMap.put(Boolean.class.getName(), (byte) 4);
		typeCodeMap.put(Long.class.getName(), (byte) 5);
		typeCodeMap.put(Double.class.getName(), (byte) 6);
		typeCodeMap.put(Float.class.getName(), (byte) 7);
		typeCodeMap.put(Character.class.getName(), (byte) 18);
		typeCodeMap.put(Short.class.getName(), (byte) 19);
		typeCodeMap.put(BigInteger.class.getName(), (byte) 52);
		typeCodeMap.put(BigDecimal.class.getName(), (byte) 53);
		typeCodeMap.put("byte[]", (byte) 8);
		typeCodeMap.put("char[]", (byte) 10);
		typeCodeMap.put("int[]", (byte) 11);
		typeCodeMap.put("boolean[]", (byte) 12);
		typeCodeMap.put("long[]", (byte) 13);
		typeCodeMap.put("short[]", (byte) 14);
		typeCodeMap.put("double[]", (byte) 15);
		typeCodeMap.put("float[]", (byte) 16);
		typeCodeMap.put(String.class.getName() + "[]", (byte) 9);

		typeCodeMap.put(Boolean.class.getName() + "[]", (byte) 20);
		typeCodeMap.put(Byte.class.getName() + "[]", (byte) 21);
		typeCodeMap.put(Character.class.getName() + "[]", (byte) 22);
		typeCodeMap.put(Integer.class.getName() + "[]", (byte) 23);
		typeCodeMap.put(Short.class.getName() + "[]", (byte) 24);
		typeCodeMap.put(Double.class.getName() + "[]", (byte) 25);
		typeCodeMap.put(Float.class.getName() + "[]", (byte) 26);
		typeCodeMap.put(Long.class.getName() + "[]", (byte) 27);

		typeCodeMap.put(Map.class.getName(), (byte) 70);
		typeCodeMap.put(List.class.getName(), (byte) 71);
		typeCodeMap.put(Set.class.getName(), (byte) 72);
		typeCodeMap.put(Collection.class.getName(), (byte) 73);
		typeCodeMap.put(Map.class.getName() + "[]", (byte) 74);
		typeCodeMap.put(List.class.getName() + "[]", (byte) 75);
		typeCodeMap.put(Set.class.getName() + "[]", (byte) 76);
		typeCodeMap.put(Collection.class.getName() + "[]", (byte) 77);
		mappings = Collections.unmodifiableMap(typeCodeMap);
	}

	/**
	 * Constructs a DBManager.
	 * 
	 * @param bc
	 *            the <code>BundleContext</code> is used to obtain a running
	 *            directory in case that the <code>path</code> parameter
	 *            is <code>null</code>
	 * @param path
	 *            the path to the file where the history will be stored.
	 *            If it's <code>null</code> then
	 *            {@link org.osgi.framework.BundleContext#getDataFile(String)
	 *            BundleContext.getDataFile(String)} will be called to obtain
	 *            the path for the history.
	 * @param sync
	 *            the flag that will be set as synchronous mode for the DB.
	 *            If the flag is <code>null</code> the default value
	 *            for the flag will be used.
	 * @param f
	 *            the {@link DataSourceFactory DataSourceFactory} that will be
	 *            used to obtain a proper connection to the DB.
	 * @throws java.io.IOException
	 *             if errors are reported during reading the DB's queries
	 *             from the configuration file.
	 * @throws SQLException
	 *             if a database access error occurs.
	 * @throws IllegalArgumentException
	 *             if the flag that will be set as synchronous mode for
	 *             the DB differs from OFF, NORMAL, FULL or EXTRA.
	 */
	DBManager(BundleContext bc, String path, String sync, DataSourceFactory f) throws SQLException, IOException {
		final Properties queries = DBUtil.loadProperties("/queries.properties");

		connection = createConnection(getDbPath(bc, path), f);
		try {
			initDB(queries, sync);

			statements.add(0, connection.prepareStatement(queries.getProperty("select.namespace.id")));
			statements.add(1, connection.prepareStatement(queries.getProperty("select.token.id")));
			statements.add(2, connection.prepareStatement(queries.getProperty("select.last_insert_rowid")));

			String queryPrefix = queries.getProperty("select.entries.prefix") + queries.getProperty("entries.from");
			statements.add(3, connection.prepareStatement(queryPrefix + ';'));
			this.sqlSelectEntriesPrefix = queryPrefix + queries.getProperty("entries.where");
			final String sqlLimit = queries.getProperty("entries.limit");
			statements.add(4, connection.prepareStatement(sqlSelectEntriesPrefix + sqlLimit + ';'));

			queryPrefix = queries.getProperty("select.count.entries.prefix") + queries.getProperty("entries.from");
			statements.add(5, connection.prepareStatement(queryPrefix + ';'));
			this.sqlSelectCountEntriesPrefix = queryPrefix + queries.getProperty("entries.where");
			statements.add(6, connection.prepareStatement(sqlSelectCountEntriesPrefix + ';'));

			statements.add(7, connection.prepareStatement(queries.getProperty("select.groups")));

			statements.add(8, connection.prepareStatement(queries.getProperty("insert.namespace")));
			statements.add(9, connection.prepareStatement(queries.getProperty("insert.token")));
			statements.add(10, connection.prepareStatement(queries.getProperty("insert.group")));
			statements.add(11, connection.prepareStatement(queries.getProperty("insert.entry")));

			queryPrefix = queries.getProperty("delete.entries.prefix") + queries.getProperty("entries.from");
			statements.add(12, connection.prepareStatement(queryPrefix + SQL_QUERY_CLOSE_END));
			this.sqlDeleteEntriesPrefix = queryPrefix + queries.getProperty("entries.where");
			statements.add(13, connection.prepareStatement(sqlDeleteEntriesPrefix + sqlLimit + SQL_QUERY_CLOSE_END));

			statements.add(14, connection.prepareStatement(queries.getProperty("delete.namespaces")));
			statements.add(15, connection.prepareStatement(queries.getProperty("delete.groups")));
			statements.add(16, connection.prepareStatement(queries.getProperty("delete.tokens")));

			this.sqlLimitEnd = sqlLimit + ';';
			this.sqlLimitCloseEnd = sqlLimit + SQL_QUERY_CLOSE_END;
		} catch (SQLException sqle) {
			// The statements already prepared and the connection are closed here, because a failed
			// constructor leaves no object whose close method could release them.
			for (final Statement statement : statements) {
				DBUtil.silentClose(statement);
			}
			DBUtil.silentClose(connection);
			throw sqle;
		}
	}

	/**
	 * Returns number of entries that satisfy the provided history query.
	 * This method doesn't change the state of the history. The same
	 * instance of a query could be used later for an invocation of
	 * {@link DBManager#getEntries(HistoryQuery, FunctionalItemHelper)
	 * getEntries(HistoryQuery, FunctionalItemHelper)} or method of
	 * {@link DBManager#removeEntries(HistoryQuery) removeEntries(HistoryQuery)}.
	 *
	 * @param query
	 *            the query that must be satisfied by the counted entries.
	 *
	 * @return the entries count that satisfy the provided history query.
	 *
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws SQLException
	 *             if a database access error occurs or the instance
	 *             of a prepared statement is closed.
	 */
	int countEntries(final HistoryQuery query) throws SQLException, IOException {
		boolean closeQuery = false;
		PreparedStatement querySelectCountEntries = null;
		try {
			if (null == query) {
				LOGGER.debug("Count all entries.");
				querySelectCountEntries = statements.get(5);
			} else {
				final Filter filter = DBUtil.getLDAPFilter(query);
				// A query with no token filter uses the prepared statement directly. Otherwise the
				// matching groups are found first, and if there are none the result is 0 without
				// running the count.
				if (null == filter) { // a special query without tokens filter
					LOGGER.debug("Count entries without tokens filter.");
					querySelectCountEntries = statements.get(6);
				} else {
					final Map<Long, Map<String, String>> groups = getGroups(filter);
					if (groups.isEmpty()) {
						return 0;
					}
					closeQuery = true;
					querySelectCountEntries = createEntriesQuery(sqlSelectCountEntriesPrefix, SQL_QUERY_END, groups.keySet());
				}
				setupEntriesQuery(querySelectCountEntries, query, false);
			}
			return DBUtil.getFirstInt(querySelectCountEntries);
		} finally {
			if (closeQuery) {
				DBUtil.silentClose(querySelectCountEntries);
			}
		}
	}

	/**
	 * Returns entries that satisfy provided history query. This method doesn't
	 * change the state of the history. The same instance of a query
	 * could be used later for an invocation of
	 * {@link DBManager#countEntries(HistoryQuery) countEntries(HistoryQuery)}
	 * or method of {@link DBManager#removeEntries(HistoryQuery)
	 * removeEntries(HistoryQuery)}.
	 *
	 * @param query
	 *            a history query which will be used during system
	 *            history traversal.
	 * @param helper
	 *            the {@link FunctionalItemHelper} instance.
	 *
	 * @return a list of history entries that satisfy provided query.
	 *
	 * @throws IOException
	 *             if deserialization of an entry fails.
	 * @throws SQLException
	 *             if a database access error occurs or the instance
	 *             of a prepared statement is closed.
	 */
	List<HistoryEntry<?>> getEntries(final HistoryQuery query, final FunctionalItemHelper helper) throws SQLException, IOException {
		ResultSet resultSet = null;
		boolean closeQuery = false;
		PreparedStatement querySelectEntries = null;
		try {
			Map<Long, Map<String, String>> groups = null;
			if (null == query) {
				LOGGER.debug("Get all entries.");
				querySelectEntries = statements.get(3);
			} else {
				final Filter filter = DBUtil.getLDAPFilter(query);
				// A sort order cannot be applied to the prepared statement, so an ordered query is
				// built as a custom statement even when there is no filter.
				if (null == filter && query.getOrderBy().isEmpty()) { // a special query without filters and sort schema
					LOGGER.debug("Get entries without tokens filter and sort schema.");
					querySelectEntries = statements.get(4);
				} else {
					Set<Long> groupIds = null;
					if (null != filter) {
						groups = getGroups(filter);
						if (groups.isEmpty()) {
							return Collections.emptyList();
						}
						groupIds = groups.keySet();
					}
					closeQuery = true;
					querySelectEntries = createEntriesQuery(sqlSelectEntriesPrefix, sqlLimitEnd, groupIds, query.getOrderBy());
				}
				setupEntriesQuery(querySelectEntries, query, true);
			}

			final boolean isHideMetadata = isMetadataHidden(query);
			// Entry rows carry only a group id, so tokens can be attached only if the groups have
			// been loaded; they are loaded in full when the filter did not already load them.
			if (!isHideMetadata && null == groups) { // no tokens filter was applied, load all groups
				groups = getGroups(null);
			}

			resultSet = querySelectEntries.executeQuery();
			final List<HistoryEntry<?>> entries = new ArrayList<HistoryEntry<?>>();
			while (resultSet.next()) {
				final long entryId = resultSet.getLong(1);
				final long timestamp = resultSet.getLong(2);
				try (final InputStream is = resultSet.getBinaryStream(3)) {
					final FunctionalItemObject<?> value = readObject(is);
					if (isHideMetadata) {
						entries.add(new HistoryEntrySpi(entryId, value, timestamp));
					} else {
						final String namespace = resultSet.getString(4);
						final long groupId = resultSet.getLong(5);
						// A NULL group id in the row means the entry has no tokens, so the entry
						// gets null tokens rather than a lookup for group 0.
						final Map<String, String> tokens = (resultSet.wasNull()) ? null : groups.get(groupId);
						entries.add(new HistoryEntrySpi(entryId, value, timestamp, namespace, tokens));
					}
				}
			}
			return entries;
		} catch (IOException e) {
			DBUtil.silentRollback(connection);
			throw e;
		} catch (SQLException e) {
			DBUtil.silentRollback(connection);
			throw e;
		} catch (RuntimeException e) {
			DBUtil.silentRollback(connection);
			throw e;
		} finally {
			DBUtil.silentClose(resultSet);
			if (closeQuery) {
				DBUtil.silentClose(querySelectEntries);
			}
		}
	}

	/**
	 * This method adds an entry and associated entities to the DB.
	 * If successful:
	 * <ul>
	 * <li>A new entry will be added to the DB and its identifier is obtained
	 * via the last inserted row id query.</li>
	 * <li>(If the provided tokens aren't <code>null</code>) the tokens are
	 * stored via {@link #addTokens(Map) addTokens} and the entry is
	 * associated with the resulting group.</li>
	 * <li>A proper namespace will be used in the DB in an existed
	 * or in a new record of the entry.</li>
	 * </ul>
	 *
	 * @param o
	 *            the value that must be inserted to a BLOB column in the DB.
	 * @param timestamp
	 *            the timestamp that must be inserted to the DB as value.
	 * @param namespace
	 *            the namespace that must be inserted to the DB as value and
	 *            associated with the new entry.
	 * @param tokens
	 *            the tokens that must be associated with the entry or
	 *            <code>null</code> if the entry has no tokens.
	 *
	 * @return the identifier of the added entry.
	 *
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws SQLException
	 *             if a database access error occurs or the instance
	 *             of a prepared statement is closed.
	 */
	long addEntry(final FunctionalItemObject<?> o, final long timestamp, final String namespace, final Map<String, String> tokens) throws SQLException, IOException {
		final PreparedStatement insertEntry;
		try {
			insertEntry = statements.get(11);

			long groupId;
			if (null != tokens) { // add tokens and associate them with the new entry.
				groupId = addTokens(tokens);
				LOGGER.debug("New entry group id: {}", groupId);
				insertEntry.setLong(4, groupId);
			} else {
				insertEntry.setNull(4, Types.INTEGER);
			}
	
			// The namespace insert runs before its id is looked up, so the lookup finds an
			// existing or a newly added row.
			final PreparedStatement insertNamespace = statements.get(8);
			insertNamespace.setString(1, namespace);
			insertNamespace.execute();
	
			final PreparedStatement selectNamespaceId = statements.get(0);
			selectNamespaceId.setString(1, namespace);
			final long namespaceId = DBUtil.getFirstLong(selectNamespaceId);
			insertEntry.setLong(3, namespaceId);

			insertEntry.setLong(1, timestamp);

			final MemoryStore storeBuffer = this.storeBuff;
			writeObject(o, storeBuffer.asOutput());
			// The stream is handed over with its length so the driver can bind the serialized
			// bytes of this call as the BLOB.
			insertEntry.setBinaryStream(2, storeBuffer.asInput(), storeBuffer.capacity());

			insertEntry.execute();

			// The row id is read before the commit and on the same connection, so it is the id of
			// the entry inserted just above.
			final long entryId = DBUtil.getFirstLong(statements.get(2));
			connection.commit();

			return entryId;
		} catch (IOException e) {
			DBUtil.silentRollback(connection);
			throw e;
		} catch (SQLException e) {
			DBUtil.silentRollback(connection);
			throw e;
		} catch (RuntimeException e) {
			DBUtil.silentRollback(connection);
			throw e;
		}
	}

	/**
	 * Removes the entries that satisfy the query from the DB and then runs
	 * the namespaces, groups and tokens removal statements.
	 *
	 * @param query
	 *            the query that entries must satisfy to be removed.
	 *
	 * @throws SQLException
	 *             if a database access error occurs or the instance of a
	 *             prepared statement is closed. 
	 */
	void removeEntries(final HistoryQuery query) throws SQLException {
		boolean closeQuery = false;
		PreparedStatement queryRemoveEntries = null;
		try {
			if (null == query) {
				LOGGER.debug("Remove all entries.");
				queryRemoveEntries = statements.get(12);
			} else {
				final Filter filter = DBUtil.getLDAPFilter(query);
				if (null == filter && query.getOrderBy().isEmpty()) { // a special query without filters and sort schema
					LOGGER.debug("Remove entries without tokens filter and sort schema.");
					queryRemoveEntries = statements.get(13);
				} else {
					Set<Long> groupIds = null;
					if (null != filter) {
						final Map<Long, Map<String, String>> groups = getGroups(filter);
						if (groups.isEmpty()) {
							return;
						}
						groupIds = groups.keySet();
					}
					closeQuery = true;
					queryRemoveEntries = createEntriesQuery(sqlDeleteEntriesPrefix, sqlLimitCloseEnd, groupIds, query.getOrderBy());
				}
				setupEntriesQuery(queryRemoveEntries, query, true);
			}
	
			try {
				queryRemoveEntries.executeUpdate();
	
				// After the entries are deleted, these statements remove the namespaces, groups
				// and tokens, and all of it is committed as one transaction.
				statements.get(14).executeUpdate();
				statements.get(15).executeUpdate();
				statements.get(16).executeUpdate();
	
				connection.commit();
			} catch (SQLException sqle) {
				DBUtil.silentRollback(connection);
				throw sqle;
			} catch (RuntimeException e) {
				DBUtil.silentRollback(connection);
				throw e;
			}
		} finally {
			if (closeQuery) {
				DBUtil.silentClose(queryRemoveEntries);
			}
		}
	}

	/**
	 * Tries to close all prepared statements and the connection to the DB.
	 *
	 * @throws SQLException
	 *             if
	 *             {@linkplain java.sql.PreparedStatement#close() statements}
	 *             or the {@linkplain java.sql.Connection#close() connection}
	 *             cannot be closed. If this method tries to close a resource
	 *             that was already closed the resource MUST ignore the call.
	 */
	void close() throws SQLException {
		int currentIndex = 0;
		final int maxIndex = statements.size() - 1;

		SQLException sqlException = null;
		try {
			// Closing continues past a failure; the first exception is kept and rethrown after the
			// remaining statements and the connection have been closed.
			for (; currentIndex <= maxIndex; currentIndex++) {
				statements.get(currentIndex).close();
			}
		} catch (SQLException sqle) {
			sqlException = sqle;

			// This skips the statement whose close just failed.
			currentIndex++;
			for (; currentIndex <= maxIndex; currentIndex++) {
				DBUtil.silentClose(statements.get(currentIndex));
			}
		}

		if (null == sqlException) {
			connection.close();
			return;
		}

		DBUtil.silentClose(connection);
		throw sqlException;
	}

	/**
	 * Creates the tables to store the system history in case that they
	 * don't exist. This method will set the auto commit mode of the
	 * {@linkplain #connection connection} to 'false'. This method sets
	 * {@link #lastGroupId} to the max group identifier or to 0 if there
	 * are no groups.
	 *
	 * @param queries
	 *            the queries loaded from the configuration file.
	 * @param sync
	 *            the flag that will be set as synchronous mode for
	 *            the DB.
	 *
	 * @throws SQLException
	 *             if all or a part of the tables cannot be created.
	 * @throws IllegalArgumentException
	 *             if the set flag for synchronous mode is not supported.
	 */
	private void initDB(final Properties queries, String sync) throws SQLException {
		final Statement initStatement = connection.createStatement();
		try {
			if (null != sync) {
				LOGGER.debug("SQLite synchronous flag: {}", sync);
				sync = sync.toUpperCase();
				if (!"OFF".equals(sync) && !"NORMAL".equals(sync) && !"FULL".equals(sync) && !"EXTRA".equals(sync)) {
					throw new IllegalArgumentException("synchronousFlag");
				}
				initStatement.executeUpdate(queries.getProperty("pragma.synchronous.prefix") + sync + ';');
			}
			initStatement.executeUpdate(queries.getProperty("pragma.foreign_keys.on"));
			initStatement.executeUpdate(queries.getProperty("pragma.case_sensitive_like.on"));
			connection.setAutoCommit(false);
		} catch (SQLException sqle) {
			DBUtil.silentClose(initStatement);
			throw sqle;
		}

		try {
			initStatement.addBatch(queries.getProperty("create.namespaces"));
			initStatement.addBatch(queries.getProperty("create.tokens"));
			initStatement.addBatch(queries.getProperty("create.groups"));
			initStatement.addBatch(queries.getProperty("create.entries"));
			initStatement.executeBatch();

			final ResultSet maxGroupId = initStatement.executeQuery(queries.getProperty("select.max.group.id"));
			try {
				// An empty groups table seeds the counter with 0, so the first new group gets id
				// 1.
				this.lastGroupId = maxGroupId.next() ? maxGroupId.getLong(1) : 0;
			} finally {
				DBUtil.silentClose(maxGroupId);
			}

			connection.commit(); // Lets apply possible changes.
		} catch (SQLException sqle) { // try to cancel possible changes.
			DBUtil.silentRollback(connection);
			throw sqle;
		} catch (RuntimeException e) {
			DBUtil.silentRollback(connection);
			throw e;
		} finally {
			DBUtil.silentClose(initStatement);
		}
	}

	/**
	 * This method ensures that the provided tokens are stored in the DB.
	 * Groups of tokens must have a unique structure. If a group with the same
	 * structure exists its identifier will be returned.
	 *
	 * @param tokens
	 *            tokens that must be attached to an history entry.
	 *
	 * @return the identifier of the group that contains provided tokens.
	 *
	 * @throws SQLException
	 *            if a database access error occurs or the instance of a
	 *            prepared statement is closed.
	 */
	private long addTokens(final Map<String, String> tokens) throws SQLException {
		// A set is used because two keys can resolve to the same token id, and counting that id
		// twice would break the size match against existing groups.
		final Set<Long> tokenIds = new HashSet<Long>(); // sets allow to avoid duplicated ids
		for (final Map.Entry<String, String> e : tokens.entrySet()) {
			final Long tokenId = addToken(e.getKey(), e.getValue());
			tokenIds.add(tokenId);
		}

		boolean isNewGroup = true;
		long groupId = 0;
		final Statement selectGroupTokens = connection.createStatement();
		ResultSet groupSelectionResult = null;
		try {
			final String selectGroupTokensQuery = createSelectGroupTokens(tokenIds);
			groupSelectionResult = selectGroupTokens.executeQuery(selectGroupTokensQuery);
			while (groupSelectionResult.next()) {
				final int groupTokensCount = groupSelectionResult.getInt(2);
				// A group is reused only when it holds exactly these tokens. The query leaves out
				// groups that hold any other token, so a group that reaches this size holds
				// exactly these tokens.
				if (groupTokensCount == tokenIds.size()) { // a proper tokens group already exists
					groupId = groupSelectionResult.getLong(1);
					isNewGroup = false;
					break;
				}
			}
		} finally {
			DBUtil.silentClose(groupSelectionResult);
			DBUtil.silentClose(selectGroupTokens);
		}

		if (isNewGroup) {
			// Group ids come from this counter, which initDB seeds with the largest id in the DB.
			// Its value is not restored when a transaction rolls back.
			groupId = ++lastGroupId;
			LOGGER.debug("Add a new group with id: {}", groupId);

			final PreparedStatement insertGroup = statements.get(10);
			for (final Long tokenId : tokenIds) {
				insertGroup.setLong(1, tokenId);
				insertGroup.setLong(2, groupId);
				insertGroup.execute();
			}
		}

		return groupId;
	}

	/**
	 * This method tries to add a token to the DB. If a compatible token
	 * doesn't exist a new token will be stored in the DB. 
	 *
	 * @param key
	 *            the key of the token that must be stored in the DB.
	 * @param value
	 *            the value of the token that must be stored in the DB.
	 *
	 * @return the identifier of the stored token.
	 *
	 * @throws SQLException
	 *            if a database access error occurs or the instance of a
	 *            prepared statement is closed.
	 */
	private long addToken(final String key, final String value) throws SQLException {
		final PreparedStatement insertToken = statements.get(9);
		insertToken.setString(1, key);
		insertToken.setString(2, value);
		// The insert runs first and the id is then selected by key and value, so one path covers
		// both a new token and an existing one.
		insertToken.executeUpdate();

		final PreparedStatement selectTokenId = statements.get(1);
		selectTokenId.setString(1, key);
		selectTokenId.setString(2, value);
		return DBUtil.getFirstLong(selectTokenId);
	}

	/**
	 * Sets specific parts from the provided history query to the provided
	 * prepared statement.
	 *
	 * @param query
	 *            the statement that must be prepared for an execution.
	 * @param hq
	 *            the query which parameters must be set to the prepared
	 *            statement.
	 * @param setupLimit
	 *            <code>true</code> if the limit of a statement must
	 *            be set.
	 *
	 * @throws SQLException
	 *            if a database access error occurs.
	 */
	private void setupEntriesQuery(final PreparedStatement query, final HistoryQuery hq, final boolean setupLimit) throws SQLException {
		query.setLong(1, hq.getStartId());
		query.setLong(2, hq.getEndId());
		query.setLong(3, hq.getStartTime());
		query.setLong(4, hq.getEndTime());
		if (setupLimit) {
			// Parameter 6 is set only when the SQL includes the limit clause; count queries have
			// five placeholders.
			query.setInt(6, hq.getLimit());
		}
		query.setString(5, DBUtil.toSqlLikePattern(hq.getNamespaceFilter()));
	}

	/**
	 * This method creates prepared statement to retrieve entries from the
	 * DB that satisfy the provided conditions. The statement will have
	 * placeholders that need to be assigned.
	 *
	 * @param prefix
	 *            the SQL statement prefix.
	 * @param suffix
	 *            the SQL statement suffix.
	 * @param groups
	 *            the list of groups identifiers that must be used to find
	 *            a union of entries.
	 *
	 * @return the prepared statement with placeholders.
	 *
	 * @throws SQLException
	 *            if an error is detected during pre-compilation of the
	 *            query.
	 */
	private PreparedStatement createEntriesQuery(final String prefix, final String suffix, final Set<Long> groups) throws SQLException {
		return createEntriesQuery(prefix, suffix, groups, Collections.<HistoryQuery.Order> emptyList());
	}

	private PreparedStatement createEntriesQuery(final String prefix, final String suffix, final Set<Long> groups, final List<HistoryQuery.Order> orderBy) throws SQLException {
		final StringBuilder query = new StringBuilder(prefix);
		if (null != groups) {
			query.append(" AND groupId IN (");
			DBUtil.appendSQLInRange(query, groups);
			query.append(')'); // without the ';'
		}
		DBUtil.appendSQLOrderBy(query, orderBy);
		query.append(suffix);

		final String queryString = query.toString();
		LOGGER.debug("Custom query is prepared: '{}'", queryString);
		return connection.prepareStatement(queryString);
	}

	/**
	 * This method prepares SQL query that will allow to find an existed
	 * tokens group which tokens can be used to create a new entry.
	 * It is possible that the provided tokens can create a new group
	 * or reference an existed group of tokens.
	 *
	 * @param tokenIds
	 *            identifiers of tokens inserted during an addition
	 *            of an entry.
	 *
	 * @return a prepared query.
	 */
	private String createSelectGroupTokens(final Set<Long> tokenIds) {
		final StringBuilder query = new StringBuilder("SELECT groupId, COUNT(tokenId) FROM TokenGroups WHERE tokenId IN (");
		DBUtil.appendSQLInRange(query, tokenIds);
		query.append(") AND groupId NOT IN (SELECT groupId FROM TokenGroups WHERE tokenId NOT IN (");
		DBUtil.appendSQLInRange(query, tokenIds);
		query.append(")) GROUP BY groupId;");

		final String queryString = query.toString();
		LOGGER.debug("Select group tokens query is prepared: '{}'", queryString);
		return queryString;
	}

	/**
	 * Returns a map with groups identifiers mapped to the tokens of the
	 * groups that match the provided filter.
	 *
	 * @param tokensFilter
	 *            the filter the tokens of a group must match or
	 *            <code>null</code> to return all groups.
	 *
	 * @return map with groups identifiers mapped to the groups tokens.
	 *
	 * @throws SQLException
	 *             if a access error occurs or the tokens result set has
	 *             been closed.
	 */
	private Map<Long, Map<String, String>> getGroups(final Filter tokensFilter) throws SQLException {
		final ResultSet tokenGroups = statements.get(7).executeQuery();
		try {
			// obtain first group
			if (tokenGroups.next()) {
				long nextGroup = tokenGroups.getLong(1);
				long currentGroup = nextGroup;

				Map<String, String> currentTokens = new HashMap<String, String>();
				currentTokens.put(tokenGroups.getString(2), tokenGroups.getString(3));

				Map<Long, Map<String, String>> groups = new HashMap<Long, Map<String, String>>();

				while (tokenGroups.next()) {
					nextGroup = tokenGroups.getLong(1);
					if (nextGroup != currentGroup) {
						// Rows arrive grouped by group id, so a group is complete when the id
						// changes. Its tokens are copied because currentTokens is cleared and
						// reused for the next group.
						if (null == tokensFilter || tokensFilter.matches(currentTokens)) {
							groups.put(currentGroup, new HashMap<String, String>(currentTokens));
						}
						currentTokens.clear();
						currentGroup = nextGroup;
					}
					currentTokens.put(tokenGroups.getString(2), tokenGroups.getString(3));
				}

				// the last group matched or it an unfiltered query
				if (null == tokensFilter || tokensFilter.matches(currentTokens)) {
					groups.put(currentGroup, currentTokens);
				}
				return groups;
			}
			return Collections.emptyMap();
		} finally {
			DBUtil.silentClose(tokenGroups);
		}
	}

	/**
	 * Returns the type code that corresponds to the given type.
	 *
	 * @param type
	 *            the class or the full type name like int[][].
	 *
	 * @return the corresponding type code.
	 *
	 * @throws UnsupportedOperationException
	 *            if the provided class isn't supported.
	 */
	public static byte getTypeCode(String type) {
		type = TypesUtil.getClassFriendlyName(type);
		final Byte typeCode = mappings.get(type);
		if (typeCode != null) {
			return typeCode;
		}

		String componentType = TypesUtil.getComponentType(type);
		if (mappings.containsKey(componentType)) {
			// Code 32 is returned only when the component type, such as int[] for int[][], has its
			// own mapping; any other array type is rejected.
			return 32; // multi-dimensional array
		}
		throw new UnsupportedOperationException("Unsupported type: " + type);
	}

	/**
	 * Returns the type that corresponds to the given type code.
	 *
	 * @param type
	 *            the type code.
	 *
	 * @return the type which corresponds to the given type code.
	 *
	 * @throws UnsupportedOperationException
	 *            if the code is not supported.
	 */
	public static String getTypeInfo(byte type) {
		switch (type)
        {
            // -1 (null) and 32 (multi-dimensional array) map to no single type name, so they
            // return null, and putTypeElement then adds nothing.
            case -1:
            case 32:
            	return null;
            case 1:
            	return String.class.getName();
            case 2:
            	return Integer.class.getName();
            case 3:
            	return Byte.class.getName();
            case 4:
            	return Boolean.class.getName();
            case 5:
            	return Long.class.getName();
            case 6:
            	return Double.class.getName();
            case 7:
            	return Float.class.getName();
            case 8:
            	return "byte[]";
            case 9:
            	return String.class.getName() + "[]";
            case 10:
            	return "char[]";
            case 11:
            	return "int[]";
            case 12:
            	return "boolean[]";
            case 13:
            	return "long[]";
            case 14:
            	return "short[]";
            case 15:
            	return "double[]";
            case 16:
            	return "float[]";
            case 18:
            	return Character.class.getName();
            case 19:
            	return Short.class.getName();
            case 20:
            	return Boolean.class.getName() + "[]";
            case 21:
            	return Byte.class.getName() + "[]";
            case 22:
            	return Character.class.getName() + "[]";
            case 23:
            	return Integer.class.getName() + "[]";
            case 24:
            	return Short.class.getName() + "[]";
            case 25:
            	return Double.class.getName() + "[]";
            case 26:
            	return Float.class.getName() + "[]";
            case 27:
            	return Long.class.getName() + "[]";
            case 52:
            	return BigInteger.class.getName();
            case 53:
            	return BigDecimal.class.getName();
            case 17:
            case 70:
            	return Map.class.getName();
            case 28:
            case 74:
            	return Map.class.getName() + "[]";
            case 30:
            case 41:
            case 71:
            	return List.class.getName();
            case 61:
            case 75:
                return List.class.getName() + "[]";
            case 42:
            case 43:
            case 72:
            	return Set.class.getName();
            case 62:
            case 76:
                return Set.class.getName() + "[]";
            case 49:
            case 50:
            case 73:
            	return Collection.class.getName();
            case 63:
            case 77:
                return Collection.class.getName() + "[]";
        }

        throw new UnsupportedOperationException("Unsupported value type: " + type);
	}
	
	/**
	 * Puts the specified type in the given class names list.
	 * 
	 * @param classes
	 *            classes names list. It could be initialized to
	 *            <code>null</code> to disable the logging.
	 * @param type
	 *            the specified field type to be placed to the classes names.
	 *            If it is <code>null</code> then the field that corresponds
	 *            to the list of classes names will be silently skipped.
	 */
	public static void putTypeElement(List<String> classes, String type) {
		if (classes != null && type != null) {
			classes.add(type);
		}
	}

	/**
	 * Writes in the given stream the type of the object for
     * Serialization according to the set of provided classes names by
     * reflecting the same into a proper structure of FieldType and Length.
	 * 
	 * @param classes
	 *            field classes names.
	 * @param ind
	 *            the beginning index of the field type inside the classes
	 *            list.
	 * @param os
	 *            output stream to be used.
	 * 
	 * @throws IOException, if some I/O error occurs.
	 */
	public static void writeTypeInfo(List<String> classes, int ind, OutputStream os) throws IOException {
		// The count is clamped at zero so an index past the end of the list writes an empty type
		// list rather than a negative count.
		int size = Math.max(0, classes.size() - ind);
        PDataStream.writeShort((short)size, os);
        for (int i = ind; i < classes.size(); i++) {
            String typeName = TypesUtil.getClassFriendlyName(classes.get(i));
            byte typeCode = getTypeCode(typeName);
            os.write(typeCode);
            // Code 32 marks a multi-dimensional array, so two more bytes follow: the component
            // type code and the number of dimensions. For int[][] the bytes are 32, 11, 2.
            if (typeCode == 32) { // multi-dimensional array: component type and dimensions follow
                typeCode = getTypeCode(TypesUtil.getComponentType(typeName));
                os.write(typeCode);
                os.write(TypesUtil.getDimsCount(typeName));
            }
        }
	}
	
	/**
	 * Gets the type of the object for Serialization according to the set of
     * provided classes names and converts it into set of class names.
	 * 
	 * @param classes
	 *            list of classes names found.
	 * @param is
	 *            input stream to be used.
	 * 
	 * @throws IOException, if some I/O error occurs.
	 */
	public static void readTypeInfo(List<String> classes, InputStream is) throws IOException {
		// The count is written as a signed short, so masking with 0xFFFF reads it back as 0 to
		// 65535; a count written as 40000 would otherwise come back negative and the loop would
		// read nothing.
		int size = PDataStream.readShort(is) & 0xFFFF;
        for (int i = 0; i < size; i++) {
            byte typeCode = (byte) is.read();
            // This must mirror writeTypeInfo: after code 32 the next byte is the component code
            // and the one after it is the dimension count.
            if (typeCode == 32) {
                typeCode = (byte) is.read();
                int dims = is.read() & 0xFF;
                String type = TypesUtil.getArrayType(getTypeInfo(typeCode), dims);
                putTypeElement(classes, type);
            } else {
                putTypeElement(classes, getTypeInfo(typeCode));
            }
        }
	}

	/**
	 * Writes <code>byte</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is cancelled.
	 * @throws NullPointerException
	 *             if either of the specified arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeByteArray(final byte[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		os.write(array);
	}

	/**
	 * Writes <code>Byte</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is cancelled.
	 * @throws NullPointerException
	 *             if either of the specified arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeByteArray(final Byte[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) { // fill flag.
				PDataStream.writeBoolean(false, os);
			} else { // write flag and value.
				PDataStream.writeBoolean(true, os);
				PDataStream.writeByte(array[i], os);
			}
		}
	}

	/**
	 * Reads byte array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static byte[] readByteArray(final InputStream is) throws IOException {
		final byte[] array = new byte[PDataStream.readInt(is)];
		for (int i = 0, n = 0; i < array.length; i += n) {
			n = is.read(array, i, array.length - i);
			if (n == -1) {
				throw new EOFException("Format error while reading byte[]");
			}
		}
		return array;
	}

	/**
	 * Reads <code>Byte</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Byte[] readByteObjectArray(final InputStream is) throws IOException {
		final Byte[] array = new Byte[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
            if (PDataStream.readBoolean(is)) {
                array[i] = PDataStream.readByte(is);
            } else { // null value
            	array[i] = null;
            }
		}
		return array;
	}

	/**
	 * Writes a <code>char</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeCharArray(final char[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeChar(array[i], os);
		}
	}

	/**
	 * Writes a <code>Character</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeCharacterArray(final Character[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeChar(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>char</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static char[] readCharArray(final InputStream is) throws IOException {
		final char[] array = new char[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readChar(is);
		}
		return array;
	}

	/**
	 * Reads <code>Character</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Character[] readCharacterArray(final InputStream is) throws IOException {
		final Character[] array = new Character[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = PDataStream.readChar(is);
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes a <code>boolean</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeBooleanArray(final boolean[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeBoolean(array[i], os);
		}
	}

	/**
	 * Writes <code>Boolean</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeBooleanArray(final Boolean[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeBoolean(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>boolean</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static boolean[] readBooleanArray(final InputStream is) throws IOException {
		final boolean[] array = new boolean[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readBoolean(is);
		}
		return array;
	}

	/**
	 * Reads <code>Boolean</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Boolean[] readBooleanObjectArray(final InputStream is) throws IOException {
		final Boolean[] array = new Boolean[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes an <code>int</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeIntArray(final int[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeInt(array[i], os);
		}
	}

	/**
	 * Writes an <code>Integer</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeIntegerArray(final Integer[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else { // write flag and value.
				PDataStream.writeBoolean(true, os);
				PDataStream.writeInt(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>int</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static int[] readIntArray(final InputStream is) throws IOException {
		final int[] array = new int[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readInt(is);
		}
		return array;
	}

	/**
	 * Reads <code>Integer</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Integer[] readIntegerArray(final InputStream is) throws IOException {
		final Integer[] array = new Integer[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = PDataStream.readInt(is);
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes a <code>long</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeLongArray(final long[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeLong(array[i], os);
		}
	}

	/**
	 * Writes a <code>Long</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeLongArray(final Long[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeLong(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>long</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static long[] readLongArray(final InputStream is) throws IOException {
		final long[] array = new long[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readLong(is);
		}
		return array;
	}

	/**
	 * Reads <code>Long</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Long[] readLongObjectArray(final InputStream is) throws IOException {
		final Long[] array = new Long[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = PDataStream.readLong(is);
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes a <code>float</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of provided arguments equals to
	 *             <code>null</code>.
	 */
	public static void writeFloatArray(final float[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeFloat(array[i], os);
		}
	}

	/**
	 * Writes a <code>Float</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeFloatArray(final Float[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeFloat(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>float</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static float[] readFloatArray(final InputStream is) throws IOException {
		final float[] array = new float[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readFloat(is);
		}
		return array;
	}

	/**
	 * Reads <code>Float</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Float[] readFloatObjectArray(final InputStream is) throws IOException {
		final Float[] array = new Float[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = PDataStream.readFloat(is);
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes a <code>double</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of provided arguments equals to
	 *             <code>null</code>.
	 */
	public static void writeDoubleArray(final double[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeDouble(array[i], os);
		}
	}

	/**
	 * Writes a <code>Double</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeDoubleArray(final Double[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeDouble(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>double</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static double[] readDoubleArray(final InputStream is) throws IOException {
		final double[] array = new double[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readDouble(is);
		}
		return array;
	}

	/**
	 * Reads <code>Double</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Double[] readDoubleObjectArray(final InputStream is) throws IOException {
		final Double[] array = new Double[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = array[i] = PDataStream.readDouble(is);
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes a <code>short</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of provided arguments equals to
	 *             <code>null</code>.
	 */
	public static void writeShortArray(final short[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			PDataStream.writeShort(array[i], os);
		}
	}

	/**
	 * Writes a <code>Short</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of the set arguments equals
	 *             to <code>null</code>.
	 */
	public static void writeShortArray(final Short[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeShort(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>short</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static short[] readShortArray(final InputStream is) throws IOException {
		final short[] array = new short[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			array[i] = PDataStream.readShort(is);
		}
		return array;
	}

	/**
	 * Reads <code>Short</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Short[] readShortObjectArray(final InputStream is) throws IOException {
		final Short[] array = new Short[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = PDataStream.readShort(is);
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes a <code>String</code> array to a stream.
	 * 
	 * @param array
	 *            the array that must be written.
	 * @param os
	 *            the stream where the content of the array must be written.
	 * 
	 * @throws IOException
	 *             if serialization is interrupted.
	 * @throws NullPointerException
	 *             if either of provided arguments equals to
	 *             <code>null</code>.
	 */
	public static void writeStringArray(final String[] array, final OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null) {
				PDataStream.writeBoolean(false, os);
			} else {
				PDataStream.writeBoolean(true, os);
				PDataStream.writeUTF(array[i], os);
			}
		}
	}

	/**
	 * Reads <code>String</code> array from the given stream.
	 * 
	 * @param is
	 *            stream to be used.
	 * 
	 * @return the read array.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static String[] readStringArray(final InputStream is) throws IOException {
		final int size = PDataStream.readInt(is);
		final String[] array = new String[size];
		for (int i = 0; i < size; i++) {
			if (PDataStream.readBoolean(is)) {
				array[i] = PDataStream.readUTF(is).intern();
			} else {
				array[i] = null;
			}
		}
		return array;
	}

	/**
	 * Writes the value of the object on specified position in the given classes
     * names set to the given output stream. This method calls recursively
     * <code>writeValue</code> for each value in the object.
	 * 
	 * @param v
	 *            value to be serialized; may be either primitive or object.
	 * @param classes
	 *            all found classes names.
	 * @param ind index of the class name in the classes names set.
	 * @param os
	 *            output stream to be used.
	 * 
	 * @throws IOException
	 *             if serialization is cancelled.
	 */
	public static void writeMultiArray(Object v, List<String> classes, int ind, OutputStream os) throws IOException {
		String className = TypesUtil.getClassFriendlyName(classes.get(ind));
        String componentType = TypesUtil.getArrayComponentType(className);
        
        className = MetadataUtil.getClassSignatureName(componentType);
        
        PDataStream.writeUTF(className, os);
        int len = Array.getLength(v);
        PDataStream.writeInt(len, os);
        for (int i = 0; i < len; i++) {
            Object elem = Array.get(v, i);
            // The slot at ind is overwritten with the component type before each element, so the
            // recursive writeValue picks the element code and not the array code. For int[][] the
            // slot becomes int[] and each element is written as code 11.
            classes.set(ind, className);
            writeValue(elem, classes, ind, os);
        }
	}

	/**
	 * Returns new instance of multi-dimensional array read from stream. This
     * method recursively creates object of the corresponding class and read all
     * elements of it.
	 * 
	 * @param is
	 *            input stream to be used.
	 * @param classes
	 *            list of classes which are used to store field types.
	 * 
	 * @return new instance of multidimensional array.
	 * 
	 * @throws IOException
	 *             if deserialization is cancelled.
	 */
	public static Object readMultiArray(InputStream is, List<String> classes) throws IOException {
		String className = PDataStream.readUTF(is);
        int len = PDataStream.readInt(is);
        String arrayType = TypesUtil.getClassFriendlyName(className) + "[]";
    	putTypeElement(classes, arrayType);
        Object array = null;
        try {
            // If the component class cannot be loaded, elements are still read so the stream stays
            // aligned, but the method returns null.
            array = Array.newInstance(Class.forName(className), len);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Unable to load array components class '" + className + "'.", e);
        }
        boolean addTypeInfo = true;
        for (int i = 0; i < len; i++) {
        	byte type = (byte) is.read();
        	// -1 marks a null element; it carries no type info, so the first non-null element is
        	// still the one that supplies the component types.
        	if (type == -1) {
        		if (array != null) {
        			Array.set(array, i, null);
        		}
        	} else if (addTypeInfo) {
        		int nextIndex = (classes != null) ? classes.size() : 0;
        		Object elem = readValue0(type, classes, is);
        		/* remove inner data type if it was already added 
				 * from the components to avoid redundant fields
				 */
        		if (nextIndex > 0 && nextIndex < classes.size()) {
        			String nextType = classes.get(nextIndex);
        			if (arrayType.startsWith(nextType)) {
        				classes.remove(nextIndex);
        			}
        		}
        		addTypeInfo = false;
        		if (array != null) {
            		Array.set(array, i, elem);
            	}
        	} else {
        		Object elem = readValue0(type, null, is);
            	if (array != null) {
            		Array.set(array, i, elem);
            	}
        	}
        }
        // If every element was null and the array holds containers, String stands in for the
        // unknown element type so the class list still ends in a leaf type.
        if (addTypeInfo && TypesUtil.isContainer(arrayType)) {
        	putTypeElement(classes, String.class.getName());
        }
        return array;
	}
	
	public static List<?> readList(InputStream is, List<String> classes) throws IOException {
		List<Object> res = new ArrayList<Object>();
		readCollection(is, classes, res);
		return res;
	}
	
	public static List<?> readListNew(InputStream is, List<String> classes) throws IOException {
		List<Object> res = new ArrayList<Object>();
		readCollectionNew(is, classes, res);
		return res;
	}
	
	public static List<?> readListWithNull(InputStream is, List<String> classes) throws IOException {
		// The null positions are stored first as a separate list, and the non-null elements are
		// read next. Inserting nulls in ascending order rebuilds the original order; for indexes
		// [1, 3] and elements a, b, c the result is a, null, b, null, c.
		List<Integer> nullIndexes = (List<Integer>) readValue(is, null);
		List<Object> res = new ArrayList<Object>();
		readCollection(is, classes, res);
		for (Integer index : nullIndexes) {
			res.add(index, null);
		}
		return res;
	}
	
	public static Set<?> readSet(InputStream is, List<String> classes) throws IOException {
		Set<Object> res = new HashSet<Object>();
		readCollection(is, classes, res);
		return res;
	}
	
	public static Set<?> readSetNew(InputStream is, List<String> classes) throws IOException {
		Set<Object> res = new HashSet<Object>();
		readCollectionNew(is, classes, res);
		return res;
	}
	
	public static Set<?> readSetWithNull(InputStream is, List<String> classes) throws IOException {
		Set<Object> res = new HashSet<Object>();
		res.add(null);
		readCollection(is, classes, res);
		return res;
	}
	
	/**
	 * This is the older collection layout: there are no per-element null flags, and an empty
	 * collection writes no element type code at all.
	 */
	public static void readCollection(InputStream is, List<String> classes, Collection<Object> out) throws IOException {
		int size = PDataStream.readInt(is);
		/* Preserve the empty collection with undefined content to allow 
		 * the type of the list elements to be dynamically adjusted later.
		 */
		if (size == 0) {
			putTypeElement(classes, String.class.getName());
			return;
		}
		byte type = (byte) is.read();
		putTypeElement(classes, getTypeInfo(type));
		boolean addTypeInfo = true;
		for (int i = 0; i < size; i++) {
			if (addTypeInfo && classes != null) {
				int nextIndex = classes.size();
				Object v = readValue0(type, classes, is);
				out.add(v);
				// An empty nested container gives no element type, so its class entries are
				// dropped and the next element is used to supply the types instead.
				if (!fixEmptyContainer(v, classes, nextIndex)) {
					addTypeInfo = false;
				}
			} else {
				out.add(readValue0(type, null, is));
			}
		}
		if (addTypeInfo) {
			putTypeElement(classes, String.class.getName());
		}
	}
	
	// Reads a collection written as: size, element type code, then a presence flag before each element.
	public static void readCollectionNew(InputStream is, List<String> classes, Collection<Object> out) throws IOException {
		// Unlike readCollection, the element type code is always present, and when no element is
		// non-null the writer's type info follows the elements; it must be read here or the rest
		// of the stream is misaligned.
		int size = PDataStream.readInt(is);
		byte type = (byte) is.read();
		putTypeElement(classes, getTypeInfo(type));
		boolean addTypeInfo = true;
		for (int i = 0; i < size; i++) {
			if (PDataStream.readBoolean(is)) {
				if (addTypeInfo) {
					addTypeInfo = false;
					out.add(readValue0(type, classes, is));
				} else {
					out.add(readValue0(type, null, is));
				}
			} else {
				out.add(null);
			}
		}
		if (addTypeInfo) {
			readTypeInfo(classes, is);
		}
	}
	
	public static List<?>[] readListArray(InputStream is, List<String> classes) throws IOException {
		int nextIndex = (classes != null) ? classes.size() : 0;
		List<?>[] array = new ArrayList<?>[PDataStream.readInt(is)];
		readCollectionArray(is, classes, array);
		// This removes the redundant array-level type that the element reader added, unless it is
		// the only entry added during this read.
		if (nextIndex > 0 && nextIndex != classes.size() - 1) {
			classes.remove(nextIndex);
		}
		return array;
	}
	
	public static List<?>[] readListArrayNew(InputStream is, List<String> classes) throws IOException {
		int nextIndex = (classes != null) ? classes.size() : 0;
		List<?>[] array = new ArrayList<?>[PDataStream.readInt(is)];
		readCollectionArrayNew(is, classes, array);
		if (nextIndex > 0 && nextIndex != classes.size() - 1) {
			classes.remove(nextIndex);
		}
		return array;
	}
	
	public static Set<?>[] readSetArray(InputStream is, List<String> classes) throws IOException {
		int nextIndex = (classes != null) ? classes.size() : 0;
		Set<?>[] array = new Set<?>[PDataStream.readInt(is)];
		readCollectionArray(is, classes, array);
		if (nextIndex > 0 && nextIndex != classes.size() - 1) {
			classes.remove(nextIndex);
		}
		return array;
	}
	
	public static Set<?>[] readSetArrayNew(InputStream is, List<String> classes) throws IOException {
		int nextIndex = (classes != null) ? classes.size() : 0;
		Set<?>[] array = new Set<?>[PDataStream.readInt(is)];
		readCollectionArrayNew(is, classes, array);
		if (nextIndex > 0 && nextIndex != classes.size() - 1) {
			classes.remove(nextIndex);
		}
		return array;
	}
	
	public static Map<?, ?>[] readMapArray(InputStream is, List<String> classes) throws IOException {
		boolean addTypeInfo = true;
		Map<?, ?>[] array = new Map<?, ?>[PDataStream.readInt(is)];
		for (int i = 0; i < array.length; i++) {
			if (PDataStream.readBoolean(is)) {
				if (addTypeInfo && classes != null) {
					int nextIndex = classes.size();
					array[i] = readMap(is, classes);
					if (TypesUtil.isEmpty(array[i])) {
						// An empty map reveals no value type, so whatever it added to the list is
						// discarded and the next map is used for the types.
						while (classes.size() > nextIndex) {
							classes.remove(classes.size() - 1);
						}
					} else {
						addTypeInfo = false;
					}
				} else {
					array[i] = readMap(is, null);
				}
			} else {
				array[i] = null;
			}
		}
		if (addTypeInfo) {
			putTypeElement(classes, String.class.getName());
		}
		return array;
	}
	
	public static Map<?, ?>[] readMapArrayNew(InputStream is, List<String> classes) throws IOException {
		boolean addTypeInfo = true;
		int len = PDataStream.readInt(is);
		Map<?, ?>[] array = new Map<?, ?>[len];
		for (int i = 0; i < len; i++) {
			if (PDataStream.readBoolean(is)) {
				if (addTypeInfo) {
					array[i] = readMapNew(is, classes);
					addTypeInfo = false;
				} else {
					array[i] = readMapNew(is, null);
				}
			} else {
				array[i] = null;
			}
		}
		if (addTypeInfo) {
			readTypeInfo(classes, is);
		}
		return array;
	}
	
	public static void readCollectionArray(InputStream is, List<String> cl, Collection<?>[] array) throws IOException {
		boolean addTypeInfo = true;
		for (int i = 0; i < array.length; i++) {
	    	if (PDataStream.readBoolean(is)) {
	    		if (addTypeInfo && cl != null) {
	    			int nextIndex = cl.size();
	    			array[i] = (Collection<?>) readValue(is, cl);
	    			if (TypesUtil.isEmpty(array[i])) {
	    				while (cl.size() > nextIndex) {
	    					cl.remove(cl.size() - 1);
	    				}
	    			} else {
	    				addTypeInfo = false;
	    			}
	    		} else {
	    			array[i] = (Collection<?>) readValue(is, null);
	    		}
	    	} else {
	    		array[i] = null;
	    	}
	    }
		if (addTypeInfo) {
			putTypeElement(cl, String.class.getName());
		}
	}
	
	public static void readCollectionArrayNew(InputStream is, List<String> cl, Collection<?>[] array) throws IOException {
		boolean addTypeInfo = true;
		for (int i = 0; i < array.length; i++) {
	    	if (PDataStream.readBoolean(is)) {
	    		if (addTypeInfo) {
	    			array[i] = (Collection<?>) readValue(is, cl);
	    			addTypeInfo = false;
	    		} else {
	    			array[i] = (Collection<?>) readValue(is, null);
	    		}
	    	} else {
	    		array[i] = null;
	    	}
	    }
		if (addTypeInfo) {
			readTypeInfo(cl, is);
		}
	}
	
	public static void writeCollection(Collection<?> c, List<String> classes, int ind, OutputStream os) throws IOException {
		PDataStream.writeInt(c.size(), os);
		// The element type is the class name just after the collection's own name; because it is
		// written once up front, every element must share that type.
		byte typeCode = getTypeCode(classes.get(ind + 1));
		os.write(typeCode);
		boolean addTypeInfo = true;
		for (Object v: c) {
			if (v == null) {
                PDataStream.writeBoolean(false, os);
                continue;
			}
            addTypeInfo = false;
            PDataStream.writeBoolean(true, os);
		    writeValue0(typeCode, v, classes, ind + 1, os);
		}
		if (addTypeInfo) {
			// When all elements are null, the element types never reached the stream, so they are
			// written after the elements; readCollectionNew reads them in the same place.
			writeTypeInfo(classes, ind + 2, os);
		}
	}
	
	public static void writeCollectionArray(Collection<?>[] array, List<String> classes, 
			int ind, OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
        String className = classes.get(ind);
        String typeName = TypesUtil.getClassFriendlyName(className);
        // The slot is set to the component type while the elements are written so each element is
        // coded as a collection, and then restored so that callers see the list unchanged.
        classes.set(ind, TypesUtil.getComponentType(typeName));
        boolean addTypeInfo = true;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                PDataStream.writeBoolean(false, os);
            } else {
            	addTypeInfo = false;
                PDataStream.writeBoolean(true, os);
                writeValue(array[i], classes, ind, os);
            }
        }
        classes.set(ind, className);
        if (addTypeInfo) {
        	writeTypeInfo(classes, ind + 1, os);
        }
	}
	
	public static void writeMap(Map<String, ?> m, List<String> classes, int ind, OutputStream os) throws IOException {
		boolean addTypeInfo = true;
		PDataStream.writeInt(m.size(), os);
        for (Map.Entry<String, ?> entry : m.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                // -1 marks a null key or value. A present key is marked with 1 followed by its UTF
                // text, and that byte is read back as the String type code.
                os.write(-1);
            } else {
                os.write(1);
                PDataStream.writeUTF(key, os);
            }
            
            Object value = entry.getValue();
            if (value == null) {
        		os.write(-1);
        	} else {
        		addTypeInfo = false;
                writeValue(value, classes, ind + 1, os);
        	}
        }
        if (addTypeInfo) {
        	// When all values are null, the value types are written after the entries so the
        	// reader can still rebuild the class list.
        	writeTypeInfo(classes, ind + 1, os);
        }
	}
	
	public static void writeMapArray(Map<String, ?>[] array, List<String> classes, int ind, 
			OutputStream os) throws IOException {
		PDataStream.writeInt(array.length, os);
        String className = classes.get(ind);
        String typeName = TypesUtil.getClassFriendlyName(className);
        classes.set(ind, TypesUtil.getComponentType(typeName));
        boolean addTypeInfo = true;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                PDataStream.writeBoolean(false, os);
            } else {
            	addTypeInfo = false;
                PDataStream.writeBoolean(true, os);
                writeMap(array[i], classes, ind, os);
            }
        }
        classes.set(ind, className);
        if (addTypeInfo) {
        	writeTypeInfo(classes, ind + 1, os);
        }
	}
	
	public static Map<?, ?> readMap(InputStream is, List<String> classes) throws IOException {
		boolean addTypeInfo = true;
		int size = PDataStream.readInt(is);
		// The load factor of 1 with a capacity equal to the size avoids a rehash while the map is
		// filled; the capacity is kept at least 1 for an empty map.
		Map<Object, Object> map = new HashMap<Object, Object>(size == 0 ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			Object key = readValue(is, null);
			if (addTypeInfo && classes != null) {
				int nextIndex = classes.size();
				Object v = readValue(is, classes);
				map.put(key, v);
				// A null value or an empty container gives no usable types, so type collection
				// continues with the next entry.
				if (v != null && !fixEmptyContainer(v, classes, nextIndex)) {
					addTypeInfo = false;
				}
			} else {
				map.put(key, readValue(is, null));
			}
		}
		if (addTypeInfo) {
			putTypeElement(classes, String.class.getName());
		}
		return map;
	}
	
	public static Map<?, ?> readMapNew(InputStream is, List<String> classes) throws IOException {
		boolean addTypeInfo = true;
		int size = PDataStream.readInt(is);
		Map<Object, Object> map = new HashMap<Object, Object>(size == 0 ? 1 : size, 1);
		for (int i = 0; i < size; i++) {
			Object key = readValue(is, null);
			if (addTypeInfo) {
				Object v = readValue(is, classes);
				map.put(key, v);
				// The first non-null value fixes the value types. If every value is null, the
				// types are read after the entries instead.
				if (v != null) {
					addTypeInfo = false;
				}
			} else {
				map.put(key, readValue(is, null));
			}
		}
		if (addTypeInfo) {
			readTypeInfo(classes, is);
		}
		return map;
	}
	
	/**
	 * Writes provided object to the stream. If the provided object is 
	 * <code>null</code> only an '-1' will be written to the stream. If its
	 * value is <code>null</code> a '-2' and the type info are written.
	 * Otherwise the value is written with its type code according to
	 * the classes of the object.
	 *
	 * @param o
	 * 			the object that must be written to the stream.
	 * @param os
	 * 			the stream where the value of the object must be written.
	 *
	 * @throws IOException
	 * 			if an I/O error occurs.
	 */
	public static void writeObject(final FunctionalItemObject<?> o, final OutputStream os) throws IOException {
		if (o == null) {
        	os.write(-1);
        	return;
        }
		final Object value = o.value();
        if (value == null) {
        	os.write(-2);
        	writeTypeInfo(o.getClasses(), 0, os);
        	return;
        }
        // The class list is copied because writeMultiArray and the array writers overwrite entries
        // in place while they recurse.
        writeValue(value, new ArrayList<String>(o.getClasses()), 0, os);
	}

	/**
	 * Writes the value to the given output stream according to the given classes
	 * names set and object's position inside it. This method calls recursively
     * <code>writeValue</code> for each value in the object.
	 * 
	 * @param v
	 *            value to be serialized; may be either primitive or object.
	 * @param classes
	 *            all classes and components class names.
	 * @param ind
	 *            index of the object name in the class names list.
	 * @param os
	 *            output stream to be used.
	 * 
	 * @throws IOException
	 *             if serialization fails for some reason.
	 */
	public static void writeValue(Object v, List<String> classes, int ind, OutputStream os) throws IOException {
		// A null value is written as the single code -1 with no payload, so readValue0 returns
		// null for it; any other value takes its code from the class name at position ind, and an
		// unsupported class throws UnsupportedOperationException before anything is written.
		byte type = (v == null) ? (byte) -1 : getTypeCode(classes.get(ind));
		os.write(type);
		writeValue0(type, v, classes, ind, os);
    }

	public static void writeValue0(byte type, Object v, List<String> classes, int ind, OutputStream os) throws IOException {
		switch (type) {
        case -1:
            break;
        case 1:
            PDataStream.writeUTF((String)v, os);
            break;
        case 2:
            PDataStream.writeInt((Integer)v, os);
            break;
        case 3:
            // The byte is masked to 0 to 255 because OutputStream.write(int) keeps only the low 8
            // bits; the mask leaves that byte the same.
            os.write(((Byte) v).byteValue() & 0x00FF);
            break;
        case 4:
        	PDataStream.writeBoolean((Boolean)v, os);
            break;
        case 5:
            PDataStream.writeLong((Long)v, os);
            break;
        case 6:
            PDataStream.writeDouble((Double)v, os);
            break;
        case 7:
            PDataStream.writeFloat((Float)v, os);
            break;
        case 8:
            writeByteArray((byte[])v, os);
            break;
        case 9:
            writeStringArray((String[])v, os);
            break;
        case 10:
            writeCharArray((char[])v, os);
            break;
        case 11:
            writeIntArray((int[])v, os);
            break;
        case 12:
        	writeBooleanArray((boolean[])v, os);
            break;
        case 13:
            writeLongArray((long[])v, os);
            break;
        case 14:
            writeShortArray((short[])v, os);
            break;
        case 15:
            writeDoubleArray((double[])v, os);
            break;
        case 16:
            writeFloatArray((float[])v, os);
            break;
        case 18:
            PDataStream.writeChar((Character)v, os);
            break;
        case 19:
            PDataStream.writeShort((Short)v, os);
            break;
        case 20:
            writeBooleanArray((Boolean[]) v, os);
            break;
        case 21:
            writeByteArray((Byte[]) v, os);
            break;
        case 22:
            writeCharacterArray((Character[]) v, os);
            break;
        case 23:
            writeIntegerArray((Integer[]) v, os);
            break;
        case 24:
            writeShortArray((Short[]) v, os);
            break;
        case 25:
            writeDoubleArray((Double[]) v, os);
            break;
        case 26:
            writeFloatArray((Float[]) v, os);
            break;
        case 27:
            writeLongArray((Long[]) v, os);
            break;
        case 32:
            writeMultiArray(v, classes, ind, os);
            break;
        case 52:
        case 53:
            // BigInteger and BigDecimal are stored as their decimal text and rebuilt with the
            // String constructors in readValue0.
            PDataStream.writeString(v.toString(), os);
            break;
        case 70:
            writeMap((Map)v, classes, ind, os);
            break;
        case 71:
            writeCollection((List)v, classes, ind, os);
            break;
        case 72:
            writeCollection((Set)v, classes, ind, os);
            break;
        case 73:
            writeCollection((Collection)v, classes, ind, os);
            break;
        case 74:
            writeMapArray((Map[])v, classes, ind, os);
            break;
        case 75:
            writeCollectionArray((List[]) v, classes, ind, os);
            break;
        case 76:
            writeCollectionArray((Set[]) v, classes, ind, os);
            break;
        case 77:
            writeCollectionArray((Collection[]) v, classes, ind, os);
            break;
        default:
            throw new UnsupportedOperationException("Unsupported value type: " + type);
		}
	}

	/**
	 * Returns a new DB object based on provided stream. The types of the read
	 * objects will be set as list of strings.
	 *
	 * @param is
	 *            the stream where an object is stored.
	 *
	 * @return the read object.
	 *
	 * @throws IOException
	 *             if an I/O error occurs or if the end of the stream is
	 *             reached unexpectedly or if read of the stream is interrupted.
	 */
	public static FunctionalItemObject<?> readObject(final InputStream is) throws IOException {
        // The first byte decides the layout: -1 means no object at all, -2 means a null value
        // followed only by type info, and any other byte is the type code of a value that follows.
        byte valueType = (byte) is.read();
        if (valueType == -1) { // no value and no type info
            // With no type info in the stream, the object is described as a single String type so
            // callers always get a non-empty class list.
            return new FunctionalItemObject(null, null, TypeMetadata.Type.GENERIC, Collections.singletonList(String.class.getName()));
        }
        
        List<String> classes = new ArrayList<String>(3);
        if (valueType == -2) { // a null value
            readTypeInfo(classes, is);
            // The last class name in the list is the innermost element type, and it alone decides
            // whether the object is GENERIC or NUMERIC.
            String typeElement = classes.get(classes.size() - 1);
            TypeMetadata.Type type = TypesUtil.isGeneric(typeElement) ? TypeMetadata.Type.GENERIC : TypeMetadata.Type.NUMERIC;
            return new FunctionalItemObject(null, null, type, Collections.<String>unmodifiableList(classes));
        }
        putTypeElement(classes, getTypeInfo(valueType));
        Object value = readValue0(valueType, classes, is);
        String typeElement = classes.get(classes.size() - 1);
        TypeMetadata.Type type = TypesUtil.isGeneric(typeElement) ? TypeMetadata.Type.GENERIC : TypeMetadata.Type.NUMERIC;
        return new FunctionalItemObject(value, DBUtil.toDefaultJSON(value), type, Collections.<String>unmodifiableList(classes));
	}

	public static Object readValue(InputStream is, List<String> classes) throws IOException {
        byte type = (byte) is.read();
        putTypeElement(classes, getTypeInfo(type));
        return readValue0(type, classes, is);
	}
	
	public static Object readValue0(byte type, List<String> classes, InputStream is) throws IOException {
		switch (type) {
        case -1:
            return null;
        case 1:
            return PDataStream.readUTF(is);
        case 2:
            return PDataStream.readInt(is);
        case 3:
            return PDataStream.readByte(is);
        case 4:
            return PDataStream.readBoolean(is) ? Boolean.TRUE : Boolean.FALSE;
        case 5:
            return PDataStream.readLong(is);
        case 6:
            return PDataStream.readDouble(is);
        case 7:
            return PDataStream.readFloat(is);
        case 8:
            return readByteArray(is);
        case 9:
            return readStringArray(is);
        case 10:
            return readCharArray(is);
        case 11:
            return readIntArray(is);
        case 12:
            return readBooleanArray(is);
        case 13:
            return readLongArray(is);
        case 14:
            return readShortArray(is);
        case 15:
            return readDoubleArray(is);
        case 16:
            return readFloatArray(is);
        // Codes such as 17, 28, 30 and 41 to 63 are never produced by getTypeCode, but they are
        // still read here for data stored with the older layouts.
        case 17:
            return readMap(is, classes);
        case 18:
            return PDataStream.readChar(is);
        case 19:
            return PDataStream.readShort(is);
        case 20:
            return readBooleanObjectArray(is);
        case 21:
            return readByteObjectArray(is);
        case 22:
            return readCharacterArray(is);
        case 23:
            return readIntegerArray(is);
        case 24:
            return readShortObjectArray(is);
        case 25:
            return readDoubleObjectArray(is);
        case 26:
            return readFloatObjectArray(is);
        case 27:
            return readLongObjectArray(is);
        case 28:
            return readMapArray(is, classes);
        case 30:
        case 50:
            return readList(is, classes);
        case 32:
            return readMultiArray(is, classes);
        case 41:
        case 49:
            return readListWithNull(is, classes);
        case 42:
            return readSetWithNull(is, classes);
        case 43:
            return readSet(is, classes);
        case 52:
            return new BigInteger(PDataStream.readString(is));
        case 53:
            return new BigDecimal(PDataStream.readString(is));
        case 61:
        case 63:
            return readListArray(is, classes);
        case 62:
            return readSetArray(is, classes);
        case 70:
        	return readMapNew(is, classes);
        case 71:
        case 73:
        	return readListNew(is, classes);
        case 72:
        	return readSetNew(is, classes);
        case 74:
        	return readMapArrayNew(is, classes);
        case 75:
        case 77:
        	return readListArrayNew(is, classes);
    	case 76:
            return readSetArrayNew(is, classes);
        }

        throw new UnsupportedOperationException("Unsupported value type: " + type);
    }
	
	/**
	 * Returns the path to the DB file.
	 *
	 * @param bc
	 *            the <code>BundleContext</code> is used to obtain a running
	 *            directory in case that the <code>path</code> parameter is
	 *            <code>null</code>.
	 * @param path
	 *            the path to the file where the history will be stored.
	 *            If it's <code>null</code> then
	 *            {@link org.osgi.framework.BundleContext#getDataFile(String)
	 *            BundleContext.getDataFile(String)} will be called to obtain
	 *            the path for the history. If it's a directory the default
	 *            DB file name inside it is used.
	 *
	 * @return the path to the file where the history will be stored.
	 */
	static String getDbPath(final BundleContext bc, String path) {
		if (null == path) {
			// getDataFile("") returns the bundle's data directory, or null when the framework has
			// no file system support.
			final File dbFolder = bc.getDataFile("");
			if (null == dbFolder) {
				throw new IllegalStateException("The framework doesn't have file system support.");
			}
			path = getDefaultDbFile(dbFolder);
		} else {
			final File dbFile = new File(path);
			if (dbFile.isDirectory()) {
				path = getDefaultDbFile(dbFile);
			}
		}
		return path;
	}

	/**
	 * Creates data source using the framework specific logic.
	 *
	 * @param f
	 *            the <code>DataSourceFactory</code> is used to obtain a data
	 *            source.
	 * @param dbLocation
	 *            the location of the DB.
	 *
	 * @return the data source.
	 *
	 * @throws SQLException
	 *             if a database access error occurs.
	 */
	static DataSource createDataSource(final DataSourceFactory f, final String dbLocation) throws SQLException {
		final Properties dataProps = new Properties();
		final String dbUrl = "jdbc:sqlite:/" + dbLocation;
		LOGGER.debug("Creating data source for DB url: '{}'", dbUrl);
		dataProps.put(DataSourceFactory.JDBC_URL, dbUrl);
		return f.createDataSource(dataProps);
	}
	
	private static Connection createConnection(String path, final DataSourceFactory f) throws SQLException {
		final DataSource dataSource = createDataSource(f, path);
		try {
			// The connection is opened in a privileged block so the caller's permissions are not
			// checked when the database file is opened. Exceptions that are not SQLExceptions are
			// wrapped in one, with the original as its cause.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Connection>() {
				@Override
				public Connection run() throws Exception {
					return dataSource.getConnection();
				}
			});
		} catch (PrivilegedActionException e) {
			final Exception ex = e.getException();
			if (ex instanceof SQLException) {
				throw (SQLException) ex;
			}
			final SQLException  sqle = new SQLException(ex.getMessage());
			sqle.initCause(ex);
			throw sqle;
		}
	}

	private static boolean isMetadataHidden(final HistoryQuery query) {
		return null != query && query.isHideMetadata();
	}

	private static String getDefaultDbFile(final File dbFolder) {
		final File dbFile = new File(dbFolder, "mbs.history.sqlite.db");
		return dbFile.getAbsolutePath();
	}
	
	/**
	 * This returns true, after dropping the class entries added from index nextIndex onward, when
	 * v is an empty collection, map, collection array or map array, because such a value gives no
	 * element types.
	 */
	private static boolean fixEmptyContainer(Object v, List<String> classes, int nextIndex) {
		if (v instanceof Collection && TypesUtil.isEmpty((Collection<?>) v)) {
			while (classes.size() > nextIndex) {
				classes.remove(classes.size() - 1);
			}
			return true;
		} else if (v instanceof Map && TypesUtil.isEmpty((Map<?, ?>) v)) {
			while (classes.size() > nextIndex) {
				classes.remove(classes.size() - 1);
			}
			return true;
        } else if (v.getClass().isArray()) {
            if (v instanceof Collection<?>[] && TypesUtil.isEmpty((Collection<?>[]) v)) {
                while (classes.size() > nextIndex) {
    				classes.remove(classes.size() - 1);
    			}
                return true;
            }
            if (v instanceof Map<?, ?>[] && TypesUtil.isEmpty((Map<?, ?>[]) v)) {
                while (classes.size() > nextIndex) {
    				classes.remove(classes.size() - 1);
    			}
                return true;
            }
        }
		return false;
	}
}
