package com.welvera.domovea.automation.variable;

import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Item that keeps current value which can be updated or reset to a default
 * value.
 */
@Item
@Name("Boolean Variable")
@Description("Item that keeps current value which can be updated or reset to a default value.")
@Version("1.0.0")
public interface BooleanVariable extends Variable {
    /**
     * The <i>value</i> property.
     * <p>
     * Provides access to the <tt>value</tt> property returning the current value
     * of the variable.
     * <p>
     * <i>Type: boolean</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Current value.")
    public static final String PROPERTY_BOOLEAN_VALUE = "value";

    /**
     * Getter for the "value" property. The same name is used as Variable.PROPERTY_VALUE, so
     * generic callers reach this getter through the base constant.
     */
    @Getter(PROPERTY_BOOLEAN_VALUE)
    public @SwaggerReturnTypes(Object.class) boolean getValue();

    /**
     * Setter for "value". Access "RWE" marks the property writable, so a plain boolean arrives
     * here and replaces the current value until reset.
     */
    @Setter(PROPERTY_BOOLEAN_VALUE)
    public void setValue(boolean value);

    /**
     * The <i>default</i> property.
     * <p>
     * Provides access to the <tt>default</tt> property returning the default value
     * of the variable.
     * <p>
     * <i>Type: boolean</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Default value.")
    public static final String PROPERTY_BOOLEAN_DEFAULT = "default";

    /**
     * Getter for "default", the value that reset copies into "value".
     */
    @Getter(PROPERTY_BOOLEAN_DEFAULT)
    public @SwaggerReturnTypes(Object.class) boolean getDefault();

    /**
     * Setter for "default". It changes only what later resets restore and leaves the current value
     * as it is.
     */
    @Setter(PROPERTY_BOOLEAN_DEFAULT)
    public void setDefault(boolean defaultValue);
}
