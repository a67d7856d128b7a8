/*
 * Publishes the ZCL metadata lookups as an OSGi declarative-services component and hands every
 * call to the shared instance returned by ZCLMetaDataManager.get(). Configuration flows in through
 * activate and modified and is passed to the manager. Description lookups usually try the base
 * hierarchy first and fall back to the derived one. Some lookups pick a revision from the
 * available list, and others take Integer.MAX_VALUE as a request for the highest one. Read
 * failures are logged through ZCLMetaDataManager.logError and reported to the caller as null,
 * while the revision listing methods reject a hierarchy that is neither BASE nor DERIVED with an
 * IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataListener;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;

import java.io.IOException;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;

/**
 * Because enabled is false, the runtime does not activate this component until it is enabled
 * explicitly. Once active, it is registered as ZCLMetaDataService and configured under
 * METADATA_SERVICE_CONFIG_PID.
 */
@Component(service = ZCLMetaDataService.class, 
           configurationPid = ZCLMetaDataServiceImpl.METADATA_SERVICE_CONFIG_PID, 
           enabled = false)
public class ZCLMetaDataServiceImpl implements ZCLMetaDataService
{
	/**
	 * The meta data services configuration pid.
	 */
	static final String METADATA_SERVICE_CONFIG_PID = "zigbee.metadata.service.pid";

    /**
     * Pseudo cluster id that lets getGeneralCommandsDescription look up the general commands
     * through the same general-cluster path as real ids. Being negative, it lies outside the
     * unsigned 16-bit range of ZCL cluster ids.
     */
    static final int GENERAL_COMMANDS_CLUSTER = -1;
    
    /**
     * Activation reuses modified, so the first configuration and later updates reach the manager
     * the same way.
     */
    @Activate
    void activate(final Map<String, Object> properties)
    {
        modified(properties);
    }

    @Modified
    void modified(final Map<String, Object> properties)
    {
        // get() is checked for null here, and when it returns no manager the properties are not
        // forwarded anywhere.
        final ZCLMetaDataManager metaDataManager = ZCLMetaDataManager.get();

        if (metaDataManager != null) {
            metaDataManager.modified(properties);
        }
    }

    /**
     * Base extension revisions are tried first, and the derived set is queried only when the base
     * set is null or empty. isBase records which set supplied the revisions, so the description
     * request asks the same hierarchy. The first array entry is used as the revision. The result
     * is null when neither set has revisions or when the read throws an IOException, which is
     * logged.
     */
    public ClusterDescription getClusterExtension(final int clusterId, final int manufacturerCode) {
        ClusterDescription cluster = null;

        try {
            boolean isBase = true;
            int[] revisions = ZCLMetaDataManager.get().getExtensionClusterRevisions(clusterId, isBase, manufacturerCode);
            if (revisions == null || revisions.length == 0) {
                isBase = false;
                revisions = ZCLMetaDataManager.get().getExtensionClusterRevisions(clusterId, isBase, manufacturerCode);
            }
            if (revisions != null && revisions.length > 0) {
                cluster = ZCLMetaDataManager.get().getManufacturerClusterDescription(clusterId, revisions[0], isBase, manufacturerCode);
            }
        } catch (IOException ioe) {
            ZCLMetaDataManager.logError("Error while getting cluster extension description of cluster with id 0x" +
                    Integer.toHexString(clusterId) + " and mnfCode 0x" + Integer.toHexString(manufacturerCode), ioe);
        }

        return cluster;
    }

    /**
     * The profile-specific lookup runs only when the configuration lists this cluster for the
     * profile. It tries base before derived and picks the highest revision through latestRevision.
     * Any exception is logged and then handled like an empty result. For example, a cluster not
     * listed for the profile skips straight to getGeneralClusterDescription(clusterId).
     */
    public ClusterDescription getClusterDescription(final int clusterId, final int profileId) {
    	ClusterDescription cluster = null;
    	
    	if (ZCLMetaDataManager.getConfiguration().isProfileCluster(profileId, clusterId)) {
    		boolean isBase = true;
            try {
                int[] revisions = ZCLMetaDataManager.get().getProfileClusterRevisions(clusterId, isBase, profileId);
                if (revisions == null || revisions.length == 0) {
                    isBase = false;
                    revisions = ZCLMetaDataManager.get().getProfileClusterRevisions(clusterId, isBase, profileId);
                }
                if (revisions != null && revisions.length > 0) {
                	cluster = ZCLMetaDataManager.get().getProfileClusterDescription(clusterId, ZCLUtils.latestRevision(revisions), isBase, profileId);
                }
            } catch (Exception ex) {
                ZCLMetaDataManager.logError("Error while getting description of cluster with id " +
                        ZCLUtils.idToString(clusterId) + " , profile id " +
                        ZCLUtils.idToString(profileId), ex);
            }
        }
    	
    	// This fallback also covers a profile lookup that found revisions but produced a null
    	// description.
    	if (cluster == null) {
    		cluster = getGeneralClusterDescription(clusterId);
    	}
    	
    	return cluster;
    }

