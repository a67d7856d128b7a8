/*
 * Carries a cluster id and an ordered array of attribute value strings, and compares itself
 * against a Map keyed by the two PROPERTY_ names or, for any other object, by string form. equals
 * delegates to compareTo, while hashCode and toString read the fields directly.
 */
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import java.util.Map;

@Deprecated
public class ExtensionFieldSet implements Comparable {
	public static final String PROPERTY_CLUSTER_ID = "clusterId";
	public static final String PROPERTY_ATTRIBUTE_VALUES = "attributeValues";

	int clusterId;
	String[] attributeValues;
	
	public ExtensionFieldSet(int clusterId, String[] attributeValues){
		this.clusterId = clusterId;
		this.attributeValues = attributeValues;
	}
	
	public ExtensionFieldSet(){
	}
	
	public int getClusterId(){
		return clusterId;
	}
	
	public void setClusterId(int clusterId){
		this.clusterId = clusterId;
	}
	
	public String[] getAttributeValues(){
		return attributeValues;
	}
	
	public void setAttributeValues(String[] attributeValues){
		this.attributeValues = attributeValues;
	}

	/**
	 * Against a Map, the cluster id is compared first when its key is present. When attribute
	 * values are present, a longer array sorts after a shorter one, and arrays of equal length are
	 * compared element by element, e.g. {"a","c"} sorts after {"a","b"}. A Map without the
	 * attribute key, or any argument that is not a Map, falls through to comparing toString
	 * results.
	 */
	public int compareTo(Object o) {
		if(o instanceof Map){
			Map arg = (Map)o;
			int cmp = 0;  
			if (arg.containsKey(PROPERTY_CLUSTER_ID)){
				cmp = Integer.compare(getClusterId(), (Integer)arg.get(PROPERTY_CLUSTER_ID));
				if(cmp != 0){
					return cmp;
				}
			}
			if(arg.containsKey(PROPERTY_ATTRIBUTE_VALUES)){
				String[] argAttributeValues = (String[])arg.get(PROPERTY_ATTRIBUTE_VALUES);
				if (getAttributeValues().length > argAttributeValues.length) {
					return 1;
				} else if (getAttributeValues().length < argAttributeValues.length) {
					return -1;
				}	
				for (int i = 0; i < getAttributeValues().length; i++) {
					cmp = getAttributeValues()[i].compareTo(argAttributeValues[i]);
					if (cmp != 0) {
						return cmp;
					}
				}
				return 0;
			}
		}		
		return toString().compareTo(o.toString());
	}
	
	public boolean equals(Object obj) {
		return obj != null && compareTo(obj) == 0;
	}
	
	/**
	 * Elements fold into the hash in order, so reordering the values changes the hash; a null
	 * array multiplies by 31, while a null element adds 0.
	 */
	public int hashCode() {
		int result = 17;
		result = 31 * result + clusterId;
		if (attributeValues == null) {
			result *= 31;
		} else {
			for (int i = 0; i < attributeValues.length; i++) {
				result = 31 * result + (attributeValues[i] == null ? 0 : attributeValues[i].hashCode());
			}
		}
		return result;
	}
	
	
	/**
	 * Example: clusterId 6 with values {"1","2"} gives [clusterId=6[1, 2]].
	 */
	public String toString() {
		StringBuilder buff = new StringBuilder(220);
		buff.append("[" + PROPERTY_CLUSTER_ID + "=");
		buff.append(clusterId);
		buff.append('[');
		if (attributeValues != null && attributeValues.length > 0) {
			buff.append(attributeValues[0]);
			for (int i = 1; i < attributeValues.length; i++) {
				buff.append(", ");
				buff.append(attributeValues[i]);
			}
		}
		buff.append("]");
		buff.append("]");
		return buff.toString();
	}

	
	
	
}
