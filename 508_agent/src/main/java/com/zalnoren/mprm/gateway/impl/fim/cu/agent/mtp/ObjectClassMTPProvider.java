package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.Details;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.Logger;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

public class ObjectClassMTPProvider implements MetaTypeProvider {

    private static final String LOG_METATYPE_PROPERTY = "osgidm.fim.cu.log.metatype";

    private static final String OBJECT_CLASS_ICON = "/cu-mtp/icons/fim_fi.png";

    private static final String ACTION_ICON = "/cu-mtp/icons/fim_object_class_action.png";

    private static final String[] LOCALES = { "en" };

    private static final String BASE_VERSION = "1.39.3";
    
    /**
     * The root {@link ObjectClassDefinition}
     */
    private ObjectClassDefinitionImpl rootOCD;

    /**
     * The CU services registration instance;
     */
    private ServiceRegistration serviceRegistration;

    /**
     * The functional item interface FQDN(objectclass name)
     */
    private final String objectClassName;

    /**
     * The CU type generated
     */
    private final String type;
    
    /**
     * The CU version
     */
    private final String version;

    /**
     * The attribute definitions factory instance
     */
    private final AttributeDefinitionsFactory adFactory;
    
    /**
     * The logger to use by this service
     */
    protected final Logger logger;
    
    /**
     * The parent types of this object class
     */
    private final String[] parentTypes;
    
    /**
     * Constructs a new {@link ObjectClassMTPProvider} instance
     * 
     * @param log the {@link Log} instance to use
     * @param adFactory the {@link AttributeDefinitionsFactory} to use.
     * @param metaData the FI {@link ItemMetadata}.
     * @param objectClass the FI interface FQDN.
     * @param parentTypes the interface parents
     */
    public ObjectClassMTPProvider(Log log, AttributeDefinitionsFactory adFactory, ItemMetadata metaData, String objectClass, String[] parentTypes) {
        this.objectClassName = objectClass;
        this.adFactory = adFactory;
        // Cloned so later changes to the caller's array cannot alter the parents used by the OCD
        // and the version hash. A null array throws NullPointerException here.
        this.parentTypes = parentTypes.clone();
        this.logger = new Logger(log, objectClassName);

        this.type = getCUType(objectClass);
        // The version combines the FI metadata version, BASE_VERSION and the parent-types hash,
        // e.g. "2.0 [mver.1.39.3.1234]". Changing the parents therefore changes the registered
        // metadata version even if the FI metadata version stays the same.
        this.version = metaData.getVersion() + " [mver." + BASE_VERSION + '.' + getParentsHash(parentTypes) + "]";
              
        // Must run after type, version and adFactory are set, because building the definitions
        // reads type and asks adFactory for the attribute definitions.
        constructOCD(metaData);
        // Dumping the whole OCD needs both debug logging and the system property set to "true",
        // since the dump can be large.
        if (logger.isDebugON() && Boolean.getBoolean(LOG_METATYPE_PROPERTY)) {
            logger.debug(rootOCD.toString());
        }
    }
    
    public static String getCUType(String objectClassName) {
        return "mprm.osgi.fi." + objectClassName;
    }

    /**
     * Registeres this {@link MetaTypeProvider}
     * 
     * @param bc the bundle context to use
     */
    public void register(BundleContext bc) {
        Properties properties = new Properties();
        // The PID, control type and metadata type all use the same CU type string, so one provider
        // serves all three lookups.
        properties.put("service.pid", this.type);

        // register as CU type metatype provider
        properties.put("mbs.control.type", this.type);
        // register as metadata type/version
        properties.put("metadata.type", this.type);
        properties.put("metadata.version", this.version);

        this.serviceRegistration = bc.registerService(MetaTypeProvider.class.getName(), this, (java.util.Dictionary) properties);
    }
    
