/*
 * Keeps a cache of bundle infos and turns OSGi bundle events into state changes. A bundle's
 * manifest headers become a BundleInfo listing parsable files, and each file is opened and parsed
 * into items keyed by UID. Clashes between bundles, between files and between items are settled by
 * pluggable resolvers. The public add, update, remove and start methods all funnel into addInner,
 * updateInner and removeInner, which mutate the shared bundleInfos set and record added items,
 * removed UIDs and changed infos in a StateChangeBuilder. The instance also acts as its own
 * persister, file resolver and stream opener when the builder supplies none, and after stop the
 * event methods log and return null.
 */
package com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleHandler;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.CustomItemResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileResolver;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.HeaderMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ManifestMetadataFactory;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.MetadataBuilder;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.MetadataException;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ResolutionStatus;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.StateChange;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.StreamOpener;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Logger;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Parser;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Build the bundle handling service.
 */
public class BundleHandlerFactory<U, T> implements BundleHandler<U, T>, Persister<U>, FileResolver, StreamOpener {
    /**
     * These operation names are used only in the debug message written when a call arrives after
     * stop.
     */
    private static final String REMOVE = "remove";
    private static final String ADD = "add";
    private static final String UPDATE = "update";
    private static final String NOT_STARTED_MESSAGE = "Handler is not started.";
    private final ManifestMetadataFactory headerFactory;
    private final Parser<Map<U, T>> parser;
    private final Logger log; 
    private final Persister<U> persister;
    private final BundleResolver bundleResolver;
    private final FileResolver fileResolver;
    private final CustomItemResolver<U, T> itemResolver;
    private final StreamOpener streamOpener;
    /**
     * When true, an update whose new info equals the cached one and keeps the same bundle ID is
     * still reparsed; see shouldHandleUpdate.
     */
    private final boolean shouldParseOnUpdate;
    /**
     * The live cache: every add, update, remove and start path reads and mutates this set in
     * place, and getInfoContainingUID searches it.
     */
    private final Set<BundleInfo<U>> bundleInfos;
    /**
     * Set by stop; nothing in this class sets it back to false, and start neither checks nor
     * clears it.
     */
    private boolean isStopped;
    
    
    /**
     * Construct the {@link BundleHandler} with the given parameters.
     * 
     * @param builder the {@link BundleHandlerBuilder} which is used for building the {@link BundleHandler}.
     */
    BundleHandlerFactory(final BundleHandlerBuilder<U, T> builder) {
        this.headerFactory = builder.getMetadataFactory();
        this.parser = builder.getParser();
        this.log = builder.getLogger();
        Persister<U> builderPersister = builder.getPersister();
        // The persister, the file resolver and the stream opener each fall back to this instance
        // when the builder leaves them null, so the default methods near the end of the class
        // apply only in that case.
        this.persister = builderPersister == null ? this : builderPersister;
        this.bundleResolver = builder.getBundleResolver();
        FileResolver builderFileResolver = builder.getFileResolver();
        this.fileResolver = builderFileResolver == null ? this : builderFileResolver;
        this.itemResolver = builder.getItemResolver();
        StreamOpener builderStreamOpener = builder.getStreamOpener();
        this.streamOpener = builderStreamOpener == null ? this : builderStreamOpener;
        this.shouldParseOnUpdate = builder.shouldParse();
        // load reads persister and bundleResolver, so it must run after both are assigned.
        this.bundleInfos = load();
        this.isStopped = false;
    }

    
    /*
     * Loads the previously stored bundle informations.
     */
    private Set<BundleInfo<U>> load() {
        // Without a bundle resolver the persisted set is used as it is, so several infos may share
        // a symbolic name.
        if (bundleResolver == null) {
            return persister.loadBundleInfos();
        }
        Set<BundleInfo<U>> loaded = persister.loadBundleInfos();
        Set<BundleInfo<U>> retval = new HashSet<BundleInfo<U>>(loaded.size());
        for (BundleInfo<U> load : loaded) {
            resolveLoadingBundles(load, retval);
        }
        return retval;
    }

    
    /**
     * Adds added to current unless an info with the same symbolic name is already there. In that
     * case the resolver compares the two versions: NEWLY_ADDED replaces the earlier info, CACHED
     * keeps it and drops added, and any other status keeps both.
     */
    private void resolveLoadingBundles(final BundleInfo<U> added, final Set<BundleInfo<U>> current) {
        String symbolicName = added.getSymbolicName();
        BundleInfo<U> cached = BundleHandlerUtility.getBundleInfoWithSymbolicName(symbolicName, current);   
        if (cached != null) {
            ResolutionStatus status = bundleResolver.resolve(cached.getVersion(), added.getVersion()); 
            switch (status) {
                case NEWLY_ADDED :
                    current.remove(cached);
                    break;
                case CACHED :
                    return;
                default : // do nothing
            }
        }
        current.add(added);
    }
 
    
    /**
     * Returns null when stopped, when the manifest is missing or the header factory yields
     * nothing, or when no item changed. A null bundle on a running handler throws
     * IllegalArgumentException.
     */
    @Override
    public StateChange<U, T> add(final Bundle bundle) throws MetadataException {
        if (isNotValid(bundle, ADD)) {
            return null;
        }
        if (log.hasDebug()) {
            log.logDebug("Bundle " + getBundleID(bundle) + " was added");
        }
        Set<HeaderMetadata> headerMetadata = getManifestHeader(bundle);
        if (headerMetadata == null) {
            if (log.hasDebug()) {
                log.logDebug("No parsing is done for bundle " + getBundleID(bundle));
            }
            return null;
        }
        BundleInfo<U> addedBundleInfo = BundleInfoImpl.create(headerMetadata, bundle);
        StateChangeBuilder<U, T> changeBuilder = new StateChangeBuilder<U, T>(new ItemsStateChangeBuilder<U, T>(), new BundleInfosStateChangeBuilder<U>());
        addInner(addedBundleInfo, bundle, changeBuilder);
        // Only item changes decide the result, so a bundle that was cached but produced no items
        // or removals gives null and its new info is not reported.
        return changeBuilder.getItemsStateChangeBuilder().isEmpty() ? null : changeBuilder.build();
    }


