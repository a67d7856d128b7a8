/*
 * Implements policy administration by handing functions and identities to providers looked up by
 * type string. Each identity's policy is kept as a list of stored elements, cached in a map and
 * persisted through PolicyStorage. Reads turn stored elements back into PolicyElement objects by
 * resolving their functions. getPolicy merges an identity's own policy with those of every group
 * that contains it, directly or transitively, through a hook chosen by the identity's type. Access
 * checks use an AccessControlContext whose only protection domain asks a
 * PolicyPermissionCollection, which calls back into getIdentity and getPolicy here.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerSecurity;
import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerSecurityHook;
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
import java.security.AccessControlException;
import java.security.Permission;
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

/**
 * @internal
 */
class PolicyAdminImpl implements PolicyAdmin, EventHandlerSecurityHook{
  
  private static final Logger LOG = LoggerFactory.getLogger(PolicyAdminImpl.class);
  
  private final Map<String, FunctionProvider> functionProviders;
  private final Map<String, IdentityProvider> identityProviders;
  /**
   * Keyed weakly by thread, so an entry can be dropped once its thread is no longer referenced;
   * every access synchronizes on this map.
   */
  private final Map<Thread, List<Identity>> threadMap = new WeakHashMap<Thread, List<Identity>>();
  /**
   * Cache of every stored policy keyed by store id (see getStoreId); it mirrors PolicyStorage and
   * every access locks on this map.
   */
  private final Map<String, List<PolicyElementStorable>> policies = new HashMap<String, List<PolicyElementStorable>>();
  private final PolicyStorage storage;
  /**
   * Used by getPolicy when Activator finds no hook for the identity's type.
   */
  private final PolicyHook defaultHook = new DefaultPolicyHook();
  
  /**
   * Loads stored policies at once, so the cache is filled before any query; a load failure leaves
   * it empty.
   */
  PolicyAdminImpl(DB db, Map<String, FunctionProvider> functionProviders, Map<String, IdentityProvider> identityProviders ) {
    this.functionProviders = functionProviders;
    this.identityProviders = identityProviders;
    this.storage = new PolicyStorage(db);
    load();
  }
  
  /**
   * Replaces the whole cache in one locked step, so readers never see a half-filled map; on an
   * IOException the error is logged and the previous contents are kept.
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
  
  /**
   * An unknown type raises PolicyException with code 1, so every function operation fails the same
   * way for a missing provider.
   */
  private FunctionProvider getFunctionProvider(String type) throws PolicyException{
    FunctionProvider provider = functionProviders.get(type);
    if(null == provider)
      throw new PolicyException(1, "Function provider with type: '"+type+"' not found!", null);
    return provider;
  }
  
  /**
   * With exc false a missing provider yields null instead of an exception.
   */
  private IdentityProvider getIdentityProvider(String type, boolean exc)  throws PolicyException{
    IdentityProvider provider = identityProviders.get(type);
    if(null == provider && exc)
      throw new PolicyException(1, "Identity provider with type: '"+type+"' not found!", null);
    return provider;
  }
  
  /**
   * Writes to storage before touching the cache, so a failed write (PolicyException code 3) leaves
   * the cache unchanged. A null policy removes the id. Returns the list previously cached under
   * the id, or null if there was none.
   */
  private List<PolicyElementStorable> updatePolicy(String id, List<PolicyElementStorable> policy ) throws PolicyException{
    List<PolicyElementStorable> ret = policy;
    try {
      storage.store(id, policy);
    } catch (IOException e) {
      throw new PolicyException(3, "Unable to save policy", e);
    }
    
    synchronized (policies) {
      if(null == policy)
        ret = policies.remove(id);
      else 
        ret = policies.put(id, policy);
    }
    
    return ret;
  }
  
  /**
   * Elements whose function can no longer be resolved come back null and are dropped, so the
   * result may be shorter than the stored list.
   */
  private List<PolicyElement> convert(List<PolicyElementStorable> policyStorable, boolean inherited) {
    List<PolicyElement> ret = new ArrayList<PolicyElement>();
    for (PolicyElementStorable storable : policyStorable) {
      PolicyElement policyElement = convert(storable, inherited);
      if(null != policyElement)
        ret.add(policyElement);
    }
    return ret;
  }
  
  /**
   * Any PolicyException while resolving the function, such as an unknown function type, is logged
   * at debug level and becomes null.
   */
  private PolicyElement convert(PolicyElementStorable storable, boolean inherited) {
    try {
      Function function = getFunction(storable.functionId, storable.functionType);
      return new PolicyElement(function, storable.accessDecision, storable.mutable, storable.memberMutable, inherited);
    } catch (PolicyException e) {
      LOG.debug("Error converting stored policy {} to a policy element", storable, e);
    }
    return null;
  }
  
  /**
   * Example: type "user" and uid "42" give the key "user:42"; the same key is used for storage and
   * for the cache.
   */
  private String getStoreId(Identity identity) {
    return identity.getType() + ':' + identity.getUID();
  }
  
