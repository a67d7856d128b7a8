/*
 * Specialises the energy meter for electricity by adding a tariff and per-tariff indexes, while
 * the total index, flow and pulse settings come from EnergyMeter. Values are available as a whole
 * map or one tariff at a time.
 */
package com.welvera.domovea.devices.functional;

import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

@Item
@Name("Electric Meter")
@Version("1.0.1")
@Description("Device used to display electricity energy comsumption and flow.")
public interface ElectricMeter extends EnergyMeter {

  @Property
  @Attribute(name = "device-domain", value = "true")
  @Description("Tariff")
  final String PROPERTY_TARIFF = "tariff";

  @Property
  @Attribute(name = "device-domain", value = "true")
  @Description("Indexes (Total comsumption) as a map")
  final String PROPERTY_INDEX_MAP = "indexMap";

  /**
   * Boxed Integer, so the getter can return null.
   */
  @Getter(PROPERTY_TARIFF)
  Integer getTariff();

  /**
   * Keys are strings, whereas getIndex(Integer) takes an Integer tariff.
   */
  @Getter(PROPERTY_INDEX_MAP)
  Map<String, Double> getIndexMap();

  /**
   * Overloads the parameterless EnergyMeter.getIndex() with a per-tariff lookup exposed as an
   * operation.
   */
  @Operation
  @Attribute(name = "device-domain", value = "true")
  @Description("Gets the index for a specific tariff")
  Double getIndex(@Description("Specific tariff.") Integer tariff);


}