    /*
     * Inner add. Should not be called directly.
     */
    private void addInner(final BundleInfo<U> addedInfo, final Bundle bundle, final StateChangeBuilder<U, T> changeBuilder) {
        boolean shouldHandle = resolveBundle(addedInfo, changeBuilder);
        if (shouldHandle) {
            // cachedFiles is gathered before addedInfo joins the cache, which keeps the bundle's
            // own files out of the cross-bundle comparison; clashes inside the bundle are already
            // settled while parsing.
            List<ParsableFile<U>> cachedFiles = BundleHandlerUtility.getAllFilesFromBundles(bundleInfos);
            handleNewlyAddedFiles(bundle, addedInfo.getFiles(), cachedFiles, changeBuilder);
            // An IllegalStateException from parseFiles skips this line, so a stop during parsing
            // leaves the info uncached.
            bundleInfos.add(addedInfo);
            changeBuilder.getBundleInfosStateChangeBuilder().addedBundleInfo(addedInfo);
        }
    }


    /*
     * Checks for null bundle and for the state of the bundle handler.
     */
    private boolean isNotValid(final Bundle bundle, final String methodName) {
        // The stopped check comes first, so a null bundle after stop returns quietly instead of
        // throwing.
        if (isStopped) {
            if (log.hasDebug()) {
                log.logDebug("Cannot execute method " + methodName + ". " + NOT_STARTED_MESSAGE);
            }
            return true;
        } else if (bundle == null) {
            throw new IllegalArgumentException("The given bundle cannot be null");
        } 
        return false;
    }


    /*
     * Retrieves the manifest of the bundle and translates it into a Metadata
     */
    private Set<HeaderMetadata> getManifestHeader(final Bundle bundle) throws MetadataException {
        @SuppressWarnings("unchecked")
        Dictionary<String, String> manifest = bundle.getHeaders();
        if (manifest == null) {
            log.logWarning("Manifest was not available. No metadata could be extracted");
            return null;
        }
        // A null result is treated by add and update as "do not parse this bundle".
        return headerFactory.<String>create(manifest);
    }
    

    /*
     * Gets the name of the bundle with its version.
     */
    private static String getBundleID(final Bundle bundle) {
        return bundle.getSymbolicName() + " : " + bundle.getVersion();
    }


    private static String getBundleInfoID(final BundleInfo<?> bundleInfo) {
        return bundleInfo.getSymbolicName() + " : " + bundleInfo.getVersion();
    }


    /*
     * Resolves a bundle and returns true if it is newly added. If it was previously added returns false. 
     */
    private boolean resolveBundle(final BundleInfo<U> newlyAddedBundle, final StateChangeBuilder<U, T> changeBuilder) {
        // Without a bundle resolver a bundle is handled only if no equal info is cached; with one,
        // a cached info with the same symbolic name is compared by version.
        if (bundleResolver == null) {
            return resolveBundleDefault(newlyAddedBundle);
        }
        return customBundleResolution(newlyAddedBundle, changeBuilder.getItemsStateChangeBuilder());
    }

    /*
     * Default bundle resolution that checks for equality of the newly added and the cached bundle.
     */
    private boolean resolveBundleDefault(final BundleInfo<U> newlyAddedBundle) {
        if (log.hasDebug()) {
            log.logDebug("Using default bundle resolution");
        }
        // Relies on BundleInfo equality; an equal cached info means nothing is parsed again.
        if (bundleInfos.contains(newlyAddedBundle)) {
            if (log.hasDebug()) {
                log.logDebug("Bundle " + newlyAddedBundle + " was already parsed");
            }
            return false;
        }
        return true;
    }


