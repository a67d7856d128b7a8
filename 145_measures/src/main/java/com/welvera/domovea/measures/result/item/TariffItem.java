/*
 * Declares a tariff entry with read properties for id and cost; cost also has a setter that
 * carries both @Setter and @Ignore.
 */
package com.welvera.domovea.measures.result.item;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Setter;

public interface TariffItem {

	@Description("Property id.")
	final static String PROPERTY_ID = "id";

	@Description("Property cost.")
	final static String PROPERTY_COST = "cost";

	@Getter(PROPERTY_ID)
	public Integer getId();

	@Getter(PROPERTY_COST)
	public Double getCost();
	
	//Not exposed in the item !!!
	
	@Ignore
	@Setter(PROPERTY_COST)
	public void setCost(final Double cost);
}
