package com.welvera.domovea.devices.dco;

import com.welvera.domovea.devices.objects.EnergyIndexWithTariff;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Electric Meter interface that reports the flow and consumption of electric power.
 * 
 *
 */
@Item
@Name("Electric Meter")
@Version("1.0.0")
@Description("Electric Meter interface that reports the flow and consumption of electric power.")
@SwaggerIgnore
public interface ElectricMeter extends EnergyMeter
{

    /** Tariff */
    @Property
    @Description("Tariff")
    public static final String PROPERTY_TARIFF = "tariff";
    
    /**
     * Return the tariff.
     *
     * @return the tariff
     */
    @Getter(PROPERTY_TARIFF)
    int getTariff();

    /** Index with tariff */
    @Property
    @Description("Index with tariff")
    public static final String PROPERTY_INDEX_WITH_TARIFF = "indexWithTariff";
    
    /**
     * Return the indexWithTariff.
     *
     * @return the indexWithTariff
     */
    @Getter(PROPERTY_INDEX_WITH_TARIFF)
    EnergyIndexWithTariff getIndexWithTariff();
}
