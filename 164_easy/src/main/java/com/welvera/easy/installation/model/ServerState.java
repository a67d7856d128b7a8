package com.welvera.easy.installation.model;

/**
 * Enumeration of the server states.
 */
public enum ServerState {
	/**
	 * No numbers are attached, so any persisted form depends on the names or the declaration
	 * order.
	 */
	STOPPED,
	STARTED
}
