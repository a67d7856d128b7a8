/*
 * Exposes an OSGi DmtAdmin to remote callers by keeping open DmtSession objects in a map keyed by
 * their integer session id and forwarding each remote call to the session found there. A caller
 * gets an id from getSession, passes it to every node operation, and ends with commit, rollback or
 * close. The map entry is dropped only when a SESSION_CLOSED event reaches changeOccurred or when
 * setDA replaces the admin. Each public operation logs its arguments when debug logging is on, can
 * time the session call, and rethrows DmtException as DmtRemoteException with the same code.
 * Values cross the boundary through convertToDmtData and convertToRemoteData, which translate
 * between the remote and the OSGi DmtData one format at a time.
 */
package com.zalnoren.mbs.impl.services.remote.dmt;

import com.zalnoren.mbs.services.remote.dmt.Dmt;
import com.zalnoren.mbs.services.remote.dmt.DmtData;
import com.zalnoren.mbs.services.remote.dmt.DmtRemoteException;
import com.zalnoren.mbs.services.remote.dmt.MetaNode;
import com.zalnoren.mbs.services.remote.dmt.NodeInfo;
import com.zalnoren.mbs.services.remote.dmt.ShortNodeInfo;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.text.DateFormat;
import com.zalnoren.util.time.Time;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.osgi.service.dmt.Acl;
import org.osgi.service.dmt.DmtAdmin;
import org.osgi.service.dmt.DmtEvent;
import org.osgi.service.dmt.DmtEventListener;
import org.osgi.service.dmt.DmtException;
import org.osgi.service.dmt.DmtSession;

/**
 * Acts both as the remote Dmt implementation and as a DmtEventListener; the listener side keeps
 * the session map in step with sessions that the admin reports as closed.
 */
public class DmtRemoteHandler implements Dmt, DmtEventListener {

	/**
	 * Holds one "DMT/"-prefixed name for each public remote operation in this class, 28 in all;
	 * changeOccurred and setDA are not in the list.
	 */
	public static final String[] EXPORTED_METHODS = {
		"DMT/getSession",
		"DMT/commit",
		"DMT/rollback",
		"DMT/close",

		"DMT/execute",

		"DMT/getNodeAcl",
		"DMT/getEffectiveNodeAcl",
		"DMT/setNodeAcl",

		"DMT/copy",

		"DMT/createInteriorNode",
		"DMT/createLeafNode",

		"DMT/deleteNode",
		"DMT/renameNode",

		"DMT/setNodeValue",
		"DMT/setNodeTitle",
		"DMT/setNodeType",

		"DMT/getChildNodeNames",
		"DMT/getMetaNode",
		"DMT/getNodeTitle",
		"DMT/getNodeType",

		"DMT/getNodeValue",
		"DMT/isLeafNode",
		"DMT/getNodeSize",
		"DMT/getNodeTimestamp",
		"DMT/getNodeVersion",

		"DMT/getChildShortNodeInfo",
		"DMT/getNodeInfo",
		"DMT/getShortNodeInfo",
	};

	/**
	 * Same text as the prefix used by every entry in EXPORTED_METHODS.
	 */
	public static final String DMT_PID = "DMT";

	/**
	 * Contains all session operations.
	 */
	private static final int[] OPERATIONS = {4, 3, 0, 1, 2};

	/**
	 * Session id to DmtSession, filled by getSession and emptied by changeOccurred and setDA;
	 * every write to it is made while holding its own monitor.
	 */
	private final HashIntObjNS sessions = new HashIntObjNS(7);
	/**
	 * Admin used to open new sessions; it stays null until setDA is called, and getSession refuses
	 * to work while it is null.
	 */
	private DmtAdmin da;

