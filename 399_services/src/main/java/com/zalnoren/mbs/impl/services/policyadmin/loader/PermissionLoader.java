/*
 * Loads policy definitions from tracked OSGi bundles or from a zip stream and applies them through
 * PolicyAdmin: function files, group and id identity files, and a policy.properties file that maps
 * identities to encoded rights. A BundleTracker calls addingBundle for each bundle that is not
 * uninstalled. That method reuses a per-bundle cache in a custom DB when the bundle's
 * last-modified time matches; otherwise processBundle reads the entries, and they are created and
 * bound only when the bundle holds AdminPermission. Entries whose creation fails with error code 1
 * record their type as missing and queue the bundle in a shared list guarded by reprocessSynch,
 * which reprocess() drains later. open() fetches the DB before tracking starts, and close() saves
 * it.
 */
package com.zalnoren.mbs.impl.services.policyadmin.loader;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.policy.util.PolicyLoader;
import com.zalnoren.util.zipio.ZipIOFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each tracked bundle's tracker object is the list of EncodedData this loader created for it,
 * which removeDBValue uses to delete those entries again.
 */
public class PermissionLoader implements BundleTrackerCustomizer<List<EncodedData>>, PolicyLoader {
    private static final Logger LOG = LoggerFactory.getLogger(PermissionLoader.class);
    private static final String FUNCTIONS = "OSGI-INF/policy/functions/";
    private static final String IDENTITIES_GROUPS = "OSGI-INF/policy/groups/";
    private static final String IDENTITIES_IDS = "OSGI-INF/policy/ids/";
    private static final String POLICY = "OSGI-INF/policy/policy.properties";
    static final List<EncodedData> EMPTY = new ArrayList<EncodedData>();
    final PolicyAdmin policyAdmin;
    final BundleTracker<List<EncodedData>> bundleTracker;
    /**
     * Bundles whose processing hit error code 1. process appends to this list, reprocess() swaps
     * it out, and processBundle checks it before caching.
     */
    private List<Bundle> reprocess = new ArrayList<Bundle>();
    /**
     * Lock for every read and write of reprocess, including the swap in reprocess().
     */
    private Object reprocessSynch = new Object();
    /**
     * A bundle must hold this permission for its policy content to be applied; bundles with no
     * content skip the check.
     */
    static final AdminPermission PERM = new AdminPermission();
    /**
     * Null until open() succeeds and after close(); while it is null, loading still works but
     * nothing is cached.
     */
    private DB db = null;
    private DBManager dbMan = null;
    /**
     * Node keys are two-part paths: the bundle id, then LM for its last-modified time, POLICY for
     * the created entries, or 0, 1 or 2 for the parsed function, group and id lists.
     */
    private static final String DB_NAME = "permissionloader"; //$NON-NLS-1$
    private static final String POLICY_KEY = "POLICY"; //$NON-NLS-1$
    private static final String LAST_MOD_KEY = "LM"; //$NON-NLS-1$

    /**
     * Only builds the tracker; no bundle is seen until open().
     */
    public PermissionLoader(BundleContext context, DBManager dbMan, PolicyAdmin policyAdmin) {
        this.dbMan = dbMan;
        this.policyAdmin = policyAdmin;
        // track bundles in every state except UNINSTALLED
        this.bundleTracker = new BundleTracker<List<EncodedData>>(context, ~Bundle.UNINSTALLED, this);
    }

    /**
     * The DB is fetched first because opening the tracker calls addingBundle for bundles already
     * present; if fetching fails, tracking goes on without a cache.
     */
    public void open() {
        try {
            this.db = this.dbMan.getCustomDB(DB_NAME);
        } catch (IOException e) {
            LOG.error("Error initializing DB storage", e);
        }
        this.bundleTracker.open();
    }

