/*
 * Generic contract for stored entities of type T, looked up by Long id or by a property map; every
 * write can throw DAOException.
 */
package com.welvera.txa100.easy.dao;

import com.welvera.easy.dao.exception.DAOException;

import java.util.List;
import java.util.Map;

public interface DAO<T> {

	List<T> findAll();

	T findById(Long id);

	List<T> find(Map<String, Object> properties);

	T create(T t) throws DAOException;

	T update(T t) throws DAOException;

	void deleteAll() throws DAOException;

	void delete(T t) throws DAOException;
}
