package com.zalnoren.mbs.services.things.agent.items.su;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareRemoveAction;
import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareUpdateAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;
import com.zalnoren.mbs.services.things.agent.items.su.entities.OperationStatus;

import java.util.Map;

/**
 * Functional Item that represents the software updatable functionality
 */
@Item
@Name("Software Updatable")
@Description("Functional Item which represents a software updatable functionality")
@Definition(name = "SoftwareUpdatable", version = "2.0.0", namespace = "org.eclipse.hawkbit.swupdatable")
@Version("2.1.0")
public interface SoftwareUpdatable extends FunctionalItem {

    /**
     * The operation name that triggers download and installation of a software update.
     */
    String OPERATION_INSTALL = "install";

    /**
     * The operation name that triggers only download of a software update.
     */
    String OPERATION_DOWNLOAD = "download";

    /**
     * The operation name that triggers cancellation of an operation.
     */
    String OPERATION_CANCEL = "cancel";

    /**
     * The operation name that triggers uninstallation of a software update.
     */
    String OPERATION_REMOVE = "remove";

    /**
     * The operation name that triggers cancellation of an uninstall operation.
     */
    String OPERATION_CANCEL_REMOVE = "cancelRemove";

    /**
     * The name of the property that defines the type of the software managed by this feature.
     */
    @Property(access = "RE")
    @Description("The type of the software managed by this feature.")
    String PROPERTY_SOFTWARE_MODULE_TYPE = "softwareModuleType";

    /**
     * The name of the property that holds all installed software managed by this feature.
     */
    @Property
    @Description("All installed software managed by this feature.")
    String PROPERTY_INSTALLED_DEPENDENCIES = "installedDependencies";

    /**
     * The name of the property that holds all context software relevant for installation.
     */
    @Property
    @Description("Additional dependencies relevant for software installation.")
    String PROPERTY_CONTEXT_DEPENDENCIES = "contextDependencies";

    /**
     * The property name for last operation's status response.
     */
    @Property
    @Description("The last operation's status response.")
    String PROPERTY_LAST_OPERATION = "lastOperation";

    /**
     * The property name for the last operation status indicating an error
     */
    @Property
    @Description("The last operation status indicating an error.")
    String PROPERTY_LAST_FAILED_OPERATION = "lastFailedOperation";

    /**
     * Returns the type of the module managed by this feature
     *
     * @return the type of the module managed by this feature
     */
    String getSoftwareModuleType();

    /**
     * @return a map of installed dependency descriptions by their ID
     */
    Map<String, DependencyDescription> getInstalledDependencies();

    /**
     * @return a map of context dependency descriptions by their ID
     */
    Map<String, DependencyDescription> getContextDependencies();

    /**
     * Returns the status of the most recent operation of any outcome, which may also be the one
     * reported by getLastFailedOperation.
     */
    OperationStatus getLastOperation();

    /**
     * Returns the most recent operation status that indicates an error, kept apart so a later
     * successful operation does not hide it.
     */
    OperationStatus getLastFailedOperation();

    /**
     * Exposed as the operation named by OPERATION_INSTALL; the method name must keep matching that
     * constant for callers that invoke operations by name.
     */
    @Operation
    @Description("Instruction to download and install a software update.")
    void install(@Description("The update to be applied") SoftwareUpdateAction update);

    /**
     * Exposed as the operation named by OPERATION_DOWNLOAD; it takes the same action type as
     * install, so one update description serves both.
     */
    @Operation
    @Description("Instruction to download (without installing) a software update.")
    void download(@Description("The update to be downloaded") SoftwareUpdateAction update);

    /**
     * Exposed as the operation named by OPERATION_CANCEL; it takes the update action that started
     * the running operation.
     */
    @Operation
    @Description("Try to cancel running installation.")
    void cancel(@Description("The update to be canceled") SoftwareUpdateAction update);

    /**
     * Exposed as the operation named by OPERATION_REMOVE; it takes a remove action rather than an
     * update action, since it names installed dependencies instead of modules with artifacts.
     */
    @Operation
    @Description("Remove an installed piece of software.")
    void remove(@Description("The software to be removed") SoftwareRemoveAction removal);

    /**
     * Exposed as the operation named by OPERATION_CANCEL_REMOVE; it takes the remove action that
     * started the removal.
     */
    @Operation
    @Description("Try to cancel a remove operation.")
    void cancelRemove(@Description("The software to be removed") SoftwareRemoveAction removal);

}