    /**
     * dbMan is cleared only when the release succeeds. removedBundle is empty, so closing the
     * tracker deletes neither cached data nor created entries.
     */
    public void close() {
        if (this.db != null) {
            this.db.save();
            this.db = null;
        }
        try {
            this.dbMan.ungetCustomDB(DB_NAME);
            this.dbMan = null;
        } catch (IOException e) {
            LOG.error("Error closing DB storage", e);
        }
        this.bundleTracker.close();
    }

    /**
     * Does nothing, so a bundle leaving the tracker keeps its cache and policy entries; removal
     * happens only through modifiedBundle.
     */
    @Override
    public void removedBundle(Bundle bundle, BundleEvent event, List<EncodedData> object) {
    }

    /**
     * Deletes the DB node keyed by the bundle id alone, then each entry of object from
     * PolicyAdmin. A failure in either step is logged, and the rest still runs.
     */
    void removeDBValue(Bundle bundle, BundleEvent event, List<EncodedData> object) {
        String[] toRemove = new String[1];
        toRemove[0] = Long.toString(bundle.getBundleId());

        if (db != null) {
            try {
                db.delete(toRemove);
            } catch (IOException e) {
                LOG.debug("Error delete storage for Bundle {}", bundle, e); //$NON-NLS-1$
            }
        }
        for (EncodedData data : object) {
            try {
                data.delete(policyAdmin);
            } catch (PolicyException e) {
                LOG.error("Error deleting policy entry {}", data, e); //$NON-NLS-1$
            }
        }
    }

    /**
     * With a stored LM equal to bundle.getLastModified(), returns the cached POLICY list without
     * opening the bundle. A different or missing LM forces a reload: a stored 1000 with a current
     * 1000 reads the cache, while a current 2000 reloads.
     */
    @Override
    public List<EncodedData> addingBundle(Bundle bundle, BundleEvent event) {
        boolean reload = false;
        ExternalizableEncodedDataList ret = new ExternalizableEncodedDataList();
        String[] dbKey = new String[2];
        dbKey[0] = Long.toString(bundle.getBundleId());
        dbKey[1] = LAST_MOD_KEY;
        // Reads the field once, so a concurrent close() setting db to null cannot change it
        // mid-method.
        DB tmp = db;
        if (tmp != null) {
            try {
                DBNode node = tmp.getNode(dbKey);
                if (node.isValid()) {
                    if (bundle.getLastModified() != node.getLongValue()) {
                        reload = true;
                    } else {
                        // read from DB
                        dbKey[1] = POLICY_KEY;

                        // An absent POLICY node yields the still-empty ret.
                        return getDBValue(dbKey, tmp, ret);

                    }
                } else {
                    // no entry -> must load
                    reload = true;
                }

            } catch (Exception e) {
                // After a storage error, reload stays false, so load still tries each per-type
                // cached list before reading the bundle.
                LOG.debug("Error reading storage for Bundle {}", bundle, e); //$NON-NLS-1$
            }
        }
        // Reached on reload, when there is no DB, or after a storage error.
        return processBundle(bundle, tmp, dbKey, ret, reload);
    }

    /**
     * Fills ret only from a valid node carrying the same type byte that setValue writes with;
     * otherwise ret is returned with whatever it already held.
     */
    private List<EncodedData> getDBValue(String[] dbKey, DB tmp, ExternalizableEncodedDataList ret) throws IOException {
        DBNode node = tmp.getNode(dbKey);
        if (node.isValid() && node.getType() == 20) {
            node.getValue(ret);
        }
        return ret.getData();
    }

