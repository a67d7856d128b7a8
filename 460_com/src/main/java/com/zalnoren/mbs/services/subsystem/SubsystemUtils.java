package com.zalnoren.mbs.services.subsystem;

import java.io.InputStream;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.service.subsystem.SubsystemException;

/**
 * Represents features of the subsystems implementation in a convenient way.
 * 
 *
 */
public interface SubsystemUtils {

    void updateSubsystem(Subsystem sub) throws SubsystemException;

    void updateSubsystem(Subsystem sub, InputStream content) throws SubsystemException;

    /**
     * Key for the subsystem update state; its values are the three SUBSYSTEM_STATE_ constants
     * below.
     */
    String SUBSYSTEM_STATE_PROPERTY_MBS = "mbs.subsystem.state";
    /**
     * The subsystem is being updated.
     */
    String SUBSYSTEM_STATE_UPDATING = "UPDATING";
    /**
     * The subsystem update was finished successfully.
     */
    String SUBSYSTEM_STATE_UPDATED = "UPDATED";
    /**
     * The subsystem update has failed.
     */
    String SUBSYSTEM_STATE_UPDATE_FAILED = "UPDATE_FAILED";

    /**
     * Keys for certificate checking; the signer list itself is under TRUSTED_SIGNERS_PROPERTY.
     */
    String CHECK_CERTIFICATES_STRICT = "mbs.subsystem.certificates.strict";
    String TRUSTED_SIGNERS_PID = "mbs.subsystem.certificates.pid";

    /**
     * Property holding the trusted signers of subsystems.
     */
    String TRUSTED_SIGNERS_PROPERTY = "mbs.subsystem.certs";

    String[][] getSubsystemSigners(Subsystem sub);

    /**
     * @return the RT
     */
    public ReferenceTracker getInstallationReferenceTracker();

    /**
     * @return the RT
     */
    public ReferenceTracker getActivationReferenceTracker();

    /**
     * @param b the bundle
     * @return The list of subsystems from which this bundle was installed.
     */
    List<Subsystem> findSub(Bundle b);
}
