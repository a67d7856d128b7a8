package com.zalnoren.mbs.services.policy;

/**
 * An identity that groups other identities (a role).
 */
public interface IdentityGroup extends Identity {
}
