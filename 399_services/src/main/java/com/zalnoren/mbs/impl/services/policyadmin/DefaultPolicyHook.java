/*
 * Merges an identity's own policy elements with those of its parent groups. Own elements come
 * first. For each group, an element whose function is not yet in the result is added. If an
 * element with the same function exists as an inherited allow and the group element denies, the
 * inherited allow is replaced. Each group's picks are appended only after that group has been
 * scanned.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.spi.PolicyHook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * The default policy hook.
 */
class DefaultPolicyHook implements PolicyHook {
	@Override
	public List<PolicyElement> calculatePolicy(Identity identity, List<PolicyElement> policy, Map<IdentityGroup, List<PolicyElement>> parents) {
        // Null policy or parents are treated as empty, so the result is never null.
        List<PolicyElement> ret = new ArrayList<>();
        if(null != policy) {
            ret.addAll(policy);
        }
        if(null != parents) {
            for (Map.Entry<IdentityGroup, List<PolicyElement>> entry : parents.entrySet()) {
                List<PolicyElement> groupPolicy = entry.getValue();
                if(null != groupPolicy) {
                    List<PolicyElement> toInherit = new ArrayList<>();
                    for(PolicyElement parentPE : groupPolicy) {
                        // check if we have that function already assigned
                        boolean newPe = true;
                        // An explicit iterator is used so the matching element can be removed
                        // during the scan.
                        for(Iterator<PolicyElement> peIterator = ret.iterator(); peIterator.hasNext();) {
                            PolicyElement pe = peIterator.next();
                            if(pe.getFunction().equals(parentPE.getFunction())) {
                                newPe = false;
                                // if assigned, but is allow and is inherited - replace it
                                if(pe.getAccessDecision() && !parentPE.getAccessDecision() && pe.isInherited()) {
                                    peIterator.remove();
                                    toInherit.add(parentPE); //add after loop finish
                                }
                                break;
                            }
                        }
                        if(newPe) { // add after loop finish
                            toInherit.add(parentPE);
                        }
                    }
                    // Deferred appending means a group's elements are compared only with the
                    // result as it stood before that group, not with each other.
                    ret.addAll(toInherit);
                }
            }
        }
        return ret;
	}

}
