package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrlAppNIF;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Security (S0) command class of a node: the nonces exchanged with the node, the encryption
 * (AES-128 OFB) and authentication (AES-128 CBC-MAC) of the encapsulated messages with the keys
 * derived from the network key, and the commands of the secure inclusion (scheme, network key,
 * supported command classes).
 */
@LogSource
public class SecurityInfo extends TZWaveCommandClass implements CCSecurity, ClassInfoProvider {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(SecurityInfo.class);

	/** how long a nonce this side handed out may be used, in milliseconds */
	private static final long NONCE_LIFETIME = 10000L;

	/** the key of the secure inclusion, used before the node has the network key */
	private static final byte[] TEMPORARY_KEY = new byte[16];

	/**
	 * One generator is shared by all instances for the sender nonces and the handed-out nonces.
	 */
	private static final SecureRandom random = new SecureRandom();

	private final ZWaveCtrl ctrl;

	private final ZWaveDev devImpl;

	/** the nonces handed out to the node that are still valid, by their first byte */
	private final Map<Integer, Nonce> internalNonces = new HashMap<Integer, Nonce>();

	/** the first part of a sequenced message, until its second part arrives */
	private byte[] firstFrame;

	/**
	 * -1 matches no masked sequence counter, so a second part with no stored first part is always
	 * rejected.
	 */
	private int firstFrameCounter = -1;

	/** A nonce this side handed out, with the time it stops being valid. */
	private static final class Nonce {
		final byte[] value;
		final long validUntil;

		Nonce(byte[] value, long validUntil) {
			this.value = value;
			this.validUntil = validUntil;
		}
	}

