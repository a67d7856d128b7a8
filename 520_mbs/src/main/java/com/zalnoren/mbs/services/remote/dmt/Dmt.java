/*
 * Declares the remote DMT calls over primitives, strings and plain bean classes (DmtData,
 * MetaNode, NodeInfo, ShortNodeInfo), so a JSON-RPC layer can map each call directly. A caller
 * opens a session with getSession, makes any number of node calls on the returned id, and ends
 * with close. That int id is the only state shared between calls.
 */
package com.zalnoren.mbs.services.remote.dmt;

/**
 * The Device Management Tree as remote callers (JSON-RPC) use it: a session is opened with
 * {@link #getSession} and named by its id in every other call, node values travel as
 * {@link DmtData}, and failures are {@link DmtRemoteException}s carrying the DMT error code. The
 * methods mirror those of org.osgi.service.dmt.DmtSession.
 */
public interface Dmt {

	/**
	 * The returned int is the session id that every other method takes; lockMode carries a
	 * DmtSession LOCK_TYPE_* value.
	 */
	int getSession(String principal, String subtreeUri, int lockMode) throws DmtRemoteException;

	/**
	 * As in DmtSession, commit and rollback apply only to sessions opened in atomic lock mode.
	 */
	void commit(int sessionId) throws DmtRemoteException;

	void rollback(int sessionId) throws DmtRemoteException;

	/**
	 * Ends the session named by the id; the id is not to be used afterwards.
	 */
	void close(int sessionId) throws DmtRemoteException;

	/**
	 * The correlator and the data travel as plain strings, as DmtSession.execute takes them.
	 */
	void execute(int sessionId, String nodeUri, String correlator, String data) throws DmtRemoteException;

	String getNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException;

	String getEffectiveNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException;

	void setNodeAcl(int sessionId, String nodeUri, String nodeAcl) throws DmtRemoteException;

	void copy(int sessionId, String nodeUri, String newNodeUri, boolean recursive) throws DmtRemoteException;

	void createInteriorNode(int sessionId, String nodeUri, String type) throws DmtRemoteException;

	/**
	 * The value arrives as DmtData; mimeType sets the leaf's type, as in
	 * DmtSession.createLeafNode.
	 */
	void createLeafNode(int sessionId, String nodeUri, DmtData data, String mimeType) throws DmtRemoteException;

	void deleteNode(int sessionId, String nodeUri) throws DmtRemoteException;

	void renameNode(int sessionId, String nodeUri, String newName) throws DmtRemoteException;

	void setNodeValue(int sessionId, String nodeUri, DmtData data) throws DmtRemoteException;

	void setNodeTitle(int sessionId, String nodeUri, String title) throws DmtRemoteException;

	void setNodeType(int sessionId, String nodeUri, String type) throws DmtRemoteException;

	String[] getChildNodeNames(int sessionId, String nodeUri) throws DmtRemoteException;

	MetaNode getMetaNode(int sessionId, String nodeUri) throws DmtRemoteException;

	String getNodeTitle(int sessionId, String nodeUri) throws DmtRemoteException;

	String getNodeType(int sessionId, String nodeUri) throws DmtRemoteException;

	DmtData getNodeValue(int sessionId, String nodeUri) throws DmtRemoteException;

	boolean isLeafNode(int sessionId, String nodeUri) throws DmtRemoteException;

	int getNodeSize(int sessionId, String nodeUri) throws DmtRemoteException;

	long getNodeTimestamp(int sessionId, String nodeUri) throws DmtRemoteException;

	int getNodeVersion(int sessionId, String nodeUri) throws DmtRemoteException;

	/**
	 * Reads the short info of all children in one remote call, rather than calling
	 * getChildNodeNames and then reading each child separately.
	 */
	ShortNodeInfo[] getChildShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

	NodeInfo getNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;

	ShortNodeInfo getShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException;
}