    /*
     * Custom bundle resolution for a bundle.
     */
    private boolean customBundleResolution(final BundleInfo<U> newlyAddedBundle, final ItemsStateChangeBuilder<U, T> itemsChangeStateBuilder) {
        String newBundlesSymbolicName = newlyAddedBundle.getSymbolicName();
        BundleInfo<U> presentInCache = BundleHandlerUtility.getBundleInfoWithSymbolicName(newBundlesSymbolicName, bundleInfos);
        if (presentInCache == null) {
            if (log.hasDebug()) {
                log.logDebug("No cache for " + getBundleInfoID(newlyAddedBundle));
            }
            return true;
        }
        // Example: cached name at 1.0 and new name at 2.0. If the resolver returns NEWLY_ADDED,
        // the old info leaves the cache and all its UIDs are reported removed before the new files
        // are parsed.
        ResolutionStatus resolution = bundleResolver.resolve(presentInCache.getVersion(), newlyAddedBundle.getVersion());
        if (log.hasDebug()) {
            log.logDebug("Resolution for " + getBundleInfoID(presentInCache) + " and " + getBundleInfoID(newlyAddedBundle) + " is:");
        }
        switch (resolution) {
            case NEWLY_ADDED :
                if (log.hasDebug()) {
                    log.logDebug(newlyAddedBundle.toString());
                }
                bundleInfos.remove(presentInCache);
                itemsChangeStateBuilder.putRemovedUIDs(BundleHandlerUtility.getAllUIDsFromBundle(presentInCache));
                return true;
            case CACHED :
                if (log.hasDebug()) {
                    log.logDebug(presentInCache.toString());
                }
                return false;
            // Any other status behaves like CACHED, only without logging: the bundle is not
            // handled.
            default :
                // do nothing
        }
        return false;
    }
    
    
    /*
     * Parses the newly added files and stores them. Also deletes un-used uids.
     */
    private void handleNewlyAddedFiles(final Bundle bundle, final Set<ParsableFile<U>> addedFiles, final List<ParsableFile<U>> cached, final StateChangeBuilder<U, T> stateChangeBuilder) {
        ItemsStateChangeBuilder<U, T> itemsStateChangeBuilder = stateChangeBuilder.getItemsStateChangeBuilder();
        // parseFiles has already settled UID clashes between files of this bundle; the loop below
        // settles clashes with files of the other cached bundles.
        Map<U, T> newlyAdded = parseFiles(bundle, addedFiles, stateChangeBuilder);
        Map<U, ResolutionStatus> resolutionStatuses = new HashMap<U, ResolutionStatus>(16, 0.75f);
        for (Entry<U, T> newItem : newlyAdded.entrySet()) {
            U uid = newItem.getKey();
            ParsableFile<U> cachedFile = BundleHandlerUtility.getFileContainingUID(uid, cached);
            // A UID found in no cached file is simply new and stays in newlyAdded without
            // resolution.
            if (cachedFile == null) {
                continue;
            }
            // Finds the file of this bundle that kept the UID during parsing, since parseFiles
            // recorded each file's UIDs.
            ParsableFile<U> addedFile = BundleHandlerUtility.getFileContainingUID(uid, addedFiles);
            ResolutionStatus status = itemResolver.resolve(uid, cachedFile.getMetadata(), newItem.getValue(), addedFile.getMetadata());
            resolutionStatuses.put(uid, status);
        }
        // shouldRemove is true because the cached item was already published, so replacing it must
        // report its UID as removed.
        List<U> removedFromParsedItems = handleResolutionStatuses(resolutionStatuses, cached, addedFiles, stateChangeBuilder, true);
        removeFromParsed(newlyAdded, removedFromParsedItems);
        itemsStateChangeBuilder.addedItems(newlyAdded);
    }


    /*
     * Parses the stream and store it in a common map view.
     */
    private Map<U, T> parseFiles(final Bundle bundle, final Set<ParsableFile<U>> addedFiles, final StateChangeBuilder<U, T> stateChangeBuilder) {
        Map<U, T> allItems = new HashMap<U, T>(16, 0.75f);
        for (ParsableFile<U> newlyParsed : addedFiles) {
            // Checked before each file, so a stop between files aborts the whole add or update
            // with IllegalStateException instead of returning partial items.
            if (isStopped) {
                String logMessage = "The Bundle Handler is stopped. The file '" + newlyParsed.getPath() + "' from bundle with symbolic name '" + bundle.getSymbolicName() 
                    + "' and version '" + bundle.getVersion() + "' will not be parsed";
                if (log.hasDebug()) {
                    log.logDebug(logMessage);
                }
                throw new IllegalStateException(logMessage);
            }
            Map<U, T> newlyAdded = parseFile(bundle, newlyParsed);
            // A failed parse adds nothing and records no UIDs on the file; the remaining files are
            // still parsed.
            if (newlyAdded == null) {
                continue;
            }
            // UIDs are recorded on the file before resolution so that the lookups in resolveItems
            // and later steps can find their owning file; resolution may take some of them off
            // again.
            newlyParsed.addUIDs(newlyAdded.keySet());
            // Example: files A and B both define uid X, and A was parsed first, so allItems holds
            // A's value. CACHED drops X from B and from its map; NEWLY_ADDED takes X from A, and
            // putAll then overwrites A's value with B's.
            List<U> removedFromNewlyParsed = resolveItems(newlyAdded, allItems, newlyParsed, addedFiles, stateChangeBuilder);
            removeFromParsed(newlyAdded, removedFromNewlyParsed);
            allItems.putAll(newlyAdded);
        }
        return allItems;
    }


