/*
 * Permission for the deployment customizer, whose only allowed action is "privatearea", so "*" and
 * "privatearea" give equal action lists.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Used by the DeploymentCustomizer
 * 
 */
public class DeploymentCustomizerPermission extends AbstractDeploymentPermission {
	
    private static final long serialVersionUID = 3622519930144992379L;

    private static final List ALL_ACTIONS = new ArrayList(1);
    
    static {
        ALL_ACTIONS.add("privatearea"); //$NON-NLS-1$
    }
    
    /**
     * A single-entry list needs no sorting to equal a parsed action list.
     */
    public DeploymentCustomizerPermission(String name, String actions) {
    	super(name, actions,ALL_ACTIONS);
    	
    }
    
}
