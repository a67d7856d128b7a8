/*
 * Backs up and restores variable items through the shared backup base class, and uses the injected
 * admin service as both the item factory and the item manager. On restore, the base conversion
 * runs first. Then the "value" and "default" creation properties are rewritten as the primitive
 * numeric type that matches the item's variable class. A number read back as any Number subtype is
 * therefore set as an int, double, float, long or short, and non-numeric values and other classes
 * are left as they are.
 */
package com.welvera.domovea.automation.variable.services.backup.impl;

import com.welvera.domovea.automation.variable.DoubleVariable;
import com.welvera.domovea.automation.variable.FloatVariable;
import com.welvera.domovea.automation.variable.IntVariable;
import com.welvera.domovea.automation.variable.LongVariable;
import com.welvera.domovea.automation.variable.ShortVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.services.VariableAdmin;
import com.welvera.domovea.utils.beans.FunctionalItemBackup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.welvera.domovea.utils.services.backup.impl.AbstractFunctionalItemBackupProvider;

import java.util.Map;

import org.osgi.service.component.annotations.Reference;

public class VariableBackupProvider extends
		AbstractFunctionalItemBackupProvider<Variable> {

	@Reference
	private VariableAdmin admin;

	@Override
	public String getDataVersion() {
		return "0.0.1";
	}

	@Override
	protected ExtendedFunctionalItemFactory<Variable> getFactory() {
		// Both getFactory and getManager hand back the same admin object, cast to the interface
		// the base class asks for; the cast throws ClassCastException if the admin does not
		// implement it.
		return (ExtendedFunctionalItemFactory<Variable>) admin;
	}

	@Override
	protected ExtendedFunctionalItemManager<Variable> getManager() {
		return (ExtendedFunctionalItemManager<Variable>) admin;
	}

	@Override
	protected String getFilename() {
		return getFilename(Variable.class);
	}

	@Override
	protected void convertProperties(final FunctionalItemBackup item) {
		super.convertProperties(item);
		if (item != null) {
			Map<String, Object> properties = item.getCreationProperties();
			if (properties != null) {
				// An absent key gives null, which convert skips because null is not an instance of
				// Number.
				Object value = properties.get("value");
				convert(item, "value", value);
				Object defaultValue = properties.get("default");
				convert(item, "default", defaultValue);
			}
		}
	}

	// Restores the numeric property with the primitive type matching the variable class
	private void convert(final FunctionalItemBackup item,
			final String property, final Object value) {
		// The class check goes by the exact name of the variable interface, so, for example, a
		// stored 3.7 (Double) for an IntVariable is set as 3 through intValue(), and for a
		// ShortVariable, 70000 is narrowed through shortValue().
		if (value instanceof Number) {
			if (IntVariable.class.getName().equals(item.getObjectClass())) {
				item.setProperty(property, ((Number) value).intValue());
			} else if (DoubleVariable.class.getName().equals(
					item.getObjectClass())) {
				item.setProperty(property, ((Number) value).doubleValue());
			} else if (FloatVariable.class.getName().equals(
					item.getObjectClass())) {
				item.setProperty(property, ((Number) value).floatValue());
			} else if (LongVariable.class.getName()
					.equals(item.getObjectClass())) {
				item.setProperty(property, ((Number) value).longValue());
			} else if (ShortVariable.class.getName().equals(
					item.getObjectClass())) {
				item.setProperty(property, ((Number) value).shortValue());
			}
		}
	}
}
