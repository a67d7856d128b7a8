/*
 * Guards arming and disarming of an on/off alarm device behind a numeric code held by a
 * CodeVerificationService, which is looked up in the bundle context on each call. arm and disarm
 * first ask the service to verify the code against this device's UID. They run the subclass hook
 * only on a match, then pair the result with the service's remaining try count in a CodeStatus.
 * The code-free variants skip verification but refuse to run while UserAdminExt reports a current
 * user. setCode and clearCode need the ADMIN_KNX_DEVICE/EXEC permission and fire an
 * isCodeProtected event built from the flag read before and after the service call.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.Alarm;
import com.welvera.domovea.devices.objects.CodeStatus;
import com.welvera.domovea.devices.services.CodeVerificationService;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.exception.UserAdminExtException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

public abstract class AbstractAlarmImpl extends AbstractOnOffDeviceImpl implements Alarm {
	/**
	 * Used with matches(), so the whole string must be digits: "0123" passes, while "123" and
	 * "1234567" are rejected.
	 */
	private static final String CODE_PATTERN_STRING = "\\d{4,6}"; // between 4 and 6 digits
	private static final Pattern CODE_PATTERN = Pattern.compile(CODE_PATTERN_STRING);

	/**
	 * Device event prefix that getIsOnProperty routes to the isIntrusionDetected boolean state.
	 */
	static final String PREFIX_INTRUSION_DETECTED = "intrusion";

	protected AbstractAlarmImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory,
			String defaultIsOnProperty, String defaultIsOnPrefix) {
		super(uid, properties, factory, defaultIsOnProperty, defaultIsOnPrefix);
	}

	/**
	 * Callers collect the closure's result in an atomic holder, so the holder's starting value
	 * (false, 0 or null) is what they return when the closure never sets it.
	 */
	protected final void withCodeVerificationService(FIUtils.WithServiceClosure<CodeVerificationService> withServiceClosure) {
		FIUtils.withServiceByClass(CodeVerificationService.class, bundleContext, withServiceClosure);
	}

	/**
	 * Final, so subclasses change behaviour only through internalArmAfterCodeVerification; a wrong
	 * code leaves the alarm untouched but still returns a status carrying the remaining try count.
	 */
	public final CodeStatus arm(String code) {
		logInfo("arm");
		boolean codeStatus = internalCheckCode(code);
		if (codeStatus) {
			internalArmAfterCodeVerification();
		}
		return getCodeStatus(codeStatus);
	}

	/**
	 * Skips the code check but throws IllegalStateException when a user is logged in; the returned
	 * status always reports success.
	 */
	public CodeStatus armWithoutCode() {
		logInfo("armWithoutCode()");
		checkNoUserIsLoggedIn();
		internalArmAfterCodeVerification();
		return getCodeStatus(true);
	}

	/**
	 * Subclass hook that does the actual arming; it is reached only after a matching code or
	 * through armWithoutCode.
	 */
	protected abstract void internalArmAfterCodeVerification();

	/**
	 * Same flow as arm: the disarm hook runs only when the code matches, and the status is
	 * returned either way.
	 */
	public final CodeStatus disarm(String code) {
		logInfo("disarm");
		boolean codeStatus = internalCheckCode(code);
		if (codeStatus) {
			internalDisarmAfterCodeVerification();
		}
		return getCodeStatus(codeStatus);
	}

	/**
	 * Same automation-only guard as armWithoutCode.
	 */
	public CodeStatus disarmWithoutCode() {
		logInfo("disarmWithoutCode()");
		checkNoUserIsLoggedIn();
		internalDisarmAfterCodeVerification();
		return getCodeStatus(true);
	}

	protected abstract void internalDisarmAfterCodeVerification();

	/**
	 * Null until an on/state event with the intrusion prefix has been stored.
	 */
	public final Boolean getIsIntrusionDetected() {
		Boolean isIntrusionDetected = getBooleanState("isIntrusionDetected");
		logInfo("isIntrusionDetected : {}", isIntrusionDetected);
		return isIntrusionDetected;
	}

	/**
	 * Verification is keyed by this device's UID, so each alarm has its own code.
	 */
	protected final boolean internalCheckCode(String code) {
		AtomicBoolean result = new AtomicBoolean();
		withCodeVerificationService(codeVerificationService -> result.set(codeVerificationService.verifyCode(getUID(), code)));
		return result.get();
	}

	/**
	 * In arm, disarm and checkCode this runs after the verification call, so the count is the
	 * service's value following that attempt.
	 */
	protected final CodeStatus getCodeStatus(boolean status) {
		AtomicInteger result = new AtomicInteger();
		withCodeVerificationService(codeVerificationService -> result.set(codeVerificationService.getRemainingTryCount()));
		return new CodeStatus(status, result.get());
	}

	@Override
	protected String getIsOnProperty(String prefix) {
		// Only the intrusion prefix is handled here; any other prefix falls through to
		// AbstractOnOffDeviceImpl, which accepts just the default prefix.
		switch (prefix) {
		case PREFIX_INTRUSION_DETECTED:
			return "isIntrusionDetected";
		default:
			return super.getIsOnProperty(prefix);
		}
	}

	public final void setCode(String code) {
		logInfo("setCode");
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		// A null or empty code removes protection instead of registering one; clearCode checks the
		// permission again.
		if (code == null || "".equals(code)) {
			clearCode();
		} else if (CODE_PATTERN.matcher(code).matches()) {
			withCodeVerificationService(codeVerificationService -> {
				// The old flag is read before registerCode so the event carries the before/after
				// pair, e.g. false -> true when an unprotected alarm gets its first code.
				boolean oldValue = getIsCodeProtected();
				codeVerificationService.registerCode(getUID(), code);
				fireUpdatedValue("isCodeProtected", getIsCodeProtected(), oldValue);
			});
		} else {
			throw new IllegalArgumentException("Code must be 4 to 6 digits.");
		}
	}

	/**
	 * Verifies only, with no arming or disarming, and reports the same CodeStatus.
	 */
	public final CodeStatus checkCode(String code) {
		logInfo("checkCode");
		return getCodeStatus(internalCheckCode(code));
	}

	public final void clearCode() {
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		withCodeVerificationService(codeVerificationService -> {
			boolean oldValue = getIsCodeProtected();
			codeVerificationService.removeCode(uid);
			fireUpdatedValue("isCodeProtected", getIsCodeProtected(), oldValue);
		});
	}

	/**
	 * Protected means the service holds a code for this UID.
	 */
	public final boolean getIsCodeProtected() {
		AtomicBoolean result = new AtomicBoolean();
		withCodeVerificationService(codeVerificationService -> result.set(codeVerificationService.contains(getUID())));
		return result.get();
	}

	/**
	 * The code-free paths are meant for automation, so any non-null current user makes them throw.
	 */
	protected void checkNoUserIsLoggedIn() {
		IdentityExt currentUser = getCurrentUser();
		if (currentUser != null) {
			throw new IllegalStateException("This method should not be called by a logged in user (webservices / fim console / etc). "
				+ "It should be called only in an automation context.");
		}
	}

	private IdentityExt getCurrentUser() {
		AtomicReference<IdentityExt> currentUserReference = new AtomicReference<>();
		withUserAdminExt(userAdminExt -> {
			// A UserAdminExtException counts as no user logged in: the reference stays null and
			// the check passes.
			try {
				currentUserReference.set(userAdminExt.getCurrentUser());
			} catch (UserAdminExtException e) {
				logInfo("No user logged in.", e);
			}
		});
		return currentUserReference.get();
	}

	private void withUserAdminExt(FIUtils.WithServiceClosure<UserAdminExt> withServiceClosure) {
		FIUtils.withServiceByClass(UserAdminExt.class, bundleContext, withServiceClosure);
	}

}