    /*
     * Handles all exceptions that occur when file is parsed.
     */
    private Map<U, T> parseFile(final Bundle bundle, final ParsableFile<U> file) {
        InputStream stream = null;
        Map<U, T> retval = null;
        try {
            String fileName = file.getPath();
            Version fileVersion = file.getMetadata().getFileVersion();
            // If openStream throws, stream stays null and closeStream skips it.
            stream = streamOpener.openStream(bundle, fileName);
            retval = parser.<String>parse(bundle, stream, fileName, fileVersion);
            if (log.hasDebug()) {
                log.logDebug("Parsed " + retval + " from " + fileName);
            }
        } catch (Exception e) {
            // Errors are logged only while the bundle is not uninstalled; the result is null
            // either way.
            if (bundle.getState() != Bundle.UNINSTALLED) {
                log.logError("Error occurred while parsing file '" + file.getPath() + "' from bundle '" + bundle.getSymbolicName() + '\'', e);
            }
        } finally {
            closeStream(stream);
        }
        return retval;
    }
    
    
    
    /*
     * Resolve the items which have the save uid that the already parsed.
     */
    private List<U> resolveItems(final Map<U, T> currentItems, final Map<U, T> allItems, final ParsableFile<U> newlyParsed, final Set<ParsableFile<U>> addedFiles, final StateChangeBuilder<U, T> stateChangeBuilder) {
        Map<U, ResolutionStatus> resolutionStatuses = new HashMap<U, ResolutionStatus>(16, 0.75f);
        // A copy, so removing the current file does not alter the caller's addedFiles.
        Set<ParsableFile<U>> earlierFiles = new HashSet<ParsableFile<U>>(addedFiles);
        earlierFiles.remove(newlyParsed);
        for (Entry<U, T> item : currentItems.entrySet()) {
            U uid = item.getKey();
            // Only UIDs already produced by an earlier file of this bundle need resolving.
            if (!allItems.containsKey(uid)) {
                continue;
            }
            // This looks up the earlier file in the same bundle that already holds the UID.
            // addUIDs has run on the current file too, so it is excluded from the lookup.
            ParsableFile<U> cachedFile = BundleHandlerUtility.getFileContainingUID(uid, earlierFiles);
            ResolutionStatus status = itemResolver.resolve(uid, cachedFile.getMetadata(), item.getValue(), newlyParsed.getMetadata());
            resolutionStatuses.put(uid, status);
        }
        // earlierFiles is the set of earlier files here. shouldRemove is false because those items
        // were never published, so no removal event is needed.
        return handleResolutionStatuses(resolutionStatuses, earlierFiles, Collections.singleton(newlyParsed), stateChangeBuilder, false);
    }

    
    /*
     * Removes all not used uids and returns all of the uids which should be removed from the newly parsed items. 
     */
    private List<U> handleResolutionStatuses(final Map<U, ResolutionStatus> resolutionStatuses, final Collection<ParsableFile<U>> cachedFiles, final Set<ParsableFile<U>> addedFiles, final StateChangeBuilder<U, T> stateChangeBuilder, final boolean shouldRemove) {
        ItemsStateChangeBuilder<U, T> itemsStateChangeBuilder = stateChangeBuilder.getItemsStateChangeBuilder();
        BundleInfosStateChangeBuilder<U> bundleInfosStateChangeBuilder = stateChangeBuilder.getBundleInfosStateChangeBuilder();
        List<U> removedFromNewlyParsed = new ArrayList<U>(resolutionStatuses.size());
        for (Entry<U, ResolutionStatus> status : resolutionStatuses.entrySet()) {
            U uid = status.getKey();
            // NEWLY_ADDED takes the UID from the cached file and keeps the new value. CACHED takes
            // it from the added file and returns it so the caller drops the new value. Any other
            // status leaves both files holding the UID and the new value in place.
            switch (status.getValue()) {
                case NEWLY_ADDED :
                    // The callers put a UID in the status map only after finding its cached file,
                    // so this lookup succeeds.
                    ParsableFile<U> cachedFile = BundleHandlerUtility.getFileContainingUID(uid, cachedFiles);
                    if (shouldRemove) {
                        itemsStateChangeBuilder.putRemovedUID(uid);
                    }
                    removeUIDFromCached(bundleInfosStateChangeBuilder, cachedFile, uid);
                    break;
                case CACHED :
                    ParsableFile<U> addedFile = BundleHandlerUtility.getFileContainingUID(uid, addedFiles);
                    addedFile.removeUID(uid);
                    removedFromNewlyParsed.add(uid);
                    break;
                default :
                    // do nothing
            }
        }
        return removedFromNewlyParsed;
    }


