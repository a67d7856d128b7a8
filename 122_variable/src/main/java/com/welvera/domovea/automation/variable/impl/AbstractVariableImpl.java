package com.welvera.domovea.automation.variable.impl;

import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemWithName;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Abstract class for all implementations of {@link Variable}.
 */
public abstract class AbstractVariableImpl extends AbstractExtendedFunctionalItemWithName implements Variable {
	/**
	 * Persisted, and set once in the constructor; the subclass checkValueType methods compare
	 * against it, so it must match the subclass's own Type constant.
	 */
	@PropertyOption(name = "type", isPersistable = true)
	private Type								type;

	/**
	 * Registration property only, not persisted; marks every variable as an automation functional
	 * item.
	 */
	@PropertyOption(name = "functionalItemType",
				isPersistable = false,
				isRegistrationProperty = true)
	private final static String					FUNCTIONAL_ITEM_TYPE					= FunctionalItemTypeEnum.AUTOMATION.toString();

	/**
	 * Registration property that tags these items as variables within the automation type.
	 */
	@PropertyOption(name = "automationType",
			isPersistable = false,
			isRegistrationProperty = true)
	private static final String					ATTRIBUTE_AUTOMATION_TYPE_KEY			= "VARIABLE";

	/**
	 * Constructor.
	 * @param uid the uid of the class
	 * @param properties the properties
	 * @param factory the factory of the underlying FunctionalItem
	 * @param type the type of the variable
	 */
	protected AbstractVariableImpl(final String uid,
							final Map<String, ?> properties,
							final AbstractExtendedFunctionalItemFactory<?> factory,
							final Type type ) {
		// Raw casts bridge the wildcard generics of the properties map and factory to the
		// superclass signature.
		super( uid, (Map) properties, (ExtendedFunctionalItemFactory) factory );
		this.type = type;
		// Variables are always created visible, whatever the properties map holds.
		this.isVisible = true;
	}

	public Type getType() {
		return type;
	}

}
