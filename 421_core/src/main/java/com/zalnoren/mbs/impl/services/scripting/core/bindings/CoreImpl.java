/*
 * Gathers the objects handed to a script: its bundle, functional item access, registry access,
 * engine access and two loggers. The constructor builds each access object once from the given
 * engine, bundle, owner access context, configuration, item map and bindings. The getters return
 * those same instances on every call.
 */
package com.zalnoren.mbs.impl.services.scripting.core.bindings;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.scripting.core.ScriptingConfig;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.bindings.Core;
import com.zalnoren.mbs.services.scripting.bindings.FIMAccess;
import com.zalnoren.mbs.services.scripting.bindings.RegistryAccess;
import com.zalnoren.mbs.services.scripting.bindings.ScriptEngineAccess;

import java.security.AccessControlContext;

import javax.script.Bindings;

import org.osgi.framework.Bundle;
import org.slf4j.LoggerFactory;

public class CoreImpl implements Core {
    private final Bundle bundle;
    private final FIMAccessImpl fimAccess;
    private final RegistryAccessImpl registryAccess;
    private final org.slf4j.Logger logger;
    private final ScriptEngineAccess engineAccess;

    /**
     * Initialize this instance.
     *
     * @param engine       the engine that uses this Core - useful for creating the Invocable instance
     * @param bundle       the bundle in which the Core was created
     */
    public CoreImpl(OSGiScriptEngine engine, Bundle bundle, AccessControlContext ownerAcc, ScriptingConfig config, FrameworkAccess frameworkAccess, FunctionalItemHelper fimHelper, ItemsMap itemsCollection, Bindings bindings) {
        this.bundle = bundle;
        // The FIMAccessImpl constructor checks whether the bundle can load the item class, so that
        // availability is fixed from this point on.
        fimAccess = new FIMAccessImpl(bundle, ownerAcc, fimHelper, itemsCollection);
        registryAccess = new RegistryAccessImpl(engine, bundle);
        // Shares the bindings, so scripts loaded through engine access evaluate against the same
        // bindings as this script.
        engineAccess = new ScriptEngineAccessImpl(engine, bundle, config, frameworkAccess, bindings);
        // Every instance logs under this one fixed name rather than a per-bundle one.
        logger = LoggerFactory.getLogger("Script Logger");
    }

    public Bundle getBundle() {
        return bundle;
    }

    public FIMAccess getFim() {
        return fimAccess;
    }

    public RegistryAccess getRegistry() {
        return registryAccess;
    }

    public org.slf4j.Logger getLog() {
        return logger;
    }

    public ScriptEngineAccess getEngine() {
        return engineAccess;
    }

    /**
     * A second logger under its own fixed name, separate from the one getLog returns.
     */
    private final org.slf4j.Logger blog = LoggerFactory.getLogger("ScriptingLog");

    public org.slf4j.Logger getBlog() {
        return blog;
    }
}
