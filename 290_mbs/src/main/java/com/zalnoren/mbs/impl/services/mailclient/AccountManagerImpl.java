/*
 * Keeps one user's mail account settings in memory as a dictionary keyed by display name, and
 * mirrors that dictionary into the DB service under the node ACCOUNTS/<user>, with the default
 * account name in the child node DEFAULT. The constructor loads the node once. Every method that
 * changes accounts edits the in-memory dictionary and then calls saveAccounts, which rewrites the
 * whole node. Passwords are shifted by encrypt before writing and shifted back by decrypt after
 * reading, so callers see plain values in memory. The DB service is acquired from the bundle
 * context before each storage access and released right after it.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.mailclient.AccountManager;
import com.zalnoren.mbs.services.pm.ProgressMonitor;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of accounts manager. This class is used to create, delete,
 * edit, list, import and export mail accounts settings. It is also used to
 * specify default account. All methods defined in this class operate
 * with dictionaries that specify information for mail accounts.
 */
public class AccountManagerImpl implements AccountManager {
    /** The client holding this account manager. */
    private MailClientImpl client;

    /**
     * Used to look up, acquire and release the DB service around each storage access.
     */
    private BundleContext bc;

    /**
     * Cached after the first successful lookup; while it is still null, each getDB call retries
     * the lookup.
     */
    private ServiceReference dbServiceReference;

    /**
     * Non-null only between a getDB call and the matching ungetDB, so it is used only inside that
     * bracket.
     */
    private DB db;

    /**
     * Owner whose settings live under ACCOUNTS/<user>; only updateUser reassigns it after
     * construction.
     */
    private String user;

    /**
     * Maps display name to that account's settings dictionary; outside saveAccounts the held
     * passwords are in decoded form.
     */
    private ExternalizableDictionary accounts =
            new ExternalizableDictionary(11);
    /**
     * Explicit default; null makes getDefaultAccountName fall back to the first listed name.
     */
    private String defaultAccountName;

    public AccountManagerImpl(final MailClientImpl client,
            final BundleContext bc,
            final String user) {
        this.client = client;
        this.bc = bc;
        this.user = user;
        // Loading here means queries work right after construction; if no node is stored for the
        // user, the manager starts with no accounts.
        this.loadAccounts();
    }

    /**
     * Deletes whatever is stored under the node of the user passed in, then rewrites the in-memory
     * accounts there; the node of the previous user is not touched here. A failed delete is only
     * logged, and the save still runs.
     */
    public void updateUser(final String user) {
        this.getDB();
        try {
            this.db.delete(new String[] { "ACCOUNTS", user });
        }
        catch (final IOException io) {
            MailClientActivator.log.error("Unexpected exception", io);
        }
        finally {
            this.ungetDB();
        }
        // Must be assigned before saveAccounts, which builds its node path from this field.
        this.user = user;
        this.saveAccounts();
    }

    /**
     * Reads ACCOUNTS/<user> into the accounts field, decodes every account's passwords, then reads
     * the DEFAULT child if present. An absent node returns early, which leaves accounts empty and
     * defaultAccountName unchanged.
     */
    private void loadAccounts() {
        this.getDB();
        try {
            final String[] node = new String[] { "ACCOUNTS", this.user };
            if (!this.db.isPresent(node)) {
                return;
            }
            this.db.getValue(node, this.accounts);
            if (this.accounts == null) {
                this.accounts = new ExternalizableDictionary();
            }
            final Enumeration keys = this.accounts.keys();

            // Decoding happens once here, so later reads see plain passwords; saveAccounts encodes
            // them again before writing.
            while (keys.hasMoreElements()) {
                this.decrypt((Dictionary)this.accounts.get(keys.nextElement()));
            }

            if (this.db.isPresent(new String[] { "ACCOUNTS", this.user,
                    "DEFAULT" })) {
                this.defaultAccountName = (String)this.db
                        .getValue(new String[] { "ACCOUNTS", this.user,
                                "DEFAULT" });
            }
            else {
                this.defaultAccountName = null;
            }
        }
        catch (final IOException io) {
            MailClientActivator.log.error("Unexpected exception", io);
        }
        finally {
            this.ungetDB();
        }
    }