	/**
	 * Opens a session on the current admin and returns its id, which the caller must pass to every
	 * later operation on that session.
	 */
	public int getSession(String principal, String subtreeUri, int lockMode) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getSession' called with " +
						"principal:{0}, subtreeUri:{1}, lockMode:{2}", principal, subtreeUri, Integer.toString(lockMode)), null);
		}

		DmtSession session = null;

		// Reads the field once so the null check and the getSession call use the same admin, even
		// if setDA swaps it in between.
		final DmtAdmin lDa = da;
		if (lDa == null) {
			// Uses the same error code that getOpenedSession uses for an unknown session id.
			throw new DmtRemoteException("[DMT Remote Handler] No DmtAdmin found!", -32602);
		}

		try {
			// The finally block logs the elapsed ticks even when getSession throws, so failed
			// calls are measured too; every timed call below follows this pattern.
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session = lDa.getSession(principal, subtreeUri, lockMode);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'getSession' took " + (Time.getTick() - time));
				}

			}else {
				session = lDa.getSession(principal, subtreeUri, lockMode);
			}

			// Only a session that is still open when returned is registered. Its id is returned
			// either way, so a session that is not open yields an id that later calls reject as
			// invalid.
			synchronized (sessions) {
				if (session.getState() == DmtSession.STATE_OPEN) {
					sessions.put(session.getSessionId(), session);
				}
			}
		} catch (DmtException ex) {
			// The subtree URI is appended to the message so the remote caller can tell which
			// request failed; the DmtException code is passed through unchanged.
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + subtreeUri, ex.getCode(), ex);
		}

		return session.getSessionId();
	}

	/**
	 * Commits the session's pending changes; the session stays in the map and can still be used
	 * afterwards.
	 */
	public void commit(int sessionId) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug("[DMT Remote Handler] 'commit' called with sessionId:" + sessionId, null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.commit();
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'commit' took " + (Time.getTick() - time));
				}
			} else {
				session.commit();
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage(), ex.getCode(), ex);
		}
	}

	/**
	 * Undoes the session's pending changes through DmtSession.rollback; the session stays in the
	 * map.
	 */
	public void rollback(int sessionId) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug("[DMT Remote Handler] 'rollback' called with sessionId:" + sessionId, null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.rollback();
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'rollback' took " + (Time.getTick() - time));
				}
			} else {
				session.rollback();
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage(), ex.getCode(), ex);
		}
	}

	/**
	 * Closes the session but does not remove it from the map itself; the entry goes away only when
	 * changeOccurred receives the SESSION_CLOSED event or setDA clears the map.
	 */
	public void close(int sessionId) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug("[DMT Remote Handler] 'close' called with sessionId:" + sessionId, null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.close();
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'close' took " + (Time.getTick() - time));
				}
			} else {
				session.close();
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage(), ex.getCode(), ex);
		}
	}

	/**
	 * Passes the correlator and data strings to DmtSession.execute unchanged; no value conversion
	 * happens here.
	 */
	public void execute(int sessionId, String nodeUri, String correlator, String data) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'execute' called with " +
								"sessionId:{0}, nodeUri:{1}, correlator{2}, data:{3}",
								Integer.toString(sessionId), nodeUri, correlator, data), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.execute(nodeUri, correlator, data);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'execute' took " + (Time.getTick() - time));
				}
			} else {
				session.execute(nodeUri, correlator, data);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Returns the node's own ACL in string form, or null when the session reports no ACL for the
	 * node.
	 */
	public String getNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeAcl' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			return getNodeAcl(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Returns the ACL that takes effect on the node, as a string, through the private helper of
	 * the same name.
	 */
	public String getEffectiveNodeAcl(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getEffectiveNodeAcl' called " +
					"with sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);
		try {
			return getEffectiveNodeAcl(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * The ACL string is parsed by the Acl constructor inside the timed section, so parsing time is
	 * included in the measured duration.
	 */
	public void setNodeAcl(int sessionId, String nodeUri, String nodeAcl) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'setNodeAcl' called with " +
				"sessionId:{0}, nodeUri:{1}, acl:{2}", Integer.toString(sessionId), nodeUri, nodeAcl), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.setNodeAcl(nodeUri, new Acl(nodeAcl));
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'setNodeAcl' took " + (Time.getTick() - time));
				}
			} else {
				session.setNodeAcl(nodeUri, new Acl(nodeAcl));
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Copies the node to newNodeUri, including its subtree only when recursive is true; only the
	 * source URI is appended to a failure message.
	 */
	public void copy(int sessionId, String nodeUri, String newNodeUri, boolean recursive) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'copy' sessionId:{0}, " +
				"nodeUri:{1}, newNodeUri:{2}, recursive:{3}", Integer.toString(sessionId), nodeUri, newNodeUri, recursive ? "true" : "false"), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.copy(nodeUri, newNodeUri, recursive);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'copy' took " + (Time.getTick() - time));
				}
			} else {
				session.copy(nodeUri, newNodeUri, recursive);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Creates an interior node with the given type string and passes the type through to the
	 * session unchanged.
	 */
	public void createInteriorNode(int sessionId, String nodeUri, String type) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'createInteriorNode' called " +
					"with sessionId:{0}, nodeUri:{1}, type:{2}", Integer.toString(sessionId), nodeUri, type), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.createInteriorNode(nodeUri, type);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'createInteriorNode' took " + (Time.getTick() - time));
				}
			} else {
				session.createInteriorNode(nodeUri, type);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * A null data argument is passed on as a null value instead of being converted. Conversion
	 * failures are not DmtException and leave this method unwrapped.
	 */
	public void createLeafNode(int sessionId, String nodeUri, DmtData data, String mimeType) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'createLeafNode' sessionId:{0}, " +
				"nodeUri:{1}, data:{2}, mimeType:{3}", Integer.toString(sessionId), nodeUri, data, mimeType), null);
		}

		DmtSession session = getOpenedSession(sessionId);
		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.createLeafNode(nodeUri, data != null ? convertToDmtData(data) : null, mimeType);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'createLeafNode' took " + (Time.getTick() - time));
				}
			} else {
				session.createLeafNode(nodeUri, data != null ? convertToDmtData(data) : null, mimeType);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Deletes the node through the session; only the node URI is added to a failure message.
	 */
	public void deleteNode(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'deleteNode' called with " +
				"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);
		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.deleteNode(nodeUri);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'deleteNode' took " + (Time.getTick() - time));
				}
			} else {
				session.deleteNode(nodeUri);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Renames the node to newName through the session; the debug message calls the operation
	 * 'rename'.
	 */
	public void renameNode(int sessionId, String nodeUri, String newName) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'rename' called with " +
				"sessionId:{0}, nodeUri:{1}, newName:{2}", Integer.toString(sessionId), nodeUri, newName), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.renameNode(nodeUri, newName);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'renameNode' took " + (Time.getTick() - time));
				}
			} else {
				session.renameNode(nodeUri, newName);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Unlike createLeafNode, data must not be null, because convertToDmtData reads its format
	 * straight away. An unparsable value, such as "abc" for an integer format, throws
	 * NumberFormatException, which the DmtException catch does not wrap.
	 */
	public void setNodeValue(int sessionId, String nodeUri, DmtData data) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'setNodeValue' called with " +
						"sessionId:{0}, nodeUri:{1}, data:{2}", Integer.toString(sessionId), nodeUri, data), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.setNodeValue(nodeUri, convertToDmtData(data));
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'setNodeValue' took " + (Time.getTick() - time));
				}
			} else {
				session.setNodeValue(nodeUri, convertToDmtData(data));
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Sets the node title through the session; the title string is passed through unchanged.
	 */
	public void setNodeTitle(int sessionId, String nodeUri, String title) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'setNodeTitle' called with " +
			"sessionId:{0}, nodeUri:{1}, title:{2}", Integer.toString(sessionId), nodeUri, title), null);
		}

		DmtSession session = getOpenedSession(sessionId);


		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.setNodeTitle(nodeUri, title);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'setNodeTitle' took " + (Time.getTick() - time));
				}
			} else {
				session.setNodeTitle(nodeUri, title);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Sets the node type through the session; the type string is passed through unchanged.
	 */
	public void setNodeType(int sessionId, String nodeUri, String type) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'setNodeType' called with " +
						"sessionId:{0}, nodeUri:{1}, type:{2}", Integer.toString(sessionId), nodeUri, type), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					session.setNodeType(nodeUri, type);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'setNodeType' took " + (Time.getTick() - time));
				}
			} else {
				session.setNodeType(nodeUri, type);
			}
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Lists the child names of the node through the private helper getChildrenNodeNames.
	 */
	public String[] getChildNodeNames(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getChilNodeNames' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			return getChildrenNodeNames(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Fetches the node's meta data and converts it to the remote MetaNode form.
	 */
	public MetaNode getMetaNode(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getMetaNode' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			final org.osgi.service.dmt.MetaNode meta;
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					meta = session.getMetaNode(nodeUri);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'getMetaNode' took " + (Time.getTick() - time));
				}
			} else {
				meta = session.getMetaNode(nodeUri);
			}
			// A node without meta data gives null to the caller rather than an empty MetaNode.
			return meta != null ? convertToRemoteMeta(meta) : null;
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Returns the node title through the private helper, which can return null when the node has
	 * no title.
	 */
	public String getNodeTitle(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeTitle' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			return getNodeTitle(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Returns the node type through the private helper; no conversion is done on the string.
	 */
	public String getNodeType(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeType' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			return getNodeType(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Reads the node value and converts it to the remote DmtData form through the private helper.
	 */
	public DmtData getNodeValue(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeValue' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			return getNodeValue(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Asks the session whether the node is a leaf; the result is returned unchanged.
	 */
	public boolean isLeafNode(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'isLeafNode' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			boolean ret;
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					ret = session.isLeafNode(nodeUri);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'isLeafNode' took " + (Time.getTick() - time));
				}
			} else {
				ret = session.isLeafNode(nodeUri);
			}

			return ret;
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Returns the node size as reported by the session, without conversion.
	 */
	public int getNodeSize(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeSize' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			int ret;
			if (Activator.MEASUREMENTS) {
				long time = Time.getTick();
				try {
					ret = session.getNodeSize(nodeUri);
				} finally {
					Activator.log.measure("[DMT Remote Handler] Call to 'getNodeSize' took " + (Time.getTick() - time));
				}
			} else {
				ret = session.getNodeSize(nodeUri);
			}

			return ret;
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * The Date from the session is returned as milliseconds since the epoch through
	 * getNodeTimetamp.
	 */
	public long getNodeTimestamp(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeTimestamp' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			return getNodeTimetamp(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Returns the node version through the private helper getNodeVersion.
	 */
	public int getNodeVersion(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeVersion' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			return getNodeVersion(session, nodeUri);
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Builds a ShortNodeInfo for every child of nodeUri. A failure while listing the children
	 * aborts the call, but a failure on one child is only recorded in that child's entry.
	 */
	public ShortNodeInfo[] getChildShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException {

		// Slots used by the private getShortNodeInfo: 0 start of the current call, 1 total time, 2
		// start of child listing, 3 total listing time, 4 start of value read, 5 total value time.
		long[] time = null;
		if (Activator.MEASUREMENTS) {
			time = new long[] {0, 0, 0, 0, 0, 0};
		}

		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getChildNodeInfo' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			if (Activator.MEASUREMENTS) time[0] = Time.getTick();
			String[] nodeNames = session.getChildNodeNames(nodeUri);
			if (Activator.MEASUREMENTS) {
				Activator.log.measure("[DMT Remote Handler] Call to 'getChildNodeNames' took " + (Time.getTick() - time[0]));
				// Slot 0 is reset because the private getShortNodeInfo reuses it as the start tick
				// of each child's call; the listing of nodeUri itself is not counted in slot 3.
				time[0] = 0;
			}

			ShortNodeInfo[] ret = new ShortNodeInfo[nodeNames.length];
			for (int i = 0; i < nodeNames.length; i++) {
				// Child URIs are built by joining with '/', so "./A" and child "x" give "./A/x";
				// the child name itself becomes the ShortNodeInfo name.
				ret[i] = getShortNodeInfo(session, nodeUri + '/' +  nodeNames[i], nodeNames[i], time);
			}

			// Averages are totals divided by the child count; for example 4 children with slot 1
			// at 200 ticks report an average of 50.
			if (Activator.MEASUREMENTS) {
				// avoids division by zero for nodes without children
				int count = nodeNames.length > 0 ? nodeNames.length : 1;
				Activator.log.measure("[DMT Remote Handler] 'getShortNodeInfo' called for " + nodeNames.length + " children.");
				Activator.log.measure(NLS.fmt("[DMT Remote Handler] Calls to 'getShortNodeInfo' took {0}. " +
									"Average call took {1}", Long.toString(time[1]), Long.toString(time[1] / count)));
				Activator.log.measure(NLS.fmt("[DMT Remote Handler] Calls to 'getChildNodeNames' took {0}. " +
						"Average call took {1}", Long.toString(time[3]), Long.toString(time[3] / count)));
				Activator.log.measure(NLS.fmt("[DMT Remote Handler] Calls to 'getNodeValue' took {0}. " +
									"Average call took {1}", Long.toString(time[5]), Long.toString(time[5] / count)));
			}

			return ret;
		} catch (DmtException ex) {
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Collects all node properties in one call. Missing features are skipped for value, title,
	 * version and timestamp, but a failure reading type or either ACL aborts the whole call.
	 */
	public NodeInfo getNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException {
		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getNodeInfo' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		DmtSession session = getOpenedSession(sessionId);

		try {
			NodeInfo ret = new NodeInfo();

			try {
				String[] children = getChildrenNodeNames(session, nodeUri);
				// When listing children fails with COMMAND_NOT_ALLOWED, hasChildren is left unset;
				// other codes abort.
				ret.setHasChildren(children.length > 0 ? Boolean.TRUE : Boolean.FALSE);
			} catch (DmtException ex) {
				//if node doesn't have children
				if (ex.getCode() != DmtException.COMMAND_NOT_ALLOWED) {
					throw ex;
				}
			}

			// The name is the text after the last '/': "./A/B" gives "B", and a URI with no '/'
			// gives the whole URI because lastIndexOf returns -1.
			ret.setName(nodeUri.substring(nodeUri.lastIndexOf('/') + 1));
			try {
				// Values that cannot be read for a missing feature, a metadata mismatch or a
				// forbidden command are left unset and logged only at debug level.
				ret.setValue(getNodeValue(session, nodeUri));
			} catch (DmtException ex) {
				if (ex.getCode() == DmtException.FEATURE_NOT_SUPPORTED ||
					ex.getCode() == DmtException.METADATA_MISMATCH ||
					ex.getCode() == DmtException.COMMAND_NOT_ALLOWED) {

					if (Activator.LOG_DEBUG) {
						Activator.log.debug("[DMT Remote Handler]", ex);
					}
				} else {
					throw ex;
				}
			}

			try {
				// A title is optional: FEATURE_NOT_SUPPORTED leaves it unset, while any other code
				// aborts the call.
				ret.setTitle(getNodeTitle(session, nodeUri));
			} catch (DmtException ex) {
				if (ex.getCode() == DmtException.FEATURE_NOT_SUPPORTED) {
					if (Activator.LOG_DEBUG) {
						Activator.log.debug("[DMT Remote Handler]", ex);
					}
				} else {
					throw ex;
				}
			}

			// Type and both ACLs have no fallback, so any DmtException from them ends in the outer
			// catch.
			ret.setType(getNodeType(session, nodeUri));
			ret.setAcl(getNodeAcl(session, nodeUri));
			ret.setEffectiveAcl(getEffectiveNodeAcl(session, nodeUri));

			try {
				// Version and timestamp are boxed so that an unsupported feature can leave them
				// unset instead of zero.
				ret.setVersion(new Integer(getNodeVersion(session, nodeUri)));
			} catch (DmtException ex) {
				if (ex.getCode() == DmtException.FEATURE_NOT_SUPPORTED) {
					if (Activator.LOG_DEBUG) {
						Activator.log.debug("[DMT Remote Handler]", ex);
					}
				} else {
					throw ex;
				}
			}

			try {
				ret.setTimestamp(new Long(getNodeTimetamp(session, nodeUri)));
			} catch (DmtException ex) {
				if (ex.getCode() == DmtException.FEATURE_NOT_SUPPORTED) {
					if (Activator.LOG_DEBUG) {
						Activator.log.debug("[DMT Remote Handler]", ex);
					}
				} else {
					throw ex;
				}
			}

			return ret;
		} catch (DmtException ex) {
			// Every error rethrown by the inner blocks is wrapped here with the node URI.
			throw new DmtRemoteException(ex.getMessage() + " Uri: " + nodeUri, ex.getCode(), ex);
		}
	}

	/**
	 * Throws only for an invalid session id; every other failure is stored in the returned
	 * ShortNodeInfo by the private overload, which catches Throwable.
	 */
	public ShortNodeInfo getShortNodeInfo(int sessionId, String nodeUri) throws DmtRemoteException {
		long[] time = null;
		if (Activator.MEASUREMENTS) {
			time = new long[] {0, 0, 0, 0, 0, 0};
		}

		if (Activator.LOG_DEBUG) {
			Activator.log.debug(NLS.fmt("[DMT Remote Handler] 'getShortNodeInfo' called with " +
						"sessionId:{0}, nodeUri:{1}", Integer.toString(sessionId), nodeUri), null);
		}

		final DmtSession session = getOpenedSession(sessionId);

		// The name passed on is the text after the last '/' in the URI, in the same way as
		// getNodeInfo.
		ShortNodeInfo ret = getShortNodeInfo(session, nodeUri, nodeUri.substring(nodeUri.lastIndexOf('/')+1), time);
		if (Activator.MEASUREMENTS) {
			Activator.log.measure("[DMT Remote Handler] 'getShortNodeInfo' call completed in " + time[1]);
			Activator.log.measure("[DMT Remote Handler] 'getChildNodeNames' call completed in " + time[3]);
			Activator.log.measure("[DMT Remote Handler] 'getNodeValue' call completed in " + time[5]);
		}

		return ret;
	}

	/**
	 * Drops a session from the map when the admin reports it closed, so later calls with its id
	 * fail in getOpenedSession; other event types are ignored.
	 */
	public void changeOccurred(DmtEvent event) {
		synchronized (sessions) {
			if (event.getType() == DmtEvent.SESSION_CLOSED) {
				sessions.remove(event.getSessionId());
			}
		}
	}

	/**
	 * Replacing an existing admin clears every stored session, since their ids belong to the
	 * previous admin. The first assignment leaves the map untouched.
	 */
	public void setDA(DmtAdmin da) {
		if (this.da != null) {
			synchronized (sessions) {
				sessions.removeAll();
			}
		}

		this.da = da;
	}

	/**
	 * Fills name, hasChildren and, for nodes whose children cannot be listed, a shortened value.
	 * Any Throwable is caught and its text stored as the error, so this method never throws.
	 */
	private ShortNodeInfo getShortNodeInfo(DmtSession session, String nodeUri, String nodeName, long[] time) {
		if (time != null) {
			time[0] = Time.getTick();
		}

		ShortNodeInfo ret = new ShortNodeInfo();

		try {
			try {
				if (time != null) {
					time[2] = Time.getTick();
				}

				// COMMAND_NOT_ALLOWED from listing children is treated as a node without children
				// and leaves hasChildren null; other codes reach the outer catch.
				ret.setHasChildren(session.getChildNodeNames(nodeUri).length > 0 ? Boolean.TRUE : Boolean.FALSE);
			} catch (DmtException ex) {
				//if node doesn't have children
				if (ex.getCode() != DmtException.COMMAND_NOT_ALLOWED) {
					throw ex;
				}
			}

			if (time != null) {
				time[3] += (Time.getTick() - time[2]);
			}

			ret.setName(nodeName);
			// The value is read only when hasChildren is still null, that is when the listing was
			// refused; nodes that list children, even with none, get no value.
			if (ret.isHasChildren() == null) {

				org.osgi.service.dmt.DmtData val = null;
				try {
					if (time != null) {
						time[4] = Time.getTick();
					}

					val = session.getNodeValue(nodeUri);
				} catch (DmtException ex) {
					// These three codes leave the value unset; any other code falls to the outer
					// catch and becomes the entry's error.
					if (ex.getCode() == DmtException.FEATURE_NOT_SUPPORTED ||
						ex.getCode() == DmtException.METADATA_MISMATCH ||
						ex.getCode() == DmtException.COMMAND_NOT_ALLOWED) {

						if (Activator.LOG_DEBUG) {
							Activator.log.debug("[DMT Remote Handler]", ex);
						}
					} else {
						throw ex;
					}
				}

				if (time != null) {
					time[5] += (Time.getTick() - time[4]);
				}

				if (val != null) {
					final String strValue = val.toString();
					// Longer values are cut to valueStrMaxLen characters with "..." at the end:
					// with a limit of 10, a 15-character value becomes its first 7 characters plus
					// "...".
					ret.setValue(strValue.length() > Activator.valueStrMaxLen ?
								strValue.substring(0, Activator.valueStrMaxLen - 3) + "..." : strValue);
				}
			}
		} catch (Throwable ex) {
			// Because Throwable is caught, a runtime failure on one node is logged as a warning
			// and stored as the entry's error.
			Activator.log.warning("[DMT Remote Handler] Error getting short node info!", ex);
			ret.setError(ex.toString());
		}

		if (time != null) {
			// Slot 1 accumulates across calls, so in getChildShortNodeInfo it holds the total for
			// all children.
			time[1] += (Time.getTick() - time[0]);
		}

		return ret;
	}

	/**
	 * Accepts a byte[] as is, an Object[] or a Collection whose elements each parse as a byte;
	 * anything else throws IllegalArgumentException. The value must not be null, since getClass is
	 * called on it.
	 */
	private byte[] toByteArray(Object value) {
		byte[] ret = null;

		if (value instanceof byte[]) {
			ret = (byte[])value;
		} else if (value.getClass().isArray()) {
			final Object[] arr = (Object[])value;
			ret = new byte[arr.length];
			for (int i = 0; i < arr.length; i++) {
				Object elem = arr[i];
				// Each element is parsed from its string form, so "12" gives 12, while "300"
				// throws NumberFormatException because a byte only holds -128 to 127.
				ret[i] = Byte.parseByte(elem.toString());
			}
		}

		// Checked separately from the array branch; a Collection is never an array, so at most one
		// of the two branches fills ret.
		if (value instanceof Collection) {
			final Collection c = (Collection)value;
			ret = new byte[c.size()];
			final Iterator iter = c.iterator();

			int i = 0;
			for(; iter.hasNext(); i++) {
				final Object elem = iter.next();
				ret[i] = Byte.parseByte(elem.toString());
			}
		}

		if (ret == null) {
			throw new IllegalArgumentException("Value is not byte array!");
		}

		return ret;
	}

	/**
	 * Chooses the OSGi constructor by the remote format code and rebuilds the value mostly from
	 * its string form. A format without a case here, including FORMAT_NODE, throws
	 * IllegalArgumentException.
	 */
	private org.osgi.service.dmt.DmtData convertToDmtData(DmtData data) {
		org.osgi.service.dmt.DmtData ret;

		switch (data.getFormat()) {
			case org.osgi.service.dmt.DmtData.FORMAT_BINARY:
				ret = new org.osgi.service.dmt.DmtData(toByteArray(data.getValue()));
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_BOOLEAN:
				// Boolean.valueOf yields true only for "true" in any case; every other string,
				// such as "yes" or "1", becomes false.
				ret = new org.osgi.service.dmt.DmtData(Boolean.valueOf(data.getValue().toString()).booleanValue());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_BASE64:
				ret = new org.osgi.service.dmt.DmtData(toByteArray(data.getValue()), org.osgi.service.dmt.DmtData.FORMAT_BASE64);
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_RAW_STRING:
				// Raw formats keep the remote format name and pass it to the OSGi constructor
				// together with the value.
				ret = new org.osgi.service.dmt.DmtData(data.getFormatName(), data.getValue().toString());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_RAW_BINARY:
				ret = new org.osgi.service.dmt.DmtData(data.getFormatName(), toByteArray(data.getValue()));
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_DATE_TIME:
				// DateFormat.parse is expected to give milliseconds, which become the Date for the
				// date-time value.
				ret = new org.osgi.service.dmt.DmtData(new Date(DateFormat.parse(data.getValue().toString())));
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_FLOAT:
				ret = new org.osgi.service.dmt.DmtData(Float.parseFloat(data.getValue().toString()));
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_INTEGER:
				ret = new org.osgi.service.dmt.DmtData(Integer.parseInt(data.getValue().toString()));
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_LONG:
				ret = new org.osgi.service.dmt.DmtData(Long.parseLong(data.getValue().toString()));
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_NULL:
				// A null-format value is the shared NULL_VALUE constant, so the remote value is
				// not read at all.
				ret = org.osgi.service.dmt.DmtData.NULL_VALUE;
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_STRING:
				ret = new org.osgi.service.dmt.DmtData(data.getValue().toString());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_DATE:
				// Date, time and XML values are passed on as strings together with their format
				// constant.
				ret = new org.osgi.service.dmt.DmtData(data.getValue().toString(), org.osgi.service.dmt.DmtData.FORMAT_DATE);
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_TIME:
				ret = new org.osgi.service.dmt.DmtData(data.getValue().toString(), org.osgi.service.dmt.DmtData.FORMAT_TIME);
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_XML:
				ret = new org.osgi.service.dmt.DmtData(data.getValue().toString(), org.osgi.service.dmt.DmtData.FORMAT_XML);
				break;
			default:
				throw new IllegalArgumentException("Unrecognized node format.");
		}

		return ret;
	}

	/**
	 * Copies format and format name, then takes the value through the getter matching the format;
	 * numbers and booleans are boxed and a null format yields a null value.
	 */
	private DmtData convertToRemoteData(org.osgi.service.dmt.DmtData data) {
		DmtData ret = new DmtData();
		Object value = null;

		ret.setFormat(data.getFormat());
		ret.setFormatName(data.getFormatName());

		switch (data.getFormat()) {
			case org.osgi.service.dmt.DmtData.FORMAT_BINARY:
				value = data.getBinary();
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_BOOLEAN:
				value = (data.getBoolean() ? Boolean.TRUE : Boolean.FALSE);
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_BASE64:
				value = data.getBase64();
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_RAW_STRING:
				value = data.getRawString();
				ret.setFormatName(data.getFormatName());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_RAW_BINARY:
				value = data.getRawBinary();
				ret.setFormatName(data.getFormatName());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_DATE_TIME:
				// Date-time values travel as the string produced by DateFormat.format from the
				// epoch milliseconds, the reverse of the parse in convertToDmtData.
				value = DateFormat.format(data.getDateTime().getTime());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_FLOAT:
				value = new Float(data.getFloat());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_INTEGER:
				value = new Integer(data.getInt());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_LONG:
				value = new Long(data.getLong());
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_NODE:
				value = data.getNode();
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_NULL:
				value = null;
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_STRING:
				value = data.getString();
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_DATE:
				value = data.getDate();
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_TIME:
				value = data.getTime();
				break;
			case org.osgi.service.dmt.DmtData.FORMAT_XML:
				value = data.getXml();
				break;
			default:
				// An OSGi format missing from this switch throws IllegalArgumentException, and the
				// message includes the numeric format code.
				throw new IllegalArgumentException("DMT data format is not supported: " + data.getFormat());
		}

		ret.setValue(value);
		return ret;
	}

	/**
	 * Copies meta data into the remote MetaNode. Min, max and max occurrence are set only when
	 * they differ from Double.MIN_VALUE, Double.MAX_VALUE and Integer.MAX_VALUE, and are otherwise
	 * left unset.
	 */
	private MetaNode convertToRemoteMeta(org.osgi.service.dmt.MetaNode metaNode) {
		MetaNode ret = new MetaNode();
		ret.setDescription(metaNode.getDescription());

		if (Double.MIN_VALUE != metaNode.getMin()) {
			ret.setMin(new Double(metaNode.getMin()));
		}

		if (Double.MAX_VALUE != metaNode.getMax()) {
			ret.setMax(new Double(metaNode.getMax()));
		}

		ret.setScope(metaNode.getScope());
		ret.setFormat(metaNode.getFormat());

		if (Integer.MAX_VALUE != metaNode.getMaxOccurrence()) {
			ret.setMaxOccurence(new Integer(metaNode.getMaxOccurrence()));
		}

		ret.setZeroOccurenceAllowed(metaNode.isZeroOccurrenceAllowed());

		// validOperations[i] is the result of metaNode.can(OPERATIONS[i]), so the remote side must
		// read the flags in the order of OPERATIONS.
		boolean[] validOperations = new boolean[OPERATIONS.length];
		for(int i = 0; i < OPERATIONS.length; i++) {
			validOperations[i] = metaNode.can(OPERATIONS[i]);
		}
		ret.setValidOperations(validOperations);

		return ret;
	}

	/**
	 * Looks the id up in the session map and throws a DmtRemoteException with the same code as a
	 * missing admin when the id is unknown or already closed.
	 */
	private DmtSession getOpenedSession(int sessionId) throws DmtRemoteException {
		final DmtSession session = (DmtSession)sessions.get(sessionId);
		
		if (session == null) {
			throw new DmtRemoteException(NLS.fmt("Invalid session id: {0} ", Integer.toString(sessionId)), -32602);
		}

		return session;
	}

	/**
	 * Converts the node timestamp Date to milliseconds since the epoch, timing the session call
	 * when measurement is on.
	 */
	private long getNodeTimetamp(final DmtSession session, final String nodeUri) throws DmtException {
		final Date dateVal;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				dateVal = session.getNodeTimestamp(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getNodeTimestamp' took " + (Time.getTick() - time));
			}
		} else {
			dateVal = session.getNodeTimestamp(nodeUri);
		}

		return dateVal.getTime();
	}

	/**
	 * Reads the node version, logging the call duration when measurement is on;
	 * FEATURE_NOT_SUPPORTED is handled by the callers.
	 */
	private int getNodeVersion(final DmtSession session, final String nodeUri) throws DmtException {
		final int intVal;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				intVal = session.getNodeVersion(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getNodeVersion' took " + (Time.getTick() - time));
			}
		} else {
			intVal = session.getNodeVersion(nodeUri);
		}

		return intVal;
	}

	/**
	 * Returns the effective ACL through toString without the null check used by getNodeAcl.
	 */
	private String getEffectiveNodeAcl(final DmtSession session, final String nodeUri) throws DmtException {
		final Acl acl;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				acl = session.getEffectiveNodeAcl(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getEffectiveNodeAcl' took " + (Time.getTick() - time));
			}
		} else {
			acl = session.getEffectiveNodeAcl(nodeUri);
		}

		return acl.toString();
	}

	/**
	 * Returns null instead of a string when the node has no ACL of its own.
	 */
	private String getNodeAcl (final DmtSession session, final String nodeUri) throws DmtException {
		final Acl acl;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				acl = session.getNodeAcl(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getNodeAcl' took " + (Time.getTick() - time));
			}
		} else {
			acl = session.getNodeAcl(nodeUri);
		}

		return acl != null ? acl.toString() : null;
	}

	/**
	 * Reads the node type string through the session, timing the call when measurement is on.
	 */
	private String getNodeType(final DmtSession session, final String nodeUri) throws DmtException {
		final String strVal;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				strVal = session.getNodeType(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getNodeType' took " + (Time.getTick() - time));
			}
		} else {
			strVal = session.getNodeType(nodeUri);
		}

		return strVal;
	}

	/**
	 * Reads the node title through the session, timing the call when measurement is on.
	 */
	private String getNodeTitle(final DmtSession session, final String nodeUri) throws DmtException {
		final String strVal;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				strVal = session.getNodeTitle(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getNodeTitle' took " + (Time.getTick() - time));
			}
		} else {
			strVal = session.getNodeTitle(nodeUri);
		}

		return strVal;
	}

	/**
	 * Reads the OSGi value and converts it with convertToRemoteData; only the session call is
	 * timed, not the conversion.
	 */
	private DmtData getNodeValue(final DmtSession session, final String nodeUri) throws DmtException {
		org.osgi.service.dmt.DmtData val = null;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				val = session.getNodeValue(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getNodeValue' took " + (Time.getTick() - time));
			}
		} else {
			val = session.getNodeValue(nodeUri);
		}

		return convertToRemoteData(val);
	}

	/**
	 * Lists the node's child names, timing the call when measurement is on; getNodeInfo relies on
	 * COMMAND_NOT_ALLOWED from here to detect nodes without children.
	 */
	private String[] getChildrenNodeNames(final DmtSession session, final String nodeUri) throws DmtException {
		final String[] childNodeNames;
		if (Activator.MEASUREMENTS) {
			long time = Time.getTick();
			try {
				childNodeNames = session.getChildNodeNames(nodeUri);
			} finally {
				Activator.log.measure("[DMT Remote Handler] Call to 'getChildNodeNames' took " + (Time.getTick() - time));
			}
		} else {
			childNodeNames = session.getChildNodeNames(nodeUri);
		}

		return childNodeNames;
	}
}