    /**
     * dbKey[0] must hold the bundle id. dbKey[1] is overwritten at each step, so the caller's
     * array changes.
     */
    private List<EncodedData> processBundle(Bundle bundle, DB dbTmp, String[] dbKey, ExternalizableEncodedDataList ret, boolean reload) {

        // Returning null from addingBundle keeps the tracker from tracking this bundle.
        if (bundle.getState() == Bundle.UNINSTALLED) {
            return null;
        }
        //load functions, identities and policy
        dbKey[1] = Integer.toString(0);
        // Each list is cached under its own second key, 0, 1 or 2, matching the dataType given to
        // the parser.
        List<EncodedData> functions = load(bundle, dbTmp, dbKey, 0, FUNCTIONS, reload);
        dbKey[1] = Integer.toString(1);
        List<EncodedData> groups = load(bundle, dbTmp, dbKey, 1, IDENTITIES_GROUPS, reload);
        dbKey[1] = Integer.toString(2);
        List<EncodedData> users = load(bundle, dbTmp, dbKey, 2, IDENTITIES_IDS, reload);
        Properties policyProperties = new Properties();
        // A bundle without policy.properties leaves the properties empty, and a read error keeps
        // whatever was loaded before it.
        URL policy = bundle.getEntry(POLICY);
        if (null != policy) {
            InputStream is = null;
            try {
                policyProperties.load(is = policy.openStream());
            } catch (IOException e) {
                LOG.error("Error reading policy file from bundle {}", bundle, e); //$NON-NLS-1$
            } finally {
                if (is != null) {
                    IOUtils.closeQuietly(is);
                }
            }
        }
        List<EncodedData> toCast = null;

        // A bundle with no content at all skips both the permission check and all PolicyAdmin
        // calls.
        if (functions.size() > 0 || groups.size() > 0 || users.size() > 0 || policyProperties.size() > 0) {
            if (bundle.hasPermission(PERM)) {
                toCast = process(functions, groups, users, policyProperties, bundle);
            } else {
                LOG.warn("Bundle {} has no permissions to provide policy", bundle); //$NON-NLS-1$
            }
        }
        // Without permission or content, ret stays the list the caller passed in.
        if (toCast != null) {
            ret = new ExternalizableEncodedDataList(toCast);
        }
        DB tmp = dbTmp;
        if (tmp != null) {
            //store in DB
            try {
                boolean isValid = false;
                // A bundle that process queued for reprocessing is not cached, so its LM is not
                // refreshed and a later addingBundle does not take this partial result as current.
                synchronized (reprocessSynch) {
                    isValid = !reprocess.contains(bundle);
                }
                if (isValid) {
                    long lastMod = bundle.getLastModified();
                    // A last-modified time of 0 is never stored, so such a bundle never passes the
                    // cache check and is reloaded each time.
                    if (lastMod > 0) {
                        dbKey[1] = LAST_MOD_KEY;
                        tmp.setValue(dbKey, lastMod);
                    }

                    // An empty result is not written, and getDBValue then yields an empty list for
                    // it. A bundle without permission still gets its LM stored, so later starts
                    // return that empty list without reading the bundle.
                    if (ret.getData().size() > 0) {
                        dbKey[1] = POLICY_KEY;
                        tmp.setValue(dbKey, ret, (byte) 20);
                    }
                    tmp.save();
                }
            } catch (IOException e) {
                LOG.debug("Error writing storage for Bundle {}", bundle, e); //$NON-NLS-1$
            }
        }
        return ret.getData();
    }

    /**
     * Bundle could be reinstalled/resolved/stopped so the old values to be removed before the processing of the new ones from the new installation.
     * 
     * @see org.osgi.util.tracker.BundleTrackerCustomizer#modifiedBundle(org.osgi.framework.Bundle, org.osgi.framework.BundleEvent, java.lang.Object)
     */
    @Override
    public void modifiedBundle(Bundle bundle, BundleEvent event, List<EncodedData> object) {
        // For an uninstalled bundle with an empty list, only the DB node is deleted; with a
        // non-empty list, the bundle is only taken off the reprocess list.
        if (bundle.getState() == Bundle.UNINSTALLED) {
            if (object.size() == 0) {
                removeDBValue(bundle, event, object);
            } else {
                synchronized (reprocessSynch) {
                    reprocess.remove(bundle);
                }
            }
        } else if (event.getType() == BundleEvent.UPDATED) {
            // On update old entries are deleted first.
            if (object.size() > 0) {
                removeDBValue(bundle, event, object);
            }
            // The list returned here is discarded. OSGi changes the last-modified time on update,
            // so the stored LM no longer matches and the bundle is read again.
            addingBundle(bundle, event);
        }

    }

