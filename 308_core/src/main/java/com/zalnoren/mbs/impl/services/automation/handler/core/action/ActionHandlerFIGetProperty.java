/*
 * Provides an automation action that reads one property of a functional item and returns it as the
 * output "value". The constructor declares the metadata: one required string input and one output.
 * Activation stores the bundle context, and the reference callbacks hold the admin SPI. execute
 * finds the item through an LDAP filter built by the inherited helpers, reads the property and
 * appends the inherited item outputs. The "name" and "tags" properties are read straight from the
 * item, and every other name goes through the SPI's invoker.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.action;

import com.zalnoren.mbs.impl.services.automation.handler.core.FunctionalItemHandler;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.ActionHandler;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link ActionHandler} for getting
 * functional item property value.
 *
 */
@Component(immediate = true, service = ActionHandler.class)
public class ActionHandlerFIGetProperty
        extends FunctionalItemHandler implements ActionHandler {

    public ActionHandlerFIGetProperty() {
        this.uid = "action.ItemGetProperty";
        this.name = "Item Get Property Action";
        this.description = "Gets item property value.";

        this.inputs.add(ParameterMetadata.generic("propertyName", String.class.getName())
                .name("Item Property Name")
                .description("Defines item property name.")
                .context("item.propertyName")
                .required(true));
        // Wrapping after the add calls freezes the declared inputs, so any later add on this list
        // throws UnsupportedOperationException.
        this.inputs = Collections.unmodifiableList(this.inputs);

        this.outputs.add(
                ParameterMetadata.any("value")
                        .name("Item Property Value")
                        .description("Provides item property value.")
                        .context("item.propertyValue")
                        .required(true));
        this.outputs = Collections.unmodifiableList(this.outputs);
    }

    /**
     * The component runtime calls this with the bundle context that execute later uses for every
     * service lookup.
     */
    @Activate
    protected void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Reference
    protected void setFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        this.fiAdminSpi = fiAdminSpi;
    }

    /**
     * Clears the SPI only if the instance being removed is the one held, so unbinding a stale
     * instance leaves a newer binding in place.
     */
    protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        if (this.fiAdminSpi == fiAdminSpi) {
            this.fiAdminSpi = null;
        }
    }

    public void execute(Map<String, Object> inputValues,
                        Map<String, Object> outputValues)
            throws InvocationTargetException, InvalidSyntaxException {
        // A missing key yields null, which the next line rejects; a value that is not a String
        // fails the cast with ClassCastException.
        String propertyName = (String) inputValues.get("propertyName");
        validatePropertyNameValue(propertyName);
        // The filter is built from the inputs by the inherited helpers, and only the first
        // returned reference is used even when several items match.
        Iterator<ServiceReference<FunctionalItem>> iterator = this.bundleContext
                .getServiceReferences(FunctionalItem.class,
                        createLDAPFilter(createFiTrackerFilter(inputValues)))
                .iterator();
        if (iterator.hasNext()) {
            FunctionalItem fi = this.bundleContext.getService(iterator.next());
            // getService can return null when the service went away between lookup and use, so
            // that case is reported the same way as no match.
            if (fi == null) {
                throw new IllegalArgumentException("Functional Item not available.");
            }

            Object value = null;
            // Name and tags come from the item itself; for example, propertyName "tags" returns
            // fi.getTags() without consulting the invoker.
            if (propertyName.equals("name")) {
            	value = fi.getName();
            }
            else if (propertyName.equals("tags")) {
            	value = fi.getTags();
            }
            else {
                value = this.fiAdminSpi.getInvoker().getProperty(fi, propertyName);
            }

            outputValues.put("value", value);

            // Item outputs go into the same map after the value, so the caller receives both
            // together.
            this.addItemOutputs(fi, outputValues);
        } else {
            throw new IllegalArgumentException("Functional Item not available.");
        }
    }

    /**
     * Package-private and static so the set-property action can share the same null check; an
     * empty string passes it.
     */
    static void validatePropertyNameValue(String propertyName) {
        if (propertyName == null) {
            throw new IllegalArgumentException("The name of the property should be provided");
        }
    }
}
