/*
 * Turns policy data shipped inside OSGi bundles, or in an external zip stream, into PolicyAdmin
 * functions, identity groups, identities and policy assignments. A BundleTracker hands each bundle
 * to addingBundle, which reads the function, group and id files plus policy.properties, creates
 * them through process and returns the created entries as the tracked object; UPDATED events
 * delete those entries and load again. When a DBManager service is tracked, a custom DB caches
 * each bundle's loaded lists keyed by bundle id and last-modified time, so an unchanged bundle's
 * entries are returned from the cache without rereading or recreating them. Entries that fail
 * because a type is missing queue their bundle for a later reprocess call, and that queue is
 * guarded by reprocessSynch.
 */
package com.zalnoren.mbs.impl.services.policy.loader;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;
import com.zalnoren.mbs.services.policy.util.PolicyLoader;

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
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads function/id/policy files from resource bundles/external stream.
 */
public class PermissionLoader
    implements BundleTrackerCustomizer<List<EncodedData>>, PolicyLoader, ServiceTrackerCustomizer<DBManager, DBManager>
{

    /**
     * Reference to the logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PermissionLoader.class);

    /**
     * Path to function files in bundles.
     */
    private static final String FUNCTIONS = "OSGI-INF/policy/functions/";

    /**
     * Path to identity groups files in bundles.
     */
    private static final String IDENTITIES_GROUPS = "OSGI-INF/policy/groups/";

    /**
     * Path to identity files in bundles.
     */
    private static final String IDENTITIES_IDS = "OSGI-INF/policy/ids/";

    /**
     * Path to policy files in bundles.
     */
    private static final String POLICY = "OSGI-INF/policy/policy.properties";

    /**
     * An empty update list.
     */
    static final List<EncodedData> EMPTY = new ArrayList<EncodedData>();

    /**
     * PolicyAdmin to be used for assoc persistence.
     */
    final PolicyAdmin policyAdmin;

    /**
     * Tracks bundles for assoc files.
     */
    final BundleTracker<List<EncodedData>> bundleTracker;

    /**
     * List of bundles to reprocess policy files in.
     */
    private List<Bundle> reprocess = new ArrayList<Bundle>();

    /**
     * synchronization object for reprocess.
     */
    private Object reprocessSynch = new Object();

    /**
     * Permission for Admin action.
     */
    static final AdminPermission PERM = new AdminPermission();

    /**
     * Bundle context.
     */
    private BundleContext context = null;

    /**
     * DBManager reference.
     */
    private ServiceReference<DBManager> dbManRef = null;

    /**
     * DB handle.
     */
    private DB db = null;

    /**
     * DBManager service.
     */
    private DBManager dbMan = null;

    /**
     * Tracker for DBManager service.
     */
    private ServiceTracker<DBManager, DBManager> tracker = null;

    /**
     * Name of the custom DB requested from DBManager; the same name is passed when releasing it in
     * close and removedService.
     */
    private static final String DB_NAME = "permissionloader";

    /**
     * Second key segment under a bundle-id node holding the serialized list of entries that
     * addingBundle created; the per-type lists written by load sit beside it under the keys "0",
     * "1" and "2".
     */
    private static final String POLICY_KEY = "POLICY";

    /**
     * Second key segment holding the bundle's last-modified time; a cached list is used only when
     * this stored value equals the bundle's current getLastModified().
     */
    private static final String LAST_MOD_KEY = "LM";

    /**
     * Create a new PermissionLoader for the provided PolicyAdmin instance.
     *
     * @param context The context.
     * @param policyAdmin The PolicyAdmin instance to load.
     */
    public PermissionLoader(BundleContext context, PolicyAdmin policyAdmin)
    {
        this.context = context;
        this.policyAdmin = policyAdmin;
        // The DBManager tracker is opened before the bundle tracker, so a DBManager already
        // registered is bound through addingService during open, and the first addingBundle calls
        // can already use the DB cache.
        tracker = new ServiceTracker<DBManager, DBManager>(context, DBManager.class, this);
        tracker.open();
        // The mask ~Bundle.UNINSTALLED tracks bundles in every state except UNINSTALLED; opening
        // the tracker calls addingBundle for each such bundle already installed.
        bundleTracker = new BundleTracker<List<EncodedData>>(context, ~Bundle.UNINSTALLED, this);
        bundleTracker.open();
    }

    /**
     * Closes this tracker instance.
     */
    public void close()
    {
        // Closing the service tracker runs removedService for the tracked DBManager, which saves
        // and releases the DB; the guarded unget below only acts if dbMan is still set afterwards.
        tracker.close();
        if (null != dbMan) {
            try {
                dbMan.ungetCustomDB(DB_NAME);
            } catch (IOException ex) {
                // do nothing
            }
        }
        bundleTracker.close();
    }

    @Override
    public void removedBundle(Bundle bundle, BundleEvent event, List<EncodedData> object)
    {
        // Only drops the bundle from the pending reprocess queue; the entries it created stay in
        // PolicyAdmin and its DB subtree is kept.
        synchronized (reprocessSynch) {
            reprocess.remove(bundle);
        }
    }

    /**
     * Removes the stored entries of the bundle. It clears the bundle's whole DB subtree and then
     * deletes each entry from PolicyAdmin,
     * logging failures per entry so the rest still get deleted.
     */
    void removedBundle0(Bundle bundle, BundleEvent event, List<EncodedData> object)
    {
        // The key with only the bundle id addresses the parent node of the LM, POLICY and per-type
        // keys, so all cached data of the bundle goes at once; a DB failure is ignored and the
        // PolicyAdmin deletions below still run.
        String[] toRemove = new String[]{Long.toString(bundle.getBundleId())};
        if (null != db) {
            try {
                db.delete(toRemove);
            } catch (IOException ex) {

            }
        }
        for (EncodedData data : object) {
            try {
                data.delete(policyAdmin);
            }
            catch (PolicyException e) {
                LOG.error("Error deleting policy entry {}", data, e);
            }
        }
    }

    @Override
    public List<EncodedData> addingBundle(Bundle bundle, BundleEvent event)
    {
        // Returning null tells the BundleTracker not to track this bundle. Every other path
        // returns a non-null list, possibly empty, so bundles without policy are still tracked and
        // later receive modifiedBundle calls.
        if (bundle.getState() == Bundle.UNINSTALLED) {
            return null;
        }
        ExternalizableEncodedDataList ret = new ExternalizableEncodedDataList(new LinkedList<EncodedData>());
        String[] dbKey = null;
        long lastMod = bundle.getLastModified();
        // Local copy of the field: removedService may null this.db from another thread, and
        // holding one value keeps dbKey set whenever db is non-null further down.
        DB db = this.db;
        boolean wasModified = false;
        boolean isDbNodeBroken = false;
        if (db != null) {
            dbKey = new String[] {Long.toString(bundle.getBundleId()), LAST_MOD_KEY};
            try {
                DBNode node = db.getNode(dbKey);
                // Cache hit path: the LM node must be of type code 8 with a long value equal to
                // the bundle's current last-modified time; only then is the POLICY node of type
                // code 20 deserialized into ret.
                if (node.isValid() && node.getType() == 8) {
                    if (lastMod == node.getLongValue()) {
                        dbKey[1] = POLICY_KEY;
                        node = db.getNode(dbKey);
                        if (node.isValid() && node.getType() == 20) {
                            node.getValue(ret);
                        }
                        // Counts the children of the bundle-id node; one or fewer children, or a
                        // null first child making next() throw, marks the cached data as broken so
                        // everything is read from the bundle again.
                        node = db.getNode(new String[]{dbKey[0]});
                        int childrenCount = 0;
                        node = node.firstChild();
                        do {
                            childrenCount++;
                            node = node.next();
                        } while (node != null);
                        if (childrenCount <= 1) {
                            isDbNodeBroken = true;
                        }
                    }
                }
                // Set whenever the lookup finishes without an exception, whether or not the cache
                // matched; load then skips its own per-type cache reads and reads the bundle files
                // directly.
                wasModified = true;
            }
            catch (Exception ex) {
                // Any exception from the DB lookup or the child count sends the bundle down the
                // full reload path.
                isDbNodeBroken = true;
            }
        }
        // Reload when the cache was unusable or gave no entries. Example: a bundle seen for the
        // first time has no LM node, ret stays empty and its files are read; on a later start with
        // the same last-modified time and a non-empty POLICY list this block is skipped and the
        // cached list is returned without calling PolicyAdmin.
        if (isDbNodeBroken || (ret.getData().size() == 0)) {
            List<EncodedData> functions = load(bundle, 0, FUNCTIONS, wasModified);
            List<EncodedData> groups = load(bundle, 1, IDENTITIES_GROUPS, wasModified);
            List<EncodedData> users = load(bundle, 2, IDENTITIES_IDS, wasModified);
            Properties policyProperties = new Properties();
            // policy.properties is optional; a read error is logged and leaves the properties
            // partly or fully empty.
            URL policy = bundle.getEntry(POLICY);
            if (null != policy) {
                InputStream is = null;
                try {
                    is = policy.openStream();
                    policyProperties.load(is);
                }
                catch (IOException e) {
                    LOG.error("Error reading policy file from bundle {}", bundle, e);
                }
                finally {
                    if (null != is) {
                        IOUtils.closeQuietly(is);
                    }
                }
            }
            List<EncodedData> toCast = null;
            // process runs only when the bundle supplied something and holds AdminPermission;
            // otherwise ret keeps whatever the cache lookup put into it.
            if ((functions.size() > 0) || (groups.size() > 0) || (users.size() > 0) || (policyProperties.size() > 0)) {
                if (bundle.hasPermission(PERM)) {
                    toCast = process(functions, groups, users, policyProperties, bundle);
                } else {
                    LOG.warn("Bundle {} has no permissions to provide policy", bundle);
                }
            }
            if (null != toCast) {
                ret = new ExternalizableEncodedDataList(toCast);
            }
            if (null != db) {
                try {
                    // The LM stamp is stored only for a positive last-modified time and the POLICY
                    // list only when non-empty, so a bundle with no entries leaves no POLICY node
                    // and is read again on each add.
                    if (lastMod > 0) {
                        dbKey[1] = LAST_MOD_KEY;
                        db.setValue(dbKey, lastMod);
                    }
                    if (ret.getData().size() > 0) {
                        dbKey[1] = POLICY_KEY;
                        db.setValue(dbKey, ret, (byte) 20);
                    }
                    // Save errors are ignored; the entries are still returned and only the cache
                    // is lost.
                    db.save();
                } catch (IOException ex) {
                    // do nothing
                }
            }
        }
        return ret.getData();
    }

    @Override
    public void modifiedBundle(Bundle bundle, BundleEvent event, List<EncodedData> object)
    {
        if (bundle.getState() == Bundle.UNINSTALLED) {
            return;
        }
        // Only UPDATED events trigger a reload; other state changes leave the entries in place.
        // Old entries and the bundle's DB subtree are removed first, so addingBundle reads the new
        // content from the bundle.
        if (event.getType() == BundleEvent.UPDATED) {
            if (object.size() > 0) {
                removedBundle0(bundle, event, object);
            }
            addingBundle(bundle, event);
        }
    }

    /**
     * Reprocesses bundle that have failed to create policy due to missing type.
     */
    public void reprocess()
    {
        List<Bundle> tmp = null;
        // The queue is swapped for a fresh list under the lock so addingBundle runs outside it;
        // bundles that fail again are queued into the new list by process.
        synchronized (reprocessSynch) {
            tmp = reprocess;
            reprocess = new ArrayList<Bundle>();
        }
        for (Bundle b : tmp) {
            addingBundle(b, null);
        }
    }

    /**
     * Processes policy file.
     *
     * @param policyProperties The policy properties in this file.
     * @param source The source for which this file is loaded.
     * @param missingTypes A list of missing types.
     */
    private void processPolicy(Properties policyProperties, Object source, List<String> missingTypes)
    {
        // Each key has the form id@type, split at the first '@', and each value is a
        // comma-separated list of encoded elements. Example: key "admin@group" with value
        // "!read@fn,+write@fn" looks up identity admin of type group and sets two elements on it.
        for (Map.Entry<Object, Object> entry : policyProperties.entrySet()) {
            String key = (String) entry.getKey();
            String identityType = null;
            String identityId = null;
            Identity identity = null;
            int idx = key.indexOf('@');
            if (-1 != idx) {
                identityId = key.substring(0, idx);
                identityType = key.substring(idx + 1);

                // Types that failed to be created in process are skipped without logging; for a
                // bundle source that bundle is already queued for reprocess.
                if (missingTypes.contains(identityType)) {
                    continue;
                }

                try {
                    identity = policyAdmin.getIdentity(identityId, identityType);
                } catch (PolicyException e) {
                    LOG.error("Error processing policy file {}! Cannot get identity {}!", source, key, e);
                    continue;
                }
                if (null == identity) {
                    LOG.error("Error processing policy file {}! Identity {} not found!", source, key);
                    continue;
                }
                // Elements whose function is unknown are dropped because decode returns null, and
                // updatePolicy is still called with the rest, even with an empty list. Tokens are
                // not trimmed, so "a@b, c@d" gives a second token starting with a space that
                // becomes part of the function id.
                List<PolicyElement> policyElements = new ArrayList<PolicyElement>();
                StringTokenizer tok = new StringTokenizer((String) entry.getValue(), ",");
                try {
                    // process all policy elements for this identity
                    while (tok.hasMoreTokens()) {
                        PolicyElement element = decode(tok.nextToken());
                        if (null != element) {
                            policyElements.add(element);
                        }
                    }
                    policyAdmin.updatePolicy(identity, policyElements);
                } catch (PolicyException e) {
                    LOG.error("Failed to update policy for identity {}", identity, e);
                    continue;
                }
            } else {
                LOG.error("Error processing policy file {}! Invalid encoded identity {}", source, key);
            }
        }
    }

    /**
     * Decodes an encoded PolicyElement of the form [!][*][+]id@type.
     *
     * @param encoded The encoded to decode.
     * @return The decoded element, or null if the function is not found.
     * @throws PolicyException If the function lookup fails.
     */
    private PolicyElement decode(String encoded)
        throws PolicyException
    {
        String functionId = null;
        String functionType = null;
        boolean accessDecision = true;
        boolean mutable = false;
        boolean memberMutable = false;

        char[] chars = encoded.toCharArray();
        // State 0 reads the leading flags, state 1 starts at the first other character and reads
        // the function id, state 2 follows the first '@'. Flag characters after state 0 change no
        // flag and stay in the id or type text.
        int state = 0;
        int start = 0;
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '!':
                    if (state == 0) {
                        accessDecision = false;
                    }
                    break;
                case '*':
                    if (state == 0) {
                        memberMutable = true;
                    }
                    break;
                case '+':
                    if (state == 0) {
                        mutable = true;
                    }
                break;
                // Example: "!*+read@fn" sets accessDecision false, memberMutable and mutable true,
                // functionId "read" and functionType "fn".
                case '@':
                    if (state == 1) {
                        functionId = encoded.substring(start, i);
                        start = i + 1;
                        state = 2;
                    }
                    break;
                default:
                    if (state == 0) {
                        state = 1;
                        start = i;
                    }
                break;
            }
        }
        // Without an '@' the id stays null and all text after the flags becomes the type, so
        // "+read" asks for a function with id null and type "read".
        functionType = encoded.substring(start);
        Function function = policyAdmin.getFunction(functionId, functionType);
        return null == function ? null : new PolicyElement(function, accessDecision, mutable, memberMutable);
    }

    /**
     * Loads policy elements from a bundle.
     *
     * @param bundle The bundle to load.
     * @param dataType The data type.
     * @param prefix The path prefix to use.
     * @param wasModified Whether the stored data should be skipped.
     * @return The loaded entries.
     */
    private List<EncodedData> load(Bundle bundle, int dataType, String prefix, boolean wasModified)
    {
        ExternalizableEncodedDataList ret = new ExternalizableEncodedDataList(new LinkedList<EncodedData>());
        String[] dbKey = null;
        long lastMod = bundle.getLastModified();
        DB db = this.db;
        boolean isDbNodeBroken = false;
        // With wasModified true, or without a DB, the per-type cache under the bundle id and the
        // data type number is not read. Otherwise the same LM match and child-count check as in
        // addingBundle decide whether the cached list is used.
        if (null != db && !wasModified) {
            dbKey = new String[] {Long.toString(bundle.getBundleId()), LAST_MOD_KEY};
            try {
                DBNode node = db.getNode(dbKey);
                if (node.isValid() && node.getType() == 8) {
                    if (lastMod == node.getLongValue()) {
                        dbKey[1] = Integer.toString(dataType);
                        node = db.getNode(dbKey);
                        if (node.isValid() && node.getType() == 20) {
                            node.getValue(ret);
                        }
                        node = db.getNode(new String[]{dbKey[0]});
                        int childrenCount = 0;
                        node = node.firstChild();
                        do {
                            childrenCount++;
                            node = node.next();
                        } while (node != null);
                        if (childrenCount <= 1) {
                            isDbNodeBroken = true;
                        }
                    }
                }
            }
            catch (Exception ex) {
                isDbNodeBroken = true;
            }
        }
        if (isDbNodeBroken || (ret.getData().size() == 0)) {
            // getEntryPaths can return null when the directory is absent, which the loop condition
            // covers.
            Enumeration<String> entries = bundle.getEntryPaths(prefix);
            while ((null != entries) && (entries.hasMoreElements())) {
                URL url = bundle.getEntry(entries.nextElement());
                if (url != null) {
                    String file = url.getFile();
                    if (file != null) {
                        // The id drops the prefix plus one more leading character of the URL path;
                        // for a path "/OSGI-INF/policy/functions/read" it yields "read". It is
                        // used only when the file itself supplies no id.
                        String id = file.substring(prefix.length() + 1);
                        InputStream is = null;
                        try {
                            is = url.openStream();
                            EncodedData entry = new EncodedData(is, dataType);
                            if (entry.id == null) {
                                entry.id = id;
                            }
                            // Invalid entries are logged and left out of the result and the cache.
                            if (entry.isValid()) {
                                ret.getData().add(entry);
                            } else {
                                LOG.error("Error parsing function/identity file {} from {}", url.getFile(), bundle);
                            }
                        }
                        catch (IOException e) {
                            LOG.error("Error reading function/identity file {} from {}", url.getFile(), bundle, e);
                        }
                        finally {
                            IOUtils.closeQuietly(is);
                        }
                    } else {
                        LOG.error("Unexpected null value of file name.");
                    }
                } else {
                    LOG.error("Unexpected null value of bundle entry path.");
                }
            }
    
            try {
                // Only a non-empty list is cached; dbKey is built here when the cache read was
                // skipped, and save errors are ignored so the entries are still returned.
                if (null != db && ret.getData().size() > 0) {
                    if (null == dbKey) {
                        dbKey = new String[] {Long.toString(bundle.getBundleId()), null};
                    }
                    dbKey[1] = Integer.toString(dataType);
                    db.setValue(dbKey, ret, (byte) 20);
                    db.save();
                }
            } catch (IOException ex) {
                // do nothing
            }
        }
        return ret.getData();
    }

    /**
     * Loads policy file from external zipped stream.
     *
     * @param zip The stream to load.
     * @throws IOException If reading the stream fails.
     */
    public void load(ZipInputStream zip)
        throws IOException
    {
        // Collects entries by path prefix from the whole stream first, then runs process once with
        // a string source, so entries failing on a missing type are not queued for reprocess
        // because the source is not a Bundle.
        List<EncodedData> functions = new LinkedList<EncodedData>();
        List<EncodedData> groups = new LinkedList<EncodedData>();
        List<EncodedData> users = new LinkedList<EncodedData>();
        Properties policyProperties = new Properties();
        String source = "external file";
        try {
            ZipEntry entry;
            while (null != (entry = zip.getNextEntry())) {
                String name = entry.getName();
                // A leading slash is stripped so names such as
                // "/OSGI-INF/policy/policy.properties" match the prefixes and the policy path.
                if (name.startsWith("/")) {
                    name = name.substring(1);
                }
                if (name.startsWith(FUNCTIONS)) {
                    EncodedData data = load(name, zip, 0, FUNCTIONS, source);
                    if (null != data) {
                        functions.add(data);
                    }
                }
                else if (name.startsWith(IDENTITIES_IDS)) {
                    EncodedData data = load(name, zip, 2, IDENTITIES_IDS, source);
                    if (null != data) {
                        users.add(data);
                    }
                }
                else if (name.startsWith(IDENTITIES_GROUPS)) {
                    // Group files here are loaded with dataType 1, the same as bundle loading
                    // uses for groups.
                    EncodedData data = load(name, zip, 1, IDENTITIES_GROUPS, source);
                    if (null != data) {
                        groups.add(data);
                    }
                }
                else if (name.equals(POLICY)) {
                    // Properties.load reads until the stream reports end of data, which for a
                    // ZipInputStream is the end of the current entry.
                    policyProperties.load(zip);
                }
                zip.closeEntry();
            }
        } finally {
            // The stream is closed even when reading fails, and process is then never reached.
            IOUtils.closeQuietly(zip);
        }
        process(functions, groups, users, policyProperties, source);
    }

    /**
     * Loads an encoded data entry.
     *
     * @param name The entry name.
     * @param is The InputStream to use.
     * @param dataType The data type.
     * @param prefix The path prefix.
     * @param source The source for this entry.
     * @return A new EncodedData, or null on error.
     */
    private EncodedData load(String name, InputStream is, int dataType, String prefix, Object source)
    {
        // The prefix already ends with '/', so the id is the rest of the name after the prefix.
        // For example "OSGI-INF/policy/ids/abc" yields "abc".
        String id = name.substring(prefix.length());
        try {
            // Reads the current zip entry through the shared stream; an id supplied by the file
            // takes precedence over the name-derived one, and on a parse or read failure null is
            // returned so the caller skips the entry.
            EncodedData entry = new EncodedData(is, dataType);
            if (entry.id == null) {
                entry.id = id;
            }
            if (entry.isValid()) {
                return entry;
            } else {
                LOG.error("Error parsing function/identity file {} from {}", name, source);
            }
        }
        catch (IOException e) {
            LOG.error("Error reading function/identity file {} from {}", name, source, e);
        }
        return null;
    }

    /**
     * Processes loaded data.
     *
     * @param functions Loaded functions.
     * @param groups Loaded groups.
     * @param users Loaded users.
     * @param policyProperties The policy itself.
     * @param source The data source.
     * @return The successfully created entries.
     */
    private List<EncodedData> process(List<EncodedData> functions, List<EncodedData> groups, List<EncodedData> users,
                                    Properties policyProperties, Object source)
    {
        // Functions come first, then groups, then users, so creation follows that order; policy is
        // applied only after all of them, letting processPolicy and decode look up identities and
        // functions created from the same source.
        List<EncodedData> assoc = new ArrayList<EncodedData>();
        assoc.addAll(functions);
        assoc.addAll(groups);
        assoc.addAll(users);

        List<String> missingTypes = new ArrayList<String>();
        boolean reprocess_check = true;
        Iterator<EncodedData> i = assoc.iterator();
        while (i.hasNext()) {
            EncodedData data = i.next();
            try {
                if (data == null) {
                    continue;
                }
                // An entry without encoded content clears the bundle's DB subtree and runs
                // addingBundle again to reload from the bundle files; create is still attempted on
                // this entry afterwards, and the cast requires the source to be a Bundle.
                if (data.encoded == null) {
                    Bundle bundle = (Bundle) source;
                    String[] toRemove = new String[]{Long.toString(bundle.getBundleId())};
                    if (null != db) {
                        try {
                            db.delete(toRemove);
                        } catch (IOException ex) {
            
                        }
                    }
                    addingBundle(bundle, null);
                }
                data.create(policyAdmin);
            } catch (PolicyException e) {
                // A failed entry is removed from the returned list, so removedBundle0 will not try
                // to delete it later. Error code 1 records the entry's type as missing and queues
                // a Bundle source once per call for reprocess; other codes are only logged.
                i.remove();
                if (e.getErrorCode() == 1) {
                    if (!missingTypes.contains(data.type)) {
                        missingTypes.add(data.type);
                    }
                    if (reprocess_check && (source instanceof Bundle)) {
                        synchronized (reprocessSynch) {
                            reprocess.add((Bundle) source);
                            reprocess_check = false;
                        }
                    }
                } else {
                    LOG.error("Error creating policy entry {} from bundle {}", data, source, e);
                }
            }
        }

        // The missing types let processPolicy skip identities whose type could not be created
        // here.
        processPolicy(policyProperties, source, missingTypes);

        return assoc;
    }

    @Override
    public DBManager addingService(ServiceReference<DBManager> reference)
    {
        DBManager service = context.getService(reference);
        // Only the first DBManager binds the DB; later ones are still returned so the tracker
        // holds them and removedService ungets them. If getCustomDB fails, db stays null and
        // loading runs without the cache.
        if (null == dbManRef) {
            dbManRef = reference;
            dbMan = service;
            try {
                db = dbMan.getCustomDB(DB_NAME);
            } catch (IOException ex) {
                // do nothing
            }
        }
        return service;
    }

    @Override
    public void modifiedService(ServiceReference<DBManager> reference, DBManager service)
    {
        // ignore
    }

    @Override
    public void removedService(ServiceReference<DBManager> reference, DBManager service)
    {
        // Only the bound DBManager is released: the DB is saved, the custom DB returned and the
        // fields cleared, so the next addingService call can bind a new one. ungetService runs for
        // every reference to balance the getService in addingService.
        if (dbManRef == reference) {
            if (null != db) {
                db.save();
            }
            try {
                dbMan.ungetCustomDB(DB_NAME);
            } catch (IOException ex) {
                // do nothing
            }
            dbManRef = null;
            dbMan = null;
            db = null;
        }
        context.ungetService(reference);
    }
}
