/*
 * Implements an OSGi conditional-permission Condition that is satisfied by asking the user, and
 * remembers what the user answered. A nested factory builds each condition from a bundle, a
 * comma-separated list of allowed levels (oneshot, session, blanket), an optional default level, a
 * catalog name and a message, and seeds its status from earlier stored answers. When the framework
 * evaluates conditions, checkCondition refreshes the status from stored answers and, if none
 * decides the case, prompts through a UserInteraction; setAnswer then records the choice and
 * notifies listeners. Blanket and "never" answers go to a persistent list that is mirrored in a
 * data file, while session answers go to per-user-session or per-bundle tables, all guarded by
 * LOCK. When the security flag is set, each of these steps runs inside
 * AccessController.doPrivileged through the instance's own run method, with its inputs handed over
 * in fields under a per-instance lock.
 */
package com.zalnoren.mbs.impl.services.userpromptcondition;

import com.zalnoren.mbs.framework.sbctx.SBCtx;
import com.zalnoren.mbs.services.userinteraction.UserInteraction;
import com.zalnoren.mbs.services.userinteraction.UserInteractionFactory;
import com.zalnoren.mbs.services.userpromptcondition.NLS;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionApplicationCustomizer;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionCleaner;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionCustomizerContext;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionCustomizerManager;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionEventListener;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConditionStore;
import com.zalnoren.mbs.services.userpromptcondition.UserPromptConstants;
import com.zalnoren.mbs.services.userpromptcondition.UserSession;
import com.zalnoren.mbs.services.userpromptcondition.UserSessionListener;
import com.zalnoren.mbs.services.userpromptcondition.UserSessionManager;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.mobile.UserPromptCondition;

/**
 * The instance is its own PrivilegedAction: lock(type) chooses which operation run will perform,
 * and the pending fields carry that operation's inputs. Equality rests only on the hash code
 * computed in the constructor.
 */
public class UserPromptConditionImpl implements Condition, UserPromptConstants, PrivilegedAction {
    /**
     * Key in the evaluation Dictionary under which the permission being checked may be found;
     * isSatisfied0(conds, context) reads it and passes it on to the customizer context used for
     * prompting.
     */
    private final static String TARGET_PERMISSION_KEY = "target.permission";

    /**
     * Level keywords, compared ignoring case, both in the levels list and as the default level;
     * transLevel maps them to ONESHOT_YES, SESSION_YES and BLANKET_ALWAYS.
     */
    private final static String BLANKET = "blanket";
    private final static String SESSION = "session";
    private final static String ONESHOT = "oneshot";

    final static int SHIFT = 31;

    /**
     * Computed once in the constructor from levels, catalog name, message, default-level string
     * and bundle ID; equals compares nothing else.
     */
    final int hashCode;

    // -1 means not answered
    protected int status = -1;

    /**
     * Record which keywords appeared in the levels string. Together they decide the choices
     * offered through getPossibleAnswers, and oneshotAllowed also decides whether results are
     * cached in the evaluation dictionary.
     */
    final boolean oneshotAllowed;
    final boolean sessionAllowed;
    final boolean blanketAllowed;
    final Bundle bundle;
    /**
     * -1 when no bundle was given. With levels, catalog name and message it forms the identity
     * under which answers are stored and looked up.
     */
    final long bundleID;
    final String levels;
    final int defaultLevel;
    final String catalogName;
    final String message;

    /**
     * Shared by every instance and set up once by init0. While bCtx is null, isSatisfied0 shows no
     * prompt and sendUPCEvent returns at once.
     */
    static UPCHelper upcHelper = null;
    static UserInteraction userInteraction = null;
    static BundleContext bCtx = null;
    private static ServiceReference packageAdminRef = null;
    private static PackageAdmin packageAdmin = null;

    /**
     * Supplies the answer choices, the default position, the localized message and an optional
     * UserInteraction for each customizer context; built in init0 with whatever PackageAdmin was
     * found then, which may be null.
     */
    private static UserPromptConditionCustomizerManager upcCustomizerManager;

    /**
     * Single monitor for all static answer tables, the data file and the USER_LOCKED_CONDITIONS
     * wait list.
     */
    private final static Object LOCK = new Object();

    /**
     * Session answers for bundles that had no user session when they answered, keyed by Bundle;
     * each value is a Vector of ConditionData.
     */
    private final static Hashtable BUNDLE_SESSION_CONDITIONS = new Hashtable(11, 0.75f);
    /**
     * Session answers keyed by UserSession. Each entry is also appended to
     * ALL_USER_SESSION_CONDITIONS so lookups can scan one flat list;
     * removeSessionCondition(UserSession) takes it out of both.
     */
    private final static Hashtable USER_SESSION_CONDITIONS = new Hashtable(11, 0.75f);
    private final static Vector ALL_USER_SESSION_CONDITIONS = new Vector(11);
    /**
     * Blanket and never answers; save writes them to the data file and load refills the list from
     * it at start-up.
     */
    private final static Vector PERSISTENT_CONDITIONS = new Vector(11);
    /**
     * Markers for conditions whose check is in progress. lockUserWait makes a second check of the
     * same condition wait until the first finishes, so the same question is not shown twice at the
     * same time.
     */
    private final static Vector USER_LOCKED_CONDITIONS = new Vector(11);

    /**
     * LDAP-style filter matching any of the three service interfaces; the helper is registered as
     * a service listener with it, so it is told when such services come and go.
     */
    private final static String SERVICE_FILTER =
        "(|(objectClass=" + UserSessionManager.class.getName() + ")" +
        "(" + "objectClass" + "=" + UserInteraction.class.getName() + ")" +
        "(" + "objectClass" + "=" + UserInteractionFactory.class.getName() + "))";

    /**
     * Set once by the static initializer from the mbs.security property; when true, each setup,
     * evaluation, store and event step goes through doPrivileged.
     */
    public static boolean security = false;

    /**
     * Default name of the data file that holds persistent answers; the upci.db property, when set,
     * overrides it.
     */
    private final static String UPCI_DB = "upci.db";

