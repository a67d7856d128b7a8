/*
 * Holds one device read from JSON by Gson: its type, adapter name, configuration map and
 * operations, plus the item properties inherited from JSONItemDescriptor. toPrint writes the
 * configuration as tab-separated text, labelled with the device's itemName property.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.DeviceDescriptor;

import java.io.PrintWriter;
import java.util.Map;

/**
 * A JSon helper to load devices property descriptors from Json files
 */
public class JSONDevice extends JSONItemDescriptor implements DeviceDescriptor {

	@Expose private String deviceType;
	@Expose private String adapter;
	@Expose private Map<String,String> configuration;
	@Expose private JSONOperation[] operations;


	@Override
	public String getAdapter() {
		return adapter;
	}
	@Override
	public String getDeviceType() {
		return deviceType;
	}
	@Override
	public Map<String,String> getConfiguration() {
		return configuration;
	}
	@Override
	public JSONOperation[] getOperations() {
		// Returns a shallow copy, so callers can change the array without affecting this
		// descriptor, but the JSONOperation objects inside are shared.
		return operations == null ? null : operations.clone();
	}

	@Override
	public void toPrint(PrintWriter printer) {
		if (printer != null) {
			String name = getProperties().get("itemName");
			StringBuilder sBuilder = new StringBuilder();
			// Each entry becomes one line of name, key and value separated by tabs; for example,
			// itemName lamp with {addr: 1/2/3} gives "lamp\taddr\t1/2/3".
			for (Map.Entry<String, String> entry : configuration.entrySet()) {
				sBuilder.append(name);
				sBuilder.append("\t");
				sBuilder.append(entry.getKey());
				sBuilder.append("\t");
				sBuilder.append(entry.getValue());
				sBuilder.append("\n");
			}
			sBuilder.append("\n");
			printer.write(sBuilder.toString());
			printer.flush();
		}
	}
}