	public SecurityInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance) {
		super(ctrl, dev.zwdev, instance, false);
		this.ctrl = ctrl;
		this.devImpl = dev;
	}

	// ----------------------------------------------------------------- ClassInfoProvider

	public int getCommandClass() {
		return COMMAND_CLASS_SECURITY;
	}

	public void store(OutputStream os) throws IOException {
	}

	public void restore(InputStream is) throws IOException {
	}

	public boolean fillCache() throws IOException {
		return true;
	}

	public StringBuffer toString(StringBuffer sb) {
		return sb.append("secure inclusion status: ").append(getSecureInclusionStatus())
				.append(", last command: ").append(getSecureInclusionLastCommand());
	}

	public void resetFailCounter() {
		fic.resetCounters();
	}

	public int getSecureInclusionStatus() {
		return devImpl.secureInclusionStatus;
	}

	public int getSecureInclusionLastCommand() {
		return devImpl.secureInclusionLastCommand;
	}

	// ----------------------------------------------------------------- secure inclusion of the node

	/**
	 * Asks the node for the security schemes it supports (SCHEME_GET).
	 * @return the schemes of its report (0 is scheme 0)
	 */
	public int getScheme() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		send(COMMAND_CLASS_SECURITY, SCHEME_GET, new byte[] { 0 }, resp);
		if (checkExpectedReport(COMMAND_CLASS_SECURITY, SCHEME_REPORT, resp[0])) {
			byte[] params = resp[0].getParameters();
			// An empty report counts as scheme 0.
			return params != null && params.length > 0 ? params[0] & 0xFF : 0;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}

	/**
	 * Hands the node the network key (NETWORK_KEY_SET, under the temporary key) and waits for its
	 * NETWORK_KEY_VERIFY, which it sends under the new key.
	 */
	public void setNetworkKey(byte[] key) throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		// The command is encrypted under the temporary key, but the answer is decrypted under the
		// new key, because the node confirms under the key it has just received.
		encapsulateAndSend(TEMPORARY_KEY, key, COMMAND_CLASS_SECURITY, NETWORK_KEY_SET, key, resp);
		if (!checkExpectedReport(COMMAND_CLASS_SECURITY, NETWORK_KEY_VERIFY, resp[0])) {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
	}

	/**
	 * Tells an included controller the scheme to use (SCHEME_INHERIT) and waits for its scheme
	 * report.
	 */
	public void setSchemeInherit(int scheme) throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		encapsulateAndSend(COMMAND_CLASS_SECURITY, SCHEME_INHERIT, new byte[] { (byte) scheme }, resp);
		if (!checkExpectedReport(COMMAND_CLASS_SECURITY, SCHEME_REPORT, resp[0])) {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
	}

	/**
	 * Asks the node for the command classes it supports and controls securely.
	 * @return {supported, controlled}
	 */
	public int[][] getSupportedCommandClasses() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		encapsulateAndSend(COMMAND_CLASS_SECURITY, CC_SUPPORTED_GET, null, resp);
		if (!checkExpectedReport(COMMAND_CLASS_SECURITY, CC_SUPPORTED_REPORT, resp[0])) {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
		byte[] params = resp[0].getParameters();
		// With no mark, every byte after the first is supported and none is controlled. For
		// example, {0, 0x20, 0x25, mark, 0x62} gives supported {0x20, 0x25} and controlled {0x62}.
		// Math.max keeps both arrays empty for empty parameters.
		int mark = params.length;
		// the first byte counts the reports to follow; the classes follow it, the controlled ones after the mark
		for (int i = 1; i < params.length; i++) {
			if ((params[i] & 0xFF) == SUPPORTED_REPORT_COMMAND_CLASS_MARK) {
				mark = i;
				break;
			}
		}
		int[] supported = new int[Math.max(0, mark - 1)];
		for (int i = 1; i < mark; i++) {
			supported[i - 1] = params[i] & 0xFF;
		}
		int[] controlled = new int[Math.max(0, params.length - mark - 1)];
		for (int i = mark + 1; i < params.length; i++) {
			controlled[i - mark - 1] = params[i] & 0xFF;
		}
		return new int[][] { supported, controlled };
	}

	// ----------------------------------------------------------------- answers while the controller is included

	/** Answers a SCHEME_GET of the including controller (scheme 0), not encapsulated. */
	public void reportScheme() throws IOException {
		zwCtrl.post(createMesage(COMMAND_CLASS_SECURITY, SCHEME_REPORT, new byte[] { 0 }));
	}

	/** Answers a SCHEME_INHERIT (scheme 0), encapsulated. */
	public void reportSchemeSecure() throws IOException {
		encapsulateAndSend(COMMAND_CLASS_SECURITY, SCHEME_REPORT, new byte[] { 0 }, null);
	}

	/** Confirms the network key just received (NETWORK_KEY_VERIFY, under that key). */
	public void reportNetworkKeyVerify() throws IOException {
		encapsulateAndSend(COMMAND_CLASS_SECURITY, NETWORK_KEY_VERIFY, null, null);
	}

	/**
	 * Reports the command classes this controller supports and controls securely; null lists are
	 * taken from the controller's current node information.
	 */
	public void reportSupportedCommmandClasses(int[] securedCommandClasses, int[] nonsecuredCommandClasses)
			throws IOException {
		// The node information is only used when both lists are null; if just one is given, the
		// other counts as empty.
		if (securedCommandClasses == null && nonsecuredCommandClasses == null) {
			ZWaveCtrlAppNIF nif = ctrl._getCtrlAppNIF();
			if (nif != null) {
				securedCommandClasses = nif.secureClasses;
				nonsecuredCommandClasses = nif.secureControlled;
			}
		}
		int supported = securedCommandClasses == null ? 0 : securedCommandClasses.length;
		int controlled = nonsecuredCommandClasses == null ? 0 : nonsecuredCommandClasses.length;
		// The first byte (reports to follow) stays 0. The mark is only written when controlled
		// classes follow. For example, 2 supported and 1 controlled give 1 + 2 + 1 + 1 = 5 bytes.
		byte[] params = new byte[1 + supported + (controlled > 0 ? 1 + controlled : 0)];
		int pos = 1;
		for (int i = 0; i < supported; i++) {
			params[pos++] = (byte) securedCommandClasses[i];
		}
		if (controlled > 0) {
			params[pos++] = (byte) SUPPORTED_REPORT_COMMAND_CLASS_MARK;
			for (int i = 0; i < controlled; i++) {
				params[pos++] = (byte) nonsecuredCommandClasses[i];
			}
		}
		encapsulateAndSend(COMMAND_CLASS_SECURITY, CC_SUPPORTED_REPORT, params, null);
	}

	/** Hands the node a fresh nonce (NONCE_REPORT) for its next encapsulated message. */
	public void reportNonce() throws IOException {
		byte[] nonce = new byte[8];
		// Every access to internalNonces holds its lock, because both this method and decrypt add
		// and remove entries.
		synchronized (internalNonces) {
			removeExpiredNonces();
			// A nonce is redrawn until its first byte is free, so an id names exactly one live
			// nonce. Expired nonces are removed first to free their ids.
			do {
				random.nextBytes(nonce);
			} while (internalNonces.containsKey(nonce[0] & 0xFF));
			internalNonces.put(nonce[0] & 0xFF, new Nonce(nonce, System.currentTimeMillis() + NONCE_LIFETIME));
		}
		// The nonce is posted unencrypted, after the lock is released.
		zwCtrl.post(createMesage(COMMAND_CLASS_SECURITY, NONCE_REPORT, nonce));
	}

	private void removeExpiredNonces() {
		long now = System.currentTimeMillis();
		for (Iterator<Nonce> it = internalNonces.values().iterator(); it.hasNext();) {
			// The comparison is strict, so a nonce stays valid up to and including validUntil.
			if (it.next().validUntil < now) {
				it.remove();
			}
		}
	}

	// ----------------------------------------------------------------- encapsulation

	public void encapsulateAndSend(int cmdClass, int cmd, byte[] params, ZWaveMessage[] resp) throws IOException {
		byte[] key = ctrl.getNetworkKey(devImpl);
		encapsulateAndSend(key, key, cmdClass, cmd, params, resp);
	}

	/**
	 * Sends a command encrypted under sendKey; the answers, if resp is given, are decrypted under
	 * answerKey into resp.
	 */
	private void encapsulateAndSend(byte[] sendKey, final byte[] answerKey, final int cmdClass, int cmd, byte[] params,
			final ZWaveMessage[] resp) throws IOException {
		ZWaveMessage msg = encapsulate(sendKey, cmdClass, cmd, params);
		if (resp == null) {
			zwCtrl.post(msg);
			return;
		}
		// This array is a counter the anonymous listener can change.
		final int[] received = new int[1];
		zwCtrl.sendWithResponseToFollow(msg, new ResponseToFollowListener() {
			public boolean responseToFollow(ZWaveMessage response) throws IOException {
				ZWaveMessage inner = unwrap(response, answerKey);
				if (inner != null) {
					// Answers of other command classes, and answers beyond resp's length, go to
					// handleUnexpectedMessage.
					if (inner.getCmdClass() == cmdClass && received[0] < resp.length) {
						resp[received[0]++] = inner;
					} else {
						handleUnexpectedMessage(inner);
					}
				}
				// The result is true while resp still has unfilled slots.
				return received[0] < resp.length;
			}
		}, 10000L);
	}

	public void encapsulateSendAndListen(int cmdClass, int cmd, byte[] params, final ResponseToFollowListener listener)
			throws IOException {
		final byte[] key = ctrl.getNetworkKey(devImpl);
		ZWaveMessage msg = encapsulate(key, cmdClass, cmd, params);
		zwCtrl.sendWithResponseToFollow(msg, new ResponseToFollowListener() {
			public boolean responseToFollow(ZWaveMessage response) throws IOException {
				ZWaveMessage inner = unwrap(response, key);
				// A null inner message (a nonce request that was already answered, or a first
				// part) keeps waiting without calling the listener.
				return inner == null || listener.responseToFollow(inner);
			}
		}, 10000L);
	}

	/**
	 * The decrypted message of an encapsulated answer, or null when the answer is a nonce request
	 * (answered here) or the first part of a sequenced message.
	 */
	private ZWaveMessage unwrap(ZWaveMessage response, byte[] key) throws IOException {
		// Messages that are not Security encapsulations pass through unchanged.
		if (response == null || response.getCmdClass() != COMMAND_CLASS_SECURITY) {
			return response;
		}
		if (response.getCmdId() == NONCE_GET) {
			reportNonce();
			return null;
		}
		if (response.getCmdId() != ENCAP && response.getCmdId() != ENCAP_NONCE_GET) {
			return response;
		}
		ZWaveMessage[] inner = new ZWaveMessage[1];
		// When decrypt returns true, resp holds only the first part, so null is returned until the
		// second part arrives.
		return decrypt(response, inner, key) ? null : inner[0];
	}

	/** Builds an encapsulated message of the command, with a nonce asked from the node. */
	private ZWaveMessage encapsulate(byte[] key, int cmdClass, int cmd, byte[] params) throws IOException {
		int paramsLength = params == null ? 0 : params.length;
		// The limit covers class, command and parameters; the properties byte is not counted.
		if (paramsLength + 2 > SECURITY_MSG_ENCAP_BYTES_PROPERTIES_26) {
			throw new IOException(getNodeInfo() + "Command too long for one encapsulated message: " + (paramsLength + 2));
		}
		// plain[0] is the properties byte, left 0, so the message is never sent as a sequence.
		byte[] plain = new byte[3 + paramsLength];
		plain[1] = (byte) cmdClass;
		plain[2] = (byte) cmd;
		if (paramsLength > 0) {
			System.arraycopy(params, 0, plain, 3, paramsLength);
		}
		// Each message costs a NONCE_GET round trip, because the receiver nonce must be fresh from
		// the node.
		byte[] receiverNonce = getNonce();
		byte[] senderNonce = new byte[8];
		random.nextBytes(senderNonce);
		// The IV is 8 sender bytes followed by 8 receiver bytes, exactly one 16-byte AES block.
		byte[] iv = concat(senderNonce, receiverNonce);
		byte[] encrypted = crypt(encryptionKey(key), iv, plain);
		// The source is this controller and the destination is the node; decrypt swaps them for
		// incoming messages. The code authenticates the ciphertext, not the plaintext.
		byte[] mac = mac(authenticationKey(key), iv, ENCAP, ctrl.myNodeId, dev.getNodeID(), encrypted);
		// The layout is sender nonce (8), ciphertext, receiver nonce id (1), code (8). For
		// example, 2 parameters give a 5-byte ciphertext and a 22-byte message.
		byte[] data = new byte[8 + encrypted.length + 1 + 8];
		System.arraycopy(senderNonce, 0, data, 0, 8);
		System.arraycopy(encrypted, 0, data, 8, encrypted.length);
		// Only the first byte of the receiver nonce is sent, as its id.
		data[8 + encrypted.length] = receiverNonce[0];
		System.arraycopy(mac, 0, data, 9 + encrypted.length, 8);
		return createMesage(COMMAND_CLASS_SECURITY, ENCAP, data);
	}

	/** Asks the node for a nonce (NONCE_GET) and returns the one it reports. */
	private byte[] getNonce() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		send(COMMAND_CLASS_SECURITY, NONCE_GET, null, resp);
		if (!checkExpectedReport(COMMAND_CLASS_SECURITY, NONCE_REPORT, resp[0])) {
			throw handleUnexpectedMessageAndException(resp[0]);
		}
		byte[] params = resp[0].getParameters();
		if (params == null || params.length < 8) {
			throw new IOException(getNodeInfo() + "Invalid nonce report");
		}
		// Bytes beyond the first 8 are ignored.
		return Arrays.copyOf(params, 8);
	}

	/**
	 * Decrypts an encapsulated message of the node into resp[0] (under the temporary key if
	 * temporaryKey, else under the network key).
	 * @return true if the message is the first part of a sequenced message, resp[0] then holding
	 *         that part only
	 * @throws IOException if its nonce is unknown or expired, or its authentication code is wrong
	 */
	public boolean decrypt(ZWaveMessage msg, ZWaveMessage[] resp, boolean temporaryKey) throws IOException {
		return decrypt(msg, resp, temporaryKey ? TEMPORARY_KEY : ctrl.getNetworkKey(devImpl));
	}

	private boolean decrypt(ZWaveMessage msg, ZWaveMessage[] resp, byte[] key) throws IOException {
		byte[] data = msg.getParameters();
		// The minimum is 20 bytes: 17 fixed bytes plus at least properties, class and command.
		if (data == null || data.length < 8 + 3 + 1 + 8) {
			throw new IOException(getNodeInfo() + "Encapsulated message too short");
		}
		// The ciphertext is whatever remains after the fixed 17 bytes.
		int encryptedLength = data.length - 8 - 1 - 8;
		byte[] senderNonce = Arrays.copyOfRange(data, 0, 8);
		byte[] encrypted = Arrays.copyOfRange(data, 8, 8 + encryptedLength);
		int nonceId = data[8 + encryptedLength] & 0xFF;
		byte[] mac = Arrays.copyOfRange(data, 9 + encryptedLength, data.length);
		Nonce nonce;
		synchronized (internalNonces) {
			removeExpiredNonces();
			// The nonce is only looked up here and is removed after the code checks out, so a
			// message with a wrong code leaves it usable.
			nonce = internalNonces.get(nonceId);
		}
		if (nonce == null) {
			throw new IOException(getNodeInfo() + "Unknown or expired nonce: " + nonceId);
		}
		byte[] iv = concat(senderNonce, nonce.value);
		// The received command id (ENCAP or ENCAP_NONCE_GET) is part of the authenticated header.
		byte[] expected = mac(authenticationKey(key), iv, msg.getCmdId(), dev.getNodeID(), ctrl.myNodeId, encrypted);
		if (!Arrays.equals(expected, mac)) {
			throw new IOException(getNodeInfo() + "Wrong message authentication code");
		}
		// a nonce is used once
		synchronized (internalNonces) {
			internalNonces.remove(nonceId);
		}
		byte[] plain = crypt(encryptionKey(key), iv, encrypted);
		// The next nonce goes out before the body is checked, so it is sent even if this message
		// is then rejected.
		if (msg.getCmdId() == ENCAP_NONCE_GET) {
			// the node has more to send and asks for the next nonce
			reportNonce();
		}
		int properties = plain[0] & 0xFF;
		byte[] body = Arrays.copyOfRange(plain, 1, plain.length);
		boolean first = false;
		if ((properties & SECURITY_MSG_ENCAP_SEQUENCED_BIT_MASK) != 0) {
			int counter = properties & SECURITY_MSG_ENCAP_SEQUENCE_COUNTER_MASK;
			if ((properties & SECURITY_MSG_ENCAP_SECOND_FRAME_BIT_MASK) == 0) {
				// A new first part replaces any pending one; one sequence per node is kept at a
				// time.
				firstFrame = body;
				firstFrameCounter = counter;
				first = true;
			} else {
				if (firstFrame == null || firstFrameCounter != counter) {
					throw new IOException(getNodeInfo() + "Second part of a sequenced message without its first part");
				}
				body = concat(firstFrame, body);
				// The stored part is cleared after use, so a repeated second part is rejected.
				firstFrame = null;
			}
		}
		// The body must hold at least the command class and the command.
		if (body.length < 2) {
			throw new IOException(getNodeInfo() + "Encapsulated message without command");
		}
		resp[0] = ZWaveMessage.createReceivedMessage(msg.getSource(), body[0] & 0xFF, body[1] & 0xFF,
				Arrays.copyOfRange(body, 2, body.length), msg.getRXMask(), true, msg.getSourceChannel(), false);
		return first;
	}

	// ----------------------------------------------------------------- cryptography

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** AES-128 of one block. */
	private static byte[] aes(byte[] key, byte[] block) throws IOException {
		try {
			// ECB without padding needs a 16-byte key and a 16-byte block. Other sizes raise a
			// GeneralSecurityException, which is rethrown as IOException.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IOException("AES failed", e);
		}
	}

	private static byte[] fill(int value) {
		byte[] block = new byte[16];
		Arrays.fill(block, (byte) value);
		return block;
	}

	/**
	 * Both keys are AES of a block filled with one constant under the network key; the different
	 * constants make the encryption and authentication keys differ.
	 */
	private static byte[] encryptionKey(byte[] networkKey) throws IOException {
		return aes(networkKey, fill(0xAA));
	}

	private static byte[] authenticationKey(byte[] networkKey) throws IOException {
		return aes(networkKey, fill(0x55));
	}

	/** AES-128 OFB: encrypts and decrypts alike. */
	private static byte[] crypt(byte[] key, byte[] iv, byte[] data) throws IOException {
		try {
			// OFB XORs the data with a keystream, so ENCRYPT_MODE both encrypts and decrypts, and
			// the output length equals the input length.
			Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException("AES failed", e);
		}
	}

	/**
	 * The authentication code of an encapsulated message: the first 8 bytes of the AES-128 CBC-MAC,
	 * started from the encrypted IV, over the header (command, source, destination, length) and the
	 * encrypted payload, padded with zeros to whole blocks.
	 */
	private static byte[] mac(byte[] key, byte[] iv, int cmd, int source, int destination, byte[] encrypted)
			throws IOException {
		byte[] authData = new byte[4 + encrypted.length];
		authData[0] = (byte) cmd;
		authData[1] = (byte) source;
		authData[2] = (byte) destination;
		// The length byte counts the ciphertext only.
		authData[3] = (byte) encrypted.length;
		System.arraycopy(encrypted, 0, authData, 4, encrypted.length);
		// The chain starts from AES(iv), not from iv. The last block is padded with zeros
		// implicitly, by leaving state bytes past the data unchanged.
		byte[] state = aes(key, iv);
		for (int offset = 0; offset < authData.length; offset += 16) {
			for (int i = 0; i < 16 && offset + i < authData.length; i++) {
				state[i] ^= authData[offset + i];
			}
			state = aes(key, state);
		}
		// Only the first 8 bytes are kept, matching the 8-byte code in the message.
		return Arrays.copyOf(state, 8);
	}
}
