package com.zalnoren.mbs.impl.services.automation.handler.item;

import com.zalnoren.mbs.impl.services.automation.handler.item.action.FIOperationActionHandler;
import com.zalnoren.mbs.impl.services.automation.handler.item.action.FIPropertyActionHandler;
import com.zalnoren.mbs.impl.services.automation.handler.item.condition.FIPropertyConditionHandler;
import com.zalnoren.mbs.impl.services.automation.handler.item.trigger.FIOperationExecutedTriggerHandler;
import com.zalnoren.mbs.impl.services.automation.handler.item.trigger.FIPropertyChangedTriggerHandler;
import com.zalnoren.mbs.impl.services.automation.handler.item.util.FIUtil;
import com.zalnoren.mbs.impl.services.automation.handler.item.util.HandlerInitializationException;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.handler.BaseModuleHandlerFactory;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.automation.handler.ModuleHandlerFactory;
import org.eclipse.smarthome.automation.type.ActionType;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.automation.type.TriggerType;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>FIModuleHandlerFactory</code> creates the module handlers for the Functional Item module types. It is
 * implemented as {@link BaseModuleHandlerFactory}.
 *
 * @see ModuleType
 * @see ModuleHandler
 * @see ModuleTypeRegistry
 * @see RuleAdmin
 * @see BaseModuleHandlerFactory
 */
@Component(immediate = true, service = ModuleHandlerFactory.class)
public class FIModuleHandlerFactory extends BaseModuleHandlerFactory {
    /** The name of this Module Handler Factory */
    public static final String FI_MODULE_HANDLER_FACTORY = "FI Module Handler Factory";

    private static final Logger LOGGER = LoggerFactory.getLogger(FIModuleHandlerFactory.class);

    /**
     * TIMEOUT is used both as the wait limit in milliseconds and as the total time after which a
     * create that is still pending is reported as hung.
     */
    private static final int TIMEOUT = 30000;

    private static ThreadPoolManager threadPoolManager;

    private ModuleTypeRegistry moduleTypeRegistry;
    private RuleAdmin ruleAdmin;

    /** Map with all created module handlers. The key is the rule UID and the module id joined by '-' */
    private final Map<String, ModuleHandler> fiHandlers = new ConcurrentHashMap<String, ModuleHandler>();

    /**
     * Holds the ids of handlers that are being built. It and closed are guarded by the fiHandlers
     * monitor, which also serves as the wait and notify object.
     */
    private Set<String> creating;
    private boolean closed;

    /** All the types supported by this Module Handler Factory */
    private static final Collection<String> types;

    static {
        List<String> temp = new ArrayList<String>();
        temp.add("action.ItemSetProperty");
        temp.add("action.ItemInvokeOperation");
        temp.add("condition.ItemProperty");
        temp.add("trigger.ItemPropertyChanged");
        temp.add("trigger.ItemOperationExecuted");
        types = Collections.unmodifiableCollection(temp);
    }

    /**
     * Activates this Module Handler Factory.
     *
     * @param bundleContext the bundle context to which this module handler is registered
     */
    @Override
    @Activate
    protected void activate(BundleContext bundleContext) {
        super.activate(bundleContext);

        this.creating = new HashSet<String>();

        closed = false;
    }

    /**
     * Deactivates this Module Handler Factory.
     *
     * @param bundleContext the bundle context from which this module handler was registered
     */
    @Deactivate
    protected void deactivate(BundleContext bundleContext) {
        super.deactivate();

        synchronized (this.fiHandlers) {
            // closed is set under the monitor and waiting threads are woken, so lockCreate and
            // unlockCreate throw IllegalStateException instead of waiting until the timeout.
            closed = true;
            creating.clear();
            fiHandlers.notifyAll();
        }

        // Handlers are disposed outside the lock; a handler's dispose may call back into the rule
        // engine.
        for (ModuleHandler handler : this.fiHandlers.values()) {
            if (handler != null) {
                handler.dispose();
            }
        }
        this.fiHandlers.clear();

        FIUtil.unsetFunctionalItemUtilities();
    }

