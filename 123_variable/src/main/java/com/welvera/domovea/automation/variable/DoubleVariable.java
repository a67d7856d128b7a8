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
@Name("Double Variable")
@Description("Item that keeps current value which can be updated or reset to a default value.")
@Version("1.0.0")
public interface DoubleVariable extends Variable {
    /**
     * The <i>value</i> property.
     * <p>
     * Provides access to the <tt>value</tt> property returning the current value
     * of the variable.
     * <p>
     * <i>Type: double</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Current value.")
    public static final String PROPERTY_DOUBLE_VALUE = "value";

    /**
     * Getter for "value". Its name matches Variable.PROPERTY_VALUE, so generic code reaches it
     * through the base constant.
     */
    @Getter(PROPERTY_DOUBLE_VALUE)
    public @SwaggerReturnTypes(Object.class) double getValue();

    /**
     * Takes any double, including NaN and infinities, since nothing here limits the range.
     */
    @Setter(PROPERTY_DOUBLE_VALUE)
    public void setValue(double value);

    /**
     * The <i>default</i> property.
     * <p>
     * Provides access to the <tt>default</tt> property returning the default value
     * of the variable.
     * <p>
     * <i>Type: double</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Default value.")
    public static final String PROPERTY_DOUBLE_DEFAULT = "default";

    /**
     * Getter for "default", the value that reset copies into "value".
     */
    @Getter(PROPERTY_DOUBLE_DEFAULT)
    public @SwaggerReturnTypes(Object.class) double getDefault();

    /**
     * Changes only what reset restores. The current value stays unchanged.
     */
    @Setter(PROPERTY_DOUBLE_DEFAULT)
    public void setDefault(double defaultValue);
}
