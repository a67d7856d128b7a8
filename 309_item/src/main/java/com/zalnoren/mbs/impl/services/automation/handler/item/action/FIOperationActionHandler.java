/*
 * Invokes a configured operation on every matching functional item and gathers one
 * ItemOperationInfo per item into a list that getOutputValues returns under the "result" output.
 * setConfiguration reads the operation name and its string arguments and creates the first result
 * list. Each runnable from getActionExecution records the item's identity, converts the arguments,
 * invokes the operation and reports back through finished, which appends to fiResult under the
 * handler lock. getOutputValues then swaps in a fresh list, so the next execution collects into a
 * new one.
 */
package com.zalnoren.mbs.impl.services.automation.handler.item.action;

import com.zalnoren.mbs.impl.services.automation.handler.item.util.FIUtil;
import com.zalnoren.mbs.services.automation.handler.ItemOperationInfo;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;

public class FIOperationActionHandler extends AbstractFIActionHandler {

    private String operationName;
    private List<String> operationArgs;
    
    public FIOperationActionHandler(RuleAdmin ruleAdmin, String ruleUID, Action module, List<Output> outputs, BundleContext bundleContext) {
        super(ruleAdmin, ruleUID, module, outputs, bundleContext);
    }

    @Override
    protected void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
        this.operationName = (String) configuration.get("operationName");
        // A missing "arguments" entry becomes an empty list, so the conversion in the runnable
        // never receives null.
        this.operationArgs = (List<String>) configuration.get("arguments");
        if (this.operationArgs == null) {
            this.operationArgs = new ArrayList<String>();
        }
        // fiResult must be non-null before any execution, because finished() drops results while
        // it is null.
        this.fiResult = new ArrayList<ItemOperationInfo>();
    }

    @Override
    protected Runnable getActionExecution(final FunctionalItem fi, final Map<String, Object> context) {
        return new Runnable() {
            @Override
            public void run() {
                ItemOperationInfoImpl opInfo = new ItemOperationInfoImpl();
                opInfo.setUid(fi.getUID());
                opInfo.setName(fi.getName());
                opInfo.setAttributes(fi.getAttributes());
                opInfo.setObjectClass(fi.getClass().getName());
                opInfo.setOperationName(operationName);
                Object result = null;
                try {
                    // The configured strings are converted to the types the named operation
                    // expects on this item. The same converted list is stored in opInfo and passed
                    // to the invocation.
                    List<Object> convertedOperationArgs = Arrays.asList(FIUtil.convertFIOperationArgsToCorrectType(fi, operationName, FIOperationActionHandler.this.operationArgs));
                    opInfo.setOperationArguments(convertedOperationArgs);
                    result = FIUtil.invokeFIOperation(fi, operationName, opInfo.getOperationArguments());
                } catch (InvocationTargetException | IllegalArgumentException e) {
                    logger.error("{} Unable to invoke an operation \"{}\" of the Functional Item.", id, operationName, e);
                    return;
                } finally {
                    opInfo.setOperationResult(result);
                    finished(opInfo);
                }
            }
        };
    }

    @Override
    public Map<String, Object> getOutputValues() {
        Map<String, Object> resultOutputs = new HashMap<String, Object>();
        // Hands out the collected list and starts a new one for the next execution.
        synchronized (this) {
            // The map holds the same list the runnables appended to, not a copy. Replacing the
            // field inside the lock that finished uses sends any later results to the new list.
            resultOutputs.put("result", fiResult);
            this.fiResult = new ArrayList<ItemOperationInfo>();
        }
        return resultOutputs;
    }
}