    /**
     * Gets a {@link ModuleHandler} for the specified module if this factory supports it. In case there is already a
     * module handler within this module handler factory for the specified module no new handler will be created; the
     * existing one is updated with the given module instead.
     *
     * @param module the {@link Module} for which a module handler will be created
     * @param ruleUID the {@link Rule} UID that contains the module
     * @return module a module handler that supports the type of the provided {@link Module} or <code>null</code> if the
     *         provided {@link Module} cannot be handled by this module handler factory
     * @throws HandlerInitializationException if the handler could not be initialized
     */
    public ModuleHandler getHandler(Module module, String ruleUID) {
        // This key must match the one built in ungetHandler, or handlers will never be removed.
        String id = ruleUID + '-' + module.getId();
        ModuleHandler handler = lockCreate(id);
        if (handler == null) {
            try {
                // unlockCreate runs even when creation throws, so the id is removed from creating
                // and waiting threads are woken. A null handler is not cached.
                handler = internalCreate(module, ruleUID);
            } finally {
                unlockCreate(handler, id);
            }
        } else if (handler instanceof AbstractFIHandler) {
            ((AbstractFIHandler) handler).update(module);
        }
        // The handler is cached before its initialization error is thrown, so a later call for the
        // same module reuses it and update() can recover it.
        if (handler instanceof AbstractFIHandler) {
            HandlerInitializationException e = ((AbstractFIHandler<?>) handler).getHandlerInitializationException();
            if (e != null) {
                throw e;
            }
        }
        return handler;
    }

    private ModuleHandler lockCreate(String id) {
        ModuleHandler handler = null;
        synchronized (this.fiHandlers) {
            checkClosed();
            handler = this.fiHandlers.get(id);
            if (handler == null) {
                long time = Time.getTick();
                // Threads that create the same id one after another wait here. Handlers for other
                // ids are not blocked, except for the shared monitor.
                while (creating.contains(id)) {
                    try {
                        this.fiHandlers.wait(TIMEOUT);
                    } catch (Throwable ignore) {}
                    checkClosed();
                    handler = this.fiHandlers.get(id);
                    if (handler != null) {
                        return handler;
                    }
                    // After 30 s of waiting the thread stops waiting and builds a handler of its
                    // own, even though the first create may still finish.
                    if (creating.contains(id) && (Time.getTick() - time >= TIMEOUT)) {
                        LOGGER.error("{} Hanged FI Module Handler create : {}", FI_MODULE_HANDLER_FACTORY, id);
                        break;
                    }
                }
                // After a timeout break the id is still in creating; it is not added a second
                // time, and the first unlockCreate to finish removes it.
                if (!creating.contains(id)) {
                    creating.add(id);
                }
            }
        }
        return handler;
    }

    private void unlockCreate(ModuleHandler handler, String id) {
        synchronized (this.fiHandlers) {
            // If the factory was closed during creation, this throws, and a handler that was just
            // built is neither cached nor disposed.
            checkClosed();
            if (handler != null) {
                this.fiHandlers.put(id, handler);
            }
            creating.remove(id);
            this.fiHandlers.notifyAll();
        }
    }

    private void checkClosed() {
        if (closed) {
            throw new IllegalStateException(FI_MODULE_HANDLER_FACTORY + " is disposed");
        }
    }

    protected Map<String, ModuleHandler> getHandlers() {
        return Collections.unmodifiableMap(this.fiHandlers);
    }

    /**
     * Disposes the given {@link ModuleHandler} instance. After this method is called the handler should be removed and
     * is not valid anymore.
     *
     * @param module the {@link Module} for which the module handler will be discarded
     * @param ruleUID the {@link Rule} UID that contains the module
     * @param hdlr the {@link ModuleHandler} instance that should be disposed
     */
    public void ungetHandler(Module module, String ruleUID, ModuleHandler hdlr) {
        ModuleHandler handler = null;
        synchronized (this.fiHandlers) {
            handler = this.fiHandlers.remove(ruleUID + '-' + module.getId());
            if (handler != null) {
                // If the same handler is still cached under another id, it is kept alive and not
                // disposed.
                if (this.fiHandlers.containsValue(hdlr)) {
                    handler = null;
                }
            }
        }
        if (handler != null) {
            handler.dispose();
        }
    }

