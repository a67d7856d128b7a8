/*
 * Publishes a trigger that fires on a functional item's operation-executed event. The constructor
 * fills the inherited uid, name, description and metadata lists, then freezes the lists.
 * getHandler builds an FITriggerHandler that listens on the OPERATION_EXECUTED topic and matches
 * the "operation.name" event property against the configured operation name. The BundleContext and
 * the FunctionalItemAdminSpi reach the inherited fields through activate and the bound reference.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.trigger.factory;

import com.zalnoren.mbs.impl.services.automation.handler.core.FunctionalItemHandler;
import com.zalnoren.mbs.impl.services.automation.handler.core.trigger.FITriggerHandler;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerCallback;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerFactory;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.util.Collections;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(immediate = true, service = TriggerHandlerFactory.class)
public class TriggerHandlerFIOperationExecutedFactory extends FunctionalItemHandler
        implements TriggerHandlerFactory {

    public TriggerHandlerFIOperationExecutedFactory() {
        uid = "trigger.ItemOperationExecuted";
        name = "Item Operation Executed Trigger";
        description = "Triggers on item operation executed event.";

        // One metadata object serves as both the required input and, further down, the output.
        ParameterMetadata operationName =
                ParameterMetadata.generic("operationName", new String[]{String.class.getName()})
                        .name("Item Event Operation Name").description("Defines item event operation name.")
                        .context("item.eventOperationName").required(true);
        inputs.add(operationName);
        inputs = Collections.unmodifiableList(inputs);

        // The output is derived from the input's metadata object and given its own description.
        outputs.add(operationName.name("Item Event Operation Name")
                .description("Provides item operation name from operation executed event.")
                .context("item.eventOperationName"));
        outputs = Collections.unmodifiableList(outputs);
    }

    @Override
    public AutoCloseable getHandler(Map<String, Object> inputValues, TriggerHandlerCallback callback) {
        // A missing input yields null, which is passed on to the handler unchanged.
        String operationName = (String) inputValues.get("operationName");
        // createFiTrackerFilter, inherited, builds the item tracker filter from the same input
        // values.
        return new FITriggerHandler(bundleContext, createFiTrackerFilter(inputValues), callback, outputs,
                "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED", "operation.name",
                operationName);
    }

    @Activate
    protected void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Reference
    protected void setFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        this.fiAdminSpi = fiAdminSpi;
    }

    /**
     * Clears the field only if it still holds this instance, so unbinding an older service does
     * not drop a newer binding.
     */
    protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        if (this.fiAdminSpi == fiAdminSpi) {
            this.fiAdminSpi = null;
        }
    }

}
