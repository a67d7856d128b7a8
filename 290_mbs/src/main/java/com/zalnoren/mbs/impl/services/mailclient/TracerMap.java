/*
 * Keeps one shared table that maps integer IDs to fixed English trace texts for the mail client,
 * plus a debug helper. The table is built on the first getMap call and then reused, so every
 * caller works with the same static instance. The debug helper forwards to a Log only while
 * MailClientActivator.LOG_DEBUG is set.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.Log;

public class TracerMap {
	/**
	 * Stays null until the first getMap call, which fills it from initMap; after that it is shared
	 * by every caller for the life of the class.
	 */
	private static HashIntObjNS map;
	
	/**
	 * Creates the table lazily: the first call builds and stores it, and later calls return that
	 * same object, so any entry a caller adds through the returned map is seen by all other
	 * callers.
	 */
	public static HashIntObjNS getMap() {
		if (map == null) {
			map = initMap();
		}
		return map;	
	}
	
	/**
	 * Returns null on every call, so a caller must check for null before using the result.
	 */
	public static HashIntObjNS getStarts() {
		return null;
	}

	/**
	 * Tests the static MailClientActivator.LOG_DEBUG flag before touching log. With the flag off,
	 * nothing is written and log is never used, even if it is null; ignoreLevel and the other
	 * arguments are passed through unchanged.
	 */
	public static void debug(Log log, int moduleID, int messageID, String message, Throwable e, boolean ignoreLevel) {
		if (MailClientActivator.LOG_DEBUG) {
			log.debug(moduleID, messageID, message, e, ignoreLevel);
		}
	}

	/**
	 * Fills a new table with one text per ID. Keys run from 1 to 63 and then jump to 70, so a
	 * lookup of 0, of 64 to 69, or of anything above 70 finds no entry.
	 */
	private static HashIntObjNS initMap() {
		HashIntObjNS map = new HashIntObjNS(38);
		// A text that ends in a space, as this one does, reads as a prefix; a caller can append a
		// value such as the e-mail address to it.
		map.put(1, "Create mail message for e-mail ");
		map.put(2, "Create forwarded mail message for e-mail ");
		map.put(3, "Create reply mail message for e-mail ");
		map.put(4, "Create mail message from draft mail message with subject ");
		map.put(5, "Receive all messages headers for e-mail ");
		map.put(6, "Construct a POP3Session object for the specified mail account.");
		map.put(7, "Readed all receive messages for the specified mail account.");
		map.put(8, "Receive all mail messages for specified account and ShortMessageInfo.");
		map.put(9, "Read all mail messages for given ShortMessageInfos.");
		map.put(10, "Get mail message headers for given account and POP3.");
		map.put(11, "Read mail message headers.");
		map.put(12, "Create short message info.");
		map.put(13, "Set local message id for this short message info.");
		map.put(14, "Find short message info with given properties in the storage.");
		map.put(15, "Getting storage for the given dictionary account.");
		map.put(16, "Generate message id and set for the x-qmail-scanner-message-id header.");
		map.put(17, "SMTP send the created message for all receivers.");
		map.put(18, "Get or create storage if storage for the given account name not existing.");
		map.put(19, "Remove storage for the given account name.");		
		map.put(20, "Get pop3 sessions for the given account.");
		map.put(21, "Create new pop3 session for the given pop3 properties.");
		map.put(22, "Get SMTP service for the given account properties.");
		map.put(23, "Change account storage - remove old storage and add new storage for the given new name ");	
		map.put(24, "Receive messages for the given account.");
		map.put(25, "Delete from pop3 all received messages for the given account.");
		map.put(26, "Create Storage for the given root.");
		map.put(27, "Create base folders for this new storage.");
		map.put(28, "Save given mail message in the storage in the given location as moving message.");
		map.put(29, "Save given mail message in the storage in the given location.");
		map.put(30, "Update info for the given short message info.");
		map.put(31, "Create FileInputStream for the given ShortMessageInfo, which message will be loaded.");
		map.put(32, "Load short message info from the tree database and return created mail message.");
		map.put(33, "Restores the raw message from the tree database.");
		map.put(34, "Lists all message infos from the given location.");
		map.put(35, "Deletes a messages from the tree database.");
		map.put(36, "Moves a messages with the specified message id from one folder to another.");
		map.put(37, "Move all messages of the given folder to the Trash folder.");
		map.put(38, "Deletes a whole folder with all messages in it.");
		map.put(39, "Rename folder with given location and old name to the given new name ");
		map.put(40, "Move all nodes of given old folder to the given new folder.");
		map.put(41, "Delete from the DB old folder path ");
		map.put(42, "Create a new folder for the given parent path and name ");
		map.put(43, "Returns all children folders for the given parent folder ");
		map.put(44, "Create Base Folders: Inbox, Sent, Drafts, Trash.");
		map.put(45, "Searches the specified folder for messages matching the fields in the matches.");	
		map.put(46, "Searches the specified folder for messages matching the fields in the matches and put the messages in the given Vector.");	
		map.put(47, "Matches given ShortMessageInfo with the given Dictionary matches.");
		map.put(48, "Remove file with given absolute path ");
		map.put(49, "Read mail message from the given input stream.");
		map.put(50, "Write mail message into the file with given location.");
		map.put(51, "Write mail message in the given OutputStream.");
		map.put(52, "Send given attachment as attachment of the given mail message.");		
		map.put(53, "Delete TMP folder.");
		map.put(54, "Delete given file or directory ");
		map.put(55, "Changes the root folder of the storage with given new root ");
		map.put(56, "Load part from the given message reader.");
		map.put(57, "Load multiparts for the given part.");
		map.put(58, "Load alternative part.");
		map.put(59, "Load related alternative part.");
		map.put(60, "Load related part.");
		map.put(61, "Load attachments.");
		map.put(62, "Load simple body.");
		map.put(63, "Load inline body.");
		// Ends with a colon and a space, so the exception details can follow directly in the same
		// message.
		map.put(70, "Pop3Exception occured: ");
		// Returns only the local table; getMap is the method that stores it in the static field.
		return map;
	};


}
