/*
 * Concrete channel with no function parameter and no user function id that still reports it has a
 * function. copy creates a new instance with the same id and fills it through a toMap/fromMap
 * round trip.
 */
package com.welvera.easy.channel.model;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

public final class BasicChannel extends AbstractBasicChannel {

    /**
     * Generated Serial Verion
     */
    private static final long serialVersionUID = 3877638808076435411L;

    /**
     * @param id
     *            the channel id
     */
    public BasicChannel(final Long id) {
        super(id);
    }

    @Override
    public Parameter getFunctionParameter() {
        return null;
    }

    @Override
    public Integer getUserFunctionId() {
        return null;
    }

    @Override
    public boolean hasAFunction() {
        return true;
    }

    /**
     * Returns a copy of the basic channel.
     *
     * @return the copy
     */
    @Override
    public Channel copy() {
        final BasicChannel copy = new BasicChannel(this.id);
        try {
            // If fromMap throws, the error is logged and the partly filled copy, which carries
            // only the id for certain, is still returned.
            copy.fromMap(this.toMap());
        } catch (final PersistenceException e) {
            logger.error("error while cloning basic channel", e);
        }

        return copy;

    }

}