    /**
     * Writes the whole accounts dictionary to storage in three phases: strip or encode passwords
     * in place, write, then restore the in-memory form. For an account whose save_password is not
     * the string true, both passwords are moved into side tables so they are not written; every
     * other account is encoded with encrypt. After the write, the second loop puts the moved
     * passwords back or decodes.
     */
    private void saveAccounts() {
        this.getDB();
        Enumeration keys = this.accounts.keys();
        // Side tables hold the passwords removed from accounts that do not save them, for the
        // restore loop after the write.
        final Hashtable passes = new Hashtable(11);
        final Hashtable smtpPasses = new Hashtable(11);
        while (keys.hasMoreElements()) {
            final Object accountName = keys.nextElement();
            final Dictionary currAccount = (Dictionary)this.accounts
                    .get(accountName);
            // A missing save_password counts the same as false, so passwords are written only when
            // the flag is exactly the string true.
            if (currAccount.get("save_password") == null
                    || !currAccount.get("save_password").equals("true")) {
                if (currAccount.get("pop3_password") != null) {
                    passes.put(currAccount.get("display_name"), currAccount
                            .get("pop3_password"));
                    currAccount.remove("pop3_password");
                }
                if (currAccount.get("smtp_password") != null) {
                    smtpPasses.put(accountName, currAccount
                            .get("smtp_password"));
                    currAccount.remove("smtp_password");
                }
                continue;
            }
            // Encoded in place; the second loop decodes the same account again after the write.
            this.encrypt(currAccount);
        }
        try {
            this.db.setValue(new String[] { "ACCOUNTS", this.user },
                    this.accounts, (byte)20);
            // A null or empty default removes the DEFAULT child instead of storing an empty name.
            if ((this.defaultAccountName != null)
                    && (this.defaultAccountName.length() > 0)) {
                this.db
                        .setValue(new String[] { "ACCOUNTS", this.user,
                                "DEFAULT" }, this.defaultAccountName,
                                (byte)2);
            }
            else {
                if (this.db.isPresent(new String[] { "ACCOUNTS", this.user,
                        "DEFAULT" })) {
                    this.db.delete(new String[] { "ACCOUNTS", this.user,
                            "DEFAULT" });

                }
            }
        }
        catch (final IOException io) {
            MailClientActivator.log.error("Unexpected exception", io);
        }
        finally {
            this.ungetDB();
        }

        // Restoration also runs when the write failed, because the catch above only logs.
        keys = this.accounts.keys();
        while (keys.hasMoreElements()) {
            final Object accountName = keys.nextElement();
            final Dictionary currAccount = (Dictionary)this.accounts
                    .get(accountName);
            if (currAccount.get("save_password") == null
                    || !currAccount.get("save_password").equals("true")) {
                if (passes.get(accountName) != null) {
                    currAccount.put("pop3_password", passes.get(accountName));
                }
                if (smtpPasses.get(accountName) != null) {
                    currAccount.put("smtp_password", smtpPasses
                            .get(accountName));
                }
                continue;
            }
            // Must mirror the encrypt in the first loop, or the in-memory passwords would stay
            // shifted after saving.
            this.decrypt(currAccount);
        }
    }

    /** Obscures the stored passwords by shifting each byte by its index. */
    private void encrypt(final Dictionary account) {
        Object psw = account.get("pop3_password");
        if (psw != null) {
            // getBytes uses the platform default charset, and each byte is raised by its position:
            // "abc" gives bytes 97, 98, 99 and chars 97, 99, 101, that is "ace".
            final byte[] pass = ((String)psw).getBytes();
            final char[] newPass = new char[pass.length];
            for (int i = 0; i < pass.length; i++) {
                newPass[i] = (char)(pass[i] + i);
            }
            account.put("pop3_password", new String(newPass));
        }
        psw = account.get("smtp_password");
        if (psw != null) {
            final byte[] pass = ((String)psw).getBytes();
            final char[] newPass = new char[pass.length];
            for (int i = 0; i < pass.length; i++) {
                newPass[i] = (char)(pass[i] + i);
            }
            account.put("smtp_password", new String(newPass));
        }

    }

    /** Reverses {@link #encrypt(Dictionary)}. */
    private void decrypt(final Dictionary account) {
        Object psw = account.get("pop3_password");
        if (psw != null) {
            final char[] pass = ((String)psw).toCharArray();
            final byte[] newPass = new byte[pass.length];
            for (int i = 0; i < pass.length; i++) {
                // Subtracting the index and narrowing to byte undoes the shift: "ace" gives 97,
                // 98, 99, which decodes to "abc".
                newPass[i] = (byte)(pass[i] - i);
            }
            // new String(byte[]) also uses the default charset, matching the getBytes call in
            // encrypt.
            account.put("pop3_password", new String(newPass));
        }
        psw = account.get("smtp_password");
        if (psw != null) {
            final char[] pass = ((String)psw).toCharArray();
            final byte[] newPass = new byte[pass.length];
            for (int i = 0; i < pass.length; i++) {
                newPass[i] = (byte)(pass[i] - i);
            }
            account.put("smtp_password", new String(newPass));
        }

    }

