package com.welvera.domovea.migration.domov1.ddb.measure.data.index;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDayDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DayDataV1;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One day of index readings; "t" holds tariff/value pairs in a single string.
 */
public class IndexDayDataV1 extends BaseDayDataV1 implements DayDataV1 {
	@XmlAttribute(name = "d")
	private int day;
	
	@XmlAttribute(name = "t")
	private String indexes;
	
	public int getDayNumber() {
		return day;
	}
	
	/**
	 * Read the indexes string which is like "1|10000;2|5000" where each tariff index is separated by ';' <br> 
	 * @return the map of indexes 
	 */
	public Map<Integer, Double> getIndexesByTariff() {
		Map<Integer, Double> result = new HashMap<Integer, Double>();
		if (indexes != null && !indexes.isEmpty()) {
			// Each pair is split on '|'. A pair without exactly one '|' is skipped without error,
			// but a non-numeric part throws NumberFormatException. If a tariff appears twice, the
			// later value wins. Example: "1|10000;2|5000" gives {1=10000.0, 2=5000.0}.
			String[] parts = indexes.split(";");
			for (String string : parts) {
				String[] keyValue = string.split("\\|");
				if (keyValue != null && keyValue.length == 2) {
					Double value = Double.parseDouble(keyValue[1]);
					Integer key = Integer.parseInt(keyValue[0]);
					result.put(key, value);
				} // invalid case
			}
		}
		return result;
	}
}
