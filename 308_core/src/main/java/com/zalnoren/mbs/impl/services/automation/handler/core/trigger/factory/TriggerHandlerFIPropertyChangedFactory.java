/*
 * Publishes a trigger that fires when a functional item property changes. The constructor sets the
 * inherited identity fields, one required input (the property name) and three outputs (new value,
 * old value and property name), then makes both lists read-only. getHandler builds an
 * FITriggerHandler that listens on the PROPERTY_CHANGED topic and matches the "property.name"
 * event property against the configured name. activate and the reference methods supply the
 * BundleContext and the FunctionalItemAdminSpi that the handler and the tracker filter use.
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
public class TriggerHandlerFIPropertyChangedFactory extends FunctionalItemHandler
        implements TriggerHandlerFactory {

    public TriggerHandlerFIPropertyChangedFactory() {
        uid = "trigger.ItemPropertyChanged";
        name = "Item Property Changed Trigger";
        description = "Triggers on item property changed event.";

        inputs.add(ParameterMetadata.generic("propertyName", new String[]{String.class.getName()})
                .name("Item Property Name").description("Defines item property name.").context("item.propertyName")
                .required(true));
        inputs = Collections.unmodifiableList(inputs);

        // An empty type array together with any leaves the value type open, because a property can
        // hold any type.
        outputs.add(ParameterMetadata.any("newValue", new String[0]).name("Item Property New Value")
                .description("Provides item property new value from property changed event.")
                .context("item.propertyValue").required(true));
        // Uses the same "item.propertyValue" context as newValue, since both describe one
        // property.
        outputs.add(ParameterMetadata.any("oldValue", new String[0]).name("Item Property Old Value")
                .description("Provides item property old value from property changed event.")
                .context("item.propertyValue").required(true));
        // Echoes the input's key and context so that a rule can read which property changed.
        outputs.add(ParameterMetadata.generic("propertyName", new String[]{String.class.getName()})
                .name("Item Property Name").description("Provides item property name from property changed event.")
                .context("item.propertyName").required(true));
        outputs = Collections.unmodifiableList(outputs);
    }

    @Override
    public AutoCloseable getHandler(Map<String, Object> inputValues, TriggerHandlerCallback callback) {
        // Null when the input is missing; no check is made here.
        String propertyName = (String) inputValues.get("propertyName");
        // The configured name becomes the expected value of the event's "property.name" entry.
        return new FITriggerHandler(bundleContext, createFiTrackerFilter(inputValues), callback, outputs,
                "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED", "property.name", propertyName);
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
     * Clears the field only if it still holds the instance being unbound, so a later binding
     * survives.
     */
    protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        if (this.fiAdminSpi == fiAdminSpi) {
            this.fiAdminSpi = null;
        }
    }

}
