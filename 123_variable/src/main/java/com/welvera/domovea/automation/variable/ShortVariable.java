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
@Name("Short Variable")
@Description("Item that keeps current value which can be updated or reset to a default value.")
@Version("1.0.0")
public interface ShortVariable extends Variable {
    /**
     * The <i>value</i> property.
     * <p>
     * Provides access to the <tt>value</tt> property returning the current value
     * of the variable.
     * <p>
     * <i>Type: short</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Current value.")
    public static final String PROPERTY_SHORT_VALUE = "value";

    /**
     * Getter for "value". The property name matches Variable.PROPERTY_VALUE, so the base constant
     * reaches it.
     */
    @Getter(PROPERTY_SHORT_VALUE)
    public @SwaggerReturnTypes(Object.class) short getValue();

    /**
     * Only -32768 to 32767 fit. Callers casting from int lose high bits, so 40000 becomes -25536.
     */
    @Setter(PROPERTY_SHORT_VALUE)
    public void setValue(short value);

    /**
     * The <i>default</i> property.
     * <p>
     * Provides access to the <tt>default</tt> property returning the default value
     * of the variable.
     * <p>
     * <i>Type: short</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Default value.")
    public static final String PROPERTY_SHORT_DEFAULT = "default";

    /**
     * Getter for "default", the value that reset copies into "value".
     */
    @Getter(PROPERTY_SHORT_DEFAULT)
    public @SwaggerReturnTypes(Object.class) short getDefault();

    /**
     * Changes only what reset restores. The current value stays unchanged.
     */
    @Setter(PROPERTY_SHORT_DEFAULT)
    public void setDefault(short defaultValue);
}
