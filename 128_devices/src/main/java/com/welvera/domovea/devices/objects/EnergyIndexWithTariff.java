package com.welvera.domovea.devices.objects;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;

/**
 * Structure representing an energy indexWithTariff structure
 */
public class EnergyIndexWithTariff {
	/* PROPERTIES */

	// Index property
	private static final String PROPERTY_INDEX = "index";
	
	// Tariff property
	private static final String PROPERTY_TARIFF = "tariff";
	
	
	/* PRIVATE VARIABLES */
	
	// Energy index field
	private int index;
	
	// Tariff field
	private int tariff;


	/**
	 * Unique constructor
	 * 
	 * @param index Index value
	 * @param tariff Tariff number
	 */
	@Constructor({PROPERTY_INDEX, PROPERTY_TARIFF})
	public EnergyIndexWithTariff(int index, int tariff) {
		// Both values are stored as given, with no range check.
		this.index = index;
		this.tariff = tariff;
	}
	
	/**
	 * Index getter
	 * 
	 * @return Energy index value
	 */
	@Getter(PROPERTY_INDEX)
	public int getIndex() {
	    return this.index;
	}
	
	/**
	 * Tariff getter
	 * 
	 * @return Tariff number
	 */
	@Getter(PROPERTY_TARIFF)
	public int getTariff() {
	    return this.tariff;
	}
}
