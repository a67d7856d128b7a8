package com.zalnoren.mbs.impl.services.useradmin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * Runs either a backup or a restore through AccessController.doPrivileged; which one is chosen by
 * whether out was set before the call.
 */
class PA implements PrivilegedExceptionAction{
    
    /**
     * Backup provider
     */
    BackupProviderImpl backup;
    
    /**
     * Output stream
     */
    OutputStream out;
    
    /**
     * Input stream
     */
    InputStream in;
    
    /**
     * Data version
     */
    String dataVersion;
    
    /**
     * Constructor
     * @param backup backup provider
     */
    public PA(BackupProviderImpl backup) {
        this.backup = backup;
    }
    
    /**
     * Switch that helps synchronized backup routine
     */
    boolean locked = false;
    
    /**
     * Waiting routines
     */
    int waiting = 0;
    
    /**
     * Wait for operation 
     */
    synchronized void lock(){
        // Blocks while another caller holds the lock, then takes it by setting locked to true.
        while (locked){
            waiting ++;
            try {
                wait();
            } catch (Exception e){
              // nothing to do
            }
            waiting --;
        }
        locked = true;
    }
    
    /**
     * Signal that operation is finished
     */
    synchronized void unlock(){
        locked = false;
        if (waiting > 0){
            notifyAll();
        }
    }
    
    /**
     * Back up the data
     * @param out output stream
     * @throws Exception if some exception occurs
     */
    public void backup(OutputStream out) throws Exception {
        lock();
        this.out = out;
        AccessController.doPrivileged(this); 
    }
    
    /**
     * Restore the data
     * @param in input stream
     * @param dataVersion data version
     * @return true if the operation was completed successfully
     * @throws Exception if some exception occurs
     */
    public boolean restore(InputStream in, String dataVersion) throws Exception {
        lock();
        this.in = in;
        this.dataVersion = dataVersion;
        return ((Boolean)AccessController.doPrivileged(this)).booleanValue(); 
    }


    /* (non-Javadoc)
     * @see java.security.PrivilegedExceptionAction#run()
     */
    public Object run() throws Exception {
        // A non-null out marks a backup request; otherwise the call is treated as a restore using
        // in and dataVersion.
        if (out != null) {
            OutputStream out = this.out;
            // The fields are cleared and the lock released before the long-running backup0 call,
            // so the next caller can proceed while this backup streams.
            this.out = null;
            unlock();
            backup.backup0(out);
            return null;
        }
        
        InputStream in = this.in;
        String dataVersion = this.dataVersion;
        // Clearing the fields keeps a later backup call from seeing stale restore arguments;
        // like backup, the restore path releases the lock before the long-running call.
        this.in = null;
        this.dataVersion = null;
        unlock();
        
        return backup.restore0(in, dataVersion)? Boolean.TRUE : Boolean.FALSE; 
    }
}