    /*
     * Marks the bundle info containing the uid as updated and removes the uid from the cached file.
     */
    private void removeUIDFromCached(final BundleInfosStateChangeBuilder<U> bundleInfosStateChangeBuilder, final ParsableFile<U> cachedFile, final U uid) {
        // May be null, for instance for a file of the bundle still being parsed; then only the
        // file itself changes.
        BundleInfo<U> cachedBundleInfo = BundleHandlerUtility.getBundleInfoContainingUID(uid, bundleInfos);
        if (cachedBundleInfo != null) {
            // The owning info is reported as updated in the state change because one of its files
            // lost a UID.
            bundleInfosStateChangeBuilder.updatedBundleInfo(cachedBundleInfo);
        }
        cachedFile.removeUID(uid);
    }


    /*
     * Removes all items with uids found in removedFromParsedItems.
     */
    private void removeFromParsed(final Map<U, T> newlyAdded, final List<U> removedFromParsedItems) {
        for (U removed : removedFromParsedItems) {
            newlyAdded.remove(removed);
        }
    }


    /*
     * Handles exceptions occurred while closing the stream.
     */
    private void closeStream(final InputStream stream) {
        try {
            // parseFile passes null when the stream could not be opened.
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // A close failure is only logged, so the parsed result is still returned.
            log.logError("Error occurred while closing stream", e);
        }        
    }


    @Override
    public StateChange<U, T> remove(final Bundle bundle) {
        if (isNotValid(bundle, REMOVE)) {
            return null;
        }
        StateChangeBuilder<U, T> stateChangeBuilder = new StateChangeBuilder<U, T>(new ItemsStateChangeBuilder<U, T>(), new BundleInfosStateChangeBuilder<U>());
        // A probe info built from the bundle with no header metadata, so it lists no files; it
        // serves only to find the cached info through removeBundleInfoFromSet.
        BundleInfo<U> removedInfo = BundleInfoImpl.create(CommonUtility.<HeaderMetadata> emptySet(), bundle);
        Set<U> removedUIDs = removeInner(removedInfo, stateChangeBuilder);
        // Null only when nothing cached matched. Otherwise a StateChange is built even if the
        // removed info held no UIDs, unlike add and update.
        if (removedUIDs == null) {
            return null;
        }
        stateChangeBuilder.getItemsStateChangeBuilder().putRemovedUIDs(removedUIDs);
        return stateChangeBuilder.build();
    }


    /*
     * Should not be called directly.
     */
    private Set<U> removeInner(final BundleInfo<U> removedInfo, final StateChangeBuilder<U, T> stateChangeBuilder) {
        // Shared by remove and removeAll; the matched info is taken out of the live cache here.
        BundleInfo<U> removed = BundleHandlerUtility.removeBundleInfoFromSet(removedInfo, bundleInfos);
        if (removed == null) {
            return null;
        }
        stateChangeBuilder.getBundleInfosStateChangeBuilder().removedBundleInfo(removedInfo);
        return BundleHandlerUtility.getAllUIDsFromBundle(removed);
    }
    
    
    @Override
    public StateChange<U, T> start(final List<Bundle> bundles) throws MetadataException {
        Map<BundleInfo<U>, Bundle> currentBundles = getCurrentBundles(bundles);
        // A copy, so synchronize can strike off matched entries while bundleInfos stays intact;
        // whatever is left afterwards was cached but is not among the given bundles.
        Set<BundleInfo<U>> cachedBundles = new HashSet<BundleInfo<U>>(this.bundleInfos);
        return synchronize(cachedBundles, currentBundles);
    }


    /*
     * Map all bundles to BundleInfos according to the current metadata.
     */
    private Map<BundleInfo<U>, Bundle> getCurrentBundles(final List<Bundle> bundles) throws MetadataException {
        Map<BundleInfo<U>, Bundle> retval = new HashMap<BundleInfo<U>, Bundle>(16, 0.75f);
        for (Bundle bundle : bundles) {
            // Bundles for which the header factory returns null are left out, so if they were
            // cached they end up removed.
            Set<HeaderMetadata> headers = headerFactory.<String>create(bundle.getHeaders());
            if (headers != null) {
                BundleInfoImpl<U> info = BundleInfoImpl.create(headers, bundle);
                retval.put(info, bundle);
            }
        }
        return retval;
    }


