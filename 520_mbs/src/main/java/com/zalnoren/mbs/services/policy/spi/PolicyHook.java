package com.zalnoren.mbs.services.policy.spi;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyElement;

import java.util.List;
import java.util.Map;

/**
 * Service that decides how an identity's own policy and the policies of the groups it belongs to
 * combine. A hook registered with the "policyadmin.id.type" property applies to those identity
 * types only; without it, to all.
 */
public interface PolicyHook {

	/**
	 * @param identity the identity
	 * @param policy its own policy, or null
	 * @param parents the groups it belongs to (directly or not), each with its own policy or null
	 * @return the identity's policy
	 */
	List<PolicyElement> calculatePolicy(Identity identity, List<PolicyElement> policy,
			Map<IdentityGroup, List<PolicyElement>> parents);
}
