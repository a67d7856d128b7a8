package com.zalnoren.mbs.services.zwave;

import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity2;
import com.zalnoren.mbs.services.zwave.provisioning.ProvisioningEntry;

import java.io.IOException;
import java.util.Set;

/**
 * Service token used for node level bootstrapping. An object
 * providing this service should implement the actions required for 
 * bootstrapping using one of the methods provided.
 *
 */
public interface ZWaveS2Bootstrapping {
    
    /**
     * Permission class
     * Represents permission for included node to get keys.
     */
    final class SecurityPermission
    {
        /**
         * Set of granted keys.
         */
        Set<CCSecurity2.SecurityClass> keys;
        
        /*
         * Client-Side Authentication flag. True if enabled
         */
        boolean csaEnabled;
        
        /**
         * Stores the given key set directly, so changes the caller makes to that set later are
         * visible through getKeys().
         */
        public SecurityPermission(Set<CCSecurity2.SecurityClass> keys, boolean clientSideAuth) {
            super();
            this.keys = keys;
            csaEnabled = clientSideAuth;
        }

        /**
         * Returns the stored set itself, so callers can change the granted keys through it.
         */
        public Set<CCSecurity2.SecurityClass> getKeys() {
            return keys;
        }

        public boolean csaEnabled() {
            return csaEnabled;
        }
        
        /**
         * Debug form listing the granted keys and the client-side authentication flag.
         */
        public String toString() {
            return "SecurityPermission{keys=" + keys + 
                ", csaEnabled=" + csaEnabled + '}';
        }
    }
    
    /**
     * Handle key granting for inclusion.
     * @param requestedSecurityClasses
     * @return
     * @throws java.io.IOException
     */
    SecurityPermission grantKeys(SecurityPermission requestedSecurityClasses) throws IOException;
   
    
    /**
     * Get DSK. This method can only be used in Controller mode
     * when in Static Controller mode, it will resturn a null Byte Array.
     *@param nodeNeeded NodeId
     * 
     * @return DSK or null
     */
    byte[] getDeviceSpecificKey(byte[] nodeNeeded);
    
    /**
     * Set Controller key.
     *
     * @param key Controller DSK.
     */
    void setControllerKey(byte[] key);
    
    /**
     * Check if key granting is performed automatically.
     *
     * @return true if automatic or false otherwise.
     */
    boolean autoKeyGrantingEnabled();
    
    /**
     * Notify provisioning list when SmartStart inclusion has started.
     * 
     * @param dsk DSK of the Node being included
     */
    void smartStartInclusionStared(byte[] dsk);
    
    /**
     * Notify provisioning list when NIF from new node is received during SmartStart inclusion.
     * 
     * @param entry ProvisioningEntry representing the node found during SmartStart inclusion
     */
    void includedNIFReport(ProvisioningEntry entry);
}
