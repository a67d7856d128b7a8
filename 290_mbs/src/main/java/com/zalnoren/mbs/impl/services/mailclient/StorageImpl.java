/*
 * Keeps an account's mail as .eml files in a directory tree under root and mirrors each folder in
 * a tree database. In that database every message is a node named after its file, holding four
 * leaves: smi (the serialized ShortMessageInfoImpl), flagged, read and readOnly. Save, move and
 * delete operations change the file, where there is one, together with its database node, while
 * listing and searching read the database and open files only to load message text. Messages can
 * also exist as header-only records with no file, or as files in the TMP folder that writeMessage
 * creates without a database entry. The constructor prunes files the database does not list, then
 * makes TMP and the four base folders.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.iconnection.IConnectionException;
import com.zalnoren.mbs.services.mailclient.Attachment;
import com.zalnoren.mbs.services.mailclient.MailException;
import com.zalnoren.mbs.services.mailclient.MailMessage;
import com.zalnoren.mbs.services.mailclient.ShortMessageInfo;
import com.zalnoren.mbs.services.mailclient.Storage;
import com.zalnoren.mbs.services.mime.Headers;
import com.zalnoren.mbs.services.mime.HeadersImpl;
import com.zalnoren.mbs.services.mime.MessageWriter;
import com.zalnoren.mbs.services.mime.utils.HeaderUtils;
import com.zalnoren.mbs.services.pm.ProgressMonitor;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Manages the locally stored mails on request of other the components.
 * Provides following functionality:
 * Provides mechanisms to save/load message;
 * Creates new folder where the messages can be stored;
 * Copy delete and move messages from one folder to another;
 * etc.
 */
public class StorageImpl implements Storage {

	public static final String BODY = "BODY";
	
	public static final String HEADERS = "HEADERS";
	
	public static final String ALT = "ALT";
	
	public static final String ATTACH = "ATTACH";

	/**
	 * Leaf names under each message node in the database; listFolders uses read, flagged and smi
	 * to tell message nodes apart from subfolder nodes.
	 */
	private static final String FLAGGED = "flagged";
	private static final String READ = "read";
	private static final String SMI = "smi";
	private static final String READ_ONLY = "readOnly";

	/**
	 * Folder name under root for scratch message files; updateInfo skips infos located here, and
	 * cleanTMP empties it of files the database does not list.
	 */
	public static final String TMP = "_%tmp%_mails_";

	/**
	 * Stores the absolute path to the accounts root folder.
	 */
	protected String root;

	/**
	 * Stores the database.
	 */
	protected DB db;

	/**
	 * Receives errors and warnings only; debug output goes to MailClientActivator.log instead.
	 */
	private Log log;

	/**
	 * Order matters: cleanFolder(".") runs before TMP and the base folders are made, so this
	 * pruning cannot remove them. A failure to clean is ignored and a failure to create base
	 * folders is only logged, so these steps never make construction throw.
	 */
	public StorageImpl(String root, DB db, Log log) {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Create Storage for the given root.", null);
		}

		this.root = root;
		this.db = db;
		this.log = log;

		new File(root).mkdirs();

		try {
			cleanFolder(".");
		} catch (IOException e) {
		}

		File tmp = new File(root, TMP);
		tmp.mkdirs();

