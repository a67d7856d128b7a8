package com.welvera.easy.installation.model;

/**
 * Enumeration of Relearning State.
 */
public enum RelearningState {
	/**
	 * These constants carry no explicit numbers, so anything that relies on their position depends
	 * on declaration order.
	 */
	OK,
	KO,
	DISCOVERY_KO
}
