/*
 * Holds the four settings in fields that updated refreshes. For a non-null dictionary, each key is
 * fetched with Configurable.get and converted, integers through Configurable.INTEGER and string
 * arrays through Configurable.asArray, with the matching static default as fallback. For a null
 * dictionary every field takes its default. The getters return the current fields. Before the
 * first updated call, the ints are 0 and the arrays are null.
 */
package com.zalnoren.mbs.impl.services.systemtime;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Filters out the SystemTimeAdmin configuration from initializing properties.
 */
public class TimeConfigurationImpl implements ManagedService, TimeConfiguration {
  
  private int timeChangeCheckPeriod;
  private static int timeChangeCheckPeriodDefault = 1000;

  private int timeChangeTolerance;
  private static int timeChangeToleranceDefault = 5000;

  private String[] linuxDateSyntax;
  /**
   * The default is a single element holding the whole '|'-joined command line.
   */
  private static String[] linuxDateSyntaxDefault = { "/bin/date|-s|%yyyy-MM-dd HH:mm:ss" };

  private String[] linuxHwclockSyntax;
  private static String[] linuxHwclockSyntaxDefault = { "/sbin/hwclock|--hctosys" };

  /**
   * All four values are converted into locals before any field is assigned. If a conversion
   * throws, every field keeps its previous value instead of mixing old and new settings.
   */
  public void updated(Dictionary properties) throws ConfigurationException {
    if (properties != null) {
      Object _timeChangeCheckPeriod = Configurable.get("timeChangeCheckPeriod",
                                                       properties,
                                                       false);
      // The boxed default is passed to convert as the fallback value.
      int __timeChangeCheckPeriod = Configurable.INTEGER.convert(_timeChangeCheckPeriod,
                                     new Integer(timeChangeCheckPeriodDefault)).intValue();
      Object _timeChangeTolerance = Configurable.get("timeChangeTolerance",
                                                     properties,
                                                     false);
      int __timeChangeTolerance = Configurable.INTEGER.convert(_timeChangeTolerance,
                                   new Integer(timeChangeToleranceDefault)).intValue();
      Object _linuxDateSyntax = Configurable.get("linuxDateSyntax",
                                                 properties,
                                                 false);
      // The cast relies on asArray building an array of the String.class component type.
      String[] __linuxDateSyntax = (String[]) Configurable.asArray(_linuxDateSyntax,
                                                        String.class,
                                                        Configurable.STRING,
                                                        linuxDateSyntaxDefault);
      Object _linuxHwclockSyntax = Configurable.get("linuxHwclockSyntax",
                                                    properties,
                                                    false);
      String[] __linuxHwclockSyntax = (String[]) Configurable.asArray(_linuxHwclockSyntax,
                                                           String.class,
                                                           Configurable.STRING,
                                                           linuxHwclockSyntaxDefault);
      timeChangeCheckPeriod = __timeChangeCheckPeriod;
      timeChangeTolerance = __timeChangeTolerance;
      linuxDateSyntax = __linuxDateSyntax;
      linuxHwclockSyntax = __linuxHwclockSyntax;
    } else {
      timeChangeCheckPeriod = timeChangeCheckPeriodDefault;
      timeChangeTolerance = timeChangeToleranceDefault;
      linuxDateSyntax = linuxDateSyntaxDefault;
      linuxHwclockSyntax = linuxHwclockSyntaxDefault;
    }
  }

  public int timeChangeCheckPeriod() {
    return timeChangeCheckPeriod;
  }

  public int timeChangeTolerance() {
    return timeChangeTolerance;
  }

  public String[] linuxDateSyntax() {
    return linuxDateSyntax;
  }

  public String[] linuxHwclockSyntax() {
    return linuxHwclockSyntax;
  }
}