    /*
     * Synchronize the metadata for all bundles.
     */
    private StateChange<U, T> synchronize(final Set<BundleInfo<U>> cachedBundles, final Map<BundleInfo<U>, Bundle> currentBundles) {
        ItemsStateChangeBuilder<U, T> itemsStateChangeBuilder = new ItemsStateChangeBuilder<U, T>();
        BundleInfosStateChangeBuilder<U> bundleInfosStateChangeBuilder = new BundleInfosStateChangeBuilder<U>();
        StateChangeBuilder<U, T> stateChangeBuilder = new StateChangeBuilder<U, T>(itemsStateChangeBuilder, bundleInfosStateChangeBuilder);
        for (Entry<BundleInfo<U>, Bundle> entry : currentBundles.entrySet()) {
            BundleInfo<U> current = entry.getKey();
            Bundle bundle = entry.getValue();
            // A match means the bundle was known before, so it goes through update handling
            // instead of bundle resolution.
            BundleInfo<U> cachedTemp = BundleHandlerUtility.removeBundleInfoFromSet(current, cachedBundles);
            if (cachedTemp != null) {   // no need for resolving
                // Fetches the element held by the live cache, so updateInner removes that exact
                // instance.
                BundleInfo<U> cached = BundleHandlerUtility.findElementInSet(cachedTemp, bundleInfos);
                updateInner(current, bundle, cached, stateChangeBuilder);
            } else {
                addInner(current, bundle, stateChangeBuilder);
            }
        }
        // Every cached info still in cachedBundles here had no current bundle and is removed.
        removeAll(cachedBundles, stateChangeBuilder);
        // As in add, changes to bundle infos alone do not produce a StateChange.
        return itemsStateChangeBuilder.isEmpty() ? null : stateChangeBuilder.build();
    }


    private void removeAll(final Set<BundleInfo<U>> infos, final StateChangeBuilder<U, T> stateChangeBuilder) {
        for (BundleInfo<U> info : infos) {
            Set<U> removeUIDs = removeInner(info, stateChangeBuilder);
            // Null when the info is no longer in the live cache; nothing is reported for it.
            if (removeUIDs == null) {
                continue;
            }
            stateChangeBuilder.getItemsStateChangeBuilder().putRemovedUIDs(removeUIDs);
        }               
    }


    @Override
    public BundleInfo<U> getInfoContainingUID(final U uid) {
        // Searches the live cache, so the answer reflects every event handled so far.
        return BundleHandlerUtility.getBundleInfoContainingUID(uid, bundleInfos);
    }


    @Override
    public StateChange<U, T> update(final Bundle bundle) throws MetadataException {
        if (isNotValid(bundle, UPDATE)) {
            return null;
        }
        if (log.hasDebug()) {
            log.logDebug("Bundle " + getBundleID(bundle) + " was updated");
        }
        Set<HeaderMetadata> headerMetadata = getManifestHeader(bundle);
        if (headerMetadata == null) {
            if (log.hasDebug()) {
                log.logDebug("No parsing is done for bundle " + getBundleID(bundle));
            }
            return null;
        }
        // Looked up by bundle ID rather than by name, so a bundle whose symbolic name changed is
        // still found.
        BundleInfo<U> cached = BundleHandlerUtility.getBundleInfoWithId(bundle.getBundleId(), bundleInfos);
        if (cached == null) {
            if (log.hasDebug()) {
                log.logDebug("There was no cached bundle with such credentials. Will add it in cache");
            }
            // add reads the manifest again and runs the full add handling.
            return add(bundle);
        }
        BundleInfoImpl<U> addedInfo = BundleInfoImpl.create(headerMetadata, bundle);
        BundleInfosStateChangeBuilder<U> bundleInfosStateChangeBuilder = new BundleInfosStateChangeBuilder<U>();
        ItemsStateChangeBuilder<U, T> itemsStateChangeBuilder = new ItemsStateChangeBuilder<U, T>();
        StateChangeBuilder<U, T> stateBuilder = new StateChangeBuilder<U, T>(itemsStateChangeBuilder, bundleInfosStateChangeBuilder);
        String addedName = addedInfo.getSymbolicName();
        if (!addedName.equals(cached.getSymbolicName())) {
            // The old info's UIDs go into the builder first; they reach the caller only if a
            // StateChange is built in the branch that follows.
            itemsStateChangeBuilder.putRemovedUIDs(BundleHandlerUtility.getAllUIDsFromBundle(cached));
            BundleInfo<U> renamed = cached;
            // cached may now be null when no info has the new name. The old info is then dropped
            // and the bundle added under its new name, as also when no bundle resolver is set.
            cached = BundleHandlerUtility.getBundleInfoWithSymbolicName(addedName, bundleInfos);
            // Without a resolver, or when no other info holds the new name, the old info is
            // dropped and the bundle is added under its new name.
            if (cached == null || bundleResolver == null) {
                bundleInfos.remove(renamed);
                bundleInfosStateChangeBuilder.removedBundleInfo(renamed);
                addInner(addedInfo, bundle, stateBuilder);
                return itemsStateChangeBuilder.isEmpty() ? null : stateBuilder.build();
            }
            // Another cached info already holds the new name, and the resolver decides between the
            // two versions.
            return bundleNameConflict(cached, addedInfo, bundle, stateBuilder);
        }
        // Same name: the new info is compared against the info cached under this bundle ID.
        return updateInner(addedInfo, bundle, cached, stateBuilder);
    }