		try {
			if (MailClientActivator.LOG_DEBUG) {
				MailClientActivator.log.debug("Create base folders for this new storage.", null);
			}
			createBaseFolders();
		} catch (IOException ioex) {
			log.error("[StorageImpl] Could not create base folders", ioex);
		}

	}

	/**
	 * Takes one of three paths: an info already in this folder is rewritten in place and its
	 * leaves refreshed, an info elsewhere is handed to moveMessages, and a message with no info is
	 * written to a new file whose info writeMessage creates.
	 */
	public void saveMessage(MailMessage mm, String location) throws IOException, IConnectionException {
		MailMessageImpl mmi = (MailMessageImpl) mm;
		ShortMessageInfo info = mmi.getSMInfo();
		if (info != null) { // sMI has been set - move storedMessage to a new
							// folder and save it
			if (MailClientActivator.LOG_DEBUG) {
				MailClientActivator.log.debug("Save given mail message in the storage in the given location as moving message.", null);
			}
			String ablocation = new StringBuffer().append(root)
													.append(File.separator)
													.append(location)
													.toString();
			ShortMessageInfoImpl infoimpl = (ShortMessageInfoImpl) info;
			File to = new File(ablocation, infoimpl.getFilename());
			File from = new File(new StringBuffer().append(root).append(File.separator).append(infoimpl.getLocation()).toString(),
					infoimpl.getFilename());
			// Same file: the file is rewritten from the in-memory message only when it was saved
			// as downloaded, and a read-only message is refused with MailException before the file
			// is opened.
			if (to.equals(from)) { // in the same directory
				if (infoimpl.isSavedAsDownloaded()) {
					if (mmi.isReadOnly()) {
						throw new MailException("Cannot save read only messages");
					}
					OutputStream os = new FileOutputStream(from);
					if (MailClientActivator.LOG_DEBUG) {
						MailClientActivator.log.debug("Write mail message into the file with given location.", null);
					}
					writeMessage(mm, os, null);
					try {
						os.close();
					} catch (IOException ioex) {
					}
				}
				// All four leaves are rewritten under location/filename; loc is reused by
				// replacing its last element, e.g. [Inbox, 123.eml, smi] then [Inbox, 123.eml,
				// flagged].
				String[] loc = parseFolder(location);
				loc = getPath(loc, infoimpl.getFilename(),SMI);
				db.setValue(loc, mmi.getSMInfo(), (byte) 20);
				loc[loc.length - 1] = FLAGGED;
				db.setValue(loc, new Boolean(mmi.getSMInfo().isFlagged()), (byte) 10);
				loc[loc.length - 1] = READ;
				db.setValue(loc, new Boolean(mmi.getSMInfo().getReadState()), (byte) 10);
				loc[loc.length - 1] = READ_ONLY;
				db.setValue(loc, new Boolean(mmi.getSMInfo().isReadOnly()), (byte) 10);
			} else {
				// A null location marks an external message; it is read before moveMessages
				// assigns a location, so the storage is attached only to messages that came from
				// outside.
				boolean external = infoimpl.getLocation() == null;
				moveMessages(new ShortMessageInfo[] { info }, location, null);
				if (external) {
					mmi.setStorage(this);
				}
			}
		} else {
			if (MailClientActivator.LOG_DEBUG) {
				MailClientActivator.log.debug("Save given mail message in the storage in the given location.", null);
			}
			// With no monitor writeMessage never returns null and attaches a fresh info to mm,
			// which is why getSMInfo() below is non-null although it was null on entry; that new
			// info is then marked writable before its leaves are stored.
			File f = writeMessage(mm, location, null);
			mmi.getSMInfo().setReadOnly(false);
			String[] loc = parseFolder(location);
			loc = getPath(loc, f.getName(),SMI);
			db.setValue(loc, mmi.getSMInfo(), (byte) 20);
			loc[loc.length - 1] = FLAGGED;
			db.setValue(loc, new Boolean(mmi.getSMInfo().isFlagged()), (byte) 10);
			loc[loc.length - 1] = READ;
			db.setValue(loc, new Boolean(mmi.getSMInfo().getReadState()), (byte) 10);
			loc[loc.length - 1] = READ_ONLY;
			db.setValue(loc, new Boolean(mmi.getSMInfo().isReadOnly()), (byte) 10);
		}
	}

	/**
	 * Records infos of messages with no local file in the database only. All infos are checked
	 * before any is written, so one stored message fails the whole call with nothing changed.
	 */
	public void saveHeaders(ShortMessageInfo[] infos, String location) throws IOException, IConnectionException {
		if (location == null) {
			throw new IllegalArgumentException("Location cannot be null");
		}
		if (infos == null || infos.length == 0) {
			return;
		}
		for (int i = 0; i < infos.length; i++) {
			if (infos[i].isStored()) {
				throw new MailException("Cannot save info for locally stored messages. " +
						"Please use saveMessage() instead or use saveHeaders() before downloading the message");
			}
		}

		for (int i = 0; i < infos.length; i++) {
			ShortMessageInfo info = infos[i];
			ShortMessageInfoImpl smii = (ShortMessageInfoImpl) info;
			String[] dbLocation;
			// An info that already has a name keeps it, unless it is already in this folder
			// (skipped) or the name is taken in the target on disk or in the database, in which
			// case a fresh name is made; its old database node is then removed.
			if (smii.filename != null) { // has filename
				File newLocation = new File(new StringBuffer().append(root).append(File.separator).append(location).toString(),
						smii.filename);
				dbLocation = parseFolder(location);
				dbLocation = getPath(dbLocation, smii.filename);
				File oldLocation = new File(new StringBuffer().append(root).append(File.separator).append(smii.
						location).toString(), smii.filename);
				if (newLocation.equals(oldLocation)) { // in the same directory
														// - do not save data
					continue;
				}
				if (newLocation.exists() || db.isPresent(dbLocation)) {
					dbLocation = createDBLocation(location);
				}
				String[] oldDBLocation = parseFolder(smii.location);
				oldDBLocation = getPath(oldDBLocation, smii.filename);
				if (db.isPresent(oldDBLocation)) {
					db.delete(oldDBLocation);
				}
			} else {
				dbLocation = createDBLocation(location);
			}
			dbLocation = getPath(dbLocation,SMI);
			db.setValue(dbLocation, smii, (byte) 20);
			dbLocation[dbLocation.length - 1] = FLAGGED;
			db.setValue(dbLocation, new Boolean(smii.isFlagged()), (byte) 10);
			dbLocation[dbLocation.length - 1] = READ;
			db.setValue(dbLocation, new Boolean(smii.getReadState()), (byte) 10);
			dbLocation[dbLocation.length - 1] = READ_ONLY;
			db.setValue(dbLocation, smii.isReadOnly() ? Boolean.TRUE : Boolean.FALSE, (byte) 10);
			// The info now points at its new place; dbLocation ends with [..., name, readOnly], so
			// its second-to-last element is the chosen filename.
			smii.location = location;
			smii.filename = dbLocation[dbLocation.length - 2];
		}
	}

	/**
	 * Rewrites only the three flag leaves, not the smi leaf, and only for stored messages; infos
	 * located in TMP have no database node and are skipped.
	 */
	public void updateInfo(ShortMessageInfo info) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Update info for the given short message info.", null);
		}
		if (info.isStored()) {
			ShortMessageInfoImpl infoimpl = (ShortMessageInfoImpl) info;
			String[] loc = parseFolder(infoimpl.getLocation());
			if (loc[0].equals(TMP)) {
				return;
			}
			loc = getPath(loc, infoimpl.getFilename(),FLAGGED);
			db.setValue(loc, new Boolean(infoimpl.isFlagged()), (byte) 10);
			loc[loc.length - 1] = READ;
			db.setValue(loc, new Boolean(infoimpl.getReadState()), (byte) 10);
			loc[loc.length - 1] = READ_ONLY;
			db.setValue(loc, new Boolean(infoimpl.isReadOnly()), (byte) 10);
		}
	}

	/**
	 * Returns a new array one longer with newNode appended and leaves path unchanged, e.g. [Inbox]
	 * and 7.eml give [Inbox, 7.eml].
	 */
	protected static String[] getPath(String[] path, String newNode) {
		String[] node = new String[path.length + 1];
		System.arraycopy(path, 0, node, 0, path.length);
		node[path.length] = newNode;
		return node;
	}

	/**
	 * Two-node variant; callers often pass a placeholder and then overwrite slots by index while
	 * scanning.
	 */
	protected static String[] getPath(String[] path, String node1, String node2) {
		String[] node = new String[path.length + 2];
		System.arraycopy(path, 0, node, 0, path.length);
		node[path.length] = node1;
		node[path.length + 1] = node2;
		return node;
	}

	/**
	 * Makes the target's parent directories, then renames; the boolean from File.renameTo is
	 * returned as is.
	 */
	private static boolean moveFile(File from, File to) {
		new File(to.getParent()).mkdirs();
		return from.renameTo(to);
	}

	/**
	 * Copies in 4 KiB chunks and returns false on any IOException; each stream that was opened is
	 * closed in finally.
	 */
	private static boolean copyFile(File from, File to) {
		new File(from.getParent()).mkdirs();
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(from);
			fos = new FileOutputStream(to);

			byte[] buf = new byte[1024 * 4];
			int read;
			while ((read = fis.read(buf)) != -1) {
				fos.write(buf, 0, read);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public MailMessage loadMessage(ShortMessageInfo info) throws IOException {
		return loadMessage(info, null);
	}

	/**
	 * Parses root/location/filename into a MailMessageImpl and attaches the given info. It throws
	 * IllegalArgumentException for infos with no local file and returns null when the file is
	 * gone. Any parse failure is logged and rethrown as IOException carrying only the message
	 * text, and the file stream is closed before returning.
	 */
	public MailMessage loadMessage(ShortMessageInfo info, String charset) throws IOException {
		if (!info.isStored()) {
			throw new IllegalArgumentException("Message not stored locally!");
		}
		File f = new File(new StringBuffer().append(root).
				append(File.separator).append(((ShortMessageInfoImpl) info).getLocation()).toString(),
				((ShortMessageInfoImpl) info).getFilename());
		if (!f.exists()) {
			return null;
		}
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Create FileInputStream for the given ShortMessageInfo, which message will be loaded.", null);
		}
		FileInputStream fis = new FileInputStream(f);
		try {
			if (MailClientActivator.LOG_DEBUG) {
				MailClientActivator.log.debug("Load short message info from the tree database and return created mail message.", null);
			}
			MailMessageImpl mm = new MailMessageImpl(fis, this, charset, null, false);
			mm.setSMInfo((ShortMessageInfoImpl) info);
			return mm;
		} catch (Exception ex) {
			log.error("[StorageImpl] Could not load message.", ex);
			throw new IOException(ex.getMessage());
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Opens the stored file unparsed; the caller owns and must close the stream, and a missing
	 * file raises FileNotFoundException from FileInputStream.
	 */
	public InputStream getOriginalMessage(ShortMessageInfo info) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Restores the raw message from the tree database.", null);
		}
		File f = new File(new StringBuffer().append(root).
				append(File.separator).append(((ShortMessageInfoImpl) info).getLocation()).toString(),
				((ShortMessageInfoImpl) info).getFilename());
		FileInputStream fis = new FileInputStream(f);
		return fis;
	}

	public ShortMessageInfo[] listMessagesInfos(String path, ProgressMonitor monitor) {
		return listMessagesInfos(path, false, monitor);
	}

	/**
	 * Returns null rather than an empty array when the folder is not in the database, listing
	 * fails or the monitor is cancelled, so callers must check for null.
	 */
	public ShortMessageInfo[] listMessagesInfos(String path, boolean includeSubfolders, ProgressMonitor monitor) {

		Vector result = new Vector();
		if (!collectMessageInfos(path, includeSubfolders, monitor, result)) {
			return null;
		}
		ShortMessageInfo[] infos = new ShortMessageInfo[result.size()];
		result.copyInto(infos);
		return infos;
	}

	/**
	 * Subfolders are visited one level deep only: direct children are read, but their own children
	 * are not. A failing child or a cancel makes the whole call false, and what was gathered is
	 * discarded.
	 */
	private boolean collectMessageInfos(String path, boolean includeSubfolders,
			ProgressMonitor monitor, Vector result) {
		try {
			if (!collectMessageInfos0(path, monitor, result)) {
				return false;
			}
			if (includeSubfolders) {
				String[] folders = listFolders(path);
				for (int i = 0; i < folders.length; i++) {
					if (monitor != null && monitor.isCanceled()) {
						return false;
					}
					if (!collectMessageInfos0(new StringBuffer().append(path).
							append(File.separator).append(folders[i]).toString(), monitor, result)) {
						return false;
					}
				}
				return true;
			} else {
				return true;
			}
		} catch (IOException e) {
			log.error(new StringBuffer().append("[StorageImpl] Error listing message infos from ").
					append(path).append(includeSubfolders ? " and its subfolders" : "").toString(), e);
			return false;
		}
	}

	/**
	 * Reads the message records of one folder from the database; a child node counts as a message
	 * only if it has an smi leaf, so subfolder nodes are passed over.
	 */
	private boolean collectMessageInfos0(String path, ProgressMonitor monitor, Vector result) {
		try {
			if (MailClientActivator.LOG_DEBUG) {
				MailClientActivator.log.debug("Lists all message infos from the given location.", null);
			}
			// A leading "./" is removed so the location stored in each info is relative, e.g.
			// "./Inbox" becomes "Inbox"; parseFolder alone would give the same nodes but not the
			// same string.
			if (path.startsWith(new StringBuffer().append(".").
					append(File.separator).toString())) {
				path = path.substring(2);
			}
			String[] loc = parseFolder(path);
			if (!db.isPresent(loc)) {
				return false;
			}
			String[] nodes = db.list(loc, (byte) 0);
			if (monitor != null) {
				if (monitor.isCanceled()) {
					return false;
				}
				monitor.startTask(new StringBuffer().append("Loading messages from ").append(path).toString(), nodes.length);
			}

			// loc becomes the folder nodes plus two slots, [..., name, leaf]; last indexes the
			// name slot, which the loop fills for each child before switching the leaf between smi
			// and the flags.
			loc = getPath(loc, "", FLAGGED);
			int last = loc.length - 2;
			int work = 0;

			for (int i = 0; i < nodes.length; i++) {
				loc[last] = nodes[i];
				loc[last + 1] = SMI;
				if (db.isPresent(loc)) {
					if (monitor != null) {
						if (monitor.isCanceled()) {
							return false;
						}
						monitor.workPerformed(++work);
					}
					ShortMessageInfoImpl smi = new ShortMessageInfoImpl();
					// The smi leaf fills the object first and the flag leaves then override its
					// flags, so flags written later by updateInfo take precedence over the
					// serialized ones.
					db.getValue(loc, smi);
					loc[last + 1] = FLAGGED;
					smi.setFlagged(((Boolean) db.getValue(loc)).booleanValue());
					loc[last + 1] = READ;
					smi.setReadState(((Boolean) db.getValue(loc)).booleanValue());
					loc[last + 1] = READ_ONLY;
					smi.setReadOnly(((Boolean) db.getValue(loc)).booleanValue());
					// Location and filename come from the listing, not the serialized object, so
					// records moved by renameFolder resolve to their new folder.
					smi.setLocation(path);
					smi.setFilename(nodes[i]);
					result.addElement(smi);
				}
			}
			if (monitor != null) {
				monitor.done();
			}
		} catch (IOException ioex) {
			log.error("[StorageImpl] Error listing message infos", ioex);
			return false;
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
		return true;
	}

	/**
	 * All infos are validated before anything is deleted: any that is not persistent or has no
	 * location throws IllegalArgumentException. Each message's whole database node is removed, its
	 * file deleted if it has one, and its location and filename cleared; a cancel stops between
	 * messages without calling done.
	 */
	public void deleteMessages(ShortMessageInfo[] info, ProgressMonitor pm) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Deletes a messages from the tree database.", null);
		}
		if (pm != null) {
			if (pm.isCanceled()) {
				return;
			}
			pm.startTask("Deleting Messages", info.length);
		}

		for (int i = 0; i < info.length; i++) {
			if (!info[i].isPersistent()) {
				throw new IllegalArgumentException("Message not stored locally!");
			} else if (((ShortMessageInfoImpl) info[i]).location == null) {
				throw new IllegalArgumentException("Message is external");
			}
		}
		int work = 0;
		for (int i = 0; i < info.length; i++) {
			if (pm != null) {
				if (pm.isCanceled()) {
					return;
				}
				pm.workPerformed(++work);
			}
			ShortMessageInfoImpl infoimpl = (ShortMessageInfoImpl) info[i];
			String[] loc = parseFolder(infoimpl.getLocation());
			loc = getPath(loc, infoimpl.getFilename());
			db.delete(loc);
			if (infoimpl.isStored()) {
				File mail = new File(new StringBuffer().append(root).
						append(File.separator).append(infoimpl.getLocation()).toString(),
						infoimpl.getFilename());
				mail.delete();
				infoimpl.setDownloaded(false);
			}
			infoimpl.setLocation(null);
			infoimpl.setFilename(null);
		}

		if (pm != null) {
			pm.done();
		}
	}

	/**
	 * All infos must be persistent, checked before any change. For each, the old database node is
	 * removed and a new one written under the target with the file's name; a stored file is
	 * renamed, or copied when it had no location, and the info's location is updated.
	 */
	public void moveMessages(ShortMessageInfo[] info, String location, ProgressMonitor pm) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Moves a messages with the specified message id from one folder to another.", null);
		}

		if (pm != null) {
			if (pm.isCanceled()) {
				return;
			}
			pm.startTask("Moving Messages", info.length);
		}

		for (int i = 0; i < info.length; i++) {
			if (!info[i].isPersistent()) {
				throw new IllegalArgumentException(new StringBuffer().
						append("Message info is not stored locally! ").append(
						info[i]).toString());
			}
		}
		int work = 0;
		for (int i = 0; i < info.length; i++) {
			if (pm != null) {
				if (pm.isCanceled()) {
					return;
				}
				pm.workPerformed(++work);
			}

			ShortMessageInfoImpl infoimpl = (ShortMessageInfoImpl) info[i];
			File to, from;
			if (infoimpl.isStored()) {
				String ablocation = new StringBuffer().append(root).
						append(File.separator).append(location).toString();
				new File(ablocation).mkdirs();
				to = new File(ablocation, infoimpl.getFilename());
				from = new File(new StringBuffer().append(root).append(File.separator).
						append(infoimpl.getLocation()).toString(),
						infoimpl.getFilename());

				// With no location the filename is used as a path on its own rather than under
				// root, and the copy gets a new unused name in the target.
				if (infoimpl.getLocation() == null) {
					from = new File(infoimpl.getFilename());
					to = createFile(location);
				} else {
					to = new File(ablocation, infoimpl.getFilename());
					from = new File(new StringBuffer().append(root).append(File.separator).
							append(infoimpl.getLocation()).toString(),
							infoimpl.getFilename());
				}

				// Source and target are the same file, so neither the database nor the disk is
				// touched.
				if (to.equals(from)) {
					continue;
				}
			} else {
				// Header-only message: there is no file, and only the target name, which keeps the
				// old filename, is used.
				from = new File(new StringBuffer().append(root).append(File.separator).
						append(infoimpl.getLocation()).toString(),
						infoimpl.getFilename());
				to = new File(new StringBuffer().append(root).
						append(File.separator).append(location).toString(),
						infoimpl.getFilename());
			}
			// The old node is deleted before the new one is written; for a header-only record
			// moved into its own folder the writes below recreate it.
			if (infoimpl.getLocation() != null) {
				String[] loc = parseFolder(infoimpl.getLocation());
				loc = getPath(loc, infoimpl.getFilename());
				db.delete(loc);
			}

			String[] loc = parseFolder(location);
			loc = getPath(loc, to.getName(),SMI);
			db.setValue(loc, infoimpl, (byte) 20);
			loc[loc.length - 1] = FLAGGED;
			db.setValue(loc, new Boolean(infoimpl.isFlagged()), (byte) 10);
			loc[loc.length - 1] = READ;
			db.setValue(loc, new Boolean(infoimpl.getReadState()), (byte) 10);
			loc[loc.length - 1] = READ_ONLY;
			db.setValue(loc, infoimpl.isReadOnly() ? Boolean.TRUE : Boolean.FALSE,
					(byte) 10);
			if (infoimpl.isStored()) {
				if (infoimpl.getLocation() == null) { // the message is about to
														// be stored - create
														// copy
					copyFile(from, to);
					infoimpl.setLocation(location);
					infoimpl.setFilename(to.getName());
				} else {
					// The file keeps its name, so only the location changes on the info.
					moveFile(from, to);
					infoimpl.setLocation(location);
				}
			}
		}

		if (pm != null) {
			pm.done();
		}
	}

	/**
	 * Only the exact names Inbox, Drafts, Sent and Trash are refused. With moveToDeleted the
	 * folder's direct messages move to Trash before the existence check, so they move even if the
	 * call then throws; messages of subfolders are not moved and go with the tree.
	 */
	public void deleteFolder(String target, boolean moveToDeleted) throws IOException {
		if (target.equals("Inbox") || target.equals("Drafts")
				|| target.equals("Sent") || target.equals("Trash")) {
			throw new IOException(new StringBuffer().
					append("Folder cannot be removed: ").append(target).toString());
		}
		if (moveToDeleted) {
			if (MailClientActivator.LOG_DEBUG) {
				MailClientActivator.log.debug("Move all messages of the given folder to the Trash folder.", null);
			}
			ShortMessageInfo[] infos = listMessagesInfos(target, null);
			if (infos != null) {
				moveMessages(infos, "Trash", null);
			}
		}
		String path = createPath(target);
		File file = new File(path);
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Deletes a whole folder with all messages in it.", null);
		}
		if (file.exists() && file.isDirectory()) {
			deleteFile(file);
			db.delete(parseFolder(target));
		} else {
			throw new IOException(new StringBuffer().append(target).
					append(" does not exist").toString());
		}
	}

	/**
	 * Depth first: children are removed before the directory, since File.delete fails on a
	 * non-empty directory.
	 */
	private void deleteFile(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				deleteFile(new File(file, children[i]));
			}
		}
		file.delete();
	}

	/**
	 * Base folders are protected only at top level, when folderLocation is null, empty or "."; the
	 * directory is renamed on disk first, and if that fails nothing in the database changes.
	 */
	public void renameFolder(String folderLocation, String oldName, String newName) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug(new StringBuffer().
					append("Rename folder with given location and old name to the given new name ").
					append(newName).toString(), null);
		}
		if (folderLocation == null)
			folderLocation = "";
		if (folderLocation.equals("") || folderLocation.equals(".")) {
			// check name
			if (oldName.equals("") || oldName.equals("Inbox")
					|| oldName.equals("Drafts") || oldName.equals("Sent")
					|| oldName.equals("Trash")) {
				throw new IOException(new StringBuffer().append("Folder cannot be renamed: ").append(oldName).toString());
			}
			if (oldName.equals("") || newName.equals("Inbox")
					|| newName.equals("Drafts") || newName.equals("Sent")
					|| newName.equals("Trash")) {
				throw new IOException(new StringBuffer().
						append("Folder ").append(oldName).
						append(" cannot be renamed to: ").append(newName).toString());
			}
		}
		File oldfile = new File(createPath(folderLocation), oldName);
		File newfile = new File(createPath(folderLocation), newName);
		if (!oldfile.renameTo(newfile)) {
			throw new IOException(new StringBuffer().
					append("Folder ").append(oldName).
					append(" cannot be renamed to: ").append(newName).toString());
		}
		// Database side: create the new node, move every child of the old node under it, then
		// delete the old node; e.g. renaming A to B at top level moves [A, x] into [B] for each
		// child x.
		String[] oldloc = parseFolder(folderLocation);
		String[] newloc = getPath(oldloc, newName);
		oldloc = getPath(oldloc, oldName);
		db.setValue(newloc, null, (byte) 0);
		String[] toMove = getPath(oldloc, "");
		int last = toMove.length - 1;
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Move all nodes of given old folder to the given new folder.", null);
		}
		String[] nodes = db.list(oldloc, (byte) 2);
		for (int i = 0; i < nodes.length; i++) {
			toMove[last] = nodes[i];
			db.move(toMove, newloc);
		}
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug(new StringBuffer().append("Delete from the DB old folder path ").append(oldloc).toString(), null);
		}
		db.delete(oldloc);
	}

	/**
	 * A null parent means top level; an existing directory is accepted and the database node is
	 * still written. E.g. parent "" and name Work give "/Work", which parseFolder turns into
	 * [Work].
	 */
	public void createFolder(String parentPath, String name) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug(new StringBuffer().
					append("Create a new folder for the given parent path and name ").
					append(name).toString(), null);
		}
		if (parentPath == null) {
			parentPath = "";
		}
		String path = createPath(parentPath);
		File filePath = new File(path, name);
		if (!filePath.exists() && !filePath.mkdirs()) {
			throw new IOException(new StringBuffer().
					append("Folder could not be created: ").append(parentPath).
					append(File.separator).append(name).toString());
		}
		db.setValue(parseFolder(new StringBuffer().append(parentPath).
				append(File.separator).append(name).toString()),
				null, (byte) 0);
	}

	/**
	 * Creates only the directory, writes nothing to the database and ignores a failed mkdirs; with
	 * parent "." the path becomes root, a separator and "./Inbox".
	 */
	public void createFolderNoEx(String parentPath, String name) {
		String path = createPath(new StringBuffer().append(parentPath).
				append(File.separator).append(name).toString());
		File filePath = new File(path);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
	}

	/**
	 * Works from the database, not the disk: a child node is a folder if it has no children or its
	 * first listed child is not read, flagged or smi, which would mark a message record.
	 */
	public String[] listFolders(String parentFolder) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug(new StringBuffer().
					append("Returns all children folders for the given parent folder ").
					append(parentFolder).toString(), null);
		}
		String[] loc = parseFolder(parentFolder);
		String[] nodes = db.list(loc, (byte) 0);
		String[] mnode = getPath(loc, "");
		int last = mnode.length - 1;
		Vector folders = new Vector(3);
		for (int i = 0; i < nodes.length; i++) {
			mnode[last] = nodes[i];
			loc = db.list(mnode, (byte) 1);
			if (loc.length <= 0 ||
					(!loc[0].equals(READ)
					&& !loc[0].equals(FLAGGED)
					&& !loc[0].equals(SMI))) {
				folders.addElement(nodes[i]);
			}
		}
		String[] res = new String[folders.size()];
		folders.copyInto(res);
		return res;
	}

	/**
	 * Goes through createFolderNoEx, so only directories are made and no database nodes.
	 */
	public void createBaseFolders() throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Create Base Folders: Inbox, Sent, Drafts, Trash.", null);
		}
		createFolderNoEx(".", "Inbox");
		createFolderNoEx(".", "Sent");
		createFolderNoEx(".", "Drafts");
		createFolderNoEx(".", "Trash");
	}

	/**
	 * Drops one leading dot, then splits on both / and \ with empty parts skipped: "." gives [],
	 * "./Inbox/Work" gives [Inbox, Work], "Inbox\Sub" gives [Inbox, Sub]. A name starting with a
	 * dot also loses it, and null throws NullPointerException.
	 */
	protected static String[] parseFolder(String folder) {
		if (folder.startsWith(".")) {
			folder = folder.substring(1);
		}
		StringTokenizer tokenizer = new StringTokenizer(folder, "/\\");
		String[] res = new String[tokenizer.countTokens()];
		for (int i = 0; tokenizer.hasMoreTokens(); i++) {
			res[i] = tokenizer.nextToken();
		}
		return res;
	}

	/**
	 * Unlike listMessagesInfos, the search recurses through every subfolder level; a folder
	 * missing from the database contributes nothing.
	 */
	public ShortMessageInfo[] findMessages(Dictionary matches, String folder, boolean includeSubfolders,
			ProgressMonitor prMonitor) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Searches the specified folder for messages matching the fields in the matches.", null);
		}
		Vector found = new Vector();
		findMessages(matches, folder, includeSubfolders, prMonitor, found);
		ShortMessageInfo[] res = new ShortMessageInfo[found.size()];
		found.copyInto(res);
		return res;
	}

	private void findMessages(Dictionary matches, String folder, boolean includeSubfolders,
			ProgressMonitor prMonitor, Vector toFill) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Searches the specified folder for messages matching the fields in the matches and put the messages in the given Vector.", null);
		}
		// listMessagesInfos returns null for a folder it cannot read, which ends the search of
		// that subtree.
		ShortMessageInfo[] infos = listMessagesInfos(folder, null);
		if (infos == null) {
			return;
		}
		if (prMonitor != null) {
			if (prMonitor.isCanceled()) {
				return;
			}
			prMonitor.startTask(new StringBuffer().append("Searching in ").append(folder).toString(), infos.length);
		}
		for (int i = 0; i < infos.length; i++) {
			if (prMonitor != null) {
				if (prMonitor.isCanceled()) {
					return;
				}
				// Progress is reported as i, the number done before this message, starting at 0.
				prMonitor.workPerformed(i);
			}
			if (match(infos[i], matches)) {
				toFill.addElement(infos[i]);
			}
		}

		if (includeSubfolders) {
			String[] folders = listFolders(folder);
			for (int i = 0; i < folders.length; i++) {
				if (prMonitor != null && prMonitor.isCanceled()) {
					return;
				}
				findMessages(matches, new StringBuffer().append(folder).append(
						File.separator).append(folders[i]).toString(),
							includeSubfolders, prMonitor, toFill);
			}
		}
	}

	/**
	 * Every key present in matches must hold and missing keys are ignored, so an empty dictionary
	 * matches everything. String keys are case-sensitive substring tests, values must be String,
	 * Long or Boolean as cast, and To also accepts a hit in CC.
	 */
	public boolean match(ShortMessageInfo info, Dictionary matches) {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Matches given ShortMessageInfo with the given Dictionary matches.", null);
		}
		Object toMatch = matches.get("Message-ID");
		if (toMatch != null && !info.getLocalMessageID().equals(toMatch)) {
			return false;
		}

		toMatch = matches.get("UIDL");
		if (toMatch != null) {
			ShortMessageInfoImpl smi = (ShortMessageInfoImpl) info;
			if (smi.getUIDL() == null) {
				return false;
			}
			if (!smi.getUIDL().equals(toMatch)) {
				return false;
			}
		}

		toMatch = matches.get("From");
		if (toMatch != null && info.getFrom().indexOf((String) toMatch) < 0) {
			return false;
		}

		toMatch = matches.get("To");
		if (toMatch != null && info.getTo().indexOf((String) toMatch) < 0
				&& info.getCC().indexOf((String) toMatch) < 0) {
			return false;
		}

		toMatch = matches.get("Subject");
		if (toMatch != null && info.getSubject().indexOf((String) toMatch) < 0) {
			return false;
		}

		// Rejects messages received earlier than the value, so with 1000 a message at 900 fails
		// and one at 1000 passes; After date keeps only those not later than its value.
		toMatch = matches.get("Before date");
		if (toMatch != null && info.getReceivedDate() < ((Long) toMatch).longValue()) {
			return false;
		}

		toMatch = matches.get("After date");
		if (toMatch != null && info.getReceivedDate() > ((Long) toMatch).longValue()) {
			return false;
		}

		toMatch = matches.get("Read");
		if (toMatch != null && info.getReadState() != ((Boolean) toMatch).booleanValue()) {
			return false;
		}

		toMatch = matches.get("Attachments");
		if (toMatch != null && info.hasAttachments() != ((Boolean) toMatch).booleanValue()) {
			return false;
		}

		// Text is tested last because it loads and parses the stored message; a missing file or a
		// load error counts as no match.
		toMatch = matches.get("Text");
		if (toMatch != null) {
			try {
				MailMessage mm = loadMessage(info, null);
				if (mm == null) {
					return false;
				}
				if (mm.getMessage().indexOf((String) toMatch) >= 0) {
					return true;
				}
				return false;
			} catch (IOException e) {
				log.warning("Error loading message in search", e);
				return false;
			} catch (MailException me) {
				log.warning("Error loading message in search", me);
				return false;
			}
		}

		return true;
	}

	/**
	 * Gets the absolute path onto the file storing the given folder/file.
	 * @param relPath relative path to the targeted folder/file
	 * @return relPath transformed to an absolute path
	 */
	public String createPath(String relPath) {
		// E.g. with root /r, "." gives /r, "Inbox" and "/Inbox" both give /r/Inbox, and an empty
		// string gives /r/.
		if (relPath.equals(".")) {
			return root;
		}
		StringBuffer buff = new StringBuffer(root);
		if (!relPath.startsWith(File.separator)) {
			buff.append(File.separator);
		}
		buff.append(relPath);
		return buff.toString();
	}

	/**
	 * Deletes only when absPath begins with the current root text; the prefix test works on the
	 * string as given, without resolving the path.
	 */
	public void removeFile(String absPath) {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug(new StringBuffer().append("Remove file with given absolute path ").append(absPath).toString(), null);
		}
		if (absPath.startsWith(root)) {
			File file = new File(absPath);
			file.delete();
		}
	}

	public String getRoot() {
		return root;
	}

	/**
	 * For internal use; doesn't create the file.
	 * @param info ShortMessageInfo which you want to "download".
	 * @return File object representing this message.
	 */
	protected File createTMPFile(ShortMessageInfoImpl info) {
		// The info is pointed at the new name at once, before any bytes are written.
		File tmpFile = createFile(TMP);
		info.setLocation(TMP);
		info.setFilename(tmpFile.getName());
		return tmpFile;
	}

	/**
	 * For internal use.
	 * @param info ShortMessageInfo which you want to restore the file for.
	 * @return File object representing restored file.
	 */
	protected File getFile(ShortMessageInfoImpl info) {
		File tmpFile = new File(
				new StringBuffer().append(root).append(File.separator)
						.append(info.location).toString(), info.filename);
		return tmpFile;
	}

	/**
	 * For internal use.
     * Create mail message with header from specified stream.
     * @param is the stream from which the mail massage to be loaded.
     * @param info info
     * @param charset charset
     * @throws IOException
     */
	protected MailMessage readMessage(InputStream is, ShortMessageInfoImpl info, String charset) throws IOException {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Read mail message from the given input stream.", null);
		}
		MailMessageImpl mm = new MailMessageImpl(is, this, charset, null, false);
		// The stream is closed here after parsing, so callers hand over its ownership.
		is.close();
		mm.setSMInfo(info);
		return mm;
	}
	
	/**
	 * Tries names made of the current millisecond count, a counter and .eml, e.g. M0.eml then
	 * M1.eml, until one does not exist in root/location; the clock is read again on each try and
	 * the file is not created.
	 */
	private File createFile(String location) {
		int i = 0;
		File f;
		do {
			f = new File(new StringBuffer().append(root).
					append(File.separator).append(location).toString(),
					new StringBuffer().append("").
					append(System.currentTimeMillis()).append(i).
					append(".eml").toString());

			i++;
		} while (f.exists());

		return f;
	}

	/**
	 * Same naming scheme as createFile, but a name must be free both on disk and in the database;
	 * returns the folder nodes plus that name, e.g. [Inbox, M0.eml].
	 */
	private String[] createDBLocation(String location) throws IOException {
		String[] loc = getPath(parseFolder(location), "");

		int i = 0;
		File f;

		do {
			String candidateFilename = new StringBuffer().append("").
					append(System.currentTimeMillis()).
					append(i).append(".eml").toString();

			loc[loc.length - 1] = candidateFilename;
			f = new File(new StringBuffer().append(root).
					append(File.separator).append(location).toString(),
					candidateFilename);
			i++;
		} while (db.isPresent(loc) || f.exists());

		return loc;
	}

	/**
	 * Writes into TMP, which gets no database entry.
	 */
	protected File writeMessage(MailMessage mm, ProgressMonitor pm) throws IOException, IConnectionException {
	    return writeMessage(mm, TMP, pm);
	}
	
	/**
	 * Writes mm to a new file in location and attaches a new info with location, filename,
	 * downloaded flag and size. On cancel the partial file is deleted and null is returned; with
	 * no monitor the result is never null.
	 */
	protected File writeMessage(MailMessage mm, String location, ProgressMonitor pm) throws IOException, IConnectionException {
	    File f = createFile(location);

		OutputStream os = new FileOutputStream(f);
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Write mail message into the file with given location.", null);
		}
		writeMessage(mm, os, pm);

		try {
			// The inner writeMessage already closes os in its finally block; closing a
			// FileOutputStream again has no effect.
			os.close();
		} catch (IOException ioex) {
		}

		if (pm != null && pm.isCanceled()) {
			if (!f.delete()) {
				log.info(new StringBuffer().append("[StorageImpl] Error deleting created file after write message cancel: ").append(f.getAbsolutePath()).toString());
			}
			return null;
		}
		
		ShortMessageInfoImpl info = new ShortMessageInfoImpl(mm, 0L, 0, null);
		info.setLocation(location);
		info.setFilename(f.getName());
		info.setDownloaded(true);
		info.setSize(f.length());
		((MailMessageImpl) mm).setSMInfo(info);
		return f;
	}

	/**
	 * Writes mm as MIME text while changing its headers for the duration: Bcc is cleared so it is
	 * not stored, a non-ASCII body with no transfer encoding gets quoted-printable, and a message
	 * with attachments becomes multipart/mixed with a fresh boundary. The finally block puts back
	 * Bcc and Content-Type, removes a transfer encoding that was absent at the start and closes
	 * os, also after an exception or cancel.
	 */
	protected void writeMessage(MailMessage mm, OutputStream os, ProgressMonitor pm)
			throws MailException, IOException, UnsupportedEncodingException {
		// Originals are captured before any header changes; messageBody is read now so the body
		// part gets the bytes from before the headers are altered.
		String bcc = mm.getReceivers("Bcc");
		String oldContentType = ((Headers) mm).getHeader("Content-Type");
		String charset = ((Headers) mm).getParameterValue("Content-Type", "charset");
		byte[] messageBody = mm.getMessageBytes();
		boolean encodingSet = ((Headers) mm).getHeader("Content-Transfer-Encoding") != null;
		((Headers) mm).getParameterValue("Content-Type", "boundary");
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Write mail message in the given OutputStream.", null);
		}
		try {
			mm.setReceivers("Bcc", null);

			Attachment[] infos = mm.getAttachmentInfos();
			String boundary = "";
			String encoding = ((Headers) mm).getHeader("Content-Transfer-Encoding");
			if (encoding == null && !HeaderUtils.checkAscii(mm.getMessage())) {
				encoding = "quoted-printable";
				((Headers) mm).setHeader("Content-Transfer-Encoding", encoding);
			}
			// With attachments the top-level transfer encoding is removed, because the encoding
			// then belongs to the body part, written below with the saved Content-Type.
			if (infos != null && infos.length > 0) {
				boundary = HeaderUtils.buildBoundary();
				((Headers) mm).setHeader("Content-Type", "multipart/mixed");
				((Headers) mm).addParameter("Content-Type", "boundary",
						new StringBuffer().append("\"").append(boundary).append("\"").toString());
				((Headers) mm).removeHeader("Content-Transfer-Encoding");
			}
			// Progress units are one for the body plus one per attachment, e.g. 3 attachments give
			// 4.
			int max = infos == null ? 1 : infos.length + 1;

			if (pm != null) {
				pm.startTask("Saving", max);
			}

			// Header text uses the message's Content-Type charset, falling back to ISO-8859-1 when
			// none is set.
			MessageWriter.writeHeaders(mm, charset != null ? charset : "ISO-8859-1", os);

			// Layout: boundary, body part headers and body, empty line, then each attachment
			// preceded by a boundary line, and a closing boundary.
			if (infos != null && infos.length > 0) {
				MessageWriter.writeBoundaryLine(boundary.getBytes(), os);
				HeadersImpl headers = new HeadersImpl();
				headers.setHeader("Content-Type", oldContentType);
				if (encoding != null) {
					headers.setHeader("Content-Transfer-Encoding", encoding);
				}
				MessageWriter.writeHeaders(headers, "ISO-8859-1", os);
				if (encoding == null) {
					MessageWriter.writeBody(messageBody, os);
				} else {
					MessageWriter.writeBody(messageBody, 0, messageBody.length, encoding, os);
				}
				MessageWriter.writeEmptyLine(os);
				if (pm != null) {
					// A cancel returns mid-message and the finally block still restores headers
					// and closes os, leaving truncated output; the file-writing variant deletes
					// that file when the monitor is cancelled.
					if (pm.isCanceled()) {
						return;
					}
					pm.workPerformed(1);
				}
				MessageWriter.writeBoundaryLine(boundary.getBytes(), os);
				for (int i = 0; i < infos.length; i++) {
					sendAttachment(mm, (AttachmentImpl) infos[i], boundary, os);
					if (pm != null) {
						if (pm.isCanceled()) {
							return;
						}
						pm.workPerformed(i + 1);
					}
					if (i < infos.length - 1) {
						MessageWriter.writeBoundaryLine(boundary.getBytes(), os);
					}
				}
				MessageWriter.writeLastBoundary(boundary.getBytes(), os);
			} else {
				if (encoding == null) {
					MessageWriter.writeBody(mm.getMessageBytes(), os);
				} else {
					byte[] bytes = mm.getMessageBytes();
					MessageWriter.writeBody(bytes, 0, bytes.length, encoding, os);
				}
			}
			// done is called only when a monitor exists and was not cancelled.
			if (pm == null) {
				return;
			}
			if (!pm.isCanceled()) {
				pm.done();
			}
		} finally {
			mm.setReceivers("Bcc", bcc);
			os.close();
			if (oldContentType != null) {
				((Headers) mm).setHeader("Content-Type", oldContentType);
			}
			if (!encodingSet) {
				((Headers) mm).removeHeader("Content-Transfer-Encoding");
			}
		}
	}

	/**
	 * Builds part headers from the attachment dictionary, with the name as both the Content-Type
	 * name and the Content-Disposition filename, then streams the content, encoded when a transfer
	 * encoding is given, closes the attachment stream and ends the part with an empty line.
	 */
	private void sendAttachment(MailMessage mm, AttachmentImpl dict, String boundary, OutputStream os)
			throws IOException, MailException {
		String encoding = (String) dict.get("Content-Transfer-Encoding");
		String name = (String) dict.get("ATTACHMENT NAME");
		String disposition = (String) dict.get("ATTACHMENT DISPOSITION");
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Send given attachment as attachment of the given mail message.", null);
		}
		HeadersImpl headers = new HeadersImpl();
		headers.setHeader("Content-Type", (String)dict.get("Content-Type"));
		headers.setHeader("Content-Transfer-Encoding", encoding);
		headers.addParameter("Content-Type", "name", name);
		headers.setHeader("Content-Disposition", disposition);
		headers.addParameter("Content-Disposition", "filename", name);
		InputStream is = ((MailMessageImpl) mm).getAttachment(dict);
		MessageWriter.writeHeaders(headers, os);
		if (encoding == null) {
			MessageWriter.writeBody(is, os);
		} else {
			MessageWriter.writeBody(is, encoding, os);
		}
		is.close();
		MessageWriter.writeEmptyLine(os);
	}

	/**
	 * Removes the whole root tree from disk; the database is not touched.
	 */
	protected void clear() {
		delete(new File(root));
	}

	/**
	 * Files written to TMP by writeMessage have no database record, so cleanFolder removes them
	 * unless the database lists them; errors are ignored.
	 */
	public void cleanTMP() {
		if (MailClientActivator.LOG_DEBUG) {
			MailClientActivator.log.debug("Delete TMP folder.", null);
		}

		try {
			cleanFolder(TMP);
		} catch (IOException e) {
		}

	}

	/**
	 * Null or missing files are ignored; a directory is emptied depth first before it is deleted
	 * itself.
	 */
	private void delete(File file) {
		if (file != null && file.exists()) {
			if (MailClientActivator.LOG_DEBUG) {
				MailClientActivator.log.debug(new StringBuffer().
						append("Delete given file or directory ").
						append(file).toString(), null);
			}
			if (file.isDirectory()) {
				String[] list = file.list();
				if (list == null || list.length == 0) {
					file.delete();
				} else {
					for (int i = 0; i < list.length; i++) {
						File nextFile = new File(new StringBuffer().
								append(file.getPath()).append(File.separator).
								append(list[i]).toString());
						delete(nextFile);
					}
					file.delete();
				}
			} else {
				file.delete();
			}
		}
	}

    /**
     * Renames the root directory on disk and switches root only on success; every later path is
     * built from the new root.
     */
    public void setRoot(String newRoot) throws IOException {
        if (MailClientActivator.LOG_DEBUG) {
            MailClientActivator.log.debug(new StringBuffer().
                    append("Changes the root folder of the storage with given new root ").
                    append(newRoot).toString(), null);
        }
        File rootFile = new File(root);
        boolean renamed = rootFile.renameTo(new File(newRoot));
        if(!renamed) {
        	throw new IOException("Cannot rename account folder!");
        }
        
        root = newRoot;
    }

	/**
	 * Removes files and directories the database does not account for. Subfolders known to the
	 * database are cleaned recursively and kept; in a non-root folder every other entry is deleted
	 * unless it is the file of a stored message listed there. At root level nothing is deleted
	 * directly, and unknown directories are passed to cleanFolder by name.
	 */
	public void cleanFolder(String folder) throws IOException {
		Set savedFiles = new HashSet();
		String[] folders = listFolders(folder);
		
		if (folders != null) {
			for (int i = 0; i < folders.length; i++) {
				String persFolder = folders[i];
				cleanFolder(new StringBuffer().append(folder).append(File.separator).append(persFolder).toString());
				File f = new File(new StringBuffer().append(root).append(File.separator).append(folder).toString(), persFolder);
				savedFiles.add(safeGetFilePath(f));
			}
		}
		
		File folderFile = new File(new StringBuffer().append(root).append(File.separator).append(folder).toString());
		
		// Canonical paths are compared so "." and other spellings of the root are recognised as
		// the root.
		if(!safeGetFilePath(folderFile).equals(safeGetFilePath(new File(root)))) {
			ShortMessageInfo[] infos = listMessagesInfos(folder, null);
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					ShortMessageInfoImpl info = (ShortMessageInfoImpl) infos[i];
					if (info.isStored()) {
						File f = new File(new StringBuffer().append(root).append(File.separator).append(folder).toString(), info.filename);
						savedFiles.add(safeGetFilePath(f));
					}
				}
			}
			
			if (folderFile.exists()) {
				String[] files = folderFile.list();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File f = new File(folderFile, files[i]);
						if (!savedFiles.contains(safeGetFilePath(f))) {
							delete(f);
						}
					}
				}
			}
		} else {
			String[] files = folderFile.list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = new File(folderFile, files[i]);
					if (f.isDirectory() && !savedFiles.contains(safeGetFilePath(f))) {
						cleanFolder(files[i]);
					}
				}
			}
		}
	}

	/**
	 * Canonical path when it can be computed, else the absolute path, so set lookups in
	 * cleanFolder compare resolved paths.
	 */
	private String safeGetFilePath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * Deletes the file of each stored info that was not saved as downloaded and marks it not
	 * downloaded; location, filename and database records are left as they were.
	 */
	public void cleanTemporary(ShortMessageInfo[] infos) throws IOException {
		if (infos == null || infos.length == 0) {
			return;
		}
		
		for (int i = 0; i < infos.length; i++) {
			ShortMessageInfoImpl info = (ShortMessageInfoImpl) infos[i];
			if (info.isStored() && info.location != null &&  
					!info.isSavedAsDownloaded()) {
				File tmpFile = new File(new StringBuffer().append(root).append(File.separator)
						.append(info.location).toString(), info.filename);
				tmpFile.delete();
				info.setDownloaded(false);
			}
		}
		
	}
}
