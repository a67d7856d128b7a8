/*
 * Contract for turning a JDBC ResultSet, read with its Connection at hand, into one typed value or
 * a StorageException.
 */
package com.hg.osgi.fwk.database.storage.sql.resultset;

import com.hg.osgi.fwk.database.storage.exceptions.StorageException;

import java.sql.Connection;
import java.sql.ResultSet;

public interface ResultSetReader<T> {

    public T read(Connection sqlConnection, ResultSet resultSet) throws StorageException;

}
