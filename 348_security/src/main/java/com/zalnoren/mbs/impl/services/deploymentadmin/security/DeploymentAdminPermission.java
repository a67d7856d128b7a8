/*
 * Permission for the deployment admin service, which allows six actions. The static block sorts
 * them so that the "*" form yields the same sorted list as a parsed action string, which keeps
 * equals consistent.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used by the DeploymentAdmin service
 * 
 */
public class DeploymentAdminPermission extends AbstractDeploymentPermission {
    
    private static final long serialVersionUID = -9180291477482542248L;
    
    private static final List ALL_ACTIONS = new ArrayList(6);
    
    static {
        ALL_ACTIONS.add("install"); //$NON-NLS-1$
        ALL_ACTIONS.add("list"); //$NON-NLS-1$
        ALL_ACTIONS.add("uninstall"); //$NON-NLS-1$
        ALL_ACTIONS.add("uninstall_forced"); //$NON-NLS-1$
        ALL_ACTIONS.add("cancel"); //$NON-NLS-1$
        ALL_ACTIONS.add("metadata"); //$NON-NLS-1$
        Collections.sort(ALL_ACTIONS);
    }
    
    /**
     * Passing the shared sorted list makes "*" expand to "cancel, install, list, metadata,
     * uninstall, uninstall_forced".
     */
    public DeploymentAdminPermission(String name, String actions) {
    	super(name, actions, ALL_ACTIONS);
    }
    
}
