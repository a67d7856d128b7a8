/*
 * Keeps salted SHA-512 hex hashes of codes per uid, checks entered codes against them, and blocks
 * all checks for a while after five wrong entries in a row. The hash map, salt, failed-try count
 * and lock deadline are all saved through storeProperty, so they survive a restart.
 * registerCallback loads them and must run before the other methods, which use those fields
 * without null checks. In verifyCode, an unknown uid passes, an active lock throws, an expired
 * lock is cleared, and then the hash is compared and the counter is reset or raised.
 */
package com.welvera.domovea.devices.services.impl;

import com.welvera.domovea.devices.services.CodeVerificationService;
import com.welvera.domovea.utils.DigestUtils;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.annotations.Component;

@SuppressWarnings("unchecked")
@Component(service = { })
public class CodeVerificationServiceImpl extends AbstractIndependentFunctionalItem implements CodeVerificationService {
	private static final String CODE_VERIFICATION_SERVICE_UID = "fim:codeVerification:service";
	private static final String PROPERTY_CODE_HASHES = "xarita";
	private static final String PROPERTY_SALT = "sira";
	private static final String PROPERTY_FAILED_TRY_COUNT = "bandymai";
	private static final String PROPERTY_LOCK_DEADLINE = "reserare";
	
	private static final int MAX_TRY_COUNT = 5;
	// This is 120000 ms, i.e. two minutes; getLockTimeDelay returns it as the
	// lock length.
	private static final long LOCK_TIME_DELAY = 120000;

	// These four stay null until registerCallback fills them from stored properties or from
	// defaults.
	private Map<String, String> codeHashes;
	private byte[] salt;
	private Integer failedTryCount;
	private Long lockDeadline;

	public CodeVerificationServiceImpl() {
		super(CODE_VERIFICATION_SERVICE_UID);
		isVisible = Boolean.FALSE;
	}

	@Override
	protected synchronized void registerCallback() {
		super.registerCallback();
		
		// Each field is loaded only while still null, so a repeated callback keeps the values in
		// memory. A value that is missing from storage gets a default, which is saved at once.
		if (salt == null) {
			salt = (byte[]) loadProperty(PROPERTY_SALT);
			if (salt == null) {
				generateAndStoreNewSalt();
			}
		}
		if (codeHashes == null) {
			codeHashes = (Map<String, String>) loadProperty(PROPERTY_CODE_HASHES);
			if (codeHashes == null) {
				codeHashes = new HashMap<>();
				storeCodeHashes();
			}
		}
		if (failedTryCount == null) {
			failedTryCount = (Integer) loadProperty(PROPERTY_FAILED_TRY_COUNT);
			if (failedTryCount == null) {
				updateAndStoreFailedTryCount(0);
			}
		}
		if (lockDeadline == null) {
			lockDeadline = (Long)loadProperty(PROPERTY_LOCK_DEADLINE);
			if (lockDeadline == null) {
				updateAndStoreLockDeadline(0L);
			}
		}
	}

	@Override
	public synchronized int getRemainingTryCount() {
		// Example: with 3 failures this gives 5 - 3 = 2. The max keeps the result at 0 if the
		// count ever goes past 5.
		return Math.max(0, MAX_TRY_COUNT - failedTryCount);
	}

	@Override
	public synchronized boolean verifyCode(String uid, String code) {
		// A uid with no registered code always passes and does not touch the counter or the lock.
		if (!codeHashes.containsKey(uid)) {
			return true;
		}
		// While locked, even a correct code throws and the failure count does not change.
		if (System.currentTimeMillis() < lockDeadline) {
			throw new IllegalStateException("The service is currently blocked because too much wrong code has been entered. Please try again later...");
		}
		// A deadline that has passed is cleared here, and so is the count, so the next attempt has
		// all five tries again.
		if (lockDeadline > 0) {
			unlock();
		}

		boolean ok = (code != null && hash(code).equals(codeHashes.get(uid)));
		if (ok) {
			enteredCodeIsOK();
		}
		else {
			updateAndStoreFailedTryCount(failedTryCount + 1);
			// Example: 4 failures plus this one makes 5, remaining is 0, and the deadline becomes
			// now + 120000 ms.
			if (getRemainingTryCount() == 0) {
				lockSystem();
			}
		}
		return ok;
	}
	
	void lockSystem() {
		updateAndStoreLockDeadline(System.currentTimeMillis() + getLockTimeDelay());
	}
	
	long getLockTimeDelay() {
		return CodeVerificationServiceImpl.LOCK_TIME_DELAY;
	}
	
	private void enteredCodeIsOK() {
		updateAndStoreFailedTryCount(0);
	}

	@Override
	public synchronized void registerCode(String uid, String code) {
		// Registering a uid that already has a code replaces its hash. On a null or empty code
		// nothing is stored.
		if (code != null && !code.isEmpty()) {
			codeHashes.put(uid, hash(code));
			storeCodeHashes();
		}
		else {
			throw new IllegalArgumentException("Code cannot be null or empty");
		}
	}

	@Override
	public synchronized void removeCode(String uid) {
		// The map is saved even when the uid was absent.
		codeHashes.remove(uid);
		storeCodeHashes();
	}

	@Override
	public boolean contains(String uid) {
		return codeHashes.containsKey(uid);
	}

	public synchronized void unlock() {
		updateAndStoreLockDeadline(0);	
		updateAndStoreFailedTryCount(0);
	}

	// Salt bytes come first and the UTF-8 code bytes after them. Every code uses the same salt, so
	// a new salt would stop every stored hash from matching.
	private String hash(String code) {
		byte[] message = null;
		try {
			message = concat(salt, code.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logDebug("Impossible to getBytes as UTF-8 for code", e);
			message = concat(salt, code.getBytes());
		}
		return DigestUtils.sha512Hex(message);
	}

	// Copies the arrays one after another in argument order. Example: a 40-byte salt and the 4
	// bytes of "1234" give a 44-byte array.
	private static byte[] concat(final byte[]... arrays) {
		// Determine the length of the result array
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}

		// create the result array
		byte[] result = new byte[length];

		// copy the source arrays into the result array
		int pos = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, pos, array.length);
			pos += array.length;
		}

		return result;
	}

	private void generateAndStoreNewSalt() {
		// This runs only when no salt was stored, so the hashes already saved keep matching.
		salt = new byte[40];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		storeProperty(PROPERTY_SALT, salt);
	}

	private void updateAndStoreFailedTryCount(int newValue) {
		failedTryCount = newValue;
		storeProperty(PROPERTY_FAILED_TRY_COUNT, failedTryCount);
	}

	private void updateAndStoreLockDeadline(long newValue) {
		lockDeadline = newValue;
		storeProperty(PROPERTY_LOCK_DEADLINE, lockDeadline);
	}

	private void storeCodeHashes() {
		storeProperty(PROPERTY_CODE_HASHES, codeHashes);
	}
}