    /**
     * Gets the mail account information for the specified name.
     *
     * @param accountName the account's name
     * @return dictionary that represents the mail account settings or
     * <code>null</code> if there is no account for this name
     */
    public Dictionary getAccount(final String accountName) {
        return (Dictionary)this.accounts.get(accountName);
    }

    /**
     * Accounts settings are saved in a persistent storage and are
     * associated with their owner and this storage.
     * The owner is registered at the moment when the {@link com.zalnoren.mbs.services.mailclient.MailClientFactory}
     * provides a new instance of <code>MailClient</code>.
     * Add a mail account by passing a dictionary
     * containing the account name, password, port, mail account address and
     * host address. If such account still exists in this client's scope an
     * <code>Exception</code> will be thrown.
     *
     * @param dict dictionary, containing the properties of the account you
     * wish to add
     * @throws Exception if there is an account with this name or the passed
     * dictionary has no name
     */
    public void addAccount(final Dictionary dict) throws Exception {
        // display_name becomes the key the account is stored and looked up under.
        final String name = (String)dict.get("display_name");
        if (name == null) {
            throw new Exception("Name must be specified!");
        }
        if (this.accounts.get(name) != null) {
            throw new Exception("There is already account with this name!");
        }

        this.accounts.put(name, dict);

        this.saveAccounts();
    }

    /**
     * Replaces an account and allows a rename: the old key is removed and props is stored under
     * its display_name. If the renamed account was the default, the default follows it to the new
     * name. The client moves the account's storage only when the old and new names map to
     * different File paths.
     */
    public void updateAccount(final String name, final Dictionary props)
            throws Exception {

        if (this.accounts.get(name) == null) {
            throw new Exception("Account with this name doesn't exist!");
        }
        final String newName = (String)props.get("display_name");
        // Keeping the same name is allowed, so only a rename onto another existing account is
        // rejected.
        if (!name.equals(newName) && this.accounts.get(newName) != null) {
            throw new Exception("There is already account with this name!");
        }
        this.accounts.remove(name);
        if (name.equals(this.defaultAccountName)) {
            this.defaultAccountName = newName;
        }
        this.accounts.put(newName, props);
        this.saveAccounts();
        // File equality follows the platform's path comparison, so on a case-insensitive file
        // system a rename that only changes case keeps the same storage.
        final File fName = new File(name);
        final File fNewName = new File(newName);

        if (!fName.equals(fNewName)) {
            this.client.changeAccountStorage(name, newName);
        }
    }

    /**
     * Removes the account with the specified name and releases its storage.
     *
     * @param name the name of the account to be removed
     * @throws Exception if there is no account for this name
     */
    public void removeAccount(final String name) throws Exception {
        // Unknown names are rejected before anything is changed.
        if (this.accounts.get(name) == null) {
            throw new Exception("Account name should not be null");
        }
        this.accounts.remove(name);
        if (name.equals(this.defaultAccountName)) {
            this.defaultAccountName = null;
        }
        // The account's storage is released before the settings are rewritten without it.
        this.client.freeAccountStorage(name);
        this.saveAccounts();
    }

    /**
     * Lists the names of all accounts. If there is no such accounts returns
     * an empty array.
     *
     * @return array of the names of all accounts
     */
    public String[] listAccountNames() {
        // The array is sized to the current count and filled in the order the key enumeration
        // yields; getDefaultAccountName takes its fallback from this order.
        final String[] names = new String[this.accounts.size()];
        final Enumeration enumeration = this.accounts.keys();
        int count = 0;
        while (enumeration.hasMoreElements()) {
            names[count++] = (String)enumeration.nextElement();
        }

        return names;
    }

