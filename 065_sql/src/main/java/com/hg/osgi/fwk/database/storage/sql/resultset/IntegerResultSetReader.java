/*
 * Reduces a query result to one Integer taken from the first column of the first row, logging any
 * SQLException and rethrowing it as a StorageException.
 */
package com.hg.osgi.fwk.database.storage.sql.resultset;

import com.hg.osgi.fwk.database.storage.exceptions.StorageException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerResultSetReader implements ResultSetReader<Integer> {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public Integer read(Connection sqlConnection, ResultSet resultSet) throws StorageException {

        Integer res = null;
        try {
            // With no rows res stays null; an SQL NULL in the first column comes back from getInt
            // as 0, not null.
            if (resultSet.next()) {
                res = resultSet.getInt(1);
            }
            return res;
        } catch (SQLException e) {
            logger.error("An error ocurred while reading resultset.", e);
            throw new StorageException("An error ocurred while reading resultset.", e);
        }
    }

}
