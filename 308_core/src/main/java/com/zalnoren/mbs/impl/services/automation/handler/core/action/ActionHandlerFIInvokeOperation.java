/*
 * Provides an automation action that calls a named operation on a functional item and returns the
 * operation's return value as "result". The constructor declares a required operation name, an
 * optional argument array and one output. Activation and the reference callbacks store the bundle
 * context and admin SPI that execute relies on. execute looks up the item with the inherited
 * filter helpers and finds the operation's metadata through FIUtil. It then adapts the raw
 * argument array with wrapArguments, converts it with the SPI converter and invokes the operation
 * through the SPI invoker before adding the item outputs.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.action;

import com.zalnoren.mbs.impl.services.automation.handler.core.FIUtil;
import com.zalnoren.mbs.impl.services.automation.handler.core.FunctionalItemHandler;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.ActionHandler;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link ActionHandler} for invoking
 * a functional item operation.
 *
 */
@Component(immediate = true, service = ActionHandler.class)
public class ActionHandlerFIInvokeOperation
        extends FunctionalItemHandler implements ActionHandler {

    public ActionHandlerFIInvokeOperation() {
        this.uid = "action.ItemInvokeOperation";
        this.name = "Item Invoke Operation Action";
        this.description = "Executes items operation.";

        this.inputs.add(ParameterMetadata.generic("operationName", String.class.getName())
                .name("Item Operation Name")
                .description("Defines item operation name.")
                .context("item.operationName")
                .required(true));
        // Arguments carry no required flag, so the key may be absent; wrapArguments then passes
        // null on to the converter.
        this.inputs.add(ParameterMetadata.any("arguments", "*[]")
                .name("Item Operation Arguments")
                .description("Defines array of arguments.")
                .context("item.operationArguments"));
        this.inputs = Collections.unmodifiableList(this.inputs);

        this.outputs.add(ParameterMetadata.any("result")
                .description("Provides the item operation result.")
                .name("Item Operation Result")
                .context("item.operationResult"));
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

    /**
     * Clears the SPI only if the instance being removed is the one held, so a newer binding
     * survives the removal of an older one.
     */
    protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        if (this.fiAdminSpi == fiAdminSpi) {
            this.fiAdminSpi = null;
        }
    }

    public void execute(Map<String, Object> inputValues,
                        Map<String, Object> outputValues)
            throws InvocationTargetException, InvalidSyntaxException {
        // The name is not checked here; a missing name reaches the metadata lookup as null.
        String operationName = (String) inputValues.get("operationName");
        Iterator<ServiceReference<FunctionalItem>> iterator = this.bundleContext
                .getServiceReferences(FunctionalItem.class,
                        createLDAPFilter(createFiTrackerFilter(inputValues)))
                .iterator();
        // Only the first returned reference is used; an empty result falls to the else branch and
        // throws.
        if (iterator.hasNext()) {
            FunctionalItem fi = this.bundleContext.getService(iterator.next());
            if (fi == null) {
                throw new IllegalArgumentException("Functional Item not available.");
            }

            OperationMetadata operation = FIUtil.getOperationMetadata(
                    fi, operationName, this.fiAdminSpi);
            // Checking the metadata first turns an unknown operation name into an
            // IllegalArgumentException before any conversion or invocation happens.
            if (operation == null) {
                throw new IllegalArgumentException("Functional item operation '"
                        + operationName + "' cannot be found");
            }
            // The cast requires the arguments input to be an Object array or absent; the wrapped
            // list is then converted against the operation's declared parameters.
            Object[] args = this.fiAdminSpi.getConverter().convertToOperationParameterTypes(
                    operation, wrapArguments(operation, (Object[]) inputValues.get("arguments")));
            outputValues.put("result", this.fiAdminSpi.getInvoker().invokeOperation(
                    fi, operationName, args));

            this.addItemOutputs(fi, outputValues);
        } else {
            throw new IllegalArgumentException("Functional Item not available.");
        }
    }

    /**
     * Returns null for absent arguments, otherwise a list view of the array. When the operation
     * declares exactly one parameter and the array length differs, the whole array becomes that
     * single argument. For example, a one-parameter operation with arguments [a, b] gets a
     * one-element list holding the array [a, b], while arguments [a] match the count and yield the
     * list [a].
     */
    private static List<?> wrapArguments(OperationMetadata operation, Object[] arguments) {
        if (arguments == null) {
            return null;
        }

        int opParamCount = operation.getParametersMetadata().size();
        if (opParamCount != arguments.length && opParamCount == 1) {

            // A single expected parameter: pass the whole array as that one argument.

            return Collections.singletonList(arguments);
        }

        // Arrays.asList returns a fixed-size view backed by the array rather than a copy.
        return Arrays.asList(arguments);
    }
}
