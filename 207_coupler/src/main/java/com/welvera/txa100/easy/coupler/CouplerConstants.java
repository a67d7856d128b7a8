package com.welvera.txa100.easy.coupler;

/**
 *  <b>Description</b>	Fichier de Constantes du module Coupler
 */
public class CouplerConstants {
	
	/**
	 *@summary  Clé du status du coupleur
	 */
	public static final String COUPLER_STATUS_STRING = "coupler.status.string";
	
	/**
	 * Private constructor; the class only holds static constants.
	 */
	private CouplerConstants() {
		
	}
}
