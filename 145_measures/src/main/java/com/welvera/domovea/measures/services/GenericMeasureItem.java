package com.welvera.domovea.measures.services;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Functional item definition for a generic measure
 * 
 */
@Item
@Name("Measure Functionnal Item")
@Description("Generic measure functionnal item")
@Version("1.4.0")
public interface GenericMeasureItem extends MeasureItem {

}
