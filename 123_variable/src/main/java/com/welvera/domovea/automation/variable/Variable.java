package com.welvera.domovea.automation.variable;

import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Base of all typed variables. Every subtype reuses the property names "value" and "default", so
 * keep PROPERTY_VALUE and PROPERTY_DEFAULT_VALUE equal to the subtypes' constants.
 */
@Item
@Name("Variable")
@Description("Item that keeps current value which can be updated or reset to a default value.")
@Version("1.0.0")
public interface Variable extends FunctionalItemWithName {
    /**
     * Name of the property holding the current value of the variable.
     */
    public static final String PROPERTY_VALUE = "value";

    /**
     * Name of the property holding the default value of the variable.
     */
    public static final String PROPERTY_DEFAULT_VALUE = "default";

    /**
     * The <i>type</i> property.
     * <p>
     * Provides access to the <tt>type</tt> property returning the type of the
     * variable.
     * <p>
     * <i>Type: String (Type)</i>
     * <p>
     * <i>Access attributes: R</i>
     */
    @Property(access = "R")
    @Description("Determines the type of this variable.")
    public static final String PROPERTY_TYPE = "type";

    /**
     * Read-only, as access "R" has no setter. It tells generic code which typed interface, and so
     * which Java type for "value", applies.
     */
    @Getter(value = PROPERTY_TYPE)
    public Type getType();

    /**
     * <i>reset</i> operation.
     * <p>
     * Provides access to the <tt>reset</tt> operation which resets this variable to
     * its default value.
     */
    @Operation
    @Description("Resets current value to default value.")
    public void reset();
}