    /**
     * System initialization.
     *
     */
    public static void init() {
        // Under security the setup runs privileged, so the checks made while getting services and
        // files are limited to this code's own protection domain and do not depend on the
        // caller's.
        if (security) {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    init0();
                    return null;
                }
            });
        } else {
            init0();
        }
    }

    /**
     * System initialization.
     * 
     */
    protected static void init0() {
        // get the Bundle Context for the system bundle
        try {
            // Everything below needs this context; if any step throws, the catch at the end logs
            // it and the static fields not yet set stay null.
            bCtx = SBCtx.getSystemBundleContext();

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG("init() bCtx: " + bCtx);
            }

            // get PackageAdmin instance
            packageAdminRef = bCtx.getServiceReference(PackageAdmin.class.getName());
            // PackageAdmin is optional; without it the customizer manager is built with null.
            if (packageAdminRef != null) {
                packageAdmin = (PackageAdmin) bCtx.getService(packageAdminRef);
            }

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG("init() packageAdmin: " + packageAdmin);
            }

            // create UPC customizers manager
            upcCustomizerManager = new UserPromptConditionCustomizerManager(packageAdmin);

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG("init() upcCustomizerManager: " + upcCustomizerManager);
            }

            // add helper classes
            upcHelper = new UPCHelper();
            // The helper first listens for bundle events, then scans for user session managers
            // that are already registered, then listens for services matching SERVICE_FILTER.
            // Scanning before adding the service listener picks up managers that were registered
            // earlier; the same helper is then published under the cleaner, store and
            // session-listener interfaces, and finally the stored answers are loaded.
            bCtx.addBundleListener(upcHelper);
            // if any app managers registered before UPC
            upcHelper.initAllUserSessionManagers();
            bCtx.addServiceListener(upcHelper, SERVICE_FILTER);

            // register in service registry
            bCtx.registerService(UserPromptConditionCleaner.class.getName(), upcHelper, null);
            // register in service registry
            bCtx.registerService(UserPromptConditionStore.class.getName(), upcHelper, null);
            // register in service registry
            bCtx.registerService(UserSessionListener.class.getName(), upcHelper, null);
            // load persistent conditions
            load();
            
        } catch (Throwable t) {
            // Setup failures are logged and swallowed, so building the factory never fails because
            // of them.
            UPCHelper.ERROR("Problem in init() method!", t);
        }
    }

    /**
     * UserPromptCondition factory implementation.
     */
    public static class UPCFactory implements UserPromptCondition.UserPromptConditionFactory, PrivilegedAction {
        
        /**
         * Constructor
         */
        public UPCFactory() {
            // Each new factory runs the whole setup again, including reading the data file.
            init();
        }
        
        /**
         * creates instance
         */
        public Condition getInstance(Bundle bundle, String levels,
                String defaultLevel, String catalogName, String message)  {

            // Under security the arguments are parked in static slots and the factory itself is
            // run privileged; lock() keeps a second caller from overwriting the slots before run
            // has copied them.
            Condition cond = null;

            if (security) {
                lock();

                bundle0 = bundle;
                levels0 = levels;
                defaultLevel0 = defaultLevel;
                catalogName0 = catalogName;
                message0 = message;

                cond = (Condition) AccessController.doPrivileged(this);
            } else {
                cond = getInstance0(bundle, levels, defaultLevel, catalogName, message);
            }

            return cond;
        }

        /**
         * Hand-off slots for one privileged call; they hold meaningful values only between lock()
         * in getInstance and unlock() in run.
         */
        protected static Bundle bundle0 = null;
        protected static String levels0 = null;
        protected static String defaultLevel0 = null;
        protected static String catalogName0 = null;
        protected static String message0 = null;

        /**
         * A simple mutex: lock waits while locked is true, and unlock clears it and wakes the
         * others only when some thread has counted itself in waiting.
         */
        private boolean locked = false;
        private int waiting = 0;

        /**
         * The slots are copied into locals before unlock, so the next caller can fill them while
         * this call is still building its condition.
         */
        public Object run() {
            Bundle bundle = bundle0;
            bundle0 = null;

            String levels = levels0;
            String defaultLevel = defaultLevel0;
            String catalogName = catalogName0;
            String message = message0;

            unlock();

            return getInstance0(bundle, levels, defaultLevel, catalogName, message);
        }

        /**
         * An interrupt or any other exception from wait is ignored; the loop just tests locked
         * again.
         */
        synchronized void lock() {
            while (locked) {
                waiting++;

                try { wait(); }
                catch (Exception e) {}

                waiting--;
            }

            locked = true;
        }

        synchronized void unlock() {
            locked = false;

            if (waiting > 0) {
                notifyAll();
            }
        }

        /**
         * Builds the condition, letting its constructor's IllegalArgumentException reach the
         * caller, then copies any stored status onto it. Persistent answers win; session tables
         * are searched only when the levels include session. Example: levels "oneshot,session", no
         * persistent entry, a stored SESSION_YES found in a session table: the new condition
         * starts as SESSION_YES, and isSatisfied0 then returns true without prompting.
         */
        public static Condition getInstance0(Bundle bundle, String levels,
                String defaultLevel, String catalogName, String message) {

            UserPromptConditionImpl instance = new UserPromptConditionImpl(bundle, levels, defaultLevel,
                    catalogName, message);

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCFactory][getInstance0] Created condition for bundle: {0}", bundle));
                UPCHelper.DEBUG(NLS.fmt("[UPCFactory][getInstance0] instance: {0}", instance));
            }

            // check if is there UPC already answered for it...
            ConditionData tmp = findPersistentCondition(instance);

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCFactory][getInstance0] tmp(persistent): {0}", tmp));
            }

            tmp = tmp == null && instance.sessionAllowed ? findSessionCondition(instance) : tmp;

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCFactory][getInstance0] tmp(session): {0}", tmp));
            }

            // Only the numeric status is copied; the stored answer text appears only in the debug
            // output.
            if (tmp != null) {
                instance.status = tmp.status;

                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCFactory][getInstance0] tmp!=null tmp.answer: {0}|{1}",
                            tmp.answer, "" + tmp.status));
                }
            }

            return instance;
        }
    };
        
    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object cObject) {
        // Equality rests on the hash code alone; isSatisfied0(conds, context) relies on this when
        // it uses conditions as keys in the evaluation dictionary.
        if (cObject instanceof UserPromptConditionImpl) {
            return hashCode() == cObject.hashCode();
        }

        return false;
    }

    /**
     * @see java.lang.Object#hashCode
     */
    public int hashCode() {
        return hashCode;
    }

    /**
     * @see java.lang.Object#toString
     */
    public String toString() {
        return NLS.fmt("[UserPromptConditionImpl@{0}] {\n bundleID: {1}\n levels: {2}\n defaultLevel: {3}\n catalogName: {4}\n message: {5}\n status: {6} }",
                new Object[] {
                        Integer.toHexString(hashCode),
                        "" + bundleID,
                        levels,
                        "" + defaultLevel,
                        catalogName,
                        message,
                        "" + status
        });
    }

    /**
     * Postponed tells the framework to decide this condition later, through
     * isSatisfied(Condition[], Dictionary), instead of at the time it is first met.
     */
    public boolean isPostponed() {
        return true;
    }

    /**
     * Mutable tells the framework the result may change between evaluations, because answers are
     * given, stored and removed over time.
     */
    public boolean isMutable() {
        return true;
    }

    /**
     * Answer constants to offer, or null when init has not built the manager. The chosen UI index
     * is mapped back through this array, so its order must match the message array built from it.
     */
    private int[] getPossibleAnswers() {
        return upcCustomizerManager != null ? upcCustomizerManager.getPossibleAnswers(
                oneshotAllowed, sessionAllowed, blanketAllowed) : null;
    }

    /**
     * Stores the chosen answer as status, keeps it where its scope requires, notifies listeners
     * and returns whether access is granted. Oneshot yes or no is not stored here, never and
     * always answers go to the persistent list, and session answers go to the session tables. An
     * unknown value throws IllegalStateException before any event is sent.
     */
    boolean setAnswer(int fAnswer) {
        if (UPCHelper.DEBUG) {
            UPCHelper.DEBUG(NLS.fmt("[UPCImpl][setAnswer] fAnswer: {0}", "" + fAnswer));
        }

        // Kept so listeners receive both the previous and the new status.
        int oldStatus = status;
        boolean satisfied;

        switch (fAnswer) {
            case ONESHOT_YES:
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG("[UPCImpl][setAnswer] ONESHOT_YES");
                }

                status = fAnswer;
                satisfied = true;

                break;

            case ONESHOT_NO:
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG("[UPCImpl][setAnswer] ONESHOT_NO");
                }

                status = fAnswer;
                satisfied = false;

                break;

            // Both never answers are stored persistently, differing only in the message text saved
            // with them, so ONESHOT_NEVER still denies later checks.
            case ONESHOT_NEVER:
            case BLANKET_NEVER:
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(fAnswer == ONESHOT_NEVER
                            ? "[UPCImpl][setAnswer] ONESHOT_NEVER"
                            : "[UPCImpl][setAnswer] BLANKET_NEVER");
                }

                status = fAnswer;
                satisfied = false;

                // run reads this.status, which was set just above, to choose the message, so
                // status must be assigned before the privileged call.
                if (security) {
                    lock(DOPRIV_ADD_PERM_COND_2);
                    AccessController.doPrivileged(this);
                } else {
                    addPersistentCondition(
                            this,
                            fAnswer == ONESHOT_NEVER
                                    ? getMessage(ONESHOT_NEVER)
                                    : getMessage(BLANKET_NEVER),
                            status
                    );
                }

                break;

            case SESSION_YES:
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG("[UPCImpl][setAnswer] SESSION_YES");
                }

                status = fAnswer;
                satisfied = true;

                // Nothing is stored when the condition has no bundle, because addSessionCondition
                // then returns false at once.
                addSessionCondition(this, getMessage(SESSION_YES), status);

                break;

            case SESSION_NO:
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG("[UPCImpl][setAnswer] SESSION_NO");
                }

                status = fAnswer;
                satisfied = false;

                addSessionCondition(this, getMessage(SESSION_NO), status);

                break;

            case SESSION_NEVER:
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG("[UPCImpl][setAnswer] SESSION_NEVER");
                }

                status = fAnswer;
                satisfied = false;

                addSessionCondition(this, getMessage(SESSION_NEVER), status);

                break;

            case BLANKET_ALWAYS:
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG("[UPCImpl][setAnswer] BLANKET_ALWAYS");
                }

                status = fAnswer;
                satisfied = true;

                if (security) {
                    lock(DOPRIV_ADD_PERM_COND_1);
                    AccessController.doPrivileged(this);
                } else {
                    addPersistentCondition(this, getMessage(BLANKET_ALWAYS), status);
                }
               
                break;

            default:
                throw new IllegalStateException("Incorrect answer!");
        }

        // pendingOldStatus is written only after lock, so run sees this call's value and not
        // another thread's.
        if (security) {
            lock(DOPRIV_SEND_UPC_EVENT);
            pendingOldStatus = oldStatus;
            AccessController.doPrivileged(this);
        } else {
            sendUPCEvent(this, oldStatus, status);
        }

        return satisfied;
    }

    /**
     * Turns answer constants into display strings, position by position; null or empty input
     * yields null. Example: {ONESHOT_YES, SESSION_NO} gives {"Yes this time", "No for current
     * session"}.
     */
    static String[] getMessages(int[] possibleAnswersIdxs) {
        String[] messages = null;

        if (possibleAnswersIdxs != null && possibleAnswersIdxs.length >= 1) {
            messages = new String[possibleAnswersIdxs.length];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = getMessage(possibleAnswersIdxs[i]);
            }
        }

        return messages;
    }

    /**
     * An unknown index is logged and returns null, which then stands in the message array at that
     * position.
     */
    static String getMessage(int messageIndex) {
        String message = null;

        switch (messageIndex) {
            case ONESHOT_YES:
                message = "Yes this time";
                break;

            case ONESHOT_NO:
                message = "No this time";
                break;

            case ONESHOT_NEVER:
                message = "No and never ask me again";
                break;

            case SESSION_YES:
                message = "Yes for current session";
                break;

            case SESSION_NO:
                message = "No for current session";
                break;

            case SESSION_NEVER:
                message = "No until the system is restarted";
                break;

            case BLANKET_ALWAYS:
                message = "Always allow";
                break;

            case BLANKET_NEVER:
                message = "Always deny";
                break;

            default:
                UPCHelper.ERROR("[UPCImpl][getMessage] " +
                    NLS.fmt("Unknown index: {0}", Integer.toString(messageIndex)));
        }

        if (UPCHelper.DEBUG) {
            UPCHelper.DEBUG("[UPCImpl][getMessage] " + messageIndex + " -> " + message);
        }

        return message;
    }

    /**
     * Evaluates with no permission in the customizer context.
     */
    public boolean isSatisfied() {
        return isSatisfied(null);
    }

    /**
     * lock(DOPRIV_IS_SETISFIED_1) selects the operation; run takes pendingPermission and returns a
     * Boolean.
     */
    private boolean isSatisfied(Permission aPermission) {
        boolean satisfied = false;

        if (security) {
            lock(DOPRIV_IS_SETISFIED_1);
            pendingPermission = aPermission;
            satisfied = ((Boolean) AccessController.doPrivileged(this)).booleanValue();
        } else {
            satisfied = isSatisfied0(aPermission);
        }

        return satisfied;
    }

    /**
     * A stored decisive status (blanket or session yes, or any no other than oneshot no) is
     * honored without prompting. Oneshot yes and no are not decisive here, so either one left from
     * an earlier call leads to a new prompt. Otherwise the user is asked and the chosen index
     * becomes the answer; with no UI, a UI failure or no choice (-1) the result is false.
     */
    private boolean isSatisfied0(Permission aPermission) {

        // when status is already known
        if (status != -1) {
            // there is already an answers ONESHOT_XXXX can't be there...
            if (status == BLANKET_ALWAYS || status == SESSION_YES) {
                return true;
            } else if (status == SESSION_NO || status == BLANKET_NEVER
                    || status == SESSION_NEVER || status == ONESHOT_NEVER) {
                return false;
            }
        }

        int answer = -1;

        int[] possibleAnswersIdxs = getPossibleAnswers();

        // Without a framework context nothing is shown and answer stays -1, so the result is
        // false.
        if (bCtx != null) {
            String[] possibleAnswers = getMessages(possibleAnswersIdxs);

            // Index within possibleAnswers to preselect; 0 when the manager is missing.
            int def = getDefaultLevelPosition(possibleAnswersIdxs);
            UserPromptConditionCustomizerContext context =
                upcCustomizerManager.getUPCCustomizerContext(bundle,
                        catalogName, message, aPermission);
            String localizedMessage = upcCustomizerManager.getLocalizedMessage(context);

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied0(aPerm)] The localized message is '{0}'.",
                        localizedMessage));
            }

            // Try to get it from the customizer manager
            UserInteraction uiTmp = upcCustomizerManager.getUserInteraction(context);

            // Set only when this method built the UI itself, because such a UI must be released
            // again; appPid is kept for that release.
            boolean disposeUi = false;
            UserInteractionFactory uiFactory = null;
            String appPid = null;

            // UI search order: one supplied by the customizer context, then one built for the
            // application handle, then the shared userInteraction.
            if (uiTmp == null) {
                uiFactory = upcHelper.getUserInteractionFactory();

                // if not try to create for some context
                UserPromptConditionApplicationCustomizer applicationCustomizer = null;
                if (context != null) {
                    applicationCustomizer = context.getApplicationCustomizer();
                }
                // With an application customizer the UI is tied to the application; if the helper
                // reports that application as being destroyed, no UI is made and the result is
                // false.
                if (applicationCustomizer != null) {
                    appPid = applicationCustomizer.getApplicationHandlePid(context);

                    // skip user prompting of application which is destroying
                    if (appPid != null && upcHelper.isDestroyingApp(appPid)) {
                        if (UPCHelper.DEBUG) {
                            UPCHelper.DEBUG("Skip user prompting " +
                                    "app is destroying appPid: " + appPid);
                        }
                    } else {
                        if (UPCHelper.DEBUG) {
                            UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied0(aPerm)] Application Handle PID is : {0}",
                                    appPid));
                        }
                        try {
                            // Registered as waiting while in use so the helper knows which
                            // application is blocked on a prompt. disposeUi is set even when null
                            // comes back; the release step below also requires a non-null UI.
                            uiTmp = uiFactory.createUserInteraction(appPid, null);

                            // remember the waiting application while the UI is in use
                            if (uiTmp != null) {
                                upcHelper.addWaitingUIApp(appPid, uiFactory, uiTmp);
                            }

                            // to indicate that this ui has to be disposed
                            // as it was created by this condition and not from context...
                            disposeUi = true;
                        }
                        catch (Throwable t) {
                            UPCHelper.ERROR(NLS.fmt(
                                    "[UPCImpl][isSatisfied0(aPerm)] Failed to create UI by appPid: {0}", appPid), t);
                        }
                    }
                } else {
                    // The shared UI is created lazily and may still be null afterwards, in which
                    // case no prompt is shown.
                    if (userInteraction == null) {
                        upcHelper.initUserInteraction();

                        if (UPCHelper.DEBUG) {
                            UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied0(aPerm)] Init userInteraction: {0}",
                                    userInteraction));
                        }
                    }

                    uiTmp = userInteraction;
                }
            }

            if (uiTmp != null) {
                // try to provide answer
                try {
                    // Returns an index into possibleAnswers, or -1 for no choice; an exception is
                    // logged and leaves answer at -1.
                    answer = uiTmp.userSingleChoice(localizedMessage, possibleAnswers, def,
                        -1, -1);
                }
                catch (Throwable t) {
                    UPCHelper.ERROR("[UPCImpl][isSatisfied0(aPerm)] Failed userSingleChoice", t);
                }

                // if ui was created dispose it
                if (disposeUi && uiTmp != null && uiFactory != null) {
                    // Only a UI made here is released: first its waiting entry is removed, then
                    // the factory disposes it, with failures just logged.
                    if (appPid != null) {
                        upcHelper.rmvWaitingUIApp(appPid, uiFactory, uiTmp);
                    }

                    try {
                        uiFactory.dispose(uiTmp);
                    }
                    catch (Throwable t) {
                        UPCHelper.ERROR("[UPCImpl][isSatisfied0(aPerm)] Failed to dispose UI", t);
                    }
                }
            }
        }

        boolean flag = false;

        // Example: possibleAnswersIdxs {ONESHOT_YES, ONESHOT_NO, SESSION_YES}, user picks index 2;
        // setAnswer(SESSION_YES) stores a session answer and returns true.
        if (answer != -1) {
            // answer it...
            // ...and get satisfied
            flag = setAnswer(possibleAnswersIdxs[answer]);
        }

        return flag;
    }

    /**
     * Entry point for postponed evaluation; under security the arrays are handed to run through
     * pendingConds and pendingContext.
     */
    public boolean isSatisfied(Condition[] conds, Dictionary context) {
        boolean satisfied = false;

        if (security) {
            lock(DOPRIV_IS_SETISFIED_2);
            pendingConds = conds;
            pendingContext = context;
            satisfied = ((Boolean) AccessController.doPrivileged(this)).booleanValue();
        } else {
            satisfied = isSatisfied0(conds, context);
        }

        return satisfied;
    }

    /**
     * Every condition must be satisfied; checking stops at the first one that is not. The same
     * Dictionary is used as a cache of oneshot results keyed by condition, so a repeated condition
     * is not asked twice. A null array or element throws NullPointerException, while any other
     * failure for one condition makes the result false.
     */
    private boolean isSatisfied0(Condition[] conds, Dictionary context) {
        if (conds == null) {
            throw new NullPointerException("The conditions array cannot be null");
        }

        boolean flag = true;

        Permission aPermission = null;

        // A value under the key that is not a Permission is ignored.
        if (context != null) {
            Object o = context.get(TARGET_PERMISSION_KEY);

            if (o instanceof Permission) {
                aPermission = (Permission) o;
            }
        }

        for (int i = 0; i < conds.length; i++) {
            Condition cond = conds[i];

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied([], Dic)] rCond[{0}]: {1}",
                        "" + i, cond));
            }

            if (cond == null) {
                throw new NullPointerException("Conditions in the array could not be null!");
            }

            // Conditions of other types are asked directly through their own isSatisfied.
            if (!(cond instanceof UserPromptConditionImpl)) {
                if (UPCHelper.DEBUG) {
                    UPCHelper.ERROR("Condition is not UserPromptConditionImpl!");
                }

                if (!cond.isSatisfied()) {
                    flag = false;
                    break;
                }
            } else {
                try {
                    UserPromptConditionImpl rCond = (UserPromptConditionImpl) cond;

                    // The cache is consulted only when a dictionary exists and the condition
                    // allows oneshot answers.
                    Object tmp = context != null && rCond.oneshotAllowed
                        ? context.get(rCond)
                        : null;

                    if (tmp != null) {
                        if (UPCHelper.DEBUG) {
                            UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied([], Dic)] cached tmp: {0}",
                                    tmp));
                        }

                        UserPromptConditionImpl cCond = (UserPromptConditionImpl) tmp;

                        // A cached ONESHOT_NO denies at once; any other cached status lets the
                        // loop move on to the next condition without prompting.
                        if (cCond.status == ONESHOT_NO) {
                            if (UPCHelper.DEBUG) {
                                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied([], Dic)] not satisfied from cash skipping the rest cCond: {0}",
                                        cCond));
                            }

                            flag = false;
                            break;
                        }
                    } else {
                        flag = checkCondition(rCond, aPermission);

                        // Only oneshot results are cached here; session and blanket answers are
                        // found again in the stored tables.
                        if (context != null && rCond.oneshotAllowed
                                && (rCond.status == ONESHOT_YES || rCond.status == ONESHOT_NO)) {

                            if (UPCHelper.DEBUG) {
                                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied([], Dic)] adding to cache: {0}",
                                        rCond));
                            }

                            context.put(rCond, rCond);
                        }

                        if (!flag) {
                            if (UPCHelper.DEBUG) {
                                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][isSatisfied([], Dic)] not satisfied skipping the rest rCond: {0}",
                                        rCond));
                            }

                            break;
                        }
                    }
                }
                catch (Throwable t) {
                    UPCHelper.ERROR("[UPCImpl][isSatisfied([], Dic)] Failed", t);

                    flag = false;
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * Checks of the same condition identity run one at a time. The status is refreshed from stored
     * answers (persistent first, then session, else -1) and then evaluated, so an answer given by
     * another thread during the wait takes effect: if the first caller answered SESSION_YES, the
     * second finds it and returns true without a prompt. Unlike getInstance0, session tables are
     * searched whatever the levels. The finally block always removes the marker.
     */
    private boolean checkCondition(UserPromptConditionImpl rCondition, Permission aPermission) {
        boolean res = false;

        lockUserWait(rCondition);

        try {
            ConditionData upcCached = findPersistentCondition(rCondition);

            // Try to find out the status and set it
                        
            upcCached = upcCached == null
                ? findSessionCondition(rCondition)
                : upcCached;

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][checkCondition(rCond, aPerm)] upcCached: {0} status: {1}",
                        upcCached, "" + (upcCached != null ? upcCached.status : -1)));
            }

            rCondition.status = upcCached != null
                ? upcCached.status
                : -1;

            res = rCondition.isSatisfied(aPermission);
        } finally {
           unlockUserWait(rCondition); 
        }

        return res;
    }

    /**
     * Waits while a marker with the same bundle ID, levels (ignoring case), catalog name and
     * message is listed, then adds one. Each wait lasts at most 5 seconds before the list is
     * scanned again; an interrupt ends the waiting and the marker is added anyway.
     */
    private void lockUserWait(UserPromptConditionImpl condition) {
        synchronized (LOCK) {
            boolean found = true;
            while (found) {
                found = false;
                for (int i = USER_LOCKED_CONDITIONS.size() - 1; i >= 0; i--) {
                    ConditionData tmp = (ConditionData) USER_LOCKED_CONDITIONS.elementAt(i);

                    if (tmp.bundleID == condition.bundleID
                                    && tmp.levels.equalsIgnoreCase(condition.levels)
                                    && tmp.catalogName.equals(condition.catalogName)
                                    && tmp.message.equals(condition.message)) {
                        found = true;
                        break;       
                    }
                }
                if (found) {
                    // timeout so not to stay forever
                    try {
                        LOCK.wait(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }                
            }
            // If not found add a locked condition
            ConditionData lockData = new ConditionData(condition.bundleID, condition.levels,
                    condition.catalogName, condition.message, "", -1);
            // Empty answer text and status -1: the entry serves only as a marker.
            USER_LOCKED_CONDITIONS.addElement(lockData);
        }
    }

    /**
     * Removes one matching marker, the newest, then wakes every waiter so each scans the list
     * again.
     */
    private void unlockUserWait(UserPromptConditionImpl condition) {
        synchronized (LOCK) {
            for (int i = USER_LOCKED_CONDITIONS.size() - 1; i >= 0; i--) {
                ConditionData tmp = (ConditionData) USER_LOCKED_CONDITIONS.elementAt(i);

                if (tmp.bundleID == condition.bundleID
                                && tmp.levels.equalsIgnoreCase(condition.levels)
                                && tmp.catalogName.equals(condition.catalogName)
                                && tmp.message.equals(condition.message)) {
                    USER_LOCKED_CONDITIONS.remove(i);
                    break;
                }
            }
            LOCK.notifyAll();
        }
    }

    /**
     * Maps a default-level keyword, ignoring case, to its yes constant. Example: "Session" gives
     * SESSION_YES, and "" gives -1, meaning no default. Any other text throws
     * IllegalArgumentException.
     */
    private static int transLevel(String defLevel) {
        int level = -1;

        if (ONESHOT.equalsIgnoreCase(defLevel)) {
            level = ONESHOT_YES;
        }

        if (SESSION.equalsIgnoreCase(defLevel)) {
            level = SESSION_YES;
        }

        if (BLANKET.equalsIgnoreCase(defLevel)) {
            level = BLANKET_ALWAYS;
        }

        if (level == -1 && !defLevel.equals("")) {
            throw new IllegalArgumentException(
                    NLS.fmt("Invalid default level specified: {0}", defLevel));
        }

        return level;
    }

    /**
     * Constructs instance of this class.
     */
    protected UserPromptConditionImpl(
            Bundle bundle,
            String levels, String defLevel,
            String catalogName,
            String message) {

        // A null bundle is accepted and gives bundleID -1. Null levels, default level, catalog
        // name or message end in NullPointerException from the string calls below.
        this.bundle = bundle;
        bundleID = bundle != null ? bundle.getBundleId() : -1L;

        if (UPCHelper.DEBUG) {
            UPCHelper.DEBUG(NLS.fmt("[UPCImpl] Creating UPC for bundleID: {0} bundle: {1}",
                    "" + bundleID, bundle));
        }

        this.catalogName = catalogName;
        this.message = message;

        // Tested before transLevel, so "oneshot,session" as default gets this clearer message
        // instead of "Invalid default level".
        if (defLevel.indexOf(",") != -1) {
            throw new IllegalArgumentException(
                    NLS.fmt("Cannot specify two default levels: {0}", defLevel));
        }

        defaultLevel = transLevel(defLevel);

        // An empty levels string is rejected before any parsing.
        if (levels.length() == 0) {
            throw new IllegalArgumentException("User prompt levels is empty string");
        }

        this.levels = levels;

        boolean oneshot = false;
        boolean session = false;
        boolean blanket = false;

        // Tokens are trimmed and compared ignoring case, so "oneshot, Session" is accepted; any
        // other token throws.
        String[] alevels = split(levels, ",");

        for (int i = 0; i < alevels.length; i++) {
            alevels[i] = alevels[i].trim();

            if (alevels[i].equalsIgnoreCase(ONESHOT)) {
                oneshot = true;
            } else if (alevels[i].equalsIgnoreCase(SESSION)) {
                session = true;
            } else if (alevels[i].equalsIgnoreCase(BLANKET)) {
                blanket = true;
            } else {
                throw new IllegalArgumentException(
                        NLS.fmt("Unknown userprompt level: {0}", alevels[i]));
            }
        }

        oneshotAllowed = oneshot;
        sessionAllowed = session;
        blanketAllowed = blanket;

        if (defaultLevel != -1 && defaultLevel != ONESHOT_YES && defaultLevel != SESSION_YES
                && defaultLevel != BLANKET_ALWAYS) {
            throw new IllegalArgumentException(
                    NLS.fmt("Unknown default userprompt level: {0}", "" + defaultLevel));
        }

        // The default must be one of the allowed levels. Example: levels "oneshot" with default
        // "blanket" throws.
        if ((!oneshotAllowed && defaultLevel == ONESHOT_YES)
                || (!sessionAllowed && defaultLevel == SESSION_YES)
                || (!blanketAllowed && defaultLevel == BLANKET_ALWAYS)) {
            throw new IllegalArgumentException(
                    NLS.fmt("Default userprompt level is not among possible levels: {0}",
                            "" + defaultLevel));
        }

        // The String.hashCode polynomial, run over levels, catalog name, message and default-level
        // text in turn, with int overflow wrapping. The last step adds both 32-bit halves of
        // bundleID: for bundleID 5 it is 31 * hash + 0 + 5. Case in levels changes the hash,
        // although stored-answer lookups compare levels ignoring case.
        int count = levels.length();
        int hash = 0;

        for (int i = 0; i < count; i++) {
            hash = 31 * hash + (int) levels.charAt(i);
        }

        count = catalogName.length();
        for (int i = 0; i < count; i++) {
            hash = 31 * hash + (int) catalogName.charAt(i);
        }

        count = message.length();
        for (int i = 0; i < count; i++) {
            hash = 31 * hash + (int) message.charAt(i);
        }

        count = defLevel.length();
        for (int i = 0; i < count; i++) {
            hash = 31 * hash + (int) defLevel.charAt(i);
        }

        hash = 31 * hash + (int) (bundleID >> 32) + (int) (bundleID & 0xFFFFFFFFL);

        hashCode = hash;

        if (UPCHelper.DEBUG) {
            UPCHelper.DEBUG(NLS.fmt("[UPCImpl] Generated hashCode: {0}",
                    "0x" + Integer.toHexString(hashCode)));
        }
    }

    /**
     * Position of the default answer within answers, or 0 when init has not built the manager.
     */
    private int getDefaultLevelPosition(int[] answers) {
        return upcCustomizerManager != null ? upcCustomizerManager.getDefaultLevelPosition(
                answers, defaultLevel, oneshotAllowed, sessionAllowed, blanketAllowed) : 0;
    }

    /**
     * StringTokenizer drops empty tokens, so "oneshot,,session" yields two entries, and null or ""
     * yields an empty array.
     */
    private String[] split(String source, String separator) {
        if (source == null || source.length() == 0) {
            return new String[0];
        }

        StringTokenizer st = new StringTokenizer(source, separator);
        String[] res = new String[st.countTokens()];
        int i = 0;

        while (st.hasMoreTokens()) {
            res[i++] = st.nextToken();
        }

        return res;
    }

    /** 
     * Clears all data related to already granted UserPromptConditions conditions
     */
    static void clear() {
        // Drops every stored answer and rewrites the data file from the now empty list.
        // USER_LOCKED_CONDITIONS is left as it is, so checks in progress can still remove their
        // markers.
        synchronized (LOCK) {
            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG("clear() conditions cleared!");
            }
            
            USER_SESSION_CONDITIONS.clear();
            
            BUNDLE_SESSION_CONDITIONS.clear();
            
            PERSISTENT_CONDITIONS.removeAllElements();            
            
            ALL_USER_SESSION_CONDITIONS.removeAllElements();
            
            save();
        }
    }

    /**
     * Adds an entry for this identity or updates the existing one, writing the file only when
     * something changed, and returns true only for a new entry. Example: BLANKET_NEVER stored,
     * BLANKET_ALWAYS given: the entry is updated and saved, and false is returned.
     */
    static boolean addPersistentCondition(UserPromptConditionImpl condition, String status, int statusI) {
        synchronized (LOCK) {
            boolean added = false;

            // find out if conditions already in list
            ConditionData one = findPersistentCondition(condition);

            boolean save = false;

            if (one == null) {
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][addPersistentCondition] Add new status: {0}|{1}",
                            status, "" + statusI));
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][addPersistentCondition] Add new condition: {0}",
                            condition));
                }

                PERSISTENT_CONDITIONS.addElement(
                    new ConditionData(
                        condition.bundleID,
                        condition.levels,
                        condition.catalogName,
                        condition.message,
                        status,
                        statusI
                ));

                save = true;
                added = true;
            } else if (statusI != one.status) {
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][addPersistentCondition] Update status: {0}|{1}",
                            status, "" + statusI));
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][addPersistentCondition] Update condition: {0}",
                            condition));
                }

                one.answer = status;
                one.status = statusI;

                save = true;
            }

            if (save) {
                save();
            }

            return added;
        }
    }

    /**
     * Stores the answer under the bundle's user session when the helper reports one, else under
     * the bundle. Existing entries are not replaced; new ones are appended, and since lookups scan
     * from the end, the newest answer is the one found.
     */
    static boolean addSessionCondition(UserPromptConditionImpl condition, String status, int statusI) {
        synchronized (LOCK) {
            Bundle bundle = condition.bundle;

            if (bundle == null) {
                return false;
            }

            UserSession userSession = upcHelper.getSessionFor(bundle);

            ConditionData cData = new ConditionData(
                    condition.bundleID,
                    condition.levels,
                    condition.catalogName,
                    condition.message,
                    status,
                    statusI
                    );

            Hashtable sessions = null;
            Object key = null;

            if (userSession != null) {
                sessions = USER_SESSION_CONDITIONS;
                key = userSession;

                ALL_USER_SESSION_CONDITIONS.addElement(cData);
            } else {
                sessions = BUNDLE_SESSION_CONDITIONS;
                key = bundle;
            }

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][addSessionCondition] Add cData: {0} key: {1}",
                        cData, key));

                if (userSession != null) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removeSessionCondition] allUserSessionConditions: {0}",
                            ALL_USER_SESSION_CONDITIONS));
                }
            }

            // The per-key Vector is created when the key is first seen.
            Vector conditions = (Vector) sessions.get(key);

            if (conditions == null) {
                conditions = new Vector(10);

                sessions.put(key, conditions);
            }

            conditions.addElement(cData);

            return true;
        }
    }

    /**
     * Looks up the listeners current at send time and calls each one on this thread with the old
     * and new status. A failure with one listener is logged and the rest are still called. Each
     * service obtained is released after the call. Nothing is sent before init or when no listener
     * is registered.
     */
    private static void sendUPCEvent(UserPromptConditionImpl condition, int statusOld, int statusNew) {
        if (UPCHelper.DEBUG) {
            UPCHelper.DEBUG(NLS.fmt("[UPCImpl][sendUPCEvent] statusOld: {0} statusNew: {1}",
                    "" + statusOld, "" + statusNew));
            UPCHelper.DEBUG(NLS.fmt("[UPCImpl][sendUPCEvent] cond: {0}", condition));
        }

        // Check if framework is running
        if (bCtx == null) {
            return;
        }

        ServiceReference[] eventListenerRefs = null;

        try {
            eventListenerRefs = bCtx.getServiceReferences(
                    UserPromptConditionEventListener.class.getName(), null);
        }
        catch (Throwable t) {
            UPCHelper.ERROR("[UPCImpl][sendUPCEvent] Failed to get listeners.", t);
        }

        if (eventListenerRefs == null) {
            return;
        }

        for (int i = 0; i < eventListenerRefs.length; i++) {
            if (eventListenerRefs[i] != null) {
                try {
                    Object obj = bCtx.getService(eventListenerRefs[i]);

                    if (obj != null && obj instanceof UserPromptConditionEventListener) {
                        if (UPCHelper.DEBUG) {
                            UPCHelper.DEBUG(NLS.fmt("[UPCImpl][sendUPCEvent] Send to UPCEventListener: {0}",
                                    obj));
                        }

                        ((UserPromptConditionEventListener) obj).eventChanged(
                                condition.bundleID,
                                condition.levels,
                                condition.defaultLevel,
                                condition.catalogName,
                                condition.message,
                                statusOld,
                                statusNew);
                    }

                    if (obj != null) {
                        bCtx.ungetService(eventListenerRefs[i]);
                    }
                }
                catch (Throwable t) {
                    UPCHelper.ERROR("[UPCImpl][sendUPCEvent] Failed to send event.", t);
                }
            }
        }
    }

    /**
     * Identity match used by every lookup: same bundle ID, levels equal ignoring case, exact
     * catalog name and message. Scanning from the end returns the newest match.
     */
    protected static ConditionData findPersistentCondition(UserPromptConditionImpl condition) {
        synchronized (LOCK) {
            ConditionData res = null;

            for (int i = PERSISTENT_CONDITIONS.size() - 1; i >= 0; i--) {
                ConditionData tmp = (ConditionData) PERSISTENT_CONDITIONS.elementAt(i);

                if (tmp.bundleID == condition.bundleID
                                && tmp.levels.equalsIgnoreCase(condition.levels)
                                && tmp.catalogName.equals(condition.catalogName)
                                && tmp.message.equals(condition.message)) {
                    res = tmp;
                    break;
                }
            }

            return res;
        }
    }

    /**
     * Same match as above, for callers that have only the raw key values.
     */
    static ConditionData findPersistentCondition(long bundleID, String levels,
            String catalogName, String message) {

        synchronized (LOCK) {
            ConditionData res = null;

            for (int i = PERSISTENT_CONDITIONS.size() - 1; i >= 0; i--) {
                ConditionData tmp = (ConditionData) PERSISTENT_CONDITIONS.elementAt(i);

                if (tmp.bundleID == bundleID
                                && tmp.levels.equalsIgnoreCase(levels)
                                && tmp.catalogName.equals(catalogName)
                                && tmp.message.equals(message)) {
                    res = tmp;
                    break;
                }
            }

            return res;
        }
    }

    /**
     * User-session answers are searched before bundle answers.
     */
    protected static ConditionData findSessionCondition(UserPromptConditionImpl condition) {
        synchronized (LOCK) {
            ConditionData data = null;

            // find user session first
            data = findUserSessionCondition(condition);

            // if not found find it in session that
            // represent bundles not executing on user threads
            data = data == null ? findBundleSessionCondition(condition) : data;

            return data;
        }
    }

    /**
     * Scans the flat list of all user sessions, so a matching answer is found whichever session
     * recorded it.
     */
    private static ConditionData findUserSessionCondition(UserPromptConditionImpl condition) {
        synchronized (LOCK) {
            ConditionData res = null;

            // find out if conditions already in list
            for (int i = ALL_USER_SESSION_CONDITIONS.size() - 1; i >= 0; i--) {
                ConditionData tmp = (ConditionData) ALL_USER_SESSION_CONDITIONS.elementAt(i);

                if (tmp.bundleID == condition.bundleID
                                && tmp.levels.equalsIgnoreCase(condition.levels)
                                && tmp.catalogName.equals(condition.catalogName)
                                && tmp.message.equals(condition.message)) {
                    res = tmp;
                    break;
                }
            }

            return res;
        }
    }

    /**
     * Only the Vector stored for this condition's own bundle is searched; a condition without a
     * bundle finds nothing.
     */
    private static ConditionData findBundleSessionCondition(UserPromptConditionImpl condition) {
        synchronized (LOCK) {
            ConditionData res = null;

            // find out if conditions already in list
            Bundle bundle = condition.bundle;

            if (bundle != null) {
                Vector bConditions = (Vector) BUNDLE_SESSION_CONDITIONS.get(bundle);
                // conditions are found for bundle
                if (bConditions != null) {
                    for (int i = bConditions.size() - 1; i >= 0; i--) {
                        ConditionData tmp = (ConditionData) bConditions.elementAt(i);

                        if (tmp.bundleID == condition.bundleID
                                    && tmp.levels.equalsIgnoreCase(condition.levels)
                                    && tmp.catalogName.equals(condition.catalogName)
                                    && tmp.message.equals(condition.message)) {
                            res = tmp;
                            break;
                        }
                    }
                }
            }

            return res;
        }
    }

    /**
     * Drops the bundle's persistent answers by bundle ID and its bundle-keyed session answers;
     * entries kept under a user session are not touched.
     */
    static void removeCondition(Bundle b) {
        removePersistentCondition(b);
        removeSessionCondition(b);
    }

    /**
     * Removes every matching entry, not only the first, and rewrites the file only if something
     * was removed; scanning backwards keeps indices valid while elements are removed.
     */
    static void removePersistentCondition(UserPromptConditionImpl condition) {
        synchronized (LOCK) {
            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removePersistentCondition] Remove condition: {0} ",
                        "" + condition.bundleID, condition));
            }

            boolean save = false;

            for (int i = PERSISTENT_CONDITIONS.size() - 1; i >= 0; i--) {
                ConditionData tmp = (ConditionData) PERSISTENT_CONDITIONS.elementAt(i);

                if (tmp.bundleID == condition.bundleID
                                && tmp.levels.equalsIgnoreCase(condition.levels)
                                && tmp.catalogName.equals(condition.catalogName)
                                && tmp.message.equals(condition.message)) {

                    if (UPCHelper.DEBUG) {
                        UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removePersistentCondition] Removed found condition: {0}",
                                tmp));
                    }

                    PERSISTENT_CONDITIONS.removeElementAt(i);
                    save = true;
                }
            }

            if (save) {
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removePersistentCondition] Save persistentConditions: {0}",
                            PERSISTENT_CONDITIONS));
                }

                save();
            }
        }
    }

    /**
     * Matches on bundle ID alone, so all of the bundle's persistent answers go, whatever their
     * levels or messages.
     */
    static void removePersistentCondition(Bundle b) {
        synchronized (LOCK) {
            long bundleID = b.getBundleId();

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removePersistentCondition] Remove conditions for bundleID: {0}",
                        "" + bundleID));
            }

            boolean save = false;

            for (int i = PERSISTENT_CONDITIONS.size() - 1; i >= 0; i--) {
                ConditionData tmp = (ConditionData) PERSISTENT_CONDITIONS.elementAt(i);

                if (tmp.bundleID == bundleID) {
                    if (UPCHelper.DEBUG) {
                        UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removePersistentCondition] Removed found condition: {0}",
                                tmp));
                    }

                    PERSISTENT_CONDITIONS.removeElementAt(i);
                    save = true;
                }
            }

            if (save) {
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removePersistentCondition] Save persistentConditions: {0}",
                            PERSISTENT_CONDITIONS));
                }

                save();
            }
        }
    }

    /**
     * Removes the session's Vector and then each of its entries from the flat list, so later
     * lookups no longer find them.
     */
    static void removeSessionCondition(UserSession session) {
        synchronized (LOCK) {
            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removeSessionCondition] Session: {0}", session));
            }

            Vector bConditions = (Vector) USER_SESSION_CONDITIONS.remove(session);

            if (bConditions != null) {
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removeSessionCondition] Remove found conditions: {0}",
                            bConditions));
                }

                for (int i = bConditions.size() - 1; i >= 0; i--) {
                    Object cond =  bConditions.elementAt(i);

                    ALL_USER_SESSION_CONDITIONS.removeElement(cond);
                }

                bConditions.removeAllElements();
                bConditions = null;
            }

            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removeSessionCondition] allUserSessionConditions: {0}",
                        ALL_USER_SESSION_CONDITIONS));
            }
        }
    }

    /**
     * Removes and empties the Vector stored for the bundle, if any.
     */
    static void removeSessionCondition(Bundle bundle) {
        synchronized (LOCK) {
            if (UPCHelper.DEBUG) {
                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removeSessionCondition] Session: {0}",
                        bundle));
            }

            Vector bConditions = (Vector) BUNDLE_SESSION_CONDITIONS.remove(bundle);

            if (bConditions != null) {
                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG(NLS.fmt("[UPCImpl][removeSessionCondition] Remove found conditions: {0}",
                            bConditions));
                }

                bConditions.removeAllElements();
                bConditions = null;
            }
        }
    }

    /**
     * Path is the upci.db property or the default name, resolved in the framework data area, or
     * taken as a plain file when the framework gives none. Each non-empty line is parsed by
     * ConditionData and appended; a failure stops reading but keeps what was loaded so far.
     */
    private static void load() {
        // load persistent conditions data file...
        synchronized (LOCK) {
            String db = PropertyUtils.getProperty(null, UPCI_DB, null);
            db = db == null ? UPCI_DB : db;

            File stateFile = bCtx.getDataFile(db);

            if (stateFile == null) {
                stateFile = new File(db);
            }

            if (stateFile.exists()) {
                FileInputStream fis = null;
                InputStreamReader isr = null;
                BufferedReader reader = null;

                try {
                    fis = new FileInputStream(stateFile);
                    isr = new InputStreamReader(fis);
                    reader = new BufferedReader(isr);

                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        if (line.length() > 0) {
                            if (UPCHelper.DEBUG) {
                                UPCHelper.DEBUG(NLS.fmt("[UPCImpl][load] line: {0}",
                                        line));
                            }
                            PERSISTENT_CONDITIONS.addElement(
                                    new ConditionData(line)
                            );

                        }
                    }

                    if (UPCHelper.DEBUG) {
                        UPCHelper.DEBUG("[UPCImpl][load] conditions loaded!");
                    }

                }
                catch (Throwable t) {
                    UPCHelper.ERROR("[UPCImpl][load] Exception loading conditions from data file...", t);
                }
                finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }

                        if (isr != null) {
                            isr.close();
                        }

                        if (reader != null) {
                            reader.close();
                        }
                    }
                    catch (IOException ignore) {
                        if (UPCHelper.DEBUG) {
                            UPCHelper.DEBUG("[UPCImpl][load] error closing streams", ignore);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites the whole file from the list, newest entry first, so file order is the reverse of
     * list order; load appends in file order, so each save and load round trip reverses the list.
     * Errors are logged and not passed on.
     */
    private static void save() {
        synchronized (LOCK) {
            String db = PropertyUtils.getProperty(null, UPCI_DB, null);
            db = db == null ? UPCI_DB : db;

            File stateFile = bCtx.getDataFile(db);

            PrintWriter writer = null;
            FileOutputStream fos = null;

            try {
                if (stateFile == null) {
                    stateFile = new File(db);
                }

                writer = new PrintWriter(new FileOutputStream(stateFile));

                for (int i = PERSISTENT_CONDITIONS.size() - 1; i >= 0; i--) {
                    ConditionData tmp = (ConditionData) PERSISTENT_CONDITIONS.elementAt(i);

                    if (UPCHelper.DEBUG) {
                        UPCHelper.DEBUG(NLS.fmt("[UPCImpl][save] tmp[{0}]: {1}",
                                "" + i, tmp.code()));
                    }

                    writer.println(tmp.code());
                }

                if (UPCHelper.DEBUG) {
                    UPCHelper.DEBUG("[UPCImpl][save] conditions saved!");
                }
            }
            catch (Throwable t) {
                UPCHelper.ERROR("[UPCImpl][save] Exception saving conditions from data file...", t);
            }
            finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }

                    if (writer != null) {
                        writer.close();
                    }
                }
                catch (IOException ignore) {
                    if (UPCHelper.DEBUG) {
                        UPCHelper.DEBUG("[UPCImpl][save] error closing streams", ignore);
                    }
                }
            }
        }
    }

    /**
     * Same mutex pattern as in UPCFactory, but per instance, guarding type and the pending fields
     * for one privileged call at a time.
     */
    private boolean locked = false;
    private int waiting = 0;

    /**
     * Operation codes stored by lock(type) and dispatched by run.
     */
    private static final int DOPRIV_ADD_PERM_COND_1 = 1;
    private static final int DOPRIV_ADD_PERM_COND_2 = 2;
    private static final int DOPRIV_IS_SETISFIED_1 = 3;
    private static final int DOPRIV_IS_SETISFIED_2 = 4;
    private static final int DOPRIV_SEND_UPC_EVENT = 5;

    private int type;

    private Condition[] pendingConds = null;
    private Dictionary pendingContext = null;
    private Permission pendingPermission = null;
    private int pendingOldStatus = -1;

    /**
     * Also records which operation the next run call should perform.
     */
    synchronized void lock(int type) {
        while (locked) {
            waiting++;

            try { wait(); }
            catch (Exception e) {}

            waiting--;
        }

        locked = true;

        this.type = type;
    }

    synchronized void unlock() {
        locked = false;

        if (waiting > 0) {
            notifyAll();
        }
    }

    /**
     * Copies the operation code, status and pending inputs, clears the slots and releases the lock
     * before doing the work. Only the hand-off is serialized, so another thread may start its own
     * privileged call on this instance while this one is still running. Evaluation codes return a
     * Boolean; the others return null.
     */
    public Object run() {
        int type = this.type;
        int status = this.status;
        Condition[] conds = pendingConds;
        Dictionary context = pendingContext;
        Permission permission = pendingPermission;
        int oldStatus = pendingOldStatus;

        pendingConds = null;
        pendingContext = null;
        pendingPermission = null;
        pendingOldStatus = 0;

        unlock();

        switch (type) {
            case DOPRIV_ADD_PERM_COND_1:
                addPersistentCondition(this, getMessage(BLANKET_ALWAYS), status);
                break;

            case DOPRIV_ADD_PERM_COND_2:
                addPersistentCondition(
                    this,
                    status == ONESHOT_NEVER
                        ? getMessage(ONESHOT_NEVER)
                        : getMessage(BLANKET_NEVER),
                    status
                );

                break;

            case DOPRIV_IS_SETISFIED_1:
                return isSatisfied0(permission) ? Boolean.TRUE : Boolean.FALSE;

            case DOPRIV_IS_SETISFIED_2:
                return isSatisfied0(conds, context) ? Boolean.TRUE : Boolean.FALSE;

            case DOPRIV_SEND_UPC_EVENT:
                sendUPCEvent(this, oldStatus, status);
                break;

            default:
                // Should never go there...
                break;
        }

        return null;
    }

    static {
        // The security flag is read once, privileged; any value other than "none" turns it on, and
        // a missing property or an error leaves it false.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    Object ssecurity = PropertyUtils.getProperty(null, "mbs.security", null);
                    security = ssecurity != null && !"none".equals(ssecurity);
                } catch (Throwable t) {
                }

                return null;
            }
        });
    }
    
}
