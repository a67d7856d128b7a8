/*
 * Keeps a lazily built, shared table that maps integer trace IDs to fixed POP3 and SMTP session
 * message texts, and offers a debug helper that forwards to a Log only when debug logging is
 * switched on. The table is filled once by initMap, on the first getMap call, and the same
 * instance is returned afterwards.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.Log;

public class POP3SMTPTracerMap {

	/**
	 * Stays null until the first getMap call, then holds the table built by initMap for the rest
	 * of the run.
	 */
	private static HashIntObjNS map;

	/**
	 * Builds the table on first use only; later calls skip initMap and return the stored instance.
	 */
	public static HashIntObjNS getMap() {
		if (map == null) {
			map = initMap();
		}
		return map;
	}
	
	public static HashIntObjNS getStarts() {
		return null;
	}
	
	/**
	 * Passes every argument unchanged to log.debug, but only while POP3SMTPActivator.LOG_DEBUG is
	 * true; otherwise the message and the throwable are dropped.
	 */
	public static void debug(Log log, int moduleID, int messageID, String message, Throwable ex, boolean sync) {
		if (POP3SMTPActivator.LOG_DEBUG)
			log.debug(moduleID, messageID, message, ex, sync);
	}

	private static HashIntObjNS initMap() {
		HashIntObjNS result = new HashIntObjNS(38);
		// IDs 1 to 19 describe POP3 session steps; several texts end mid-phrase, such as "Answer
		// is", so a value can follow them.
		result.put(1,"Creating POP3Session");
		result.put(2,"Opening POP3Session to server");
		result.put(3,"Creating socket to POP3 server");
		result.put(4,"Error connecting to POP3 server. Answer is");
		result.put(5,"Error while reading message. Server responce is");
		result.put(6,"Unexpected server responce. Server responce is");

		result.put(7,"Calling QUIT on POP3 server");
		result.put(8,"Deleting message on POP3 server. Message number is");
		result.put(9,"Sends NOOP to the POP3 server.");
		result.put(10,"Reading pop3 message with number");
		// ID 101 lies outside the POP3 range but goes with ID 10, reading a message into a given
		// output stream.
		result.put(101,"Reading pop3 message to given output stream. Message number is");
		result.put(11,"Execute TOP command for message");
		result.put(12,"Excecute the simulation of TOP command for message");
		result.put(13,"Executes the POP3 RSET command and marks any deleted messages as undeleted.");
		result.put(14,"Calling STAT on pop3 server");
		result.put(15,"Calling LIST on pop3 server");
		result.put(16,"Calling LIST on pop3 server for message number");
		result.put(17,"Authorizing on POP3 server user");
		result.put(18,"Closing POP3Session");
		result.put(19,"Calling UIDL on POP3 server.");

		// IDs 20 to 29 cover SMTP sessions; 28 has no entry.
		result.put(20,"Creating SMTPSession");
		result.put(21,"Opening SMTPSession to host");
		result.put(22,"Creating socket");
		result.put(23,"Socket opened");
		result.put(24,"Error in open method. Answer expected: 220. Answer received");
		result.put(25,"Sending command to SMTP");
		result.put(26,"The message is successfully sent");
		result.put(27,"Receiving answer from SMTP");

		result.put(29,"Executing SMTP send message.");

		result.put(32,"Disconnects current session connection(s).");
        result.put(33,"Timeout for session with id");

        result.put(34, "AUTH Started. Methods on server");
        result.put(35, "Calling UIDL with message number on pop3 server.");
		result.put(40, "Unexpected exception occured:");
        result.put(45, "Create new POP3Session");

		result.put(47, "Closed the session with id");
        
        // IDs 51 to 55, with 34, trace the AUTH exchange.
        result.put(51, "AUTH with method");
        result.put(52, "AUTH OK.");
        result.put(53, "SMTP error 454 - Temporary authentication failure. Waiting 100ms.");
        result.put(54, "AUTH Failed!");
        result.put(55, "AUTH Failed for current method. Error code is");
		result.put(60, "Session opened. Session ID is");
		
		// Texts from ID 70 to 75 end with a trailing space.
		result.put(70, "APOP timestamp extracted: ");
		result.put(71, "CAPA command result is: ");
		result.put(72, "APOP authentication attempt: ");
		result.put(73, "Error response for APOP command: ");
		result.put(74, "Attempt authentication with SASL method ");
		result.put(75, "Failed to authenticate with SASL last method: ");
		return result;
	}

}
