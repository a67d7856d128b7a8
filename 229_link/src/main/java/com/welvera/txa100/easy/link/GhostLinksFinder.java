package com.welvera.txa100.easy.link;

/**
 * Finds and removes invalid links
 */
public interface GhostLinksFinder
{
	/**
	 * Finds and removes invalid links. It takes no arguments and returns nothing.
	 */
	public void cleanGhostLinks();
}
