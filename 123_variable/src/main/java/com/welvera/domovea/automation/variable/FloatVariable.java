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
@Name("Float Variable")
@Description("Item that keeps current value which can be updated or reset to a default value.")
@Version("1.0.0")
public interface FloatVariable extends Variable {
    /**
     * The <i>value</i> property.
     * <p>
     * Provides access to the <tt>value</tt> property returning the current value
     * of the variable.
     * <p>
     * <i>Type: float</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Current value.")
    public static final String PROPERTY_FLOAT_VALUE = "value";

    /**
     * Getter for "value". The property name matches Variable.PROPERTY_VALUE, so the base constant
     * reaches it.
     */
    @Getter(PROPERTY_FLOAT_VALUE)
    public @SwaggerReturnTypes(Object.class) float getValue();

    /**
     * Any float is accepted, including NaN, because nothing here limits the range.
     */
    @Setter(PROPERTY_FLOAT_VALUE)
    public void setValue(float value);

    /**
     * The <i>default</i> property.
     * <p>
     * Provides access to the <tt>default</tt> property returning the default value
     * of the variable.
     * <p>
     * <i>Type: float</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Default value.")
    public static final String PROPERTY_FLOAT_DEFAULT = "default";

    /**
     * Getter for "default", the value that reset copies into "value".
     */
    @Getter(PROPERTY_FLOAT_DEFAULT)
    public @SwaggerReturnTypes(Object.class) float getDefault();

    /**
     * Changes only what reset restores. The current value stays unchanged.
     */
    @Setter(PROPERTY_FLOAT_DEFAULT)
    public void setDefault(float defaultValue);
}
