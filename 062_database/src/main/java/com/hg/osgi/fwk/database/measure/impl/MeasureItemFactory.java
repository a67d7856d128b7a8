/*
 * Builds a MeasureItem of the concrete class that matches a MeasureType, stamped with the current
 * time. The value must already have the Java type the measure type expects, since no conversion is
 * attempted. A mismatched value, or a type without a case, yields null.
 */
package com.hg.osgi.fwk.database.measure.impl;

import com.hg.osgi.fwk.database.data.BoolMeasureItem;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.database.data.IndexMeasureItem;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.JsonMeasureItem;
import com.hg.osgi.fwk.database.data.MapMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.hg.osgi.fwk.database.measure.enums.MeasureType;

import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasureItemFactory {

	private MeasureItemFactory() {
	}

	static Logger LOGGER = LoggerFactory.getLogger(MeasureItemFactory.class);

	public static MeasureItem create(MeasureType measureType, Object value) {
		MeasureItem o = null;

		// Switching on a null measureType throws NullPointerException.
		switch (measureType) {
		case BOOLEAN:
			if (value instanceof Boolean) {
				o = new BoolMeasureItem(DateTime.now(), (Boolean) value);
			}
			break;
		case DOUBLE:
			// Only a boxed Double passes, so for a DOUBLE measure the Integer 3 or the Float 3.0f
			// gives null.
			if (value instanceof Double) {
				o = new DoubleMeasureItem(DateTime.now(), (Double) value);
			}
			break;
		case INDEXES:
			// INDEXES and MAP both accept any Map through an unchecked cast, so key and value
			// types are not checked here.
			if (value instanceof Map<?, ?>) {
				o = new IndexMeasureItem(DateTime.now(), (Map) value);
			}
			break;
		case INTEGER:
			if (value instanceof Integer) {
				o = new IntegerMeasureItem(DateTime.now(), (Integer) value);
			}
			break;
		case JSON:
			if (value instanceof String) {
				o = new JsonMeasureItem(DateTime.now(), (String) value);
			}
			break;
		case MAP:
			if (value instanceof Map<?, ?>) {
				o = new MapMeasureItem(DateTime.now(), (Map) value);
			}
			break;
		default:
			LOGGER.debug("Nothing to do as the kind of data is unknown.");
			break;
		}

		return o;
	}
}
