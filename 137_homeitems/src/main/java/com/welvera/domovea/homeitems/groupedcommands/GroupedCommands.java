/*
 * Base for group command helpers: it holds the owning group item and writes log lines prefixed
 * with the subclass name and the owner's UID.
 */
package com.welvera.domovea.homeitems.groupedcommands;

import com.welvera.domovea.homeitems.impl.HomeItemGroupImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupedCommands
{
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	protected HomeItemGroupImpl owner;
	public GroupedCommands(HomeItemGroupImpl higi) {
		this.owner = higi;
	}

	/**
	 * The format gets two leading tab-separated placeholders, which are filled with the simple
	 * class name and owner UID, before the caller's message text.
	 */
	void logError(String message, Object... arguments) {
		if (logger != null && logger.isErrorEnabled()) {
			logger.error("{}\t{}\t" + message,
				getClass().getSimpleName(), owner.getUID(), arguments);
		}
	}
	void logDebug(String message, Object... arguments) {
		if (logger != null && logger.isDebugEnabled()) {
			logger.debug("{}\t{}\t" + message,
				getClass().getSimpleName(), owner.getUID(), arguments);
		}
	}
}
