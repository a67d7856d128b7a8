/*
 * Holds one MappableRelearning that get reads, update replaces and delete removes.
 */
package com.welvera.txa100.easy.dao;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.installation.model.MappableRelearning;

public interface RelearningDAO {

	MappableRelearning get();

	void delete() throws DAOException;

	void update(MappableRelearning mappableRelearning) throws DAOException;

}
