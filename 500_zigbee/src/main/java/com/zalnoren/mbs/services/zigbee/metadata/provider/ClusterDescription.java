package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface provides access to the cluster information. Additionally it
 * holds references to the cluster's attributes and commands.
 */
@ProviderType
public interface ClusterDescription {

	/**
	 * The name of enum type with base or derived hierarchy.
	 *
	 * @see #getHierarchy()
	 */
	public enum Hierarchy {

		/**
		 * The base hierarchy.
		 */
		BASE,

		/**
		 * The derived hierarchy.
		 */
		DERIVED
	}

	/**
	 * The mask of the latest revision. The mask is used for
	 * {@link ZCLMetaDataService#getGeneralClusterDescription(int, int, com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy)}
	 * and
	 * {@link ZCLMetaDataService#getClusterExtension(int, int, com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription.Hierarchy, int)}
	 *
	 */
	public static final int LATEST_CLUSTER_REVISION = Integer.MAX_VALUE;

	/**
	 * Returns the identifier of the cluster.
	 *
	 * @return cluster identifier
	 */
	public int getIdentifier();

	/**
	 * Returns the revision of the cluster.
	 *
	 * @return cluster revision
	 */
	public int getRevision();

	/**
	 * Returns the hierarchy of the cluster.
	 *
	 * @return {@link Hierarchy#BASE} or {@link Hierarchy#DERIVED}
	 */
	public ClusterDescription.Hierarchy getHierarchy();

	/**
	 * Returns the description of the cluster.
	 *
	 * @return cluster description
	 */
	public String getDescription();

	/**
	 * Returns the cluster name.
	 *
	 * @return the cluster name
	 */
	public String getName();

	/**
	 * Returns the cluster attribute and command descriptions received at the
	 * server side of the cluster. In the <code>TI_MT</code> mappings this
	 * information is represented depending on the data location as either
	 * <code>.part3</code> file or <code>zstackZCLspecializedext.xsl</code>.
	 *
	 * @return description for the cluster server section
	 */
	public ClusterSectionDescription getServerSectionDescription();

	/**
	 * Returns the cluster attribute and command descriptions received at the
	 * client side of the cluster. In the <code>TI_MT</code> mappings this
	 * information is part of the <code>.part4</code> file.
	 *
	 * @return description for the cluster client section
	 */
	public ClusterSectionDescription getClientSectionDescription();

	/**
	 * Returns the manufacturer specific code assigned to this description.
	 * The manufacturer code is value different than zero in case this
	 * description is provided by a manufacturer.
	 *
	 * @return the manufacturer code, zero if this description corresponds to
	 * 		   the base specification
	 */
	public int getManufacturerCode();

	/**
	 * Returns <code>true</code> if the cluster description is of type profile
	 * extension.
	 *
	 * @return <code>true</code> if this cluster description is of type profile
	 * 		   extension, <code>false</code> otherwise
	 * @deprecated JavaDoc description for that method is not accurate and
	 * 			   there is no extension file matching "isProfileExtension".
	 * 			   Meantime the exactly same is expressed by "isManufacturerExtension".
	 * 			   Thus will be the misleading functionality.
	 * @see #isManufacturerExtension()
	 * 
	 */
	@Deprecated
	public boolean isProfileExtension();

	/**
	 * Returns <code>true</code> if the cluster description is of type
	 * manufacturer extension.
	 *
	 * @return <code>true</code> if the cluster description is of type
	 * 		   manufacturer extension, <code>false</code> otherwise
	 */
	public boolean isManufacturerExtension();
}
