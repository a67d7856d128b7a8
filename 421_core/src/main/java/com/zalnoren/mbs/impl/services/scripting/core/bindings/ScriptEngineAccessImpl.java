/*
 * Lets a script locate and evaluate further scripts with the same engine and bindings. findScript
 * turns a path into a URL, or null when nothing is found. load evaluates that URL and turns a
 * failed lookup into FileNotFoundException. The two-argument forms search only entries of the
 * bundles with a given symbolic name, as supplied by the framework access.
 */
package com.zalnoren.mbs.impl.services.scripting.core.bindings;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.scripting.core.ScriptingConfig;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.bindings.ScriptEngineAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptException;

import org.osgi.framework.Bundle;

public class ScriptEngineAccessImpl implements ScriptEngineAccess {

    private final OSGiScriptEngine engine;
    private final Bundle bundle;
    private final ScriptingConfig config;
    private final FrameworkAccess frameworkAccess;
    private final Bindings bindings;

    public ScriptEngineAccessImpl(OSGiScriptEngine engine, Bundle bundle, ScriptingConfig config, FrameworkAccess frameworkAccess, Bindings bindings) {
        this.engine = engine;
        this.bundle = bundle;
        this.config = config;
        this.frameworkAccess = frameworkAccess;
        this.bindings = bindings;
    }

    public void load(String scriptPath) throws IOException, ScriptException {
        URL scriptURL = findScript(scriptPath);
        if (scriptURL == null) {
            throw new FileNotFoundException("Script file '" + scriptPath + "' not found!");
        }
        // Evaluated against the bindings given at construction, the same ones the calling script
        // uses.
        engine.eval(scriptURL, bindings);
    }

    public void load(String scriptPath, String bundleSymbolicName) throws IOException, ScriptException {
        URL scriptURL = findScript(scriptPath, bundleSymbolicName);
        if (scriptURL == null) {
            throw new FileNotFoundException("Script file '" + scriptPath+ "' not found in bundle with symbolic name '"+bundleSymbolicName+"'!");
        }
        engine.eval(scriptURL, bindings);
    }

    public URL findScript(String scriptPath) throws IOException {
        // absolute file path first, then the bundle entry, then the configured scripts folder
        File file = new File(scriptPath);
        // An absolute path is tried only as a file; an unreadable /x/a.js gives null without
        // trying the bundle or the folder.
        if (file.isAbsolute()) {
            return canRead(file) ? file.toURI().toURL() : null;
        }

        // A relative path is tried first as an entry inside this bundle.
        URL scriptURL = bundle.getEntry(scriptPath);
        if (scriptURL != null) return scriptURL;

        // Then relative to the configured folder; with folder "scripts" and path "lib/a.js" the
        // file is scripts/lib/a.js, resolved from the working directory when the folder is
        // relative.
        File scriptFile = new File(config.scriptsFolder(), scriptPath);
        return canRead(scriptFile) ? scriptFile.toURI().toURL() : null;
    }

    public URL findScript(String scriptPath, String bundleSymbolicName) {
        List<Bundle> bundles = frameworkAccess.getBundlesBySymbolicName(bundleSymbolicName);
        // With several matching bundles, the first one in list order that has the entry wins.
        if (bundles == null) return null;
        for (Bundle bundle: bundles) {
            URL scriptURL = bundle.getEntry(scriptPath);
            if (scriptURL != null) return scriptURL;
        }
        return null;
    }


    private boolean canRead(File file) {
        try {
            // A security manager denying the read counts as unreadable, so the lookup returns null
            // rather than throwing.
            return file.canRead();
        } catch (SecurityException ex) {
            return false;
        }
    }

}
