/*
 * Keeps records in one DATASTORE table, reached through a DataSource that the factory builds from
 * the given properties, and returns them in the order they were written. The constructor creates
 * the table if it is absent; write appends a row, read returns rows from the head in ID order, and
 * remove, removeAll and count manage the rows. Each record's property map is stored as
 * java.util.Properties text and its stream as a blob. The data methods are synchronized on the
 * instance, and each one opens and closes its own connection.
 */
package com.ge.dspmicro.storeforward.impl;

import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.storeforward.impl.util.StoreForwardResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.osgi.service.jdbc.DataSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The table of a store and forward instance in its database (made by the given data source
 * factory from the given properties): rows of data and properties, kept in the order written.
 */
class H2Persistence {

    private static Logger _logger = LoggerFactory.getLogger(H2Persistence.class);

    private final DataSource dataSource;
    /**
     * Used only to name the database in error messages.
     */
    private final String databaseName;

    H2Persistence(DataSourceFactory dataSourceFactory, Properties properties) {
        databaseName = properties.getProperty(DataSourceFactory.JDBC_DATABASE_NAME);
        try {
            dataSource = dataSourceFactory.createDataSource(properties);
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                // IF NOT EXISTS lets a reopened store keep the rows left from earlier runs; the
                // auto-increment ID gives each row its place in the order.
                statement.execute("CREATE TABLE IF NOT EXISTS DATASTORE (ID BIGINT AUTO_INCREMENT PRIMARY KEY, PROPERTIES VARCHAR, DATA BLOB)");
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Logs the failure and returns the exception instead of throwing it, so each caller decides
     * what to do: write only logs it, and the other methods throw it.
     */
    private StoreForwardException failure(Exception e) {
        String msg = StoreForwardResources.getInstance().getString("H2Persistence.database.error", databaseName);
        _logger.error(msg, e);
        return new StoreForwardException(msg, e);
    }

    /**
     * Writes the data at the back of the table.
     *
     * @return the persistence id of the new row, or -1 when it could not be written
     */
    synchronized long write(IPersistable data) {
        try (Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement("INSERT INTO DATASTORE (PROPERTIES, DATA) VALUES (?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            // A null property map is stored as SQL NULL and comes back from read as a null map.
            statement.setString(1, toText(data.getProperties()));
            // The whole stream is read into memory before the insert; a null stream gives an empty
            // blob.
            statement.setBytes(2, toBytes(data.getData()));
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // The generated ID is the persistence id that is later passed to remove.
                return keys.next() ? keys.getLong(1) : -1;
            }
        } catch (SQLException | IOException e) {
            // The failure is logged but not thrown, so callers see only the -1.
            failure(e);
            return -1;
        }
    }

    /** @return at most maxCount rows from the head of the table, in the order written */
    synchronized List<IPersistable> read(int maxCount) {
        List<IPersistable> rows = new ArrayList<IPersistable>();
        try (Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT ID, PROPERTIES, DATA FROM DATASTORE ORDER BY ID LIMIT ?")) {
            statement.setInt(1, maxCount);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    PersistenceObject row = new PersistenceObject();
                    row.setPersitenceId(result.getLong(1));
                    row.setProperties(toMap(result.getString(2)));
                    byte[] bytes = result.getBytes(3);
                    // A null blob becomes an empty stream, so a row's data is never null.
                    row.setData(new ByteArrayInputStream(bytes == null ? new byte[0] : bytes));
                    rows.add(row);
                }
            }
        } catch (SQLException | IOException e) {
            throw failure(e);
        }
        return rows;
    }

    /** @return the number of rows */
    synchronized int count() {
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM DATASTORE")) {
            // COUNT(*) always yields exactly one row, so the result of next is not checked.
            result.next();
            return result.getInt(1);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** @return the number of rows removed (0 or 1) */
    synchronized int remove(long persistenceId) {
        try (Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement("DELETE FROM DATASTORE WHERE ID = ?")) {
            statement.setLong(1, persistenceId);
            // An id that is not in the table removes nothing and gives 0.
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** @return the number of rows removed */
    synchronized int removeAll() {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            return statement.executeUpdate("DELETE FROM DATASTORE");
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Copies until read returns -1 and leaves the source stream open; for example, 10000 bytes can
     * arrive as reads of 4096, 4096 and 1808.
     */
    private static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static String toText(Map<String, String> map) throws IOException {
        if (map == null) {
            return null;
        }
        Properties properties = new Properties();
        properties.putAll(map);
        StringWriter out = new StringWriter();
        // store writes escaped key=value lines after a timestamp comment line, which load skips
        // when toMap reads the text back.
        properties.store(out, null);
        return out.toString();
    }

    private static Map<String, String> toMap(String text) throws IOException {
        if (text == null) {
            return null;
        }
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        Map<String, String> map = new HashMap<String, String>();
        // Only string keys and values come back, copied into a new HashMap whose order need not
        // match the order they were written in.
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
