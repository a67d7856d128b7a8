/*
 * Holds the time settings that the detector thread and SystemTimeAdminImpl read through the
 * getters; Configuration Admin fills them through updated. A non-null dictionary is converted key
 * by key, with each setting's default as the fallback. A null dictionary resets all four settings
 * to the defaults. Until updated first runs, the getters return 0 and null.
 */
package com.zalnoren.mbs.impl.services.util.systemtime;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Implementation of the configuration for time commands. Essentially just a
 * {@code CM Managed Service}.
 * 
 * The values are used through {@link Activator#config} to control the time
 * change detection and the commands executed by the System Time Admin.
 * 
 */
@SuppressWarnings("unchecked")
public class TimeConfigurationImpl implements ManagedService,
        TimeConfiguration {

    private int timeChangeCheckPeriod;
    private static int timeChangeCheckPeriodDefault = 1000;
    private int timeChangeTolerance;
    private static int timeChangeToleranceDefault = 5000;

    private String[] linuxDateSyntax;
    /**
     * Each default is a single element holding the whole command line with '|' between the
     * arguments. SystemTimeAdminImpl.exec splits such single-element arrays and works on a copy,
     * so these shared arrays stay unchanged.
     */
    private static String[] linuxDateSyntaxDefault = {
    		"/bin/date|-s|%yyyy-MM-dd HH:mm:ss" };

	private String[] linuxHwclockSyntax;
	private static String[] linuxHwclockSyntaxDefault = { "/sbin/hwclock|--hctosys" };

	public void updated(Dictionary pProps) throws ConfigurationException {

		if (pProps != null) {
			// All four values are converted before any field is assigned, so if a conversion
			// throws, the previous settings stay in place.
			Object _timeChangeCheckPeriod = Configurable.get(
					"timeChangeCheckPeriod", pProps, false);
			// The default Integer is handed to the converter as the fallback value.
			int __timeChangeCheckPeriod = Configurable.INTEGER
					.convert(_timeChangeCheckPeriod, new Integer(
							timeChangeCheckPeriodDefault)).intValue();

			Object _timeChangeTolerance = Configurable.get(
					"timeChangeTolerance", pProps, false);
			int __timeChangeTolerance = Configurable.INTEGER
					.convert(_timeChangeTolerance,
							new Integer(timeChangeToleranceDefault))
					.intValue();

			Object _linuxDateSyntax = Configurable
					.get("linuxDateSyntax", pProps, false);
			// asArray returns the default array when the key is absent.
			String[] __linuxDateSyntax = (String[]) Configurable
					.asArray(_linuxDateSyntax, String.class,
							Configurable.STRING, linuxDateSyntaxDefault);

			Object _linuxHwclockSyntax = Configurable.get(
					"linuxHwclockSyntax", pProps, false);
			String[] __linuxHwclockSyntax = (String[]) Configurable
					.asArray(_linuxHwclockSyntax, String.class,
							Configurable.STRING, linuxHwclockSyntaxDefault);

            // Now make them available instantly:
            this.timeChangeCheckPeriod = __timeChangeCheckPeriod;
            this.timeChangeTolerance = __timeChangeTolerance;
            this.linuxDateSyntax = __linuxDateSyntax;
            this.linuxHwclockSyntax = __linuxHwclockSyntax;
        } else {
            // Defaults:
            this.timeChangeCheckPeriod = timeChangeCheckPeriodDefault;
            this.timeChangeTolerance = timeChangeToleranceDefault;
            this.linuxDateSyntax = linuxDateSyntaxDefault;
            this.linuxHwclockSyntax = linuxHwclockSyntaxDefault;
        }

    }

    @Override
    public int timeChangeCheckPeriod() {
        return timeChangeCheckPeriod;
    }

    @Override
    public int timeChangeTolerance() {
        return timeChangeTolerance;
    }

	@Override
	public String[] linuxDateSyntax() {
		return linuxDateSyntax;
	}

	@Override
	public String[] linuxHwclockSyntax() {
		return linuxHwclockSyntax;
	}
}