    /*
     * Bundle name conflict.
     */
    private StateChange<U, T> bundleNameConflict(final BundleInfo<U> cached, final BundleInfoImpl<U> newlyAdded, final Bundle bundle, final StateChangeBuilder<U, T> stateBuilder) {
        // On NEWLY_ADDED the info already holding the new name is treated as the cached one and
        // replaced; the renamed info stays in the cache. Any other status returns null, so the
        // removals collected in update are not reported.
        ResolutionStatus status = bundleResolver.resolve(cached.getVersion(), newlyAdded.getVersion());
        switch (status) {
            case NEWLY_ADDED :
                return updateInner(newlyAdded, bundle, cached, stateBuilder);
            case CACHED :
                return null;
            default : 
                return null;
        }
    }


    /*
     * Inner update.
     * @param addedInfo cannot be null
     */
    private StateChange<U, T> updateInner(final BundleInfo<U> addedInfo, final Bundle bundle, final BundleInfo<U> cached, final StateChangeBuilder<U, T> stateChangeBuilder) {
        boolean shouldHandle = shouldHandleUpdate(addedInfo, cached);
        if (shouldHandle) {
            BundleInfosStateChangeBuilder<U> bundleInfosStateChangeBuilder = stateChangeBuilder.getBundleInfosStateChangeBuilder();
            // The old info leaves the cache before cachedFiles is gathered, so its files are
            // compared by path in resolveFiles instead of as another bundle's files.
            bundleInfos.remove(cached);
            bundleInfosStateChangeBuilder.removedBundleInfo(cached);
            List<ParsableFile<U>> cachedFiles = BundleHandlerUtility.getAllFilesFromBundles(bundleInfos);
            Set<ParsableFile<U>> currentFiles = cached.getFiles();
            ItemsStateChangeBuilder<U, T> itemsStateChangeBuilder = stateChangeBuilder.getItemsStateChangeBuilder();
            Set<ParsableFile<U>> newlyAdded = resolveFiles(addedInfo.getFiles(), currentFiles, itemsStateChangeBuilder);
            // Files kept from the old version join the comparison set. Example: the new version
            // lists a and b, a keeps its file version so it is not reparsed, and b changed. Only b
            // is parsed, and a UID in both a and b goes through item resolution.
            cachedFiles.addAll(intersect(addedInfo.getFiles(), newlyAdded));
            handleNewlyAddedFiles(bundle, newlyAdded, cachedFiles, stateChangeBuilder);
            bundleInfos.add(addedInfo);
            bundleInfosStateChangeBuilder.addedBundleInfo(addedInfo);
        }
        // As in add, only item changes decide whether a StateChange is returned.
        return stateChangeBuilder.getItemsStateChangeBuilder().isEmpty() ? null : stateChangeBuilder.build();
    }


    /*
     * Checks for the bundle id and should parse on update.
     */
    private boolean shouldHandleUpdate(final BundleInfo<U> added, final BundleInfo<U> cached) {
        // Example: an equal info with the same bundle ID is skipped unless shouldParseOnUpdate is
        // set. A different bundle ID, or an info that is not equal, is always handled.
        return added.equals(cached) ? (added.getBundleID() != cached.getBundleID()) || shouldParseOnUpdate : true;
    }