    /**
     * Notifies this ModuleHandlerFactory for the availability of the given {@link ModuleTypeRegistry}.
     *
     * @param moduleTypeRegistry the <code>ModuleTypeRegistry</code> which will be available to this
     *            <code>ModuleHandlerFactory</code>
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    protected void setModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
        this.moduleTypeRegistry = moduleTypeRegistry;
    }

    /**
     * Unsets the specified <code>ModuleTypeRegistry</code>.
     *
     * @param moduleTypeRegistry the <code>ModuleTypeRegistry</code> to unset
     */
    protected void unsetModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
        this.moduleTypeRegistry = null;
    }

    /**
     * Notifies this ModuleHandlerFactory for the availability of the given {@link RuleAdmin}.
     *
     * @param ruleAdmin the <code>RuleAdmin</code> which will be available to this <code>ModuleHandlerFactory</code>
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    protected void setRuleAdmin(RuleAdmin ruleAdmin) {
        this.ruleAdmin = ruleAdmin;
    }

    /**
     * Unsets the specified <code>RuleAdmin</code>.
     *
     * @param ruleAdmin the <code>RuleAdmin</code> to unset
     */
    protected void unsetRuleAdmin(RuleAdmin ruleAdmin) {
        this.ruleAdmin = null;
    }

    /**
     * Notifies this ModuleHandlerFactory for the availability of the given {@link FunctionalItemAdminSpi}.
     *
     * @param fiAdminSpi the <code>FunctionalItemAdminSpi</code> which will be available to this <code>ModuleHandlerFactory</code>
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
    protected void setFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        FIUtil.setFunctionalItemUtilities(fiAdminSpi, this.bundleContext);
    }

    /**
     * Unsets the specified <code>FunctionalItemAdminSpi</code>.
     *
     * @param fiAdminSpi the <code>FunctionalItemAdminSpi</code> to unset
     */
    protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        FIUtil.unsetFunctionalItemUtilities();
    }

    @Reference
    protected void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
        // Static, so getThreadPoolManager can serve handlers without a factory reference; the last
        // factory instance to bind it wins.
        FIModuleHandlerFactory.threadPoolManager = threadPoolManager;
    }

    protected void unsetThreadPoolManager(ThreadPoolManager threadPoolManager) {
        FIModuleHandlerFactory.threadPoolManager = null;
    }

    /**
     * Creates a handler instance for the specified module type if this handler factory supports it.
     *
     * @param module the module for which a handler will be created
     * @param ruleUID the UID of the rule this module belongs to
     * @return handler a module handler that handles the specified module or <code>null</code> if the module type is
     *         unknown or not supported
     */
    protected ModuleHandler internalCreate(Module module, String ruleUID) {
        ModuleHandler moduleHandler = null;
        String typeUID = module.getTypeUID();
        ModuleType moduleType = moduleTypeRegistry.get(typeUID);
        if (moduleType != null) {
            moduleHandler = this.createHandler(ruleUID, module, moduleType);
        }
        return moduleHandler;
    }

    private ModuleHandler createHandler(String ruleUID, Module module, ModuleType moduleType) {
        AbstractFIHandler<? extends Module> handler = null;
        String type = module.getTypeUID();
        if (module instanceof Trigger) {
            // The module type is cast to TriggerType or ActionType only after an instanceof check
            // on the module itself, so the registry must return a matching type.
            List<Output> outputs = ((TriggerType) moduleType).getOutputs();
            if ("trigger.ItemPropertyChanged".equals(type)) {
                handler = new FIPropertyChangedTriggerHandler(ruleAdmin, ruleUID, (Trigger) module, outputs, this.bundleContext);
            } else if ("trigger.ItemOperationExecuted".equals(type)) {
                handler = new FIOperationExecutedTriggerHandler(ruleAdmin, ruleUID, (Trigger) module, outputs, this.bundleContext);
            }
        } else if (module instanceof Action) {
            List<Output> outputs = ((ActionType) moduleType).getOutputs();
            if ("action.ItemSetProperty".equals(type)) {
                handler = new FIPropertyActionHandler(ruleAdmin, ruleUID, (Action) module, outputs, this.bundleContext);
            } else if ("action.ItemInvokeOperation".equals(type)) {
                handler = new FIOperationActionHandler(ruleAdmin, ruleUID, (Action) module, outputs, this.bundleContext);
            }
        } else if ("condition.ItemProperty".equals(type)) {
            // Conditions have no outputs, so null is passed, as the AbstractFIHandler constructor
            // allows.
            handler = new FIPropertyConditionHandler(ruleAdmin, ruleUID, (Condition) module, null, this.bundleContext);
        }

        // Returns null for a type not in types, so getHandler caches nothing and returns null.
        return handler;
    }

    /** @see org.eclipse.smarthome.automation.handler.BaseModuleHandlerFactory#getTypes() */
    @Override
    public Collection<String> getTypes() {
        return types;
    }

    public static ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

}