    /**
     * Exceptions are logged and turned into null, so a failed read looks the same to the caller as
     * a null returned by the manager.
     */
    public ProfileDescription getProfileDescription(final int profileId) {
        try {
            return ZCLMetaDataManager.get().getProfileDescription(profileId);
        } catch (Exception ex) {
            ZCLMetaDataManager.logError("Error while getting description of profile with id 0x" +
                    Integer.toHexString(profileId), ex);
        }

        return null;
    }

    public ProfileDescription getProfileExtension(final int profileId, final int manufacturerCode) {
        return null;
    }

    public int[] getAllProfileIds() {
    	return ZCLMetaDataManager.get().getAllProfileIds();
    }

    public ClusterDescription getGeneralCommandsDescription() {
        // With Integer.MAX_VALUE, the two-argument overload takes the latest revision of the
        // pseudo cluster, trying base and then derived.
        return getGeneralClusterDescription(GENERAL_COMMANDS_CLUSTER, Integer.MAX_VALUE);
    }

    /**
     * Revisions are chosen as in getClusterExtension(int, int), base then derived, taking the
     * first entry. Only the description read is inside the try, so an exception from the revision
     * lookup reaches the caller.
     */
    public ClusterDescription getGeneralClusterDescription(int clusterId) {
    	ClusterDescription cluster = null;
    	
        boolean isBase = true;
        int[] revisions = ZCLMetaDataManager.get().getClusterRevisions(clusterId, isBase);
        if (revisions == null || revisions.length == 0) {
            isBase = false;
            revisions = ZCLMetaDataManager.get().getClusterRevisions(clusterId, isBase);
        }
        if (revisions != null && revisions.length > 0) {
        	
        	try {
				cluster = ZCLMetaDataManager.get().getPublicClusterDescription(clusterId, revisions[0], isBase);
			} catch (final IOException e) {
				ZCLMetaDataManager.logError("Error while getting cluster description of cluster with id 0x" +
	                    Integer.toHexString(clusterId), e);
			}
        }
    	
    	return cluster;
    }

    public void addZCLMetaDataListener(final ZCLMetaDataListener mdListener) {
        ZCLMetaDataManager.get().addZCLMetaDataListener(mdListener);
    }

    public void removeZCLMetaDataListener(final ZCLMetaDataListener mdListener) {
        ZCLMetaDataManager.get().removeZCLMetaDataListener(mdListener);
    }

    /**
     * A null hierarchy returns null without any lookup, and any hierarchy other than BASE is
     * queried as derived. Integer.MAX_VALUE is replaced by the highest listed revision, so {1, 3,
     * 2} gives 3. An empty or null list gives -1, and the negative check turns that into null. Any
     * other revision is passed through as given.
     */
    @Override
    public ClusterDescription getClusterExtension(final int clusterId,
                                                  final int clusterRevision,
                                                  final ClusterDescription.Hierarchy hierarchy,
                                                  final int manufacturerCode) {
        if (hierarchy == null) {
            return null;
        }

        int revNumber = clusterRevision;
        // Integer.MAX_VALUE requests the latest available revision
        if (Integer.MAX_VALUE == revNumber) {
            final int[] revisions = ZCLMetaDataManager.get().getExtensionClusterRevisions(
                    clusterId,
                    ClusterDescription.Hierarchy.BASE == hierarchy,
                    manufacturerCode);

            revNumber = ZCLUtils.latestRevision(revisions);
        }

        if (revNumber < 0) {
            return null;
        }

        try {
            return ZCLMetaDataManager.get().getManufacturerClusterDescription(clusterId,
                                                                              revNumber,
                                                                              ClusterDescription.Hierarchy.BASE == hierarchy,
                                                                              manufacturerCode);
        } catch (final IOException e) {
            ZCLMetaDataManager.logError("Error while getting cluster description of cluster with id 0x" +
                                        Integer.toHexString(clusterId) + ", cluster revision " + revNumber + " and mnfCode 0x" +
                                        Integer.toHexString(manufacturerCode), e);
        }

        return null;
    }

