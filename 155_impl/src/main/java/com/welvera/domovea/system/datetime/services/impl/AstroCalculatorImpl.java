/*
 * Exposes sunrise and sunset calculations as an OSGi AstroCalculator service, activated as soon as
 * its dependencies are met. Each call creates a new Sunriset, passes the date and
 * longitude/latitude through unchanged, and returns its UTC time value.
 */
package com.welvera.domovea.system.datetime.services.impl;

import com.welvera.domovea.system.datetime.services.AstroCalculator;
import com.welvera.domovea.system.datetime.util.Sunriset;

import org.osgi.service.component.annotations.Component;

@Component(service = AstroCalculator.class, immediate = true)
public class AstroCalculatorImpl implements AstroCalculator
{
    @Override
    public double getSunsetUTCTime(int year, int month, int day, double lon, double lat)
    {
        return (new Sunriset()).getSunsetUTCTime(year, month, day, lon, lat);
    }

    @Override
    public double getSunriseUTCTime(int year, int month, int day, double lon, double lat)
    {
        return (new Sunriset()).getSunriseUTCTime(year, month, day, lon, lat);
    }
}
