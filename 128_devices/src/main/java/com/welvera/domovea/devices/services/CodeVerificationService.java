package com.welvera.domovea.devices.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Stores codes by UID and checks them, with a limited number of attempts that unlock() resets.
 */
@Item
@Name("Code verification service")
@Description("Can verify a code, or set a code for a given UID")
@Version("1.0.0")
@SwaggerIgnore
public interface CodeVerificationService extends FunctionalItem {

    /**
     * Checks whether the given code is the one registered for the given UID.
     * @param uid UID provided with the code.
     * @param code Code to verify.
     * @return True if code is correct, false otherwise.
     */
    boolean verifyCode(String uid, String code);

    /**
     * Register a given code with the given UID in this service.
     * @param uid UID to register the code for.
     * @param code Code to register.
     */
    void registerCode(String uid, String code);

    /**
     * Remove the code corresponding to the given uid.
     * @param uid UID corresponding to the code we are willing to remove.
     */
    void removeCode(String uid);

    /**
     * @return The number of remaining try to verify a code (without getting the system being lock).
     */
    int getRemainingTryCount();

    /**
     * Unlock the remaining try to verify a code and so reset the counter.
     */
    void unlock();

    /**
     * Check if this service contains a code for the given uid
     * @param uid UID to look for.
     * @return True if a code is registered for the UID, false otherwise.
     */
    boolean contains(String uid);
}
