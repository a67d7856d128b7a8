/*
 * Models a permission whose name is a deployment filter and whose actions are drawn from a list
 * that each subclass supplies. The constructor turns the action string into a sorted lowercase
 * list, rebuilds a canonical action string from it and parses the name into a
 * DeploymentPermissionFilter. implies needs both a filter match and an action superset.
 */
package com.zalnoren.mbs.impl.services.deploymentadmin.security;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

abstract class AbstractDeploymentPermission extends Permission { 

    private static final long serialVersionUID = 7576930883229821323L;

    private final String actions;
    
    private final List actionsList;
    
    private final DeploymentPermissionFilter filter;
    
    public AbstractDeploymentPermission(String name, String actions, List allowedActions) {
    	super(name);
	    if (null == name || null == actions) {
	        throw new IllegalArgumentException(Messages.PARAMETER_NULL);
	    }
	    actions = actions.trim();
	    // A lone "*" grants every allowed action; anything else is split on commas, and each token
	    // must appear in the allowed list.
	    if ("*".equals(actions)) { //$NON-NLS-1$
	        actionsList = allowedActions;
	    } else {
	        actionsList = parseActions(actions);
		    if (!allowedActions.containsAll(actionsList)) {
		        throw new IllegalArgumentException(Messages.ILLEGAL_ACTION);
		    }
	    }
	    // Canonical action text: for example, "List , install" parses to [install, list] and is
	    // stored as "install, list".
	    this.actions = toString(actionsList);
	    filter = new DeploymentPermissionFilter(name);
    }
    
    public boolean equals(Object obj) {
    	if (!(obj instanceof AbstractDeploymentPermission)) {
    	    return false;
    	}
    	AbstractDeploymentPermission other = (AbstractDeploymentPermission) obj;
        return filter.equals(other.filter) && actionsList.equals(other.actionsList); 
    }

    public int hashCode() {
    	return actionsList.hashCode();
    }

    public String getActions() {
    	return actions;
    }

    public boolean implies(Permission permission) {
    	if (!(permission instanceof AbstractDeploymentPermission)) {
    	    return false;
    	}
    	AbstractDeploymentPermission other = (AbstractDeploymentPermission) permission;
        // The filter test is asymmetric: a "*" filter here matches any other filter, but a "*" on
        // the other side is only matched by "*". Actions "install, list" imply "list" but not
        // "cancel".
        return filter.match(other.filter) && actionsList.containsAll(other.actionsList); 
    }
    private static String toString(List actions) {
        StringBuffer sb = new StringBuffer();
        int i;
        int lastIndex = actions.size() - 1;
        for (i = 0; i <= lastIndex; i++) {
            sb.append(actions.get(i));
            if (i != lastIndex) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    private static List parseActions(String actions) {
        List actionsVector = new ArrayList();
        StringTokenizer t = new StringTokenizer(actions, ",");
        
        while (t.hasMoreTokens()) {
            actionsVector.add(t.nextToken().trim().toLowerCase());
        }

        Collections.sort(actionsVector);
        return (actionsVector);
    }
    
}
