package org.slf4j.impl;

import com.zalnoren.mbs.impl.services.slf4j.logger.OSGiLoggerFactory;
import com.zalnoren.mbs.impl.services.slf4j.logger.SimpleLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * The binding of {@link org.slf4j.LoggerFactory} class with an actual instance of
 * {@link ILoggerFactory} is performed using information returned by this class.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    private static final StaticLoggerBinder INSTANCE = new StaticLoggerBinder();

    public static final StaticLoggerBinder getSingleton() {
		return INSTANCE;
	}

	/**
	 * Left non-final so the value is read at runtime rather than copied into callers as a
	 * compile-time constant; SLF4J compares it against its own API version.
	 */
	public static String REQUESTED_API_VERSION = "1.6"; // !final

    /**
     * com.zalnoren.mbs.impl.services.slf4j.logger.Logger factory class.
     */
    public ILoggerFactory factory;
    
    private StaticLoggerBinder() {
    		// Starts out as SimpleLoggerFactory; since the field is public and mutable, any
    		// factory assigned later is what getLoggerFactory returns.
    		this.factory = SimpleLoggerFactory.INSTANCE;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return this.factory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        // Always names OSGiLoggerFactory, whatever the factory field currently holds.
        return OSGiLoggerFactory.class.getName();
    }
}
