/*
 * Provides an automation action that writes a value to one property of a functional item and
 * produces only the inherited item outputs. The constructor declares two required inputs and adds
 * no outputs. Activation and the reference callbacks store the bundle context and admin SPI that
 * execute depends on. execute validates the name with the get-property action's shared check,
 * looks up the first matching item through the inherited filter helpers, then takes one of three
 * paths. "name" and "tags" are set directly on the item after conversion through the converter's
 * toPrimaryType. Any other name is checked against the item's property metadata, converted to the
 * declared type and written through the SPI invoker.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.action;

import com.zalnoren.mbs.impl.services.automation.handler.core.FIUtil;
import com.zalnoren.mbs.impl.services.automation.handler.core.FunctionalItemHandler;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.ActionHandler;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link ActionHandler} for setting
 * a functional item property value.
 *
 */
@Component(immediate = true, service = ActionHandler.class)
public class ActionHandlerFISetProperty
        extends FunctionalItemHandler implements ActionHandler {

    /**
     * Public so other code can refer to the prefix of the error raised for an unknown property;
     * the full message appends the name and a period.
     */
    public static final String NO_SUCH_PROPERTY_MESSAGE = "No such property: ";

    public ActionHandlerFISetProperty() {
        this.uid = "action.ItemSetProperty";
        this.name = "Item Set Property Action";
        this.description = "Executes items set property operation.";

        this.inputs.add(ParameterMetadata.generic("propertyName", String.class.getName())
                .name("Item Property Name")
                .description("Defines item property name.")
                .context("item.propertyName")
                .required(true));
        this.inputs.add(ParameterMetadata.any("value")
                .name("Item Property Value")
                .description("Defines item property value.")
                .context("item.propertyValue")
                .required(true));
        this.inputs = Collections.unmodifiableList(this.inputs);

        // No outputs are added before freezing, so the declared outputs are whatever the inherited
        // list already holds.
        this.outputs = Collections.unmodifiableList(this.outputs);
    }

    @Activate
    protected void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Reference
    protected void setFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        this.fiAdminSpi = fiAdminSpi;
    }

    protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        if (this.fiAdminSpi == fiAdminSpi) {
            this.fiAdminSpi = null;
        }
    }

    public void execute(Map<String, Object> inputValues,
                        Map<String, Object> outputValues)
            throws InvocationTargetException, InvalidSyntaxException {
        String propertyName = (String) inputValues.get("propertyName");
        // Rejects a null name before any service lookup, so no item is touched when the name is
        // missing.
        ActionHandlerFIGetProperty.validatePropertyNameValue(propertyName);
        Iterator<ServiceReference<FunctionalItem>> iterator = this.bundleContext
                .getServiceReferences(FunctionalItem.class,
                        createLDAPFilter(createFiTrackerFilter(inputValues)))
                .iterator();
        if (iterator.hasNext()) {
            // getService may return null if the service disappeared after lookup; that case throws
            // the same message as no match.
            FunctionalItem fi = this.bundleContext.getService(iterator.next());
            if (fi == null) {
                throw new IllegalArgumentException("Functional Item not available.");
            }

            // The value may be null; it is passed as it is to the chosen conversion or setter.
            Object newPropertyValue = inputValues.get("value");
            if (propertyName.equals("name")) {
            	// A String is set as given; any other value, for example the number 5, is first
            	// converted to a String by the SPI converter.
            	if (newPropertyValue instanceof String) {
            		fi.setName((String) newPropertyValue);
            	}
            	else {
            		fi.setName((String) getConvertedPropertyValue(
                            newPropertyValue, String.class));
            	}
            }
            else if (propertyName.equals("tags")) {
            	// Passes Set and String together, in that order, so the converter receives both
            	// types in one list.
            	fi.setTags((Set<String>) getConvertedPropertyValue(newPropertyValue, Set.class, String.class));
            }
            else {
                PropertyMetadata metadata = FIUtil.getPropertyMetadata(
                        fi, propertyName, this.fiAdminSpi);
                // Unknown properties are rejected before any write; for a name brightness the
                // message reads "No such property: brightness.".
                if (metadata == null) {
                    throw new IllegalArgumentException(
                            NO_SUCH_PROPERTY_MESSAGE + propertyName + ".");
                }

                // The raw input is converted to the type described by the metadata before the
                // invoker writes it.
                this.fiAdminSpi.getInvoker().setProperty(
                        fi, propertyName, this.fiAdminSpi.getConverter()
                                .convertToPropertyType(metadata, newPropertyValue));
            }

            this.addItemOutputs(fi, outputValues);
        } else {
            throw new IllegalArgumentException("Functional Item not available.");
        }
    }

    /**
     * Wraps the varargs as a list for toPrimaryType; it reads fiAdminSpi at call time, so the SPI
     * must be bound when execute runs.
     */
    private Object getConvertedPropertyValue(Object newPropertyValue, Class<?>... classes) {
        return this.fiAdminSpi.getConverter().toPrimaryType(newPropertyValue, Arrays.asList(classes));
    }
}
