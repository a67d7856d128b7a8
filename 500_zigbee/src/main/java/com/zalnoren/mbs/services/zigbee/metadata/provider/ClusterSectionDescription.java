package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface groups information about specific cluster data section for
 * the server or client side. The direction is outcome for attributes and
 * received command for commands.
 */
@ProviderType
public interface ClusterSectionDescription {

	/**
	 * Returns the list of attribute identifiers within the scope of the corresponding section.
	 *
	 * @return the attribute identifiers
	 */
	public int[] getAttributeIds();

	/**
	 * Returns the list of command identifiers of commands received within the
	 * scope of the corresponding section.
	 *
	 * @return the received command identifiers
	 */
	public int[] getReceivedCommandIds();

	/**
	 * Returns the list of the command identifiers of commands generated within
	 * the
	 * scope of the corresponding section.
	 *
	 * @return the generated command identifiers
	 */
	public int[] getGeneratedCommandIds();

	/**
	 * Returns the description of the attribute with given identifier or null
	 * if the given identifier is not associated with an attribute in the
	 * corresponding section.
	 *
	 * @param attrId
	 *            the identifier of the attribute
	 * @return the description of the attribute with given identifier or null
	 *         if the attribute is not found
	 */
	public AttributeDescription getAttributeDescription(int attrId);

	/**
	 * Returns description of the command which is received by the corresponding
	 * section. The command identifiers returned by
	 * <code>getReceivedCommandIds</code> can be used for retrieval of the
	 * command descriptions by the given command identifier.
	 *
	 * @param commandId
	 *            the received command identifier
	 * @return the received command description or null if no such command exist
	 *         with the given command identifier
	 */
	public CommandDescription getReceivedCommandDescription(int commandId);

	/**
	 * Returns description of the command which is generated in the corresponding
	 * section. The command identifiers returned by
	 * <code>getGeneratedCommandIds</code> can be used for retrieval of the
	 * command descriptions by the given command identifier.
	 *
	 * @param commandId
	 *            the generated command identifier
	 * @return the generated command description or null if no such command exist
	 *         with the given command identifier
	 */
	public CommandDescription getGeneratedCommandDescription(int commandId);

	/**
	 * Returns an array of scene table extension descriptions which are specified within the scope of this cluster,
	 * identified by the cluster identifier passed to
	 * {@link ZCLMetaDataService#getClusterDescription}.
	 * <p>
	 * NOTE: The type of the returned values are Integer. Similarly to the attributes there are more semantic
	 * information and defined they are made available.
	 *
	 * @return an array of scene table descriptions
	 */
	public int[] getSceneTableExtensions();
}