    @Override
    public ClusterDescription getClusterExtension(final int clusterId,
                                                  final int clusterRevision,
                                                  final int manufacturerCode) {
        // DERIVED is queried only when the BASE lookup returns null, and that includes a base read
        // that failed and was logged.
        ClusterDescription cluster = getClusterExtension(clusterId,
                                                         clusterRevision,
                                                         ClusterDescription.Hierarchy.BASE,
                                                         manufacturerCode);
        if (cluster == null) {
            cluster = getClusterExtension(clusterId,
                                          clusterRevision,
                                          ClusterDescription.Hierarchy.DERIVED,
                                          manufacturerCode);
        }
        return cluster;
    }

    @Override
    public int[] getClusterExtensionRevisions(final int clusterId,
                                              final ClusterDescription.Hierarchy hierarchy,
                                              final int manufacturerCode) {
        // checkHierarchy throws for null here, whereas the description lookups return null for a
        // null hierarchy.
        checkHierarchy(hierarchy);
        return ZCLMetaDataManager.get().getExtensionClusterRevisions(clusterId,
                                                                     ClusterDescription.Hierarchy.BASE.equals(hierarchy),
                                                                     manufacturerCode);
    }

    @Override
    public int[] getGeneralClusterRevisions(final int clusterId,
                                            final ClusterDescription.Hierarchy hierarchy) {
        checkHierarchy(hierarchy);
        return ZCLMetaDataManager.get().getClusterRevisions(clusterId,
                                                            ClusterDescription.Hierarchy.BASE.equals(hierarchy));
    }

    /**
     * Mirrors the hierarchy-aware getClusterExtension for public clusters: a null hierarchy gives
     * null, Integer.MAX_VALUE resolves to the highest revision, a negative revision gives null,
     * and an IOException is logged and gives null.
     */
    @Override
    public ClusterDescription getGeneralClusterDescription(final int clusterId,
                                                           final int clusterRevision,
                                                           final ClusterDescription.Hierarchy hierarchy) {
        if (hierarchy == null) {
            return null;
        }

        int revNumber = clusterRevision;
        // Integer.MAX_VALUE requests the latest available revision
        if (Integer.MAX_VALUE == revNumber) {
            final int[] revisions = ZCLMetaDataManager.get().getClusterRevisions(clusterId,
                                                                                 ClusterDescription.Hierarchy.BASE.equals(hierarchy));
            revNumber = ZCLUtils.latestRevision(revisions);
        }

        if (revNumber < 0) {
            return null;
        }

        try {
            return ZCLMetaDataManager.get().getPublicClusterDescription(clusterId,
                                                                        revNumber,
                                                                        ClusterDescription.Hierarchy.BASE == hierarchy);
        } catch (final IOException e) {
            ZCLMetaDataManager.logError("Error while getting cluster description of cluster with id 0x" +
                                        Integer.toHexString(clusterId) + " and cluster revision " + revNumber + "!", e);
        }

        return null;
    }

    @Override
    public ClusterDescription getGeneralClusterDescription(final int clusterId,
                                                           final int clusterRevision) {
        // BASE first, then DERIVED if it yields null. Integer.MAX_VALUE therefore means the latest
        // revision in whichever hierarchy answers first.
        ClusterDescription cluster = getGeneralClusterDescription(clusterId,
                                                                  clusterRevision,
                                                                  ClusterDescription.Hierarchy.BASE);
        if (cluster == null) {
            cluster = getGeneralClusterDescription(clusterId,
                                                   clusterRevision,
                                                   ClusterDescription.Hierarchy.DERIVED);
        }
        return cluster;
    }

    /**
     * Both comparisons are by identity, so null and any other value fall through to the exception.
     */
    private void checkHierarchy(final ClusterDescription.Hierarchy hierarchy) {
        if (hierarchy != ClusterDescription.Hierarchy.BASE &&
            hierarchy != ClusterDescription.Hierarchy.DERIVED) {
            throw new IllegalArgumentException("Expected Hierarchy.BASE or Hierarchy.DERIVED but received " +
                                               hierarchy + "!");
        }
    }
}
