package com.hg.osgi.fwk.persistence.service;

import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;

import java.util.List;
import java.util.Map;

/**
 * Interface for Config service.
 * <p>
 * Uses own configtree service and caching service provided by the persistence service.
 * 
 * 
 * @param <T> the type of the configured entity
 */
public interface Configuration<T> {

    /**
     * @param entity
     * @throws ConfigurationException
     */
    void add(T entity) throws ConfigurationException;

    /**
     * @param entity
     * @throws ConfigurationException
     */
    void update(T entity) throws ConfigurationException;

    /**
     * @param entity
     * @throws ConfigurationException
     */
    void remove(T entity) throws ConfigurationException;

    /**
     * @param configurable
     * @param nodeName
     * @throws ConfigurationException
     */
    void remove(String configurable, String nodeName) throws ConfigurationException;

    /**
     * @param configurable
     * @throws ConfigurationException
     */
    void removeConfigurable(String configurable) throws ConfigurationException;

    /**
     * @param nodeName
     * @param configurable
     * @return
     * @throws ConfigurationException
     */
    Map<String, Map<String, Object>> get(String nodeName, String configurable) throws ConfigurationException;

    /**
     * @return
     */
    List<T> getAll();
	
}