    /**
     * Some Identities could not be resolved since the providing bundles are not started yet. We should reprocess such bundles when all are started
     */
    public void reprocess() {
        // A fresh list is swapped in under the lock, so bundles queued during this run land in the
        // new list and wait for the next call.
        List<Bundle> tmp = null;
        synchronized (reprocessSynch) {
            tmp = this.reprocess;
            this.reprocess = new ArrayList<Bundle>();
        }
        DB dbTmp = this.db;
        String[] dbKey = new String[2];
        dbKey[0] = null;
        dbKey[1] = LAST_MOD_KEY;
        for (Bundle bundle : tmp) {
            dbKey[0] = Long.toString(bundle.getBundleId());
            // Passing true bypasses the cache. The result is applied to PolicyAdmin and, unless
            // the bundle is queued again, cached, but it is not handed to the tracker.
            @SuppressWarnings("unused")
            List<EncodedData> dummy = processBundle(bundle, dbTmp, dbKey, new ExternalizableEncodedDataList(), true);
        }
    }

    /**
     * A key such as admin@user splits at the first '@' into id admin and type user. The value,
     * such as read,!+write@file, splits at commas; each token is decoded and the elements go to
     * updatePolicy for that identity.
     */
    private void processPolicy(Properties policyProperties, Object source, List<String> missingTypes) {
        // bind identities with rights
        /*
         * Key contains ID@type. For default type empty string is expected for type. For anonymous identity empty string is expected for ID
         */
        for (Map.Entry<Object, Object> entry : policyProperties.entrySet()) {
            String key = (String) entry.getKey();
            String identityType = null;
            String identityId = null;
            Identity identity = null;
            int idx = key.indexOf('@');
            if (-1 != idx) {
                identityId = key.substring(0, idx);
                identityType = key.substring(idx + 1);
                // Keys whose type failed creation with error code 1 are skipped without logging;
                // bundles are retried through reprocess().
                if (missingTypes.contains(identityType)) {
                    //was not created since the Identity type was not created yet!
                    continue;
                }
                try {
                    identity = policyAdmin.getIdentity(identityId, identityType);
                } catch (PolicyException e) {
                    LOG.error("Error processing policy file {}! Cannot get identity {}!", new Object[] { source, key, e }); //$NON-NLS-1$
                    continue;
                }
                if (null == identity) {
                    LOG.error("Error processing policy file {}! Identity {} not found!", source, key); //$NON-NLS-1$
                    continue;
                }
            } else {
                LOG.error("Error processing policy file {}! Invalid encoded identity {}", source, key); //$NON-NLS-1$
                continue;
            }
            List<PolicyElement> policyElements = new ArrayList<PolicyElement>();
            // Now create policy elements for each encoded permission
            StringTokenizer tok = new StringTokenizer((String) entry.getValue(), ",");
            // A PolicyException from decode abandons this identity's entry, so updatePolicy is not
            // called; tokens naming an unknown function are just dropped.
            try {
                while (tok.hasMoreTokens()) {
                    PolicyElement element = decode(tok.nextToken());
                    if (null != element) {
                        policyElements.add(element);
                    }
                }
                this.policyAdmin.updatePolicy(identity, policyElements);
            } catch (PolicyException e) {
                LOG.error("Failed to update policy for identity {}", identity, e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Leading '!', '*' and '+' set deny, member-mutable and mutable. The first other character
     * starts the id, and the first '@' after it ends the id, with the rest being the type. For
     * "!+read@file", accessDecision is false and mutable true; the id starts at 2, and the '@' at
     * 6 gives id "read" and type "file".
     */
    private PolicyElement decode(String encoded) throws PolicyException {
        String functionId = null;
        String functionType = null;
        boolean accessDecision = true;
        boolean mutable = false;
        boolean memberMutable = false;

        char[] chars = encoded.toCharArray();
        // State 0 reads flags, 1 the id and 2 the type. Flag characters seen after state 0 stay
        // part of the id or type text.
        int state = 0;
        int start = 0;
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '!': {
                    if (state == 0) {
                        accessDecision = false;
                    }
                }
                break;
                case '*': {
                    if (state == 0) {
                        memberMutable = true;
                    }
                }
                break;
                case '+': {
                    if (state == 0) {
                        mutable = true;
                    }
                }
                break;
                case '@': {
                    if (state == 1) {
                        functionId = encoded.substring(start, i);
                        start = i + 1;
                        state = 2;
                    }
                }
                break;
                default: {
                    if (state == 0) {
                        state = 1;
                        start = i;
                    }
                }
            }
        }
        // Without an '@', functionId stays null and everything after the flags becomes the type,
        // so "+read" gives type "read" and an empty token gives type "".
        functionType = encoded.substring(start);

        Function function = this.policyAdmin.getFunction(functionId, functionType);
        // A function PolicyAdmin does not return yields null, which processPolicy skips.
        return null == function ? null : new PolicyElement(function, accessDecision, mutable, memberMutable);
    }

    /**
     * Load eligible functions and identifiers from the bundle
     */
    private List<EncodedData> load(Bundle bundle, DB dbTmp, String[] dbKey, int dataType, String path, boolean wasModified) {
        ExternalizableEncodedDataList ret = new ExternalizableEncodedDataList();
        // With a DB, wasModified is false only when addingBundle's own storage read threw. A
        // failure here falls through to reading the bundle.
        if (dbTmp != null && !wasModified) {
            try {
                return getDBValue(dbKey, dbTmp, ret);
            } catch (Exception e) {
                LOG.debug("Error reading storage for Bundle {}", bundle, e); //$NON-NLS-1$
            }
        }

        // getEntryPaths returns null when nothing lies under path, which the loop guard handles.
        Enumeration<String> entries = bundle.getEntryPaths(path);
        List<EncodedData> retData = ret.getData();
        while (entries != null && entries.hasMoreElements()) {
            URL url = bundle.getEntry(entries.nextElement());
            if (url != null) {
                String file = url.getFile();
                if (file != null) {
                    InputStream is = null;
                    try {
                        is = url.openStream();
                        loadData(file, is, dataType, path, bundle, retData);
                    } catch (IOException e) {
                        LOG.error("Error reading function/identity file {} from {}", new Object[] { file, bundle, e }); //$NON-NLS-1$
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                } else {
                    LOG.error("Unexpected null value of file name."); //$NON-NLS-1$
                }
            } else {
                LOG.error("Unexpected null value of bundle entry path."); //$NON-NLS-1$
            }
        }

        //store it in db
        try {
            // This stores the raw parsed list whether or not the bundle is queued or has
            // permission; an empty list is not written.
            if (dbTmp != null && retData.size() > 0) {
                dbTmp.setValue(dbKey, ret, (byte) 20);
                dbTmp.save();
            }
        } catch (IOException e) {
            LOG.debug("Error writing storage for Bundle {}", bundle, e); //$NON-NLS-1$
        }
        return retData;
    }

    /**
     * Applies archive content laid out like a bundle, outside the tracker. Nothing is cached and
     * no permission is checked, and because the source is a String, error code 1 never queues a
     * reprocess.
     */
    public void load(ZipInputStream zip) throws IOException {
        List<EncodedData> functions = new LinkedList<EncodedData>();
        List<EncodedData> groups = new LinkedList<EncodedData>();
        List<EncodedData> users = new LinkedList<EncodedData>();
        ZipEntry entry;
        Properties policyProperties = new Properties();
        String source = "external file";
        ZipInputStream zis = ZipIOFactory.protectZipInputStreamIfNeeded(zip);
        try {
            while (null != (entry = zis.getNextEntry())) {
                String name = entry.getName();
                // Stripping a leading '/' lets the prefixes below match as written.
                if (name.startsWith("/")) {
                    name = name.substring(1);
                }
                // Entries may come in any order, so they are only collected here; creation waits
                // until the archive is read, then follows process's functions, groups, ids order.
                if (name.startsWith(FUNCTIONS)) {
                    loadData(name, zis, 0, FUNCTIONS, source, functions);
                } else if (name.startsWith(IDENTITIES_IDS)) {
                    loadData(name, zis, 2, IDENTITIES_IDS, source, users);
                } else if (name.startsWith(IDENTITIES_GROUPS)) {
                    loadData(name, zis, 1, IDENTITIES_GROUPS, source, groups);
                } else if (name.equals(POLICY)) {
                    // Names matching no prefix are ignored, and a second policy.properties entry
                    // is merged into the same Properties.
                    policyProperties.load(zis);
                }
                zis.closeEntry();
            }
        } finally {
            IOUtils.closeQuietly(zis);
        }
        // An IOException while reading propagates from the loop, so nothing is applied; the
        // returned list is discarded.
        process(functions, groups, users, policyProperties, source);
    }

    /**
     * Appends the parsed entry only when it is valid, and logs parse and read errors instead of
     * throwing. For example, bundle file /OSGI-INF/policy/functions/read gives the default id
     * read.
     */
    private void loadData(String name, InputStream is, int dataType, String prefix, Object source, List<EncodedData> toAdd) {
        // The name after the prefix becomes the default id when the file gives none; a bundle
        // entry's name starts with '/', an archive entry's does not.
        String id = name.substring(name.indexOf(prefix) + prefix.length());

        try {
            EncodedData entry = new EncodedData(is, dataType);
            // An id given inside the file wins over the name-derived one.
            if (entry.id == null) {
                entry.id = id;
            }
            if (entry.isValid()) {
                toAdd.add(entry);
            } else {
                LOG.error("Error parsing function/identity file {} from {}", name, source); //$NON-NLS-1$
            }
        } catch (IOException e) {
            LOG.error("Error reading function/identity file {} from {}", new Object[] { name, source, e }); //$NON-NLS-1$
        }

    }

    /**
     * Creates entries in the order functions, groups, ids, then binds the policy. Returns the
     * entries whose creation did not throw; for a bundle, these become its tracked and cached
     * list.
     */
    private List<EncodedData> process(List<EncodedData> functions, List<EncodedData> groups, List<EncodedData> users, Properties policyProperties,
            Object source) {
        List<EncodedData> assoc = new ArrayList<EncodedData>();
        assoc.addAll(functions);
        assoc.addAll(groups);
        assoc.addAll(users);
        // load functions, identities and create them
        List<String> missingTypes = new ArrayList<String>();
        // Queues a bundle at most once per call.
        boolean reprocess_check = true;
        Iterator<EncodedData> i = assoc.iterator();
        while (i.hasNext()) {
            EncodedData data = i.next();
            try {
                if (data == null) {
                    continue;
                }
                data.create(this.policyAdmin);
            } catch (PolicyException e) {
                // Removing a failed entry keeps it out of the returned list, so removeDBValue
                // never deletes what was not created.
                i.remove();
                // Error code 1 records data.type as missing so processPolicy skips its keys, and
                // it queues a bundle source; any other code is only logged.
                if (e.getErrorCode() == 1) {
                    if (!missingTypes.contains(data.type)) {
                        missingTypes.add(data.type);
                    }
                    if (reprocess_check && source instanceof Bundle) {
                        synchronized (reprocessSynch) {
                            reprocess.add((Bundle) source);
                            reprocess_check = false;
                        }
                    }
                } else {
                    LOG.error("Error creating policy entry {} from bundle {}", new Object[] { data, source, e }); //$NON-NLS-1$
                }
            }
        }
        processPolicy(policyProperties, source, missingTypes);
        return assoc;
    }
}
