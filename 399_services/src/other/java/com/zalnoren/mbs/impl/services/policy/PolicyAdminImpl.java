/*
 * Administers policy functions, identities and per-identity policies on top of pluggable providers
 * keyed by a type string. Function and identity calls go to the matching FunctionProvider or
 * IdentityProvider. Stored policies live in an in-memory map keyed "type:uid" that mirrors
 * PolicyStorage; the constructor fills it through load, and every write reaches storage before the
 * map. getPolicy merges an identity's own elements with those of each group containing it,
 * directly or transitively, through a PolicyHook. The access control contexts built here evaluate
 * that merged policy on every permission check.
 */
package com.zalnoren.mbs.impl.services.policy;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.policy.spi.FunctionProvider;
import com.zalnoren.mbs.services.policy.spi.IdentityProvider;
import com.zalnoren.mbs.services.policy.spi.PolicyHook;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.osgi.framework.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PolicyAdminImpl implements PolicyAdmin {

  private static final Logger LOG = LoggerFactory.getLogger(PolicyAdminImpl.class);

  private final Map<String, FunctionProvider> functionProviders;
  private final Map<String, IdentityProvider> identityProviders;
  /**
   * Current identities per thread, guarded by synchronizing on the map itself; weak keys let an
   * entry go once its Thread is otherwise unreachable.
   */
  private final Map<Thread, List<Identity>> threadMap = new WeakHashMap<>();
    
  /**
   * Own, non-inherited stored policy per store id from getStoreId; every access synchronizes on
   * this map.
   */
  private final Map<String, List<PolicyElementStorable>> policies = new HashMap<>();
  private final PolicyStorage storage;
  
  /**
   * Fallback used by getPolicy when Activator has no hook for an identity's type.
   */
  private final PolicyHook defaultHook = new DefaultPolicyHook();

  PolicyAdminImpl(DB db, Map<String, FunctionProvider> pFunctionProviders, Map<String,
      IdentityProvider> pIdentityProviders) {

    this.functionProviders = pFunctionProviders;
    this.identityProviders = pIdentityProviders;
    this.storage = new PolicyStorage(db);

    load();
  }

  /**
   * On an IOException the error is only logged and the map keeps its previous contents, which are
   * empty when called from the constructor. The swap happens under the lock so readers never see a
   * half-filled map.
   */
  void load() {
    try {
      Map<String, List<PolicyElementStorable>> lPolicies = storage.load();
      synchronized (policies) {
        policies.clear();
        policies.putAll(lPolicies);
      }
    } catch (IOException e) {
      LOG.error("Error loading policy storage", e);
    }
  }

  private FunctionProvider getFunctionProvider(String type) throws PolicyException {
    FunctionProvider provider = functionProviders.get(type);
    if (null == provider) {
      throw new PolicyException(1,
          "Function provider with type: '" + type + "' not found!", null);
    }
    return provider;
  }
  
  /**
   * With exc false an unknown type yields null instead of PolicyException code 1.
   */
  private IdentityProvider getIdentityProvider(String type, boolean exc) throws PolicyException {
    IdentityProvider provider = identityProviders.get(type);
    if (null == provider && exc) {
      throw new PolicyException(1,
          "Identity provider with type: '" + type + "' not found!", null);
    }
    return provider;
  }

  /**
   * Persists first, so a storage failure throws code 3 and leaves the in-memory map untouched. A
   * null policy deletes the entry; the previous list for the id, or null if there was none, is
   * returned.
   */
  private List<PolicyElementStorable> updatePolicy(String id,
      List<PolicyElementStorable> policy) throws PolicyException {

    List<PolicyElementStorable> ret = policy;
    try {
      storage.store(id, policy);
    } catch (IOException e) {
      throw new PolicyException(3, "Unable to save policy", e);
    }

    synchronized (policies) {
      if (null == policy) {
        ret = policies.remove(id);
      } else {
        ret = policies.put(id, policy);
      }
    }
    return ret;
  }

  /**
   * Elements whose function can no longer be resolved are dropped, so the result can be shorter
   * than the stored list.
   */
  private List<PolicyElement> convert(List<PolicyElementStorable> policyStorable, boolean inherited) {
    
    List<PolicyElement> ret = new ArrayList<>();
    for (PolicyElementStorable storable: policyStorable) {
      PolicyElement policyElement = convert(storable, inherited);
      if (null != policyElement) {
        ret.add(policyElement);
      }
    }
    return ret;
  }

  /**
   * Returns null, after a debug log, when the function type has no provider.
   */
  private PolicyElement convert(PolicyElementStorable storable, boolean inherited) {

    Function function;
    try {
      function = getFunction(storable.functionId, storable.functionType);
      return new PolicyElement(function, storable.accessDecision, storable.mutable, storable.memberMutable, inherited);
    } catch (PolicyException e) {
      LOG.debug("Error converting stored policy {} to a policy element", storable, e);
    }

    return null;
  }
  
  /**
   * Type and uid joined by a colon, e.g. type user and uid 42 give user:42.
   */
  private String getStoreId(Identity identity) {
    return identity.getType() + ':' + identity.getUID();
  }

  /**
   * Returns null rather than an empty list when nothing is stored for the identity; the hooks
   * receive that null.
   */
  private List<PolicyElement> getSimplePolicy(Identity identity, boolean inherited) {
    List<PolicyElementStorable> policyStorable = null;
    String id = getStoreId(identity);
    if(null != id) {
      synchronized (policies) {
        policyStorable = policies.get(id);
      }
    }
    return null == policyStorable ? null : convert(policyStorable, inherited);
  }
  
  /**
   * Scans all groups of the given provider for ones containing the identity, then recurses into
   * each such group, so grandparent groups are included and their policies are marked inherited.
   * The processed set ends the recursion when groups contain each other, e.g. A in B and B in A.
   */
  private Map<IdentityGroup, List<PolicyElement>> getParents(Identity identity,
      IdentityProvider provider, Map<IdentityGroup, List<PolicyElement>> parents, Collection<Identity> processed) {
    
    if(!processed.add(identity)) {
      return parents;
    }
    
    List<IdentityGroup> identities = provider.listIdentityGroups(null);
    for(IdentityGroup group : identities) {
      List<?> members = group.getMembers();
      if(members != null && members.contains(identity)) {
        parents.put(group, getSimplePolicy(group, true));
        getParents(group, provider, parents, processed);
      }
    }
    return parents;
  }

  @Override
  public Function createFunction(String uid, String type, String encoded) throws PolicyException {

    // A uid already known to the provider is rejected with code 2 and the uid as message.
    FunctionProvider provider = getFunctionProvider(type);
    if (null != provider.getFunction(uid)) {
      throw new PolicyException(2, uid, null);
    }
    return provider.createFunction(uid, encoded);
  }

  @Override
  public void updateFunction(Function function, String encoded) throws PolicyException {

    String type = function.getType();
    getFunctionProvider(type).updateFunction(function, encoded);
    // A null encoding is treated as removal: every stored element referencing the function by type
    // and uid is dropped from each identity's policy, and each changed policy is persisted. The
    // lock on policies is held for the whole scan; updatePolicy takes it again, which Java's
    // reentrant monitors allow.
    if(null == encoded) {
      synchronized (policies) {
        for (Map.Entry<String, List<PolicyElementStorable>> entry :policies.entrySet()) {
          boolean update = false;
          List<PolicyElementStorable> policy = entry.getValue();
          if(null != policy) {      
            for (Iterator<PolicyElementStorable> i = policy.iterator(); i.hasNext(); ) {
              PolicyElementStorable p = i.next();
              if(p.functionType.equals(function.getType()) && p.functionId.equals(function.getUID())) {
                i.remove();
                update = true;
              }
            }
          }          
          if(update) {
            updatePolicy(entry.getKey(), policy);
          }
        }
      }
    }
  }

  @Override
  public Function getFunction(String uid, String type) throws PolicyException {
    return getFunctionProvider(type).getFunction(uid);
  }

  @Override
  public List<Function> listFunctions(String type) throws PolicyException {

    // A null type concatenates the functions of all providers; a named type must exist or code 1
    // is thrown.
    if (null != type) {
      return getFunctionProvider(type).listFunctions();
    }

    List<Function> ret = new ArrayList<>();
    for (FunctionProvider provider : functionProviders.values()) {
      ret.addAll(provider.listFunctions());
    }
    return ret;
  }

  @Override
  public Identity createIdentity(String uid, String type, String encoded) throws PolicyException {
      
    IdentityProvider provider = getIdentityProvider(type, true);
    // findIdentities may return matches other than the exact uid, so only an exact match counts as
    // a duplicate (code 2).
    List<Identity> identities = provider.findIdentities(uid, null);
    for(Identity id: identities) {
      if(id.getUID().equals(uid)) {
        throw new PolicyException(2, uid, null);
      }
    }
 
    return provider.createIdentity(uid, encoded);
  }
  
  @Override
  public IdentityGroup createIdentityGroup(String uid, String type, String encoded)
      throws PolicyException {
    
    IdentityProvider provider = getIdentityProvider(type, true);
    return provider.createIdentityGroup(uid, encoded);
  }
  
  @Override
  public void updateIdentity(Identity identity, String encoded) throws PolicyException {
    String type = identity.getType();
    getIdentityProvider(type, true).updateIdentity(identity, encoded);
    // A null encoding clears the identity's stored policy; PolicyElementStorable.from turns null
    // into an empty list, so an empty policy ends up stored under the id.
    if(null == encoded) {
      updatePolicy(identity, null);
    }
  }

  @Override
  public Identity getIdentity(String uid, String type) throws PolicyException {
    List<Identity> identities = findIdentities(uid, type, null);
    if (identities != null) {
      for (Identity id : identities) {
        // findIdentities may match by pattern, so only an exact uid match is returned.
        if (id.getUID().equals(uid)) {
          return id;
        }
      }
    }
    return null;
  }
  
  @Override
  public List<Identity> findIdentities(String uid, String type, Filter filter) throws PolicyException {
  
    List<Identity> ret;
    // A null type merges the results of every provider; with a type, that provider must exist or
    // code 1 is thrown.
    if (null == type) {
      ret = new ArrayList<>();
      for (IdentityProvider provider : identityProviders.values()) {
        ret.addAll(provider.findIdentities(uid, filter));
      }
    } else {
      IdentityProvider provider = getIdentityProvider(type, true);
      ret = provider == null ? new ArrayList<Identity>() : provider.findIdentities(uid, filter);
    }
    return ret;
  }

  @Override
  public List<Identity> listIdentities(String type, Filter filter) throws PolicyException {

    List<Identity> ret;
    if (null == type) {
      ret = new ArrayList<>();
      for (IdentityProvider provider : identityProviders.values()) {
        ret.addAll(provider.listIdentities(filter));
      }
    } else {
      IdentityProvider provider = getIdentityProvider(type, true);
      ret = provider == null ? new ArrayList<Identity>() : provider.listIdentities(filter);
    }
    return ret;
  }
  
  @Override
  public List<IdentityGroup> listIdentityGroups(String type, Filter filter) throws PolicyException {
    
    List<IdentityGroup> ret;
    if (null == type) {
      ret = new ArrayList<>();
      for (IdentityProvider provider : identityProviders.values()) {
        ret.addAll(provider.listIdentityGroups(filter));
      }
    } else {
      IdentityProvider provider = getIdentityProvider(type, true);
      ret = provider == null ? new ArrayList<IdentityGroup>() : provider.listIdentityGroups(filter);
    }
    return ret;
  }

  @Override
  public List<Identity> getCurrentIdentities() {
    synchronized (threadMap) {
      // Null when updateCurrentIdentities was never called on this thread.
      return threadMap.get(Thread.currentThread());
    }
  }

  @Override
  public void updateCurrentIdentities(List<Identity> identities) {
    synchronized (threadMap) {
      threadMap.put(Thread.currentThread(), identities);
    }
  }

  @Override
  public AccessControlContext getACC(Identity identity) {
    List<Identity> identities = new ArrayList<>(2);
    identities.add(identity);
    return getComplexACC(identities);
  }

  @Override
  public AccessControlContext getComplexACC(List<Identity> identities) {
    // One protection domain with no code source, whose permissions are a
    // PolicyPermissionCollection over the identities. That collection calls back getPolicy on each
    // check, so policy changes made after the context is built still take effect.
    return new AccessControlContext(new ProtectionDomain[] {
        new ProtectionDomain(null, new PolicyPermissionCollection(identities, this))
    });
  }

  @Override
  public List<PolicyElement> getPolicy(Identity identity) {
    List<PolicyElement> policy = getSimplePolicy(identity, false);
    Map<IdentityGroup, List<PolicyElement>> parents =
        getParents(identity, identityProviders.get(identity.getType()), new HashMap<>(), new HashSet<>()); 
    // Groups are searched only through the provider of the identity's own type, and a
    // type-specific hook from Activator takes precedence over the default merge.
    PolicyHook hook = Activator.findHook(identity.getType());
    if(null == hook) {
      hook = defaultHook;
    }
    return hook.calculatePolicy(identity, policy, parents);
  }

  @Override
  public List<PolicyElement> updatePolicy(Identity identity, List<PolicyElement> policy)
      throws PolicyException {

    String id = getStoreId(identity);
    // Returns the previous own policy, converted without the inherited flag, or null if none was
    // stored.
    List<PolicyElementStorable> policyStorable = updatePolicy(id, PolicyElementStorable.from(policy));
    List<PolicyElement> ret = null == policyStorable ? null : convert(policyStorable, false);
    // The provider is told the recomputed effective policy, inherited elements included; an
    // unknown provider type throws only after the new policy is saved.
    getIdentityProvider(identity.getType(), true).policyUpdated(identity, getPolicy(identity));
    return ret;
  }

  @Override
  public PolicyElement getPolicyElement(Identity identity, Function function) {
    // Looks only at the identity's own stored elements, not inherited ones; the first element with
    // matching function type and uid wins.
    String id = getStoreId(identity);
    List<PolicyElementStorable> policy;
    synchronized (policies) {
      policy = policies.get(id);
    }
    for (int i = 0; policy != null && i < policy.size(); i++) {
      PolicyElementStorable p = policy.get(i);
      if (p.functionType.equals(function.getType()) && p.functionId.equals(function.getUID())) {
        return convert(p, false);
      }
    }
    return null;
  }

  @Override
  public Set<String> getAvailableFunctionTypes() {
    // Key-set views backed by the provider maps handed to the constructor.
    return functionProviders.keySet();
  }

  @Override
  public Set<String> getAvailableIdentityTypes() {
    return identityProviders.keySet();
  }

  /**
   * Default hook implementation
   */
  class DefaultPolicyHook implements PolicyHook {

    @Override
    public List<PolicyElement> calculatePolicy(Identity identity,
        List<PolicyElement> policy,
        Map<IdentityGroup, List<PolicyElement>> parents) {
      // Own elements come first and are never replaced. For each parent group, an element whose
      // function is absent is appended. A present one is replaced only when it grants, is itself
      // inherited, and the group's element denies. So between groups a deny wins regardless of
      // order: group A granting F and group B denying F gives B's deny, and the reverse order
      // keeps the deny too.
      List<PolicyElement> ret = new ArrayList<>();

      if (null != policy) {
        ret.addAll(policy);
      }

      if (null != parents) {
        for (Map.Entry<IdentityGroup, List<PolicyElement>> entry : parents.entrySet()) {
          List<PolicyElement> groupPolicy = entry.getValue();
          if (null != groupPolicy) {
            // Collected per group and appended afterwards, so elements of the same group are not
            // compared with each other.
            List<PolicyElement> toInherit = new ArrayList<>();
            for (PolicyElement parentPE : groupPolicy) {
              boolean newPe = true;
              for (Iterator<PolicyElement> peIterator = ret.iterator(); peIterator.hasNext();) {
                PolicyElement pe = peIterator.next();
                if (!pe.getFunction().equals(parentPE.getFunction())) {
                  continue;
                }
                newPe = false;
                if (pe.getAccessDecision() && !parentPE.getAccessDecision() && pe.isInherited()) {
                  peIterator.remove();
                  toInherit.add(parentPE);
                }
                break;
              }
              if (newPe) {
                toInherit.add(parentPE);
              }
            }
            ret.addAll(toInherit);
          }
        }
      }

      return ret;
    }
  }
}
