package com.welvera.knxng.domovea.communication.common;

/**
 * Interface representing a table with both domovea and txa100 ids to match one with the other.
 *
 */
public interface GroupIdMatcher {

	/**
	 * Put a the matching id in the table.
	 * 
	 * @param id Domovea id
	 * @param txa100Id txa100 group id
	 */
	void put(Long id, String txa100Id);

	/**
	 * Get the domovea id matching the txa100 id given.
	 * 
	 * @param txa100Id transparent address txa100 id
	 * 
	 * @return Domovea id
	 */
	String getDomoveaId(Long txa100Id);

	/**
	 * @param txa100Id txa100 group id matching the Domovea id given.
	 */
	void remove(Long txa100Id); 
	
}
