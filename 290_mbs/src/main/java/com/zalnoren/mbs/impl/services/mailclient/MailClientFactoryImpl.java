package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.mailclient.MailClient;
import com.zalnoren.mbs.services.mailclient.MailClientFactory;
import com.zalnoren.mbs.services.mailclient.MailException;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;

/**
 * Implementation of the MailClientFactory service.
 */
public class MailClientFactoryImpl implements MailClientFactory {
    private BundleContext bc;

    private Log log;

    /**
     * Maps a storage directory path to its MailClientImpl, so one directory always gets one
     * client.
     */
    private Hashtable clients;

    /**
     * @param log Logger.
     * @param bc Current <code>BundleContext</code>.
     */
    public MailClientFactoryImpl(final Log log, final BundleContext bc) {
        this.log = log;
        this.bc = bc;
        this.clients = new Hashtable();
    }

    /**
     * Gets the instance of the <code>MailClient</code> for the calling user,
     * creating it if needed. This instance will use the default storage
     * location for keeping user and account settings, and for saving messages
     * locally.
     *
     * @param user the user storing his/her settings in the
     * <code>MailClient</code>.
     * @return instance of MailClient.
     * @throws MailException if the creating of the <code>MailClient</code>
     * fails.
     */
    public MailClient getMailClient(final User user) throws MailException {
        String username;
        // A null user, or a user without a name, shares the "anonymous" storage.
        if ((user != null) && (((Role)user).getName() != null)) {
            username = ((Role)user).getName();
        }
        else {
            username = "anonymous";
        }

        final String dir = this.bc.getDataFile(username).getPath();

        // The cache key is the data file path. A second call for the same user returns the same
        // instance.
        MailClient client = (MailClient)this.clients.get(dir);
        if (client != null) {
            return client;
        }
        client = new MailClientImpl(dir, this.log, this.bc, username);
        this.clients.put(dir, client);

        return client;
    }

    /**
     * Gets the instance of the <code>MailClient</code> for the calling user,
     * creating it if needed. This instance will use the specified storage
     * folder for keeping user and account settings, and for saving messages
     * locally.
     *
     * @param user the user storing his/her settings in the
     * <code>MailClient</code>.
     * @param storagesDir location of the mail client storage.
     * @return <code>MailClient</code> instance.
     * @throws MailException if the creating of the <code>MailClient</code>
     * fails.
     */
    public MailClient getMailClient(final User user, final String storagesDir)
            throws MailException {
        String username;
        if ((user != null) && (((Role)user).getName() != null)) {
            username = ((Role)user).getName();
        }
        else {
            username = "anonymous";
        }

        // The folder is created under storagesDir when it is missing. Failure to create it, or an
        // existing folder that cannot be written, throws MailException.
        final File storageFolder = new File(storagesDir, username);
        if (!storageFolder.exists()) {
            if (!storageFolder.mkdirs()) {
                throw new MailException("Could not create user storage: "
                        + storageFolder.getAbsolutePath());
            }
        }
        if (!storageFolder.canWrite()) {
            throw new MailException("Could not write in user storage: "
                    + storageFolder.getAbsolutePath());
        }
        // The absolute path is used as the key, so relative and absolute forms of the same folder
        // share one client.
        final String dir = storageFolder.getAbsolutePath();

        MailClient client = (MailClient)this.clients.get(dir);
        if (client != null) {
            return client;
        }
        client = new MailClientImpl(dir, this.log, this.bc, username);
        this.clients.put(dir, client);

        return client;
    }

    /**
     * Releases every client's DB use and then empties the cache, so later calls build new clients.
     */
    protected void dispose() {
        final Enumeration en = this.clients.elements();
        while (en.hasMoreElements()) {
            final MailClientImpl client = (MailClientImpl)en.nextElement();
            client.disposeDB();
        }
        this.clients.clear();
    }
}
