/*
 * Keeps conditional identities in memory and in an ExternalizableStore, and turns each identity's
 * policy into at most two ConditionalPermissionInfo entries, one allow and one deny, committed to
 * ConditionalPermissionAdmin. Its own entries are recognised by the CPIIdentity.PREFIX name and
 * kept in one contiguous block so other entries keep their relative order. Loading is driven by
 * the PolicyAdmin tracker opened in the constructor: when PolicyAdmin appears, load reads
 * identities and replaces the permission table with the stored one, and when it leaves the table
 * is reset to a saved snapshot. The store's monitor guards the identities map.
 */
package com.zalnoren.mbs.impl.services.policyadmin.identity.condition;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.policy.FunctionalGroup;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.IdentityGroup;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.policy.spi.IdentityProvider;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;
import org.osgi.service.permissionadmin.PermissionInfo;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps Identities mapped to ConditionalPermissionInfo objects
 */
class CPIIdentityProvider implements IdentityProvider, PrivilegedDispatcher,
            ServiceTrackerCustomizer<PolicyAdmin, PolicyAdmin>
{
    private static final String FG_PREFIX = "policyadmin.function.";
    private static final Logger LOG = LoggerFactory.getLogger(CPIIdentityProvider.class);
    private final ExternalizableStore store;
    /**
     * Keyed by uid; read and written only while holding the store monitor.
     */
    private Map<String, CPIIdentity> identities = new HashMap<>();
    private ConditionalPermissionAdmin cpa;
    /**
     * Encoded CPI table as it stood before a change made here; null until such a commit succeeds,
     * and restoreInitialCPIs does nothing while it is null.
     */
    private List<String> initialEncodedCPIs;
    /**
     * Once stored CPIs have been applied, policyUpdated0 no longer overwrites the snapshot, so the
     * table from before loading is what gets restored.
     */
    private boolean cpisLoadedFromStorage = false;
    private ServiceTracker<PolicyAdmin, PolicyAdmin> policyAdminTracker;
    private BundleContext context;

    CPIIdentityProvider(final DB db, final ConditionalPermissionAdmin cpa, final BundleContext context)
    {
        this.context = context;
        this.cpa = cpa;
        this.store = new ExternalizableStore(db);
        // Opening runs addingService, and so load, right away when PolicyAdmin is already
        // registered, before the constructor returns.
        policyAdminTracker = new ServiceTracker<PolicyAdmin, PolicyAdmin>(context, PolicyAdmin.class, this);
        policyAdminTracker.open();
    }

    void load()
    {
        synchronized (store)
        {
            // Clearing first lets a restore from backup drop identities no longer in the DB; an
            // IOException partway leaves the map partly filled and the stored CPIs unapplied.
            identities.clear();
            String[] ids;
            try
            {
                ids = store.listMembers();
                for (String id : ids)
                {
                    CPIIdentity identity = new CPIIdentity(this);
                    // Filled from the members/<id> node into a fresh identity built with the
                    // one-argument constructor.
                    store.get(id, identity, false);
                    identities.put(id, identity);
                }

                loadAndApplyCPIs();
            }
            catch (IOException e)
            {
                LOG.error("Error loading conditional identity storage", e);
            }
        }
    }

    void unload()
    {
        policyAdminTracker.close();
    }

    /**
     * Persists the whole permission table, other sources' entries included, so a later load
     * replaces the table with exactly this list.
     */
    private void storeCPIs(final List<ConditionalPermissionInfo> infos)
    {
        String[] cpis = new String[infos.size()];
        int i = 0;
        for (ConditionalPermissionInfo cpi : infos)
        {
            cpis[i++] = cpi.getEncoded();
        }

        try
        {
            store.put(cpis);
        }
        catch (IOException ioe)
        {
            LOG.error("Error loading conditional identity storage", ioe);
        }
    }

    void restoreInitialCPIs()
    {
        LOG.info("[CPIProvider] Restoring CPIs to initial state");
        if(initialEncodedCPIs == null)
        {
            return;
        }

        // Every entry is replaced by the snapshot, not just this class's block.
        ConditionalPermissionUpdate update = cpa.newConditionalPermissionUpdate();
        List<ConditionalPermissionInfo> infos = update.getConditionalPermissionInfos();
        infos.clear();
        for(String cpiEncoded : initialEncodedCPIs)
        {
            infos.add(cpa.newConditionalPermissionInfo(cpiEncoded));
        }

        // commit returns false when the table changed after the update was created; the failure is
        // only logged and the snapshot field is kept.
        if (!update.commit())
        {
            LOG.error("Conditional Identity failed to commit the condition permission update!");
        }
    }

    private void loadAndApplyCPIs() throws IOException
    {
        LOG.info("[CPIProvider] Loading CPIs from storage and applying them");
        // get the known cpis
        String[] cpis = store.listEncodedCpis();

        ConditionalPermissionUpdate update = cpa.newConditionalPermissionUpdate();
        List<ConditionalPermissionInfo> infos = update.getConditionalPermissionInfos();
        // Nothing happens when the live table is empty and nothing is stored. Otherwise the live
        // table is swapped for the stored list, and when nothing is stored a non-empty live table
        // is committed empty.
        if (infos.size() > 0 || cpis != null && cpis.length > 0)
        {
            List<String> initialEncodedCPIs = new ArrayList<String>(infos.size());
            for (ConditionalPermissionInfo info : infos)
            {
                initialEncodedCPIs.add(info.getEncoded());
            }

            infos.clear();
            if (cpis != null)
            {
                cpisLoadedFromStorage = true;
                for (String cpiEncoded : cpis)
                {
                    infos.add(cpa.newConditionalPermissionInfo(cpiEncoded));
                }
            }

            if (!update.commit())
            {
                LOG.error("Conditional Identity failed to commit the condition permission update!");
            }
            else
            {
                // The local snapshot becomes the field only if the commit succeeds.
                this.initialEncodedCPIs = initialEncodedCPIs;
            }
        }
    }

    @Override
    public String getType()
    {
        return "condition";
    }

    @Override
    public Identity createIdentity(final String uid, final String encoded) throws PolicyException
    {
        CPIIdentity ret;
        synchronized (store)
        {
            // A duplicate uid is rejected before anything is parsed or written.
            if (identities.containsKey(uid))
            {
                throw new PolicyException(2,
                    uid, null);
            }
            ret = new CPIIdentity(this, uid, encoded);
            try
            {
                // Written to the store before the map, so a storage failure leaves the in-memory
                // state unchanged; no CPI entries exist for the identity until policyUpdated runs.
                store.put(uid, ret, false);
            }
            catch (IOException e)
            {
                throw new PolicyException(3,
                    e.getMessage(), e);
            }
            identities.put(uid, ret);
        }

        return ret;
    }

    @Override
    public IdentityGroup createIdentityGroup(final String uid, final String encoded) throws PolicyException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateIdentity(final Identity identity, final String encoded) throws PolicyException
    {
        // Only a null encoding is handled, meaning delete: the stored record and map entry go,
        // while CPI entries already committed for the identity stay in the table.
        if (encoded == null)
        {
            synchronized (store)
            {
                try
                {
                    store.put(identity.getUID(), null, false);
                }
                catch (IOException e)
                {
                    throw new PolicyException(3,
                        e.getMessage(), e);
                }
                identities.remove(identity.getUID());
            }
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public List<Identity> listIdentities(final Filter filter)
    {
        // The filter is ignored; the copy is taken under the lock so callers can iterate it
        // freely.
        ArrayList<Identity> ret = new ArrayList<Identity>();
        synchronized (store)
        {
            ret.addAll(identities.values());
        }
        return ret;
    }

    @Override
    public List<IdentityGroup> listIdentityGroups(final Filter filter)
    {
        return new ArrayList<IdentityGroup>();
    }

    @Override
    public List<Identity> findIdentities(final String identityUID, final Filter filter)
    {
        List<Identity> ret = new ArrayList<Identity>();
        // With a uid the result holds at most one identity and the filter is ignored.
        if (null != identityUID)
        {
            Identity identity = getIdentity(identityUID);
            if (null != identity)
            {
                ret.add(identity);
            }
            return ret;
        }
        return listIdentities(filter);
    }

    @Override
    public void policyUpdated(final Identity identity, final List<PolicyElement> policyElements)
    {
        try
        {
            // Runs policyUpdated0 through the dispatcher callback, passing identity and
            // policyElements as the two arguments dispatchPrivileged casts back; any exception is
            // logged, not thrown.
            PrivilegedRunner.doPrivileged(null, this, -1, identity, policyElements, null, null);
        }
        catch (Exception e)
        {
            LOG.error("Error updating policy for identity {}, policy = {}", identity, policyElements, e);
        }
    }

    private void policyUpdated0(final Identity identity, final List<PolicyElement> policyElements)
    {
        ConditionalPermissionUpdate update = cpa.newConditionalPermissionUpdate();
        List<ConditionalPermissionInfo> infos = update.getConditionalPermissionInfos();
        List<String> initialEncodedCPIs = new ArrayList<String>(infos.size());
        for (ConditionalPermissionInfo info : infos)
        {
            initialEncodedCPIs.add(info.getEncoded());
        }

        int insertAt = -1;
        // The scan sets insertAt to the first PREFIX-named entry and end to the first other entry
        // after it. For names [X, policyadmin.condition.a_allow, policyadmin.condition.a_deny, Y,
        // policyadmin.condition.b_allow] insertAt is 1 and end is 3, so the last entry lies
        // outside the searched block.
        int end = infos.size();
        // Check where the cpis added by us are located
        for (int i = 0; i < end; i++)
        {
            ConditionalPermissionInfo cpi = infos.get(i);
            String name = cpi.getName();
            if ((name != null && name.startsWith(CPIIdentity.PREFIX)))
            {
                if (insertAt == -1)
                {
                    insertAt = i;
                }

                // Group all cpis created by us in one block
                // This way we maintain the other conditional permissions in correct order.
            }
            else
            {
                if (insertAt != -1)
                {
                    end = i;
                    break;
                }
            }
        }

        boolean changed = false;
        CPIIdentity cpi = (CPIIdentity) identity;
        // A null element list removes the identity's policy: each of its two entries is deleted if
        // found in the block.
        if (null == policyElements)
        {
            if (insertAt != -1)
            {
                LOG.debug("Deleting policy for identity {}", cpi.uid);
                // Each removal shifts later entries, so end is reduced once the allow entry goes.
                if (updateEntry(insertAt, end, infos, cpi.cpiIdAllow, null) >= 0)
                {
                    changed = true;
                    end--;
                }
                changed |= updateEntry(insertAt, end, infos, cpi.cpiIdDeny, null) >= 0;
            }
        }
        else
        {
            LOG.debug("Updating policy for identity {}", cpi.uid);
            List<PermissionInfo> allow = new ArrayList<PermissionInfo>();
            List<PermissionInfo> deny = new ArrayList<PermissionInfo>();
            for (PolicyElement policy : policyElements)
            {
                // Functions whose permissions come back null add nothing; an empty list yields no
                // entry of that kind.
                PermissionInfo[] pi = getPerms(policy.getFunction());
                if (null != pi)
                {
                    List<PermissionInfo> list = policy.getAccessDecision() ? allow : deny;
                    list.addAll(Arrays.asList(pi));
                }
            }

            ConditionalPermissionInfo newInfoAllow = allow.isEmpty() ? null
                : cpa.newConditionalPermissionInfo(cpi.cpiIdAllow, cpi.conditionInfos,
                    allow.toArray(new PermissionInfo[allow.size()]), "allow");
            ConditionalPermissionInfo newInfoDeny = deny.isEmpty() ? null
                : cpa.newConditionalPermissionInfo(cpi.cpiIdDeny, cpi.conditionInfos,
                    deny.toArray(new PermissionInfo[deny.size()]), "deny");

            LOG.debug("New policy for identity {} is allow = {}, deny = {}", cpi.uid,
                newInfoAllow, newInfoDeny);

            if (insertAt != -1)
            {
                // Deny is updated first. When it was found, insertion continues after it, or at
                // its old slot if it was removed, and a found allow entry moves the insert point
                // to its own index so a new deny lands just above it.
                int denyInd = updateEntry(insertAt, end, infos, cpi.cpiIdDeny, newInfoDeny);
                if (denyInd >= 0)
                {
                    // A removed deny entry shortens the block; the allow search still covers all
                    // of it.
                    end -= newInfoDeny == null ? 1 : 0;
                    changed = true;
                }
                int allowInd = updateEntry(insertAt, end, infos, cpi.cpiIdAllow, newInfoAllow);
                if (denyInd >= 0)
                {
                    insertAt = newInfoDeny == null ? denyInd : denyInd + 1;
                    newInfoDeny = null;
                }
                if (allowInd >= 0)
                {
                    newInfoAllow = null;
                    insertAt = allowInd;
                    changed = true;
                }
            }

            // With no block at all, new entries go to the top of the table. Example: table [X,
            // policyadmin.condition.u_allow] with both lists non-empty; deny is not found, allow
            // is replaced at 1 and insertAt becomes 1, so the new deny is inserted at 1, giving
            // [X, ..._deny, ..._allow].
            if (insertAt == -1)
            {
                insertAt = 0;
            }

            // Enforce a new order - append the last encountered previously cpis
            if (null != newInfoDeny)
            {
                LOG.debug("Appending new deny policy {}", newInfoDeny);
                // insert the DENY policy first
                infos.add(insertAt, newInfoDeny);
                ++insertAt;
                changed = true;
            }

            if (null != newInfoAllow)
            {
                LOG.debug("Appending new allow policy {}", newInfoAllow);
                infos.add(insertAt, newInfoAllow);
                changed = true;
            }
        }

        try
        {
            // An unchanged table is neither committed nor stored; a failed commit stores nothing
            // and changes no field.
            if (changed)
            {
                if (!update.commit())
                {
                    LOG.error("Conditional Identity failed to commit the condition permission update!");
                }
                else
                {
                    if (!cpisLoadedFromStorage)
                    {
                        this.initialEncodedCPIs = initialEncodedCPIs;
                    }
                    storeCPIs(infos);
                }
            }
        }
        catch (Throwable t)
        {
            LOG.error("Conditional Identity failed to commit the condition permission update!", t);
        }
    }

    Identity getIdentity(final String uid)
    {
        Identity ret;
        synchronized (store)
        {
            ret = identities.get(uid);
        }
        return ret;
    }

    PermissionInfo[] getPerms(final Function f)
    {
        // Read from the activator's static field on each call, so it is null when start found no
        // FrameworkAccess and after stop.
        FrameworkAccess fwAccess = Activator.fwAccess;
        if (fwAccess != null)
        {
            // For function uid "f1" the group looked up is "policyadmin.function.f1"; if it exists
            // the function becomes one PermissionInfo whose type is that group name, in place of
            // its own permissions.
            String fgName = FG_PREFIX + f.getUID();
            FunctionalGroup fGroup = fwAccess.getFunctionalGroup(fgName);
            if (fGroup != null)
            {
                return new PermissionInfo[]{new PermissionInfo(fgName, "", "")};
            }
        }

        return f.getPermissions();
    }

    private int updateEntry(final int start, final int end, final List<ConditionalPermissionInfo> infos,
                            final String uid,
                            final ConditionalPermissionInfo cpi)
    {
        // Searches only [start, end) for an entry named uid, replaces it or removes it when cpi is
        // null, and returns its index, or -1 when absent or uid is null; a removal shifts later
        // entries down by one, which callers account for in end.
        for (int i = start; i < end; i++)
        {
            ConditionalPermissionInfo info = infos.get(i);
            String name = info.getName();
            if (null != uid && uid.equals(name))
            {
                if (cpi != null)
                {
                    infos.set(i, cpi);
                }
                else
                {
                    infos.remove(i);
                }

                return i;
            }
        }
        return -1;
    }

    @Override
    public Object dispatchPrivileged(final int command, final Object arg1, final Object arg2,
                                     final Object arg3,
                                     final Object arg4) throws Exception
    {
        policyUpdated0((Identity) arg1, (List<PolicyElement>) arg2);
        return null;
    }

    @Override
    public PolicyAdmin addingService(final ServiceReference<PolicyAdmin> reference)
    {
        // Loading here applies the stored identities and CPI table only once policy administration
        // is available.
        load();
        return context.getService(reference);
    }

    @Override
    public void modifiedService(final ServiceReference<PolicyAdmin> reference, final PolicyAdmin service)
    {

    }

    @Override
    public void removedService(final ServiceReference<PolicyAdmin> reference, final PolicyAdmin service)
    {
        // Resetting before releasing the service puts back the saved table whenever PolicyAdmin
        // leaves, including when unload closes the tracker.
        restoreInitialCPIs();
        context.ungetService(reference);
    }
}
