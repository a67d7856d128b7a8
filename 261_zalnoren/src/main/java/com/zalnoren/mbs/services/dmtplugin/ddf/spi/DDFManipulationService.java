package com.zalnoren.mbs.services.dmtplugin.ddf.spi;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;

/**
 * This is <b>internal</b> interface used to manipulate the MO Tree. All operations will be directed to the root node of
 * the plug-in.
 */
public interface DDFManipulationService {

	/**
	 * Retrieves the value of a leaf node in the managed object.
	 * 
	 * @param path the URI of the leaf node to be retrieved, relative to the root of this plugin
	 * @return DmtData object of the node
	 * @throws DmtException <br/>
	 *             <ul>
	 *             <li>with code <code>NOT_FOUND</code> if the node does not exist;</li>
	 *             <li>with code <code>COMMAND_NOT_ALLOWED</code> if the path points to an interior node;</li>
	 *             <li>with code <code>PERMISSION_DENIED</code> if the caller does not have read permissions for the node;
	 *             </li>
	 *             <li>with code <code>TRANSACTION_ERROR</code> if no session is active;</li>
	 *             <li>with code <code>FEATURE_NOT_SUPPORTED</code> if the node implementation does not support the retrieve
	 *             operation;</li>
	 *             <li>with code <code>COMMAND_FAILED</code> for all other errors.</li>
	 *             </ul>
	 */
	DmtData getNodeValue(String[] path) throws DmtException;

	/**
	 * Creates an interior node at a given path in the tree.
	 * 
	 * @param path the URI of the node to be created, relative to the root of this plugin; the only permitted type for the
	 *            node is <code>"org.osgi/1.0/node"</code>
	 * @throws DmtException <br/>
	 *             <ul>
	 *             <li>with code <code>NODE_ALREADY_EXISTS</code> if the given node already exists regardless to its type;</li>
	 *             <li>with code <code>NODE_NAME_LIMIT_EXCEEDED</code> if the given node name is too long;</li>
	 *             <li>with code <code>COMMAND_NOT_ALLOWED</code> when add operation is not possible for the given path;</li>
	 *             <li>with code <code>PERMISSION_DENIED</code> if the caller does not have add permissions for the node;</li>
	 *             <li>with code <code>TRANSACTION_ERROR</code> if no session is active;</li>
	 *             <li>with code <code>COMMAND_FAILED</code> for all other errors.</li>
	 *             </ul>
	 */
	void createInteriorNode(String[] path) throws DmtException;

	/**
	 * Creates a leaf node in the managed object.
	 * 
	 * @param path the URI of the node to be created, relative to the root of this plugin
	 * @param data DmtData object to be set as node value
	 * @throws DmtException <br/>
	 *             <ul>
	 *             <li>with code <code>NODE_ALREADY_EXISTS</code> if the given node already exists regardless to its type;</li>
	 *             <li>with code <code>NODE_NAME_LIMIT_EXCEEDED</code> if the given node name is too long;</li>
	 *             <li>with code <code>DATA_STORE_FULL</code> if there is not enough space to store this node or its value;</li>
	 *             <li>with code <code>COMMAND_NOT_ALLOWED</code> when add operation is not possible for the given path;</li>
	 *             <li>with code <code>PERMISSION_DENIED</code> if the caller does not have add permissions for the node;</li>
	 *             <li>with code <code>DATA_STORE_FULL</code> when the datastore is unable to store the node or its value;</li>
	 *             <li>with code <code>TRANSACTION_ERROR</code> if no session is active;</li>
	 *             <li>with code <code>FEATURE_NOT_SUPPORTED</code> if the given data cannot be stored in this leaf node;</li>
	 *             <li>with code <code>COMMAND_FAILED</code> for all other errors.</li>
	 *             </ul>
	 */
	void createLeafNode(String[] path, DmtData data) throws DmtException;

	/**
	 * Sets value of a leaf node in the managed object..
	 * 
	 * @param path the URI of the leaf node the value of which will be set, relative to the root of this plugin
	 * @param data new DmtData Object to be set
	 * @throws DmtException <br/>
	 *             <ul>
	 *             <li>with code <code>NOT_FOUND</code> if there is no node with this URI;</li>
	 *             <li>with code <code>COMMAND_NOT_ALLOWED</code> if the given node is an interior node;</li>
	 *             <li>with code <code>PERMISSION_DENIED</code> if the calling session does not have replace permissions for the
	 *             node;</li>
	 *             <li>with code <code>DATA_STORE_FULL</code> when the datastore is unable to store the value;</li>
	 *             <li>with code <code>VALIDATION_ERROR</code> if the specified value would violate a constrain of the node DDF
	 *             document;</li>
	 *             <li>with code <code>TRANSACTION_ERROR</code> if no session is active;</li>
	 *             <li>with code <code>FEATURE_NOT_SUPPORTED</code> if the given data cannot be stored in this leaf node;</li>
	 *             <li>with code <code>COMMAND_FAILED</code> for all other errors.</li>
	 *             </ul>
	 */
	void setNodeValue(String[] path, DmtData data) throws DmtException;

	/**
	 * Deletes the node at specified path from the managed object..
	 * 
	 * @param path the URI of the leaf node to be deleted, relative to the root of this plugin
	 * @throws DmtException <br/>
	 *             <ul>
	 *             <li>with code <code>NOT_FOUND</code> if there is no node with this URI;</li>
	 *             <li>with code <code>COMMAND_NOT_ALLOWED</code> when delete is not allowed;</li>
	 *             <li>with code <code>PERMISSION_DENIED</code> if the calling session does not have delete permission for the
	 *             node;</li>
	 *             <li>with code <code>TRANSACTION_ERROR</code> if no session is active;</li>
	 *             <li>with code <code>COMMAND_FAILED</code> for all other errors.</li>
	 *             </ul>
	 */
	void deleteNode(String[] path) throws DmtException;

	/**
	 * Retrieves the names of the child nodes of a given interior node of the managed object.
	 * 
	 * @param path the URI of the interior node, relative to the root of this plugin
	 * @return names of the child nodes must not return <code>null</code>
	 * @throws DmtException <br/>
	 *             <ul>
	 *             <li>with code <code>NOT_FOUND</code> if the node does not exist;</li>
	 *             <li>with code <code>COMMAND_NOT_ALLOWED</code> if the path points to a leaf node;</li>
	 *             <li>with code <code>PERMISSION_DENIED</code> if the calling session does not have read permissions on the node;</li>
	 *             <li>with code <code>TRANSACTION_ERROR</code> if no session is active;</li>
	 *             <li>with code <code>COMMAND_FAILED</code> for all other errors.</li>
	 *             </ul>
	 */
	String[] getChildNodeNames(String[] path) throws DmtException;

}
