/*
 * Describes a sequence variable read from JSON as a type word, a name and string properties.
 * getClassName maps the type word, in any case, to a variable class name. getProperties turns each
 * property value into the Java type matching that word and adds the variable name under the key
 * name.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.automation.variable.BooleanVariable;
import com.welvera.domovea.automation.variable.DateTimeVariable;
import com.welvera.domovea.automation.variable.DoubleVariable;
import com.welvera.domovea.automation.variable.FloatVariable;
import com.welvera.domovea.automation.variable.IntVariable;
import com.welvera.domovea.automation.variable.LongVariable;
import com.welvera.domovea.automation.variable.ShortVariable;
import com.welvera.domovea.automation.variable.StringVariable;
import com.welvera.domovea.helper.service.SequenceVariableDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Json object to retrieve a sequence variable descriptor
 */
public class JSONSequenceVariableDescriptor implements SequenceVariableDescriptor {
	@Expose private String type;
	@Expose private String name;
	@Expose private Map<String, String> properties;

	@Override
	public String getClassName() {
		// A null type gives null; any word other than the seven listed, including a misspelling,
		// falls back to StringVariable.
		if (type == null) return null;
		if ("BOOLEAN".equalsIgnoreCase(this.type)) {
			return BooleanVariable.class.getName();
		} else if ("DATETIME".equalsIgnoreCase(this.type)) {
			return DateTimeVariable.class.getName();
		} else if ("DOUBLE".equalsIgnoreCase(this.type)) {
			return DoubleVariable.class.getName();
		} else if ("FLOAT".equalsIgnoreCase(this.type)) {
			return FloatVariable.class.getName();
		} else if ("INTEGER".equalsIgnoreCase(this.type)) {
			return IntVariable.class.getName();
		} else if ("LONG".equalsIgnoreCase(this.type)) {
			return LongVariable.class.getName();
		} else if ("SHORT".equalsIgnoreCase(this.type)) {
			return ShortVariable.class.getName();
		} else {
			return StringVariable.class.getName();
		}
	}

	@Override
	public Map<String, Object> getProperties() {
		// Null when the JSON has no properties, even if a name is set. The name is put first, so a
		// property also called name replaces it.
		Map<String, Object> ret = properties == null ? null : new HashMap<>();
		if (ret != null) {
			ret.put("name", name);
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				ret.put(entry.getKey(), this.cast(entry.getValue()));
			}
		}
		return ret;
	}

	@SuppressWarnings("boxing")
	private Object cast(String value) {
		// Parses by the same type word; DATETIME and unknown words keep the raw string. Malformed
		// numbers throw NumberFormatException, and Boolean yields false for any text other than
		// true in any case; for example, type integer with {min: "3"} gives Integer 3.
		if ("BOOLEAN".equalsIgnoreCase(this.type)) {
			return new Boolean(value);
		} else if ("DOUBLE".equalsIgnoreCase(this.type)) {
			return new Double(value);
		} else if ("FLOAT".equalsIgnoreCase(this.type)) {
			return new Float(value);
		} else if ("INTEGER".equalsIgnoreCase(this.type)) {
			return new Integer(value);
		} else if ("LONG".equalsIgnoreCase(this.type)) {
			return new Long(value);
		} else if ("SHORT".equalsIgnoreCase(this.type)) {
			return new Short(value);
		} else {
			return value;
		}
	}

}
