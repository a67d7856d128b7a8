/*
 * Creates one HttpServiceImpl for each requesting bundle and keeps the alias tables those services
 * share. These are aliases for this factory, system_aliases for the Http bundle's own root
 * resources across all factories, and alternative aliases copied from a primary registration. The
 * constructor that takes a BundleContext marks the default factory and sets the static context,
 * which registerRootResources needs to read the bundle id. Alias checks reject malformed names and
 * names already present, and a non-default factory also refuses names held in system_aliases.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;

class HttpServiceFactory implements ServiceFactory {

    /**
     * Aliases registered to the Http service.
     */
    final Hashtable aliases = new Hashtable(5);

    /**
     * Aliases registered by the Http bundle itself, shared by all factories.
     */
    static Hashtable system_aliases = new Hashtable(5);

    /**
     * We need to know if the registration has been done to default Http service
     * or to the one provided to specific bundles.
     */
    boolean def_factory = false;

    /**
     * Maps an alias to its alternative aliases.
     */
    final Hashtable aliasToAlternatives = new Hashtable(5);

    /**
     * Collects HttpContexts of registered Servlets and Resources with contexts different than null in Hashtable.
     */
    final Hashtable contexts = new Hashtable(5);

    /**
     * Registration of the Http service.
     */
    ServiceRegistration httpReg;

    ServerManager serverManager;

    /**
     * Factory's bundle context.
     */
    static BundleContext bc;

    /**
     * Root HttpContext.
     */
    static RootHttpContextImpl rootCtx;

    /**
     * Separator.
     */
    private static final String URL_SEP = "/";


    HttpServiceFactory() {
    }

    /**
     * Only this constructor sets def_factory, and it overwrites the static bc that every factory
     * shares.
     */
    HttpServiceFactory(BundleContext bc) {
        this();
        HttpServiceFactory.bc = bc;
        def_factory = true;
    }

    /**
     * Under OSGi ServiceFactory rules this runs once for each using bundle, so each bundle gets
     * its own HttpServiceImpl bound to this factory's alias tables.
     */
    public Object getService(Bundle caller, ServiceRegistration sreg) {
        return new HttpServiceImpl(this, caller);
    }

    /**
     * Hands the releasing bundle's id to close on the instance that getService created for it.
     */
    public void ungetService(Bundle caller, ServiceRegistration sreg, Object service) {
        HttpServiceImpl httpServImpl = ((HttpServiceImpl) service);
        httpServImpl.close(caller.getBundleId());
    }

    String rootResAlias = null;

    void registerRootResources(String alias, String name, 
        RootHttpContextImpl ctx) {
        // The check runs before anything is stored, so a malformed or taken alias throws
        // IllegalArgumentException and leaves rootCtx and both tables unchanged.
        checkAlias(alias);
        rootCtx = ctx;
        ResourceProperties sys_resource = new ResourceProperties(alias, name, ctx ,bc.getBundle().getBundleId());
        // The same ResourceProperties goes into both tables, and the alias is kept in rootResAlias
        // so that unregRootResources can remove it later.
        system_aliases.put(rootResAlias = alias, sys_resource);
        aliases.put(rootResAlias, sys_resource);
        if (HttpActivator.LOG_DEBUG) {
            HttpActivator.log.debug(NLS.fmt("[HTTP] Resource registered at {0}", alias), null);
        }
    }

    void registerServlet(String alias, Servlet servlet, 
        Dictionary initparams, HttpContext ctx) {
        try {
            HttpServiceImpl.registerServlet0(alias, true, servlet, initparams, ctx, this,
						HttpActivator.httpBundle);
        } catch (Throwable e) {
            // Any Throwable is printed and swallowed, so the caller gets no sign that registration
            // failed.
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless a root alias was registered through this factory. Clearing it also nulls
     * the static rootCtx that all factories share.
     */
    void unregRootResources() {
        if (rootResAlias != null) {
            system_aliases.remove(rootResAlias);
            aliases.remove(rootResAlias);
            if (HttpActivator.LOG_DEBUG) {
                HttpActivator.log.debug(NLS.fmt("[HTTP] Alias \"{0}\" unregistered", rootResAlias), null);
            }
            rootResAlias = null;
            rootCtx = null;
        }
    }

    private void checkAlias(String alias) {
        // "/" alone is accepted. "/docs" passes, while "docs" and "/docs/" are rejected.
        if (!alias.equals(URL_SEP) && (alias.endsWith(URL_SEP) || !alias.startsWith(URL_SEP))) {
            throw new IllegalArgumentException("Alias MUST start with '/' and  MUST NOT end with '/'!");
        }
        // Only a non-default factory also consults system_aliases, so it cannot take an alias that
        // the Http bundle's root resources hold.
        if (!(aliases.containsKey(alias) || (!def_factory && system_aliases.containsKey(alias)))) {
            return;
        }
        throw new IllegalArgumentException(NLS.fmt("Alias \"{0}\" already registered ", alias));
    }

    /**
     * Removes every alternative name from aliases and then empties the map, so
     * registerAlternatives has nothing to restore until new entries are added.
     */
    public void cleanAlternativeRegistrations() {
        Enumeration e = aliasToAlternatives.elements();
        while (e.hasMoreElements()) {
            String[] alternatives = (String[]) e.nextElement();
            for (int i = 0; i < alternatives.length; i++) {
                aliases.remove(alternatives[i]);
            }
        }
        aliasToAlternatives.clear();
    }

    public void registerAlternatives() {
        Enumeration e = aliasToAlternatives.keys();
        String alias;
        while (e.hasMoreElements()) {
            alias = (String) e.nextElement();
            // Alternatives are restored only while their primary alias is still registered, and
            // the others are skipped.
            AliasPropertiesImpl alPRops = (AliasPropertiesImpl) aliases.get(alias);
            if (alPRops != null) {
                addAlternativeRegistrations(alias, alPRops);
            }
        }
    }

    /**
     * For example, primary "/app" with alternatives {"/a", "/b"}, where "/b" is already taken,
     * adds only "/a" and logs an error for "/b".
     */
    void addAlternativeRegistrations(String alias, AliasPropertiesImpl alProps) {
        String[] alternatives = (String[]) aliasToAlternatives.get(alias);
        if (alternatives == null) {
            return;
        }
        for (int i = 0; i < alternatives.length; i++) {
            if (aliases.containsKey(alternatives[i])) {
                HttpActivator.log.error(NLS.fmt("[HTTP] Alias \"{0}\" already registered! " + 
                                      "Could not register alternative alias \"{1}\"", alias, alternatives[i]), null);
            } else {
                // Each alternative gets a clone of the primary's properties with only its alias
                // field changed.
                AliasPropertiesImpl alP = (AliasPropertiesImpl) alProps.clone();
                alP.alias = alternatives[i];
                aliases.put(alternatives[i], alP);
            }
        }
    }
}
