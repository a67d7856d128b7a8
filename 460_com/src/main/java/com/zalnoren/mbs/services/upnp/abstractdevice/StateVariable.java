/*
 * Holds the description of a UPnP state variable: each value is fixed once in the constructor and
 * returned unchanged by its getter.
 */
package com.zalnoren.mbs.services.upnp.abstractdevice;

import org.osgi.service.upnp.UPnPStateVariable;

public class StateVariable implements UPnPStateVariable {
	private final String name;
	private final Class javaDT;
	private final String upnpDT;
	private final Object dv;
	private final String[] values;
	private final Number min;
	private final Number max;
	private final Number step;
	private final boolean events;
	/**
	 * No argument is checked, so any of them may be null; for example, passing no allowed values
	 * makes getAllowedValues return null.
	 */
	public StateVariable(String name, Class javaDataType, String upnpDataType, Object defaultValue, String[] allowedValues, Number minimum, Number maximum, Number step, boolean sendEvents) {
		this.name = name;
		this.javaDT = javaDataType;
		this.upnpDT = upnpDataType;
		this.dv = defaultValue;
		this.values = allowedValues;
		this.min = minimum;
		this.max = maximum;
		this.step = step;
		this.events = sendEvents;
	}
	public String getName() {
		return name;
	}
	public Class getJavaDataType() {
		return javaDT;
	}
	public String getUPnPDataType() {
		return upnpDT;
	}
    public Object getDefaultValue() {
		return dv;
	}
    /**
     * Returns the stored array itself, so changes the caller makes to it are visible to everyone
     * holding this variable.
     */
    public String[] getAllowedValues() {
		return values;
	}
    public Number getMaximum() {
		return max;
	}
    public Number getMinimum() {
		return min;
	}
    public Number getStep() {
		return step;
	}
    public boolean sendsEvents() {
		return events;
	}
}