    /**
     * Unregisters this {@link MetaTypeProvider}
     */
    public void unregister() {        
        // Releases the attribute definitions the factory keeps under this CU type before the
        // service goes away. Calling this before register() throws NullPointerException because
        // serviceRegistration is still null.
        this.adFactory.unregisterContainer(this.type);
        this.serviceRegistration.unregister();
    }

    /**
     * Get the CU type
     * 
     * @return The CU type
     */
    public String getType() {
        return type;
    }

    /**
     * Get the CU version
     * @return the CU version
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Get the FI interface FQDN (objectclass name)
     * 
     * @return The FI interface FQDN
     * 
     */
    public String getObjectClassName() {
        return objectClassName;
    }

    @Override
    public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
        // The root OCD is matched by its id, which is the CU type. Any other id, such as an action
        // id like "$set.x", is looked up among the root's children. The locale argument is ignored
        // because only "en" is offered.
        if (rootOCD.getID().equals(id)) {
            return rootOCD;
        }
        return rootOCD.getObjectClassDefinition(id);
    }

    @Override
    public String[] getLocales() {
        return LOCALES;
    }

    /**
     * Gets the {@link AttributeDefinitionImpl} for given {@link TypeMetadata}
     * 
     * @param metaData the metaData to create {@link AttributeDefinitionImpl}
     *            for.
     * @param property the property name
     * @param useCretionMetadata whether to use the {@link CreationMetadata} for
     *            bean {@link ItemMetadata}.
     * @return the {@link AttributeDefinitionImpl} corresponding to given
     *         {@link Details}.
     */
    protected AttributeDefinitionImpl getPropertyDefinition(TypeMetadata metaData, String property,
            boolean useCretionMetadata) {
        String name = getName(metaData, property);
        AttributeDefinitionImpl definition = adFactory.getAttributeDefinition(type, metaData, name, property, false,
                useCretionMetadata, Collections.<String> emptySet());
        // Sets the description from the metadata even if the factory supplied its own. addMetaData
        // sets it again, with the same value, for non-null metadata.
        definition.setDescription(metaData.getDescription());

        addMetaData(definition, metaData);
        return definition;
    }

    private void constructOCD(ItemMetadata metaData) {
        String name = getDeviceClassName(objectClassName);

        String description = metaData.getDescription();
        if (description == null) {
            description = "Represents the functionality of " + objectClassName + " functional items";
        }

        /**
         * Initializes the root Object Class Definition
         */
        rootOCD = new ObjectClassDefinitionImpl(type, "FIM" + name, description,
                getStateVariableDefinitions(metaData), getActionsDefinitions(metaData));
        rootOCD.setIcon(OBJECT_CLASS_ICON);

        // The definition returned for the parent types carries the CU-level properties set below:
        // unit name, table skip and the FI metadata.
        AttributeDefinitionImpl parentDefinition = rootOCD.setParentTypes(parentTypes);
        parentDefinition.setProperty("unit.name", name);

        //Skip table adapter creation
        parentDefinition.setProperty("unit.table.skip", "true");

        // Stores additional FI metadata as CUs properties
        addMetaDataProperty(parentDefinition, "mprm.osgi.fi.mtp.interfaces", listToString(metaData.getInterfaces()));
        addMetaDataProperty(parentDefinition, "mprm.osgi.fi.mtp.name", metaData.getName());
        addMetaDataProperty(parentDefinition, "mprm.osgi.fi.mtp.version", metaData.getVersion());
        copyAttributes(parentDefinition, metaData.getAttributes());

        // The supertype id and version are fixed values, independent of this object class.
        rootOCD.setSuperType("mprm.osgi.fi", "1.0.5");
    }
    
    /**
     * Extracts the readable or eventable FI JavaBean properties to AttributeDefinitionEx as state variables
     * 
     * @param fuMetaData
     *            FI metadata
     * 
     * @return Array of AttributeDefinition which represent FI state variables
     */
    private AttributeDefinitionEx[] getStateVariableDefinitions(ItemMetadata fuMetaData) {
        List<AttributeDefinitionEx> stateVarDefinitions = getPropertyDefinitions(fuMetaData);
        return stateVarDefinitions.toArray(new AttributeDefinitionEx[stateVarDefinitions.size()]);
    }

    /**
     * Gets the attribute definitions of the FI properties which are readable or eventable
     * 
     * @param fuMetaData
     *            FI metadata
     * @return a list of property CU definitions
     */
    private List<AttributeDefinitionEx> getPropertyDefinitions(ItemMetadata fuMetaData) {
        Map<String, PropertyMetadata> properties = fuMetaData.getProperties();
        if (properties == null) {
            return new ArrayList<AttributeDefinitionEx>();
        }

        List<AttributeDefinitionEx> stateVarDefinitions = new ArrayList<AttributeDefinitionEx>(properties.size());

        for (String property : properties.keySet()) {
            PropertyMetadata metaData = properties.get(property);

            try {
                // A property with a getter becomes a state variable. A property without a getter
                // is only included when it is eventable. Write-only, non-eventable properties
                // appear only as setter actions.
                boolean isReadable = metaData.getGetter() != null;
                if (isReadable) {
                    // convert the property to attribute definitions
                    AttributeDefinitionEx definition = getPropertyDefinition(metaData, property, false);
                    stateVarDefinitions.add(definition);
                } else if (metaData.getEventable()) {
                    // not readable, but changes of it are reported as events
                    AttributeDefinitionEx definition = getPropertyDefinition(metaData, property, false);
                    stateVarDefinitions.add(definition);
                }
            } catch (Throwable e) {
                logger.error("Error converting property '" + property + "' to state variable", e);
            }
        }
        return stateVarDefinitions;
    }

    private String getName(Details metaData, String property) {
        String name = metaData.getName();
        return name != null ? name : property;
    }

    /**
     * A helper method to add given {@link TypeMetadata} information to the
     * {@link AttributeDefinitionImpl}
     * 
     * @param definition the definition.
     * @param metaData the metaData to grab information for definition.
     */
    public static void addMetaData(AttributeDefinitionImpl definition, TypeMetadata metaData) {
        // A null metadata is skipped, so the definition keeps whatever the factory produced.
        if (metaData == null) {
            return;
        }

        definition.setDescription(metaData.getDescription());

        // in case of enumeration: mark it so and add the enum constants
        if (metaData.getType() == TypeMetadata.Type.ENUM) {
            addSelectedPairs(definition, metaData.getEnumConsts());
        }

        // add possible mins and maxes of the property
        addMetaDataProperty(definition, "minValue", metaData.getMin());
        addMetaDataProperty(definition, "maxValue", metaData.getMax());
        addMetaDataProperty(definition, "stepValue", metaData.getStep());

        // add MetaData
        addMetaDataProperty(definition, "mprm.osgi.fi.mtp.classes", listToString(metaData.getClasses()));
        addMetaDataProperty(definition, "mprm.osgi.fi.mtp.name", metaData.getName());

        TypeMetadata.Type type = metaData.getType();
        if (type != null) {
            addMetaDataProperty(definition, "mprm.osgi.fi.mtp.type", type.name());
        }

        // Field and property metadata may both apply, so these checks are independent and not an
        // else chain.
        if (metaData instanceof FieldMetadata) {
            FieldMetadata fieldMeta = (FieldMetadata) metaData;
            addMetaDataProperty(definition, "mprm.osgi.fi.mtp.getter", fieldMeta.getGetter());
            addMetaDataProperty(definition, "mprm.osgi.fi.mtp.setter", fieldMeta.getSetter());
        }

        if (metaData instanceof PropertyMetadata) {
            PropertyMetadata propMeta = (PropertyMetadata) metaData;

            if (propMeta.getEventable()) {
                addMetaDataProperty(definition, "mprm.osgi.fi.mtp.eventable", Boolean.TRUE);
            }

            addMetaDataProperty(definition, "mprm.osgi.fi.mtp.async.property", propMeta.getAsyncStatusProperty());
            // Generic attributes are copied last, so an attribute key equal to one of the mprm
            // keys above overwrites it.
            copyAttributes(definition, propMeta.getAttributes());
        }
        
    }

    private static String listToString(List<String> list) {
        // Returns null for a null list so addMetaDataProperty skips the key. An empty list gives
        // "" and still sets the key. ["a","b"] gives "a,b".
        if (list == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String str : list) {
            if (first) {
                first = false;
            } else {
                result.append(",");
            }

            result.append(str);
        }
        return result.toString();
    }

    /**
     * Copy additional attributes retrieved from FI generic metadata to CU
     * 
     * @param attributes the attributes to copy
     * @param definition the definition to put attributes in
     * 
     */
    private static void copyAttributes(AttributeDefinitionImpl definition, Map<String, String> attributes) {
        if (attributes == null) {
            return;
        }

        for (String name : attributes.keySet()) {
            String value = attributes.get(name);
            // Null values are skipped, so they never reach setProperty.
            if (value != null) {
                definition.setProperty(name, value);
            }
        }
    }

    private static void addMetaDataProperty(AttributeDefinitionImpl definition, String definitionName, Object value) {
        if (value != null) {
            definition.setProperty(definitionName, value.toString());
        }
    }

    private static void addSelectedPairs(AttributeDefinitionImpl definition, List<EnumConstMetadata> list) {
        if (list == null) {
            return;
        }

        String[] labels = new String[list.size()];
        String[] values = new String[list.size()];

        int index = 0;
        for (EnumConstMetadata property : list) {
            labels[index] = property.getName();
            values[index] = property.getValue();
            index++;
        }

        definition.setSelectedPairs(labels, values);
    }

    // ACTIONS:
    /**
     * Extracts all FI property setters and operations as Actions
     * 
     * @param fuMetaData
     *            FI metadata
     * @return the array of action definitions
     */
    private ObjectClassDefinitionImpl[] getActionsDefinitions(ItemMetadata fuMetaData) {
        List<ObjectClassDefinitionImpl> definitions = new ArrayList<ObjectClassDefinitionImpl>();
        // Setter actions come before operations in the resulting array.
        addPropertySetterDefinitions(definitions, fuMetaData);
        addOperations(definitions, fuMetaData);
        return definitions.toArray(new ObjectClassDefinitionImpl[definitions.size()]);
    }

    /**
     * Adds FI operations to CU definitions
     * 
     * @param definitions the definitions to add operations to
     * @param fiMetaData the FI metadata to grab operations from
     */
    private void addOperations(List<ObjectClassDefinitionImpl> definitions, ItemMetadata fiMetaData) {
        Map<String, OperationMetadata> operations = fiMetaData.getOperations();
        if (operations == null) {
            return;
        }

        for (String operation : operations.keySet()) {
            OperationMetadata metaData = operations.get(operation);
            try {
                ObjectClassDefinitionImpl ocd = new ObjectClassDefinitionImpl(operation, getName(metaData, operation),
                        metaData.getDescription(), null, null);
                ocd.setOutputParameters(getOutputParameterDefinitions(metaData));
                ocd.setInputParameters(getInputParameterDefinitions(metaData));

                ocd.setIcon(ACTION_ICON);

                addOperationAsyncProperty(ocd, metaData);
                addOperationAttributes(ocd, metaData);

                // Hides the creation operation of functional item factories
                if ("create".equals(operation)
                        && fiMetaData.getInterfaces().contains(FunctionalItemFactory.class.getName())) {
                    ocd.makeInvisible();
                }

                definitions.add(ocd);
            } catch (Throwable e) {
                logger.error("Error while converting operation '" + operation + "' to CU action", e);
            }
        }
    }

    private static void addOperationAsyncProperty(ObjectClassDefinitionImpl operationOCD,
            OperationMetadata operationMetaData) {
        String asyncProperty = operationMetaData.getAsyncStatusProperty();
        if (asyncProperty != null) {
            operationOCD.setProperty("mprm.osgi.fi.mtp.async.property", asyncProperty);
        }
    }

    private static void addOperationAttributes(ObjectClassDefinitionImpl operationOCD,
            OperationMetadata operationMetaData) {
        Map<String, String> properties = operationMetaData.getAttributes();
        if (properties != null) {
            // Unlike copyAttributes, null values are passed through to setProperty here.
            for (String name : properties.keySet()) {
                operationOCD.setProperty(name, properties.get(name));
            }
        }
    }

    /**
     * Converts the given set of {@link PropertyMetadata} JavaBeans setters
     * metadata which can be writen to equivalent CU definitions.
     * 
     * 
     * @param definitions
     *            the set of definitions to add to
     * @param fiMetaData
     *            FI metadata
     */
    private void addPropertySetterDefinitions(List<ObjectClassDefinitionImpl> definitions, ItemMetadata fiMetaData) {
        Map<String, PropertyMetadata> properties = fiMetaData.getProperties();
        if (properties == null) {
            return;
        }

        for (String property : properties.keySet()) {
            PropertyMetadata metaData = properties.get(property);

            try {
                String setter = metaData.getSetter();
                // Only properties with a setter produce a "$set.<property>" action, whose name and
                // description are both "Set <property>". Readability does not matter for this.
                if (setter == null) {
                    continue;
                }

                // The true flag means creation metadata is used, which differs from the
                // state-variable definition built for the same property.
                AttributeDefinitionImpl definition = getPropertyDefinition(metaData, property, true);

                String actionID = "$set." + property;
                String desctiption = "Set " + property;
                ObjectClassDefinitionImpl ocd = new ObjectClassDefinitionImpl(actionID, desctiption, desctiption, null,
                        null);
                ocd.setInputParameters(getSetterMethodInputArguments(definition));

                definitions.add(ocd);
            } catch (Throwable e) {
                logger.error("Error while generating setter action OCD  for propery '" + property + "'", e);
            }
        }
    }

    /**
     * Checks whether a Java Bean property of bean type can have
     * {@link AttributeDefinition} created directly from {@link ItemMetadata}
     * associated with given property type of constructed from corresponding
     * {@link CreationMetadata}.
     * 
     * @param metadata
     *            the property {@link PropertyMetadata} instance
     * @return <code>true</code> if not bean type or if the bean metadata is
     *         compatible with the corresponding {@link CreationMetadata}
     */
    private boolean canCreateFromBeanMetadata(PropertyMetadata metadata) {
        if (metadata.getType() != TypeMetadata.Type.BEAN) {
            return true;
        }

        Class<?> clazz = AttributeDefinitionsFactory.getComponentType(metadata);
        CreationMetadata creationMetadata = adFactory.getCreationMetadata(clazz);
        BeanMetadata beanMetadata = adFactory.getBeanMetadata(clazz);

        boolean compatible = areMetatypesCompatible(creationMetadata.getFields(), beanMetadata.getFields());
        return compatible;
    }

    /**
     * Checks whether given metatypes are compatible
     */
    private boolean areMetatypesCompatible(Map<String, FieldMetadata> creationMetadata,
            Map<String, FieldMetadata> beanMetadata) {
        // Two null maps are compatible, while a single null map is not. The sizes must also match,
        // and every creation field must have a matching bean field of the same name.
        if (creationMetadata == null || beanMetadata == null) {
            return creationMetadata == beanMetadata;
        }

        if (creationMetadata.size() != beanMetadata.size()) {
            return false;
        }

        for (String field : creationMetadata.keySet()) {
            if (!areMetatypesCompatible(creationMetadata.get(field), beanMetadata.get(field))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether the types of two metatypes of FI JavaBeans fields are equals
     */
    private boolean areMetatypesCompatible(FieldMetadata source, FieldMetadata target) {
        if (source == null || target == null) {
            return source == target;
        }

        List<String> sourceClasses = source.getClasses();
        List<String> targetClasses = target.getClasses();

        // The class lists must be equal element by element in the same order. A null class list
        // throws NullPointerException.
        if (sourceClasses.size() != targetClasses.size()) {
            return false;
        }

        for (int i = 0; i < sourceClasses.size(); i++) {
            if (!sourceClasses.get(i).equals(targetClasses.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * By default a FI setter method has one method argument. If a specific FI has a different number of
     * arguments, this method must be overwritten by further concrete implementations
     * 
     * @param definition
     *            Predefined AttributeDefinition for that setter method parameter
     * 
     * @return Array of AttributeDefinition which represents the setter method input arguments
     */
    protected AttributeDefinition[] getSetterMethodInputArguments(AttributeDefinition definition) {
        // Subclasses override this for setters that take more than one argument. The default wraps
        // the single definition.
        return new AttributeDefinition[] { definition };
    }

    /**
     * Creates output parameters definitions based on the given operation
     * metadata by return info
     * 
     * @param metaData
     *            operation metadata
     * @return the array of output parameter definitions
     */
    protected AttributeDefinition[] getOutputParameterDefinitions(OperationMetadata metaData) {
        TypeMetadata returnMetaData = metaData.getReturnMetadata();

        // Null means the action has no output parameters. Unnamed results use the property name
        // "Result".
        if (returnMetaData == null) {
            return null;
        }

        String name = returnMetaData.getName();
        AttributeDefinitionImpl out = getPropertyDefinition(returnMetaData, name != null ? name : "Result", false);
        out.setDescription(returnMetaData.getDescription());

        return new AttributeDefinition[] { out };
    }

    /**
     * Creates input parameters definitions based on the given operation metadata
     * by parameters info
     * 
     * @param metaData
     *            operation metadata
     * @return the array of input parameter definitions
     */
    protected AttributeDefinition[] getInputParameterDefinitions(OperationMetadata metaData) {
        List<TypeMetadata> parametersMetaData = metaData.getParametersMetadata();
        if (parametersMetaData == null) {
            return null;
        }

        AttributeDefinition[] result = new AttributeDefinition[parametersMetaData.size()];
        int index = 0;
        for (TypeMetadata parameterMetaData : parametersMetaData) {
            // Parameters are named by their 1-based position, "Argument 1", "Argument 2", and so
            // on, regardless of any parameter names in the metadata.
            String id = "Argument " + (index + 1);
            AttributeDefinitionImpl in = getPropertyDefinition(parameterMetaData, id, true);
            result[index++] = in;
        }

        return result;
    }

    /**
     * Creates a hash code of the parent types for the CU version
     * 
     * @param parentTypes
     *            the parent types of the object class
     * @return a short value of the hash code. if any of specified parent types
     *  changes -> the type version changes too
     */
    private short getParentsHash(String[] parentTypes) {
        // A null array gives hash 0. The constructor has already cloned parentTypes, so a null
        // array fails before reaching this point.
        if (parentTypes == null) {
            return 0;
        }

        final int prime = 31;
        int result = 1;
        for (String type : parentTypes) {
            // Same 31-multiplier scheme as List.hashCode, so the order of parent types matters:
            // {"a","b"} and {"b","a"} give different hashes. A null element here throws
            // NullPointerException.
            result = prime * result + type.hashCode();
        }
        // Truncates the combined hash to 16 bits after taking its absolute value, so the result
        // can be negative: if the int is Integer.MIN_VALUE, Math.abs returns it unchanged, and the
        // cast then gives 0; a positive int such as 40000 casts to -25536. The value only needs to
        // change when the parent list changes, not to be positive.
        return (short) Math.abs(result);

    }

    private static String getDeviceClassName(String functionalItem) {
        int index = functionalItem.lastIndexOf('.');
        // Uses the text after the last dot, so "a.b.Lamp" gives "Lamp". A name with no dot, or
        // whose only dot is the first character, is returned unchanged.
        return (index > 0) ? functionalItem.substring(index + 1) : functionalItem;
    }

}
