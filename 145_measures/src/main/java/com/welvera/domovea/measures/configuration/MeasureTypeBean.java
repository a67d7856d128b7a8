/*
 * Carries a measure type with its mandatory property names and a map of optional properties,
 * exposed only through three annotated getters, each with a description. All values are set once,
 * in the @Constructor form, whose names match its parameters in order.
 */
package com.welvera.domovea.measures.configuration;

import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MeasureTypeBean
{

    private static final String PROPERTY_TYPE = "type";

    private static final String PROPERTY_MANDATORY_PROPERTIES = "mandatoryProperties";

    private static final String PROPERTY_OPTIONAL_PROPERTIES = "optionalProperties";

    private String type;

    private List<String> mandatoryProperties;

    private Map<String, String> optionalProperties;

    /**
     * @param type
     * @param mandatoryProperties
     * @param optionalProperties
     */
    @Constructor({PROPERTY_TYPE, PROPERTY_MANDATORY_PROPERTIES, PROPERTY_OPTIONAL_PROPERTIES})
    public MeasureTypeBean(String type, List<String> mandatoryProperties, Map<String, String> optionalProperties)
    {
        super();
        this.type = type;
        // The list is copied, so later changes by the caller do not reach it, and a null list
        // throws NullPointerException. The optional map is kept as the same instance and may be
        // null.
        this.mandatoryProperties = new ArrayList<>(mandatoryProperties);
        this.optionalProperties = optionalProperties;
    }

    @Getter(value = PROPERTY_TYPE)
    @Description("Get the measure type")
    public String getType()
    {
        return type;
    }

    @Getter(value = PROPERTY_MANDATORY_PROPERTIES)
    @Description("Get the measure mandatory properties")
    @SwaggerReturnTypes({Collection.class, String.class})
    public List<String> getMandatoryProperties()
    {
        // Returns the internal copy itself, so changes made through it stay in this bean.
        return mandatoryProperties;
    }

    @Getter(value = PROPERTY_OPTIONAL_PROPERTIES)
    @Description("Get the measure optional properties")
    public Map<String, String> getOptionalProperties()
    {
        // Returns the map given to the constructor, shared with whoever passed it.
        return optionalProperties;
    }


}
