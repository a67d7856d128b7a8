/*
 * Turns a map or an entity into an instance of the given entity class, returning null for a null
 * argument or any failure.
 */
package com.welvera.easy.services.common;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesProcessor {

    Logger logger = LoggerFactory.getLogger( getClass() );
    public <T extends MappableEntity> T process( Class<T> clazz, Object object ) {

	if ( clazz != null && object != null ) {
	    T property = null;
	    if ( object instanceof Map ) {
		try {
		    // Needs a no-argument constructor; a failure here or in fromMap is logged and yields
		    // null.
		    property = clazz.newInstance();


		    property.fromMap( (Map) object );

		}
		catch ( InstantiationException | IllegalAccessException | PersistenceException e ) {
		    logger.error( "impossible to create an instance from class " + clazz + ". Check the class has a no argument constructor", e );
		    property = null;
		}
	    }
	    else if ( object.getClass().equals( clazz ) ) {
		property = clazz.cast( object );
	    }

	    return property;
	}

	return null;
    }
}
