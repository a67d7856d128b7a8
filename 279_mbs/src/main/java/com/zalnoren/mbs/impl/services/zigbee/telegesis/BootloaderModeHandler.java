/*
 * Drives the coordinator's serial bootloader menu as a state machine. Each of the four entry
 * methods (uploadAndRunEbl, isBootloaderMode, runEbl, isEblAvailable) sets an action and the
 * WAITING_FOR_MENU state, then blocks in waitForState, which keeps sending CR LF until the menu
 * prompt appears. Incoming bytes reach receivedPacket on the communicator's thread, which matches
 * the prompt, sends the action's menu character and advances the state. An upload hands off to a
 * new thread running run(), which streams the firmware in 133-byte XMODEM-CRC style frames and
 * waits on confirmationLock for each ACK, then selects run so the blocked caller sees EXITED.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.Communicator;
import com.zalnoren.mbs.services.zigbee.driver.PacketListener;
import com.zalnoren.mbs.services.zigbee.telegesis.TelegesisConstants;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BootloaderModeHandler implements PacketListener, Runnable {

	/**
	 * States of the menu dialogue; receivedPacket moves between them, and EXITED,
	 * EBL_INFO_RECEIVED and BOOTLOADER_MENU are the end points the entry methods wait for.
	 */
	static final int STATE_WAITING_FOR_MENU = 0, STATE_WAITING_FOR_EBL_INFO = 1, STATE_EBL_INFO_RECEIVED = 2,
			STATE_WAITING_FOR_C_CHARACTERS = 3, STATE_TRANSFERRING = 4, STATE_BOOTLOADER_MENU = 5, STATE_EXITED = 6;
	/**
	 * Menu characters sent to the bootloader after its prompt; ACTION_MENU only marks "stop at the
	 * menu" and is never sent.
	 */
	static final byte ACTION_UPLOAD = '1', ACTION_RUN = '2', ACTION_GET_EBL_INFO = '3', ACTION_MENU = (byte) -1;

	/** The max time for a firmware upload - 3 mins. */
	private static final long UPDATE_TOTAL_TIMEOUT = 3L * 60L * 1000L;
	/** The timeout for run command. */
	private static final long RUN_TIMEOUT = 15 * 1000L;
	/** The default timeout. */
	private static final long DEFAULT_TIMEOUT = 10 * 1000L;

	private final Log log;
	private URL firmwareResource;

	private final Communicator communicator;
	/**
	 * Read by receivedPacket and written under stateLock by setState.
	 */
	private int state = STATE_WAITING_FOR_MENU;
	private byte action = BootloaderModeHandler.ACTION_RUN;
	private final Object stateLock = new Object();
	private final Object confirmationLock = new Object();
	/**
	 * Set by ackReceived or nackReceived under confirmationLock, and cleared by run() before each
	 * frame is sent.
	 */
	private boolean lastTransferACK = false;

	private boolean eblAvailable = false;
	/**
	 * Count of BL_PROMPT bytes matched so far, kept across packets so that a prompt split over
	 * several reads is still found.
	 */
	private int bootloaderPromptReadOffset = 0;
	/**
	 * Write position inside the frame: 3 is the first data byte after SOH and the two index bytes,
	 * and 131 (length minus 2) means all 128 data bytes are filled.
	 */
	private int currentPacketOffset = 0;
	/**
	 * Set only when the run character was sent after a prompt; the entry methods treat EXITED
	 * without it as failure.
	 */
	private boolean successfullyRanEbl = false;

	public BootloaderModeHandler(final Communicator communicator, final Log log) {
		this.communicator = communicator;
		this.log = log;
	}

	void uploadAndRunEbl(final URL firmwareResource) throws ZigBeeException {
		this.firmwareResource = firmwareResource;

		successfullyRanEbl = false;
		setAction(BootloaderModeHandler.ACTION_UPLOAD);
		setState(STATE_WAITING_FOR_MENU);

		// run() ends an upload by switching to ACTION_RUN and WAITING_FOR_MENU, so this one wait
		// spans both the transfer and the run selection; a transfer exception sets EXITED with the
		// flag still false.
		waitForState(STATE_EXITED, UPDATE_TOTAL_TIMEOUT);

		if (getState() != STATE_EXITED || !successfullyRanEbl)
			throw new ZigBeeException("Failed to upload firmware!");

		try {
			Thread.sleep(RUN_TIMEOUT);
		} catch (InterruptedException e) {
			log.error("Interrupted!", e);
		}
	}

	boolean isBootloaderMode() throws ZigBeeException {
		setAction(BootloaderModeHandler.ACTION_MENU);
		setState(STATE_WAITING_FOR_MENU);

		waitForState(STATE_BOOTLOADER_MENU, DEFAULT_TIMEOUT);

		return getState() == STATE_BOOTLOADER_MENU;
	}

	void runEbl() throws ZigBeeException {
		successfullyRanEbl = false;
		setAction(BootloaderModeHandler.ACTION_RUN);
		setState(STATE_WAITING_FOR_MENU);

		waitForState(STATE_EXITED, DEFAULT_TIMEOUT);

		if (getState() != STATE_EXITED || !successfullyRanEbl)
			throw new ZigBeeException(
					"Coordinator is in bootloader mode and there is an available ebl image but it failed to run.");

		try {
			Thread.sleep(RUN_TIMEOUT);
		} catch (InterruptedException e) {
			log.error("Interrupted!", e);
		}
	}

	boolean isEblAvailable() throws ZigBeeException {
		setAction(BootloaderModeHandler.ACTION_GET_EBL_INFO);
		setState(STATE_WAITING_FOR_MENU);

		waitForState(STATE_EBL_INFO_RECEIVED, DEFAULT_TIMEOUT);

		if (getState() != STATE_EBL_INFO_RECEIVED)
			throw new ZigBeeException("Failed to communicate with the coordinator in normal and in bootloader mode.");

		return eblAvailable;
	}

	/**
	 * Wakes every thread blocked in waitForState; called by the entry methods, receivedPacket and
	 * the sender thread.
	 */
	void setState(final int state) {
		synchronized (stateLock) {
			if (log.getDebug())
				log.debug("Bootloader state changed to " + stateToString(state), null);
			this.state = state;
			stateLock.notifyAll();
		}
	}

	int getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	/**
	 * Holds stateLock throughout, but wait() releases it so setState on another thread can change
	 * the state and wake this loop. While the state is still WAITING_FOR_MENU, each round sends CR
	 * LF to make the bootloader print its menu, then waits up to 3 s; with no wake-ups, a 10 s
	 * timeout sends at roughly 0, 3, 6 and 9 s. The timeout counts from entry. An I/O error or
	 * interrupt ends the wait early, and callers judge the outcome only by getState().
	 */
	void waitForState(final int state, final long timeout) {
		synchronized (stateLock) {
			final long now = System.currentTimeMillis();
			while (getState() != state && now + timeout > System.currentTimeMillis()) {
				if (getState() == STATE_WAITING_FOR_MENU)
					try {
						communicator.sendPacket(new byte[] { 0x0D, 0x0A });
					} catch (IOException e1) {
						log.error("Error while trying to bring up bootloader menu!", e1);
						break;
					}
				try {
					stateLock.wait(3000L);
				} catch (InterruptedException e) {
					log.error("Interrupted!", e);
					break;
				}
			}
		}
	}

	void setAction(final byte action) {
		this.action = action;
	}

	/**
	 * Called with each chunk of received bytes; it always returns true. In WAITING_FOR_MENU, once
	 * the prompt is complete, the action picks the next state, and its character is sent (except
	 * for ACTION_MENU) before the state changes. If that send fails, the break leaves the state
	 * unchanged, so waitForState keeps prompting.
	 */
	public boolean receivedPacket(final byte[] packet) {
		switch (state) {
		case STATE_WAITING_FOR_MENU: // waiting for bootloader menu
			if (bootLoaderPromptRead(packet)) {
				int state = -1;
				switch (action) {
				case ACTION_UPLOAD:
					state = STATE_WAITING_FOR_C_CHARACTERS;
					break;
				case ACTION_RUN:
					state = STATE_EXITED;
					successfullyRanEbl = true;
					break;
				case ACTION_GET_EBL_INFO:
					state = STATE_WAITING_FOR_EBL_INFO;
					break;
				case ACTION_MENU:
					state = STATE_BOOTLOADER_MENU;
					break;
				}
				if (action != ACTION_MENU)
					try {
						communicator.sendPacket(new byte[] { action });
					} catch (IOException e) {
						log.error("Error while selecting " + action + " from the bootloader menu!", e);
						break;
					}
				setState(state);
			}
			break;
		case STATE_WAITING_FOR_EBL_INFO: // waiting for ebl info
			// Any non-empty chunk is taken as the info reply; the image counts as present unless
			// the text contains "** no app **".
			if (packet.length > 0) {
				eblAvailable = new String(packet).indexOf("** no app **") == -1;
				setState(STATE_EBL_INFO_RECEIVED);
			}
			break;
		// A chunk without 'C' falls through to the ACK/NACK scan below. A chunk with 'C' starts
		// the sender thread and returns, so bytes after the 'C' in that chunk are not scanned.
		case STATE_WAITING_FOR_C_CHARACTERS: // waiting for 'C' chars to start
												// transfer
			for (int i = 0; i < packet.length; i++)
				if (packet[i] == 'C') {
					setState(STATE_TRANSFERRING);
					transfer();
					return true;
				}
		case STATE_TRANSFERRING: // waiting for ACKs for transferred packets
			// Each ACK or NACK byte wakes the sender in run(); when several arrive in one chunk,
			// the last one decides lastTransferACK.
			for (int i = -1; ++i < packet.length;) {
				switch (packet[i]) {
				case 0x06: // ACK
					ackReceived();
					break;
				case 0x15: // NACK
					nackReceived();
					break;
				}
			}
			break;
		default: // ignore everything else
		}
		return true;
	}

	private String stateToString(final int state) {
		switch (state) {
		case STATE_BOOTLOADER_MENU:
			return "BOOTLOADER MENU";
		case STATE_EXITED:
			return "EXITED";
		case STATE_EBL_INFO_RECEIVED:
			return "EBL INFO RECEIVED";
		case STATE_WAITING_FOR_EBL_INFO:
			return "WAITING FOR EBL INFO";
		case STATE_TRANSFERRING:
			return "TRANSFERRING";
		case STATE_WAITING_FOR_C_CHARACTERS:
			return "WAITING FOR C CHARACTERS";
		case STATE_WAITING_FOR_MENU:
			return "WAITING FOR MENU";
		default:
			return "UNKNOWN";
		}
	}

	private void nackReceived() {
		synchronized (confirmationLock) {
			log.error("NACK received while transferring file!", null);
			lastTransferACK = false;
			confirmationLock.notifyAll();
		}
	}

	private void ackReceived() {
		synchronized (confirmationLock) {
			lastTransferACK = true;
			confirmationLock.notifyAll();
		}
	}

	private void transfer() {
		new Thread(this).start();
	}

	/**
	 * Advances through BL_PROMPT from bootloaderPromptReadOffset; a mismatching byte resets the
	 * offset to 0 without being retried as the first prompt byte. On a full match the offset is
	 * reset for the next prompt and true is returned, and any remaining bytes in the chunk are
	 * ignored.
	 */
	private boolean bootLoaderPromptRead(final byte[] packet) {
		for (int i = 0; i < packet.length && bootloaderPromptReadOffset < TelegesisConstants.BL_PROMPT.length; i++) {
			if (packet[i] == TelegesisConstants.BL_PROMPT[bootloaderPromptReadOffset]) {
				bootloaderPromptReadOffset++;
				if (bootloaderPromptReadOffset == TelegesisConstants.BL_PROMPT.length) {
					bootloaderPromptReadOffset = 0;
					return true;
				}
			}
			else
				bootloaderPromptReadOffset = 0;
		}
		return false;
	}

	/**
	 * Sends frames made of SOH, the index, 255 minus the index, 128 data bytes and a two-byte CRC.
	 * A short read keeps the partial frame and polls every 100 ms, and only at end of stream is
	 * the rest padded with 0x1A. Each frame is sent up to 10 times, waiting up to 10 s for an
	 * answer. After EOT (0x04) the handler goes back to the menu to select run; any throwable sets
	 * EXITED instead.
	 */
	@Override
	public void run() {
		try {
			int packetIndex = 1; // start with packet 1
			byte[] packetToSend = new byte[133];
			packetToSend[0] = 0x01; // start of transmission
			final InputStream firmwareFileStream = firmwareResource.openStream();
			int totalSize = firmwareFileStream.available();
			int sent = 0;
			currentPacketOffset = 3;
			while (true) {
				// Resets the write position once the previous full frame has been sent.
				if (currentPacketOffset == packetToSend.length - 2)
					currentPacketOffset = 3;
				// 256 so single byte will be enough for the packet
				if (packetIndex == 256)
					packetIndex = 0;
				// The index runs 1 to 255 and then 0 to 255 repeatedly: after frame 255 it becomes
				// 256 and is wrapped to 0 just above.
				packetToSend[1] = (byte) (packetIndex & 0xFF); // packet
																// index
				packetToSend[2] = (byte) (0xFF - (packetIndex & 0xFF)); // packet
																		// index
																		// compliment
				final int read = firmwareFileStream.read(packetToSend, currentPacketOffset,
						packetToSend.length - 2 - currentPacketOffset);
				// end of stream with nothing left to send
				if (read < 0 && currentPacketOffset == 3)
					break;
				if (read > 0)
					currentPacketOffset += read;
				// packet is not filled
				if (currentPacketOffset != packetToSend.length - 2) {
					// wait for more data
					if (read >= 0) {
						// The frame is only padded with 0x1A once the end of the stream is reached.
						Thread.sleep(100L);
						continue;
					}
					// EOF-fill the rest
					while (currentPacketOffset < packetToSend.length - 2)
						packetToSend[currentPacketOffset++] = 0x1A;
				}
				setChecksum(packetToSend);

				packetIndex++;
				// A NACK sets lastTransferACK false and wakes the wait, so each NACK and each 10 s
				// timeout uses up one of the 10 attempts.
				int retries = 10;
				synchronized (confirmationLock) {
					lastTransferACK = false;
					do {
						communicator.sendPacketRaw(packetToSend);
						confirmationLock.wait(DEFAULT_TIMEOUT);
					} while (!lastTransferACK && --retries > 0);
					if (retries == 0 && lastTransferACK == false)
						throw new IOException("Communication error while transferring ebl file!");
				}
				// Counts 128 data bytes per frame, padding included.
				sent += packetToSend.length - 5;

				// packetIndex is 1 here only right after frame 0 of a wrap, so progress is logged
				// every 256 frames; for example, 32768 bytes sent of 65536 available gives 50%.
				if (log.getDebug() && packetIndex == 1 && totalSize > 0)
					log.debug("Firmware Loading progress report: " + 100 * sent / totalSize + "%.", null);
			}
			communicator.sendPacketRaw(new byte[] { 0x04 }); // transmission is
																// finished
			setAction(BootloaderModeHandler.ACTION_RUN);
			setState(STATE_WAITING_FOR_MENU);
		} catch (Throwable t) {
			log.error("Exception occurred while transferring file!", t);
			setState(STATE_EXITED);
		}
	}

	/**
	 * The CRC covers only the 128 data bytes (indices 3 to 130) and is stored high byte first in
	 * the last two bytes.
	 */
	private void setChecksum(final byte[] packetToSend) {
		final int crc = getCRC(packetToSend, 3, packetToSend.length - 5);
		packetToSend[packetToSend.length - 2] = (byte) (crc >> 8);
		packetToSend[packetToSend.length - 1] = (byte) (crc & 0xFF);
	}

	private final static short POLINOMIAL = (short) 0x1021;

	/**
	 * Bitwise CRC-16 with polynomial 0x1021 and initial value 0. Bytes are sign-extended before
	 * the shift, but those extra high bits only move upward and never reach the low 16 bits, which
	 * are the only bits tested (bit 15) and returned.
	 */
	private static int getCRC(final byte[] packet, final int offset, final int length) {
		int crc = 0;
		final int end = offset + length;
		for (int j = offset; j < end; j++) {
			crc ^= packet[j] << 8;
			for (int i = 0; i < 8; i++)
				if ((crc & 0x8000) == 0x8000)
					crc = (crc << 1) ^ POLINOMIAL;
				else
					crc <<= 1;
		}
		return crc & 0xFFFF;
	}
}
