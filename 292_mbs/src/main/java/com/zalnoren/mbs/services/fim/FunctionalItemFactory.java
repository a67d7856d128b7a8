package com.zalnoren.mbs.services.fim;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;

import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Functional Item Factory interface allows the creation and registration of functional items.
 * Each factory may create items for one or more qualified interface names.
 * <p>
 * The factories are functional items themselves.
 * 
 * @see FunctionalItem
 * @see CreationMetadata
 */
@Item
@Name("Functional Item Factory")
@Description("Enables dynamic creation and registration of functional items.")
@Version("1.0.0")
@ConsumerType
public interface FunctionalItemFactory<T extends FunctionalItem> extends FunctionalItem {

    /**
     * The factory service property indicating the unique id of the factory.
     */
    public static final String FACTORY_UID = "factory.uid";

    /**
     * The factory service property indicating the supported qualified interface name of functional
     * items that could be created by the factory.
     */
    public static final String SUPPORTED_CLASSES = "supportedClasses";

    /**
     * Create operation key.
     */
    public static final String OPERATION_CREATE = "create";

    /**
     * Remove operation key.
     */
    public static final String OPERATION_REMOVE = "remove";

    /**
     * Returns the supported interface of the functional items that could be created with this
     * factory.
     * 
     * @return a set with the supported qualified interface names.
     */
    Set<String> getSupportedClasses();

    /**
     * Creates and registers functional item for the supported interface name and initial
     * properties.
     * 
     * @param className - the desired functional item interface.
     * @param properties - optional field for FI properties.
     * @return the FI with the supported interface that is registered.
     */
    @Operation
    @Description("Creates and registers a functional item for a supported interface name and initial properties values.")
    T create(@Description("Supported functional item class name.") String className,
            @Description("Initial functional item properties values.") Map<String, ?> properties);

    /**
     * Unregisters the functional item.
     * 
     * @param uid the Functional Item UID.
     */
    @Operation
    @Description("Unregisters a functional item created by the factory.")
    void remove(@Description("The UID of a created functional item.") String uid);

    /**
     * Returns the properties metadata, which should be used to create a functional item of the
     * supported qualified interface, that has the provided name.
     * 
     * @param className - the name of the functional item interface to be instantiated by the
     *            factory.
     * @return the initial properties metadata to create an instance of the supported functional
     *         item.
     */
    @Operation
    @Description("Provides the creation properties metadata of supported functional item class.")
    CreationMetadata getCreationMetadata(@Description("Supported functional item class name.") String className);

}
