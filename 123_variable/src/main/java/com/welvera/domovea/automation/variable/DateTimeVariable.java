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
@Name("DateTime Variable")
@Description("Item that keeps current value which can be updated or reset to a default value.")
@Version("1.0.0")
public interface DateTimeVariable extends Variable {
    /**
     * The <i>value</i> property.
     * <p>
     * Provides access to the <tt>value</tt> property returning the current value
     * of the variable.
     * <p>
     * <i>Type: DateTime</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Current value.")
    public static final String PROPERTY_DATETIME_VALUE = "value";

    /**
     * The value is carried as a String and the interface does not fix its format, so callers and
     * implementation must agree on one.
     */
    @Getter(PROPERTY_DATETIME_VALUE)
    public @SwaggerReturnTypes(Object.class) String getValue();

    /**
     * A null or empty String is not rejected by this interface. Any check lies with the
     * implementation.
     */
    @Setter(PROPERTY_DATETIME_VALUE)
    public void setValue(String value);

    /**
     * The <i>default</i> property.
     * <p>
     * Provides access to the <tt>default</tt> property returning the default value
     * of the variable.
     * <p>
     * <i>Type: DateTime</i>
     * <p>
     * <i>Access attributes: RWE</i>
     */
    @Property(access = "RWE")
    @Description("Default value.")
    public static final String PROPERTY_DATETIME_DEFAULT = "default";

    /**
     * Returns the default in the same String form as getValue, because reset copies one into the
     * other.
     */
    @Getter(PROPERTY_DATETIME_DEFAULT)
    public @SwaggerReturnTypes(Object.class) String getDefault();

    /**
     * Keep the default in the same format as the values, or a later reset will store text that
     * readers of "value" cannot parse.
     */
    @Setter(PROPERTY_DATETIME_DEFAULT)
    public void setDefault(String defaultValue);
}