    /**
     * Imports the information about an account.
     *
     * @param account dictionary that is to store the imported account
     * properties
     * @param is input stream from which the account properties are read
     * @param progress progress monitor for this operation
     */
    public void importMailAccount(final Dictionary account,
            final InputStream is, final ProgressMonitor progress) {
        // Fills the caller's dictionary from the stream, decodes its passwords, then adds it as a
        // new account. Every failure, including a missing or duplicate name from addAccount, is
        // only logged, so the caller gets no signal.
        if (account == null) {
            throw new NullPointerException("Account should not be null");
        }
        if (is == null) {
            throw new NullPointerException("InputStream should not be null");
        }
        try {
            final ExternalizableDictionary dict = new ExternalizableDictionary();
            dict.readObject(is);
            final Enumeration enumeration = dict.keys();
            while (enumeration.hasMoreElements()) {
                final Object key = enumeration.nextElement();
                account.put(key, dict.get(key));
            }
            // Stream content carries passwords encoded by exportMailAccount, so decoding here
            // stores plain passwords through addAccount.
            this.decrypt(account);
            this.addAccount(account);
        }
        catch (final Exception e) {
            MailClientActivator.log.error("Unexpected exception", e);
        }
    }

    /**
     * Exports the information about the specified account.
     *
     * @param account dictionary that contains the account information
     * @param os output stream where the account properties should be written
     * @param progress progress monitor for this operation
     */
    public void exportMailAccount(final Dictionary account,
            final OutputStream os, final ProgressMonitor progress) {
        if (account == null) {
            throw new NullPointerException("Account should not be null");
        }
        if (os == null) {
            throw new NullPointerException("OutputStream should not be null");
        }
        // Copying into a new dictionary leaves the caller's account unchanged when encrypt shifts
        // the passwords.
        final ExternalizableDictionary dict = new ExternalizableDictionary();
        final Enumeration enumeration = account.keys();
        while (enumeration.hasMoreElements()) {
            final Object key = enumeration.nextElement();
            dict.put(key, account.get(key));
        }
        // Passwords are encoded for export whatever the account's save_password flag is.
        this.encrypt(dict);

        try {
            dict.writeObject(os);
        }
        catch (final Exception e) {
            MailClientActivator.log.error("Unexpected exception", e);
        }
    }

    /**
     * Returns the default account of this service.
     *
     * @return default account of this service
     */
    public Dictionary getDefaultAccount() {
        // Resolves through getDefaultAccountName, so with no explicit default the first listed
        // account is returned; the result is null when there are no accounts or the stored default
        // name has no account.
        if (this.getDefaultAccountName() != null) {
            return this.getAccount(this.getDefaultAccountName());
        }
        return null;
    }

    /**
     * Returns the name of the default account of this service. If the default
     * account is not specified it returns the name of the first account.
     * Returns <code>null</code> if there are no accounts.
     *
     * @return default account of this service
     */
    public String getDefaultAccountName() {
        if (this.defaultAccountName != null) {
            return this.defaultAccountName;
        }

        // For example, with no explicit default and accounts work and home, the result is
        // whichever name listAccountNames puts first.
        final String[] names = this.listAccountNames();
        if ((names != null) && (names.length > 0)) {
            return names[0];
        }

        return null;
    }

    /**
     * Sets the default account.
     *
     * @param accountName the name of the account, which settings will be used
     */
    public void setDefaultAccount(final String accountName) {
        // Unknown names are ignored without error, and the previous default stays in place.
        if (this.accounts.get(accountName) != null) {
            this.defaultAccountName = accountName;
            this.saveAccounts();
        }
    }

    /**
     * Returns the held settings dictionaries in the order the value enumeration yields, in an
     * array sized to the current count.
     */
    public Dictionary[] getAllAccounts() {
        final Dictionary[] names = new Dictionary[this.accounts.size()];
        final Enumeration enumeration = this.accounts.elements();
        int count = 0;
        while (enumeration.hasMoreElements()) {
            names[count++] = (Dictionary)enumeration.nextElement();
        }

        return names;
    }

    /**
     * Looks up the DB service reference once and caches it, then acquires the service object on
     * every call; each caller pairs it with ungetDB in a finally block. If no DB service is
     * registered, the reference stays null and db is not assigned.
     */
    private void getDB() {
        if (this.dbServiceReference == null) {
            // dbClass caches the Class for the DB interface name, so it is loaded only on the
            // first lookup.
            this.dbServiceReference = this.bc
                    .getServiceReference((dbClass == null ? (dbClass = loadClass("com.zalnoren.mbs.services.db.DB"))
                            : dbClass).getName());
        }
        if (this.dbServiceReference != null) {
            this.db = (DB)this.bc.getService(this.dbServiceReference);
        }
    }

    /**
     * Releases only what getDB acquired, and clears db so the released service object is not used
     * again.
     */
    private void ungetDB() {
        if ((this.db != null) && (this.dbServiceReference != null)) {
            this.bc.ungetService(this.dbServiceReference);
            this.db = null;
        }
    }

    static Class dbClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, so callers of getDB need no checked
     * exception handling.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        }
        catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
}
