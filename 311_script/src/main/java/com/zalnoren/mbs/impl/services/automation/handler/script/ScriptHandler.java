package com.zalnoren.mbs.impl.services.automation.handler.script;

import com.zalnoren.mbs.services.automation.handler.ScriptConstants;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;

import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.ModuleHandler;
import org.eclipse.smarthome.config.core.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The realizations of script handlers should extend this class.
 * This is the main parser component that is responsible to evaluate the script.
 * 
 * The evaluation of the script is done by the requested engine, if it is unavailable "false" is returned.
 */
public abstract class ScriptHandler implements ScriptConstants, ModuleHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(ScriptHandler.class);

    protected ScriptHandlerFactory scriptFactory;
    protected boolean external;
    protected String source, language;
    protected Module module;
    protected Object[] arguments;

    /**
     * This is the constructor of this class which is parsing needed information
     *
     * @param scriptFactory the ScriptFactory is provider for the ScriptEngine-s.
     * @param module the module whose configuration holds the script.
     */
    public ScriptHandler(ScriptHandlerFactory scriptFactory, Module module) {
        this.module = module;
        Configuration configuration = module.getConfiguration();

        // A missing "external" flag means the source is inline script text; a non-Boolean value
        // here throws ClassCastException.
        external = (configuration.get("external") == null) ? false : ((Boolean)configuration.get("external")).booleanValue();
        // the source of the script to be evaluated.
        source = (String) configuration.get("source");
        if (source == null) {
            throw new IllegalArgumentException("Missing required configuration property: source");
        }
        // the requested language.
        String language = (configuration.get("language") == null) ? "JavaScript" : (String) configuration.get("language");
        // Only JavaScript in any letter case passes, and the spelling as configured is kept as the
        // engine lookup key.
        this.language = getLanguage(language);

        // the arguments bound to the context.
        Object args = configuration.get("arguments");
        // Arguments must be a List; they are copied to an array and bound as "arguments", empty
        // when not configured.
        this.arguments = args == null ? new Object[0] : ((List<Object>)args).toArray();
        // the ScriptFactory is source for the ScriptEngine-s.
        this.scriptFactory = scriptFactory;
    }

    private String getLanguage(String language) {
        if (language.equalsIgnoreCase("JavaScript")) {
            return language;
        }
        // Thrown during construction, so no handler is created for a module in an unsupported
        // language.
        throw new IllegalArgumentException(String.format("Unsupported language '%s', in ScriptHandler, for module: %s.", language, module.getId()));
    }

    @Override
    public void dispose() {
        // After dispose, evaluateScript fails with a NullPointerException inside the privileged
        // block, which the catch turns into false.
        scriptFactory = null;
    }

    /**
     * This is the implementation of script parser for the configued script source.
     * If no appropriate engine available or the evaluation fails it returns false for result.
     *
     * @param variables the values bound as "context" in the script.
     * @return the evaluation's result.
     */
    protected Object evaluateScript(final Map<String, ?> variables) {
        Object result = null;
        try {
            // The engine lookup and evaluation run with this code's own permissions rather than
            // those of the caller that triggered the rule.
            result = AccessController.doPrivileged((PrivilegedExceptionAction<Object>)
                () -> {
                    OSGiScriptEngine engine = scriptFactory.getEngine(language);
                    if (engine != null) {

                        Bindings bindings = engine.createBindings();

                        // Fresh bindings on every call keep variables from one evaluation out of
                        // the next.
                        bindings.put("context", variables);
                        bindings.put("arguments", arguments);

                        if (!external) {
                            return engine.eval(source, bindings);
                        } else {
                            // For external scripts the source is a URI string; a malformed URI or
                            // unknown scheme throws and is caught below as a failed evaluation.
                            URL script = new URI(source).toURL();
                            if (script != null) {
                                return engine.eval(script, bindings);
                            } else {
                                LOGGER.error("Script \"{}\" not available", source);
                            }
                        }
                    } else {
                        LOGGER.error("Failed getting the Script Engine for language: {}", language);
                    }
                    // Reached when no engine is found or the URL is null; callers see the same
                    // false as for a failed evaluation.
                    return Boolean.FALSE;
                }
            );
        } catch (Exception e) {
            LOGGER.error("Failed to evaluate the script: {}", source, e);
            // Any exception from lookup or the script itself is logged with the source and
            // reported as false rather than passed on.
            result = Boolean.FALSE;
        }
        return result;

    }
}