    /*
     * Resolves the files and removes the cached from currentFiles.
     */
    private Set<ParsableFile<U>> resolveFiles(final Set<ParsableFile<U>> addedFiles, final Set<ParsableFile<U>> cachedFiles, final ItemsStateChangeBuilder<U, T> itemsStateChangeBuilder) {
        Set<ParsableFile<U>> newlyAdded = new HashSet<ParsableFile<U>>(addedFiles.size());
        boolean hasDebug = log.hasDebug();
        for (ParsableFile<U> addedFile : addedFiles) {
            String fileName = addedFile.getPath(); 
            // Matching by path takes the cached file out of cachedFiles, so after the loop that
            // set holds only files the new version no longer lists.
            ParsableFile<U> cachedFile = BundleHandlerUtility.removeFileWithName(fileName, cachedFiles);     
            if (cachedFile != null) {
                if (hasDebug) {
                    log.logDebug("Name conflict for file " + fileName);
                }
                // With the default resolver, equal file versions keep the cached parse and any
                // other pair reparses.
                ResolutionStatus status = fileResolver.resolve(cachedFile.getMetadata(), addedFile.getMetadata());
                switch (status) {
                    case NEWLY_ADDED :
                        if (hasDebug) {
                            log.logDebug("The file will be parsed");
                        }
                        newlyAdded.add(addedFile);
                        // The old UIDs are reported removed; reparsing may add the same UIDs back
                        // in the same state change.
                        itemsStateChangeBuilder.putRemovedUIDs(cachedFile.getUIDs());         
                        break;
                    case CACHED :
                        if (hasDebug) {
                            log.logDebug("The cached info will be kept");
                        }
                        // The file is not reparsed; its UIDs carry over so later lookups and
                        // removals still find them.
                        addedFile.addUIDs(cachedFile.getUIDs());
                        break;
                    // With any other status the file is neither reparsed nor given the old UIDs.
                    default : // do nothing
                }
                continue;
            }
            // A file with a path the old version did not list is always parsed.
            newlyAdded.add(addedFile);
        }
        // The leftover files are gone from the bundle, so all their UIDs are reported removed.
        removeUIDs(cachedFiles, itemsStateChangeBuilder);
        return newlyAdded;
    }


    /*
     * Returns the files which are not among the newly added ones.
     */
    private Collection<? extends ParsableFile<U>> intersect(final Set<ParsableFile<U>> files, final Set<ParsableFile<U>> newlyAdded) {
        Set<ParsableFile<U>> retval = new HashSet<ParsableFile<U>>(files);
        // Works on a copy, so files is left unchanged; the result is the files in files that are
        // not in newlyAdded.
        retval.removeAll(newlyAdded);
        return retval;
    }


    /*
     * Removes all uids connected with the cached files.
     */
    private void removeUIDs(final Set<ParsableFile<U>> cachedFiles, final ItemsStateChangeBuilder<U, T> itemsStateChangeBuilder) {
        int size = cachedFiles.size();
        // Nothing is logged or removed when every cached file was matched by path.
        if (size != 0) {
            boolean hasDebug = log.hasDebug();
            if (hasDebug) {
                log.logDebug(size + " files are no longer present. They are:");
            }       
            for (ParsableFile<U> cachedFile : cachedFiles) {
                if (hasDebug) {
                    log.logDebug(cachedFile.toString());
                }
                itemsStateChangeBuilder.putRemovedUIDs(cachedFile.getUIDs());
            }
        }    
    }


    @Override
    public InputStream openStream(final Bundle bundle, final String fileLoc) throws IOException {
        // getEntry looks the path up inside the bundle itself; a null URL, meaning no such entry,
        // becomes an IOException that parseFile catches and logs.
        URL resURL = bundle.getEntry(fileLoc);
        if (resURL == null) {
            String message = "Invalid resource specified in manifest " + fileLoc;
            throw new IOException(message);
        }
        return resURL.openStream();
    }


    @Override
    public ResolutionStatus resolve(final FileMetadata cached, final FileMetadata newlyAdded) {
        Version cachedVersion = cached.getFileVersion();
        Version newVersion = newlyAdded.getFileVersion();
        // Example: cached 1.0.0 and new 1.0.0 give CACHED, so the file is kept; 1.0.0 and 1.1.0
        // give NEWLY_ADDED, so it is reparsed.
        return cachedVersion.equals(newVersion) ? ResolutionStatus.CACHED :
            ResolutionStatus.NEWLY_ADDED;
    }


    @Override
    public Set<BundleInfo<U>> loadBundleInfos() {
        // The default persister starts with an empty, mutable set, and its store and remove
        // methods do nothing, so the cache lasts only as long as this object.
        return new HashSet<BundleInfo<U>>(16, 0.75f);
    }


    @Override
    public void storeBundleInfo(final BundleInfo<U> info) {
        
    }


    @Override
    public void removeBundleInfo(final BundleInfo<U> info) {
        
    }


    @Override
    public void removeUID(final BundleInfo<U> info, final ParsableFile<U> file, final U uid) {
        
    }


    @Override
    public void stop() {
        // Takes effect at the next check: add, update and remove then return null, and a parse
        // loop throws at its next file.
        this.isStopped = true;
    }
    
    
    @Override
    public Persister<U> getPersister() {
        // This is the instance itself when the builder supplied no persister.
        return persister;
    }
    
    
    /**
     * Create new {@link BundleHandlerBuilder} for constructing {@link BundleHandler}.
     * 
     * @return {@link MetadataBuilder} for building the {@link BundleHandler}.
     */
    public static <U, T> MetadataBuilder<U, T> create() {
        // Each call returns a new builder, typed as MetadataBuilder.
        return new BundleHandlerBuilder<U, T>();
    }
}
