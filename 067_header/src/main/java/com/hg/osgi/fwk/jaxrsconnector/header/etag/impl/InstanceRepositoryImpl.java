package com.hg.osgi.fwk.jaxrsconnector.header.etag.impl;

import com.hg.osgi.fwk.jaxrsconnector.header.etag.InstanceRepository;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceRepositoryImpl implements InstanceRepository {

	Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public synchronized <T> T getEmptyInstance(final Class<T> clazz) {
		// Each class is instantiated once and the same instance is returned afterwards, so callers
		// must not change it. Access to the HashMap is synchronized on this repository.
		if (instances.containsKey(clazz)) {
			return (T) instances.get(clazz);
		} else {
			T newInstance = null;
			try {
				// Needs an accessible no-argument constructor. On failure, null is returned and
				// nothing is cached, so the next call tries again.
				newInstance = clazz.newInstance();
				instances.put(clazz, newInstance);
			} catch (InstantiationException | IllegalAccessException e) {
				logger.error("Impossible to instanciate class", e);
			}
			return newInstance;
		}
	}

}
