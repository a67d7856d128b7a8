/*
 * Declares a KNX-side value holder tied to a DPT and a DatapointInfo, exposing a value that can be
 * set (with DPTException on failure), metadata, raw and display ranges, and a unit.
 */
package com.zalnoren.mbs.services.knx.hdmadapter;

import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DatapointInfo;

import java.util.Map;

/**
 * read&write values
 */
public interface Datapoint {

	public DatapointInfo getDatapointInfo();

	public DPT getDPT();

	public void setDPT(DPT dpt);

	public Object getValue();

	public void setValue(Object value) throws DPTException;

	public Map<String, Object> getMetadata();

	public Number getMinValueRaw();

	public Number getMaxValueRaw();

	public Number getMinValueDisplay();

	public Number getMaxValueDisplay();

	public String getUnit();

}