  /**
   * Returns null, not an empty list, when nothing is stored for the identity; the flag marks the
   * converted elements as inherited.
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
   * Walks upward through group membership. Each group of the identity's provider whose members
   * contain the identity is recorded with its own policy marked inherited, then searched for its
   * own parents. The processed set stops revisits, so cyclic or shared memberships are handled
   * once. Only groups of the same provider are considered, and a group with nothing stored maps to
   * null.
   */
  private Map<IdentityGroup, List<PolicyElement>> getParents(Identity identity, 
      IdentityProvider provider, Map<IdentityGroup, List<PolicyElement>> parents, Collection<Identity> processed) {
    if(!processed.add(identity)) return parents;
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
  
  /**
   * Refuses a uid the provider already knows with PolicyException code 2 carrying the uid.
   */
  @Override
  public Function createFunction(String uid, String type, String encoded) throws PolicyException {
    FunctionProvider provider = getFunctionProvider(type);
    
    if(null != provider.getFunction(uid)) 
      throw new PolicyException(2, uid, null);
    
    return provider.createFunction(uid, encoded);
  }

  /**
   * After the provider applies the change, a null encoding counts as deletion. Every cached policy
   * loses its elements for that function type and uid, and each changed policy is stored again.
   * updatePolicy takes the same lock reentrantly and only replaces the value of an existing key,
   * which is not a structural change, so the entry iterator stays valid.
   */
  @Override
  public void updateFunction(Function function, String encoded) throws PolicyException {
    String type = function.getType();
    getFunctionProvider(type).updateFunction(function, encoded);
    
    if(null == encoded) { //deleted
      synchronized (policies) {
        Iterator<Map.Entry<String, List<PolicyElementStorable>>> values = policies.entrySet().iterator();
        for(; values.hasNext(); ) {
          Map.Entry<String, List<PolicyElementStorable>> entry = values.next();
          boolean update = false;
          List<PolicyElementStorable> policy = entry.getValue();
          if(null != policy) {
            for(Iterator<PolicyElementStorable> iterator = policy.iterator(); iterator.hasNext(); ) {
              PolicyElementStorable p = iterator.next();
              if(p.functionType.equals(function.getType()) && p.functionId.equals(function.getUID())) {
                iterator.remove();
                update = true;
              }
            }
          }
          if(update)
            updatePolicy(entry.getKey(), policy);
        }
      }
    }
  }
  
  @Override
  public Function getFunction(String uid, String type) throws PolicyException {
    return getFunctionProvider(type).getFunction(uid);
  }
  
  /**
   * A null type gathers functions from all providers into one new list.
   */
  public List<Function> listFunctions(String type) throws PolicyException {
    if(null != type) {
      return getFunctionProvider(type).listFunctions();
    }
    
    List<Function> ret = new ArrayList<Function>();
    for (FunctionProvider provider : functionProviders.values()) {
      ret.addAll(provider.listFunctions());
    }
    
    return ret;
  }
  
  /**
   * findIdentities may return several identities for a uid, so only an exact uid match counts as a
   * duplicate (code 2).
   */
  @Override
  public Identity createIdentity(String uid, String type, String encoded) throws PolicyException {
    IdentityProvider provider = getIdentityProvider(type, true);
    List<Identity> identities = provider.findIdentities(uid, null);
    for (Identity id : identities) {
      if(id.getUID().equals(uid))
        throw new PolicyException(2, uid, null);
    }
    
    return provider.createIdentity(uid, encoded);
  }
  
  @Override
  public IdentityGroup createIdentityGroup(String uid, String type, String encoded) throws PolicyException {
    IdentityProvider provider = getIdentityProvider(type, true);
    return provider.createIdentityGroup(uid, encoded);
  }
  
  /**
   * Deleting an identity (null encoding) calls the public updatePolicy with null.
   * PolicyElementStorable.from turns that into an empty list, so an empty policy is stored under
   * the identity's id.
   */
  @Override
  public void updateIdentity(Identity identity, String encoded) throws PolicyException {
    String type = identity.getType();
    getIdentityProvider(type, true).updateIdentity(identity, encoded);
    
    if(null == encoded) { //deleted
      updatePolicy(identity, null);
    }
  }
  
  @Override
  public Identity getIdentity(String uid, String type) throws PolicyException {
    // With a null type every provider is searched; the first hit whose uid matches exactly is
    // used.
    List<Identity> identities = findIdentities(uid, type, null);
    if (identities != null) {
      for (Identity id : identities) {
        if (id.getUID().equals(uid)) {
          return id;
        }
      }
    }
    return null;
  }
  
  /**
   * A null type searches every provider and concatenates their results in the provider map's
   * iteration order.
   */
  public List<Identity> findIdentities(String uid, String type, Filter filter) throws PolicyException {
    if(type != null) {
      return getIdentityProvider(type, true).findIdentities(uid, filter);
    }
    
    List<Identity> ret = new ArrayList<Identity>();
    for (IdentityProvider provider : identityProviders.values()) {
      ret.addAll(provider.findIdentities(uid, filter));
    }
    
    return ret;
  }

  public List<Identity> listIdentities(String type, Filter filter) throws PolicyException {
    if(type != null) {
      return getIdentityProvider(type, true).listIdentities(filter);
    }
    
    List<Identity> ret = new ArrayList<Identity>();
    for (IdentityProvider provider : identityProviders.values()) {
      ret.addAll(provider.listIdentities(filter));
    }
    
    return ret;
  }

  public List<IdentityGroup> listIdentityGroups(String type, Filter filter) throws PolicyException {
    if(type != null) {
      return getIdentityProvider(type, true).listIdentityGroups(filter);
    }
    
    List<IdentityGroup> ret = new ArrayList<IdentityGroup>();
    for (IdentityProvider provider : identityProviders.values()) {
      ret.addAll(provider.listIdentityGroups(filter));
    }
    
    return ret;
  }
  
  /**
   * Returns whatever list this thread last passed to updateCurrentIdentities, or null if it never
   * did.
   */
  public List<Identity> getCurrentIdentities() {
    synchronized (threadMap) {
      return threadMap.get(Thread.currentThread());
    }
  }
  
  public void updateCurrentIdentities(List<Identity> identities) {
    synchronized (threadMap) {
      threadMap.put(Thread.currentThread(), identities);
    }
  }
  
  /**
   * Wraps a single identity; see getComplexACC.
   */
  public AccessControlContext getACC(Identity identity) {
    List<Identity> identities = new ArrayList<Identity>(2);
    identities.add(identity);
    return getComplexACC(identities);
  }
  
  /**
   * The context holds one protection domain with no code source whose permissions are a
   * PolicyPermissionCollection over these identities. checkPermission on the context is therefore
   * decided by that collection's implies, which queries this object.
   */
  public AccessControlContext getComplexACC(List<Identity> identities) {
    return new AccessControlContext(new ProtectionDomain[] { new ProtectionDomain(null, 
            new PolicyPermissionCollection(identities, this))});
  }
  
  /**
   * Combines the identity's own policy (null if none is stored) with a map from each enclosing
   * group to that group's inherited policy. The hook registered for the identity's type, or the
   * default hook, computes the effective list. Groups come only from the provider registered for
   * the identity's type.
   */
  public List<PolicyElement> getPolicy(Identity identity) {
    List<PolicyElement> policy = getSimplePolicy(identity, false);
    Map<IdentityGroup, List<PolicyElement>> parents = getParents(identity, identityProviders.get(identity.getType()), 
        new HashMap<IdentityGroup, List<PolicyElement>>(), new HashSet<Identity>());
    PolicyHook hook = Activator.findHook(identity.getType());
    if(null == hook) hook = defaultHook;
    List<PolicyElement> ret = hook.calculatePolicy(identity, policy, parents);
    return ret;
  }

  /**
   * Stores the new list, then passes the identity's provider the recomputed effective policy.
   * Returns the identity's previous own policy converted back, or null if none was stored.
   */
  @Override
  public List<PolicyElement> updatePolicy(Identity identity, List<PolicyElement> policy) throws PolicyException {
    String id = getStoreId(identity);
    List<PolicyElementStorable> policyStorable = updatePolicy(id, PolicyElementStorable.from(policy));
    List<PolicyElement> ret = null == policyStorable ? null : convert(policyStorable, false);

    getIdentityProvider(identity.getType(), true).policyUpdated(identity, getPolicy(identity));
    return ret;
  }

  /**
   * Looks only at the identity's own stored policy, not inherited ones, and returns the first
   * element matching the function's type and uid, or null.
   */
  public PolicyElement getPolicyElement(Identity identity, Function function) {
    String id = getStoreId(identity);
    List<PolicyElementStorable> policy;
    
    synchronized (policies) {
      policy = policies.get(id);
    }
    
    for(int i = 0; policy != null && i < policy.size(); i++) {
      PolicyElementStorable p = policy.get(i);
      if(p.functionType.equals(function.getType()) && p.functionId.equals(function.getUID()))
        return convert(p, false);
    }
    return null;
  }

  /**
   * Returns the provider map's key set itself, so it reflects later changes to that map.
   */
  public Set<String> getAvailableFunctionTypes() {
    return functionProviders.keySet();
  }

  public Set<String> getAvailableIdentityTypes() {
    return identityProviders.keySet();
  }
  
  /**
   * The identity is searched across all types, and the context is built while the anonymous object
   * is constructed. A PolicyException from that lookup therefore reaches the catch and yields
   * null.
   */
  public EventHandlerSecurity getEventHandlerSecurity(final String securityId) {
    try {
      return new EventHandlerSecurity() {
        private final AccessControlContext acc = getACC(getIdentity(securityId, null));
        
        // An AccessControlException from the context means the permission is denied and becomes
        // false.
        public boolean checkPermission(Permission permission) {
          try {
            acc.checkPermission(permission);
            return true;
          } catch (AccessControlException e) {
            return false;
          }
        }
      };
    } catch (PolicyException e) {
      return null;
    }
  }

}
