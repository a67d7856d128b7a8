package com.zalnoren.mbs.impl.services.automation.handler.item;

import com.zalnoren.mbs.impl.services.automation.handler.item.util.HandlerInitializationException;
import com.zalnoren.mbs.services.automation.handler.ItemConstants;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.automation.items.RuleInfo;
import com.zalnoren.mbs.services.fim.FunctionalItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.handler.BaseModuleHandler;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>AbstractFIHandler</code> represents a generic Functional Item module handler. It is implemented as {@link BaseModuleHandler}.
 * It serves as base handler for all Functional Item module handlers.
 *
 * @param <T> the type of the module
 *
 * @see BaseModuleHandler
 * @see ItemConstants
 * @see ServiceTrackerCustomizer
 *
 */
public abstract class AbstractFIHandler<T extends Module> extends BaseModuleHandler<T>
                                                          implements ItemConstants, ServiceTrackerCustomizer<FunctionalItem, FunctionalItem> {
    /** The message format for a missing required configuration property */
    protected static final String MISSING_REQUIRED_CONFIG = "Missing required configuration property: %s";

    /** The message format for a configuration property of an incorrect type */
    protected static final String INCORRECT_CONFIG_TYPE = "Incorrect type of property: %s. Expected %s. Found %s.";

    /** The message used to generate {@link HandlerInitializationException} */
    protected static final String MESSAGE = "Functional Item not available";

    /**
     * Lifecycle states held in openingState. OPENING is set just before the first open() so that
     * open() proceeds; once close() has set CLOSED, open() does nothing.
     */
    protected static final int CLOSED = 0;
    protected static final int OPENING = 1;
    protected static final int OPENED = 2;

    /**
     * Splits an attribute entry such as "color=red" on the first "=" that has no backslash before
     * it, so "a\=b=c" gives the key "a\=b" and the value "c".
     */
    private static final String ATTRIBUTES_PATTERN = "(?<!\\\\)\\=";

    /**
     * Matches a backslash that has no backslash before it. It is doubled only for uid, name,
     * objectClass and tags values, not for attributes.
     */
    private static final String ESCAPE_BACK_SLASH_PATTERN = "(?<!\\\\)\\\\";
    private static final String BACK_SLASH_REPLACEMENT = "\\\\\\\\";

    /**
     * Each escape pattern skips characters that already have a backslash before them, so a value
     * the user escaped is not escaped a second time.
     */
    private static final String ESCAPE_ASTERISK_PATTERN = "(?<!\\\\)\\*";
    private static final String ASTERISK_REPLACEMENT = "\\\\*";

    private static final String ESCAPE_OPENING_PARENTHESIS_PATTERN = "(?<!\\\\)\\(";
    private static final String OPENING_PARENTHESIS_REPLACEMENT = "\\\\(";

    private static final String ESCAPE_CLOSING_PARENTHESIS_PATTERN = "(?<!\\\\)\\)";
    private static final String CLOSING_PARENTHESIS_REPLACEMENT = "\\\\)";

    /**
     * Holds CLOSED, OPENING or OPENED. It is read without a lock in open() and removedService, and
     * under the handler's lock in addingService.
     */
    protected int openingState;
    /** The logger */
    protected Logger logger;
    /** The type UID of this module */
    protected String moduleType;
    /** The list of this module outputs */
    protected List<Output> outputs;
    /** The Rule Admin service */
    protected RuleAdmin ruleAdmin;
    /** The reference to the context of the bundle which registered this handler */
    protected final BundleContext bundleContext;
    /** The handler identificator */
    protected String id;
    /** The UID of the rule this module belongs to */
    protected String ruleUID;
    /** The filter string (if any) for the Functional Item tracker */
    protected String fiTrackerFilter;
    /** The Handler Initialization Exception */
    protected HandlerInitializationException e;
    /**
     * The map with functional items (the key is the functional item uid) for Functional Item tracker
     */
    protected Map<String, FunctionalItem> matchingFunctionalItems = new ConcurrentHashMap<String, FunctionalItem>();
    /** The Functional Item tracker object */
    protected ServiceTracker<FunctionalItem, FunctionalItem> fiTracker;

    /**
     * Creates a new <code>AbstractFIHandler</code> with the specified ruleAdmin, ruleUID, module,
     * outputs and bundleContext. It sets the given configuration of the specified module, creates
     * unique identificator for this module handler using the specified ruleUID and module identificator and
     * then initializes the module handler.
     *
     * @param ruleAdmin the Rule Admin service used to update the rule when the Functional Item availability changes
     * @param ruleUID the rule UID this module belongs to
     * @param module this module for which this module handler is being created
     * @param outputs a list of configuration outputs for this module, <code>null</code> or empty if no
     *            outputs are specified
     * @param bundleContext the bundle context which will be used to find the needed Functional Item(s) for this
     *            module
     * @throws HandlerInitializationException if any error occurred during module handler initialization
     */
    public AbstractFIHandler(RuleAdmin ruleAdmin,
                             String ruleUID,
                             T module,
                             List<Output> outputs,
                             BundleContext bundleContext)
        throws HandlerInitializationException {
        // setConfiguration runs before any field is assigned, so an empty configuration fails here
        // before a tracker is created.
        super(module);
        setConfiguration(module.getConfiguration());
        this.id = String.format("[Rule:%s;Module:%s]", ruleUID, module.getId());
        this.ruleAdmin = ruleAdmin;
        this.ruleUID = ruleUID;
        this.bundleContext = bundleContext;
        this.outputs = outputs;
        this.moduleType = module.getTypeUID();
        this.logger = LoggerFactory.getLogger(this.getClass());
        // init() runs from the constructor, so subclass fields that have initializers are not yet
        // set while setFiTrackerFilter and the tracker callbacks run.
        init();
    }

    /**
     * Initializes the handler
     */
    private void init() {
        this.setFiTrackerFilter();
        // The filter always starts with the objectClass term, so wrapping it in "(&...)" gives a
        // valid conjunction even when no other term is added.
        String ldapStr = String.format("(&%s)", this.fiTrackerFilter);
        try {
            Filter filter = this.bundleContext.createFilter(ldapStr);
            this.fiTracker = new ServiceTracker<FunctionalItem, FunctionalItem>(this.bundleContext, filter, this);
            this.openingState = OPENING;
            // ServiceTracker.open() calls addingService for each service that already matches.
            // While openingState is OPENING these calls fill the map without updating the rule.
            this.open();
            // If no Functional Item matches, the handler is still built, but the error is kept for
            // getHandlerInitializationException; the factory throws it after caching the handler.
            if (this.matchingFunctionalItems.isEmpty()) {
                this.e = new HandlerInitializationException(AbstractFIHandler.MESSAGE);
            }
        } catch (InvalidSyntaxException e) {
            // The state is left at CLOSED or at its old value, and the tracker is not opened.
            throw new HandlerInitializationException(String.format("Valid LDAP Filter expected. Found %s.",
                ldapStr),
                                                      e);
        }
    }

    /**
     * Gets the {@link HandlerInitializationException} which represents some handler initialization error, for
     * example when no matching Functional Item is available.
     *
     * @return the {@link HandlerInitializationException} which was thrown if there was some module handler
     *         initialization error or <code>null</code> if there was no such exception thrown
     */
    public synchronized HandlerInitializationException getHandlerInitializationException() {
        return this.e;
    }

    /**
     * Starts tracking for the Functional Items that match this module configuration properties. This handler cannot be
     * used if not opened. If the handler was closed this method has no effect.
     */
    public void open() {
        // This guard stops a handler that was closed or disposed from being opened again. update()
        // gets round it only by going through init(), which sets OPENING first.
        if (openingState == CLOSED) {
            return;
        }
        this.fiTracker.open();
        openingState = OPENED;
    }

    /**
     * Stops tracking for the Functional Items that match this module configuration properties. This handler cannot be
     * used if not opened. This method may be called any time if the handler was successfully initialized.
     */
    public void close() {
        // CLOSED is set before the tracker is closed. Otherwise the removedService calls made by
        // ServiceTracker.close() would clear the map and set the error, and would each trigger a
        // rule update.
        openingState = CLOSED;
        this.fiTracker.close();
    }

    /**
     * Disposes this handler. {@link #close()} is called in order to ensure that all functional items used by this
     * handler are released.
     */
    @Override
    public void dispose() {
        super.dispose();
        this.close();
        // The logger is set to null here. Any tracker callback that still runs after dispose and
        // reaches a log call would throw NullPointerException.
        this.fiTrackerFilter = null;
        this.logger = null;
        this.e = null;
    }

    /**
     * Returns the functional item that is added to this tracker if found matching one, <code>null</code> if error
     * occurred
     *
     * @see ServiceTracker#addingService(ServiceReference)
     */
    @Override
    public FunctionalItem addingService(ServiceReference<FunctionalItem> reference) {
        // The check is made before the put, so only the change from no items to at least one item
        // can cause a rule update.
        boolean first = this.matchingFunctionalItems.isEmpty();
        FunctionalItem service = null;
        try {
            // If the lookup fails or returns null, the method returns null, and ServiceTracker
            // then does not track this reference.
            service = this.bundleContext.getService(reference);
        } catch (Exception e) {
            this.logger.error("Unable to get the Functional Item for module {} of the rule {}",
                              this.module.getId(),
                              this.ruleUID,
                              e);
        }
        if (service != null) {
            // The map is keyed by the item UID, so a second service that has the same UID replaces
            // the first entry.
            this.matchingFunctionalItems.put(service.getUID(), service);
            if (first) {
                boolean callUpdate = false;
                synchronized (this) {
                    // The rule is updated only after the tracker is fully open. During the first
                    // open the state is OPENING, so no update is sent while the handler is being
                    // built.
                    callUpdate = openingState == OPENED;
                    this.e = null;
                }
                // ruleAdmin.update is called outside the lock so the handler's lock is not held
                // during the call back into RuleAdmin.
                if (callUpdate) {
                    RuleInfo rule = this.ruleAdmin.get(this.ruleUID);
                    if (rule != null) {
                        this.ruleAdmin.update(rule);
                    }
                }
            }
        }
        return service;
    }

    /** @see ServiceTracker#removedService(ServiceReference, Object) */
    @Override
    public void removedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {
        // When the handler is closed, the map is left unchanged, so a handler that is reopened
        // through update() starts again from init().
        if (openingState == CLOSED) {
            return;
        }
        if (null != this.matchingFunctionalItems.remove(service.getUID())) {
            // The error is set and the rule is updated only when the last matching item goes away.
            if (this.matchingFunctionalItems.isEmpty()) {
                this.e = new HandlerInitializationException(AbstractFIHandler.MESSAGE);
                RuleInfo rule = this.ruleAdmin.get(this.ruleUID);
                if (rule != null) {
                    this.ruleAdmin.update(rule);
                }
            }
        }
    }

    /**
     * Nothing to be done.
     *
     * @see ServiceTracker#modifiedService(ServiceReference, Object)
     */
    @Override
    public void modifiedService(ServiceReference<FunctionalItem> reference, FunctionalItem service) {
    }

    /**
     * Checks the configuration properties for this module. It is called when the handler is created.
     *
     * @param configuration configuration properties
     * @throws HandlerInitializationException if <code>configuration</code> has no properties
     */
    protected void setConfiguration(Configuration configuration) throws HandlerInitializationException {
        // Throws on an empty property map. A null configuration or property map fails with
        // NullPointerException instead.
        if (configuration.getProperties().isEmpty()) {
            throw new HandlerInitializationException("Module configuration is null, but should not be");
        }
    }

    /**
     * Builds the filter string which will be used for Functional Item tracker from the module configuration
     * properties. The filter always requires the {@link FunctionalItem} object class.
     *
     * @throws HandlerInitializationException if a configuration property has an incorrect type
     */
    protected void setFiTrackerFilter() {
        // Each step appends a term only when the property is present and its escaped value is not
        // empty. Term order: objectClass, uid, name, configured objectClass, each tag, then each
        // attribute.
        this.fiTrackerFilter = createFunctionalItemFilter("", "objectClass", FunctionalItem.class.getName());
        this.fiTrackerFilter = createFunctionalItemFilter(this.fiTrackerFilter,
                                                          "uid",
                                                          (String) this.validateConfigProperty("uid"));
        this.fiTrackerFilter = createFunctionalItemFilter(this.fiTrackerFilter,
                                                          "name",
                                                          (String) this.validateConfigProperty("name"));
        this.fiTrackerFilter = createFunctionalItemFilter(this.fiTrackerFilter,
                                                          "objectClass",
                                                          (String) this.validateConfigProperty("objectClass"));
        // If "tags" or "attributes" holds a single String rather than a List, the cast fails with
        // ClassCastException; the generic casts are not checked on assignment.
        this.fiTrackerFilter = createFunctionalItemFilter(this.fiTrackerFilter,
                                                          "tags",
                                                          (List<String>) this.validateConfigProperty("tags"));
        this.fiTrackerFilter = createFunctionalItemFilter(this.fiTrackerFilter,
                                                          null,
                                                          (List<String>) this.validateConfigProperty("attributes"));
    }

    private Object validateConfigProperty(String configProp) {
        Object propVal = this.module.getConfiguration().get(configProp);
        // Only null, String or List values pass. The message names String as the expected type
        // even though a List is also accepted.
        if (propVal != null && !(propVal instanceof String) && !(propVal instanceof List<?>)) {
            throw new HandlerInitializationException(String.format(INCORRECT_CONFIG_TYPE,
                                                                   configProp,
                                                                   (String.class.getName()),
                                                                   (propVal.getClass().getName())));

        }
        return propVal;
    }

    /**
     * Creates new filter String that combines the pair "(key=value)" with the Functional Item tracker filter.
     *
     * @param key the key to be added
     * @param value the key's value to be added
     * @return filter String of the form "(&amp;(key=value)trackerFilter)"
     */
    protected String createLDAPFilter(String key, String value) {
        // Example: if the key is "uid", the value is "x" and the tracker filter is
        // "(objectClass=F)", the result is "(&(uid=x)(objectClass=F))".
        return String.format("(&(%s=%s)%s)", key, value, this.fiTrackerFilter);
    }

    /**
     * Gets the output values for this module if there is some. If the module does not have any values to return it
     * must return <code>null</code>.
     *
     * @return the output values for this module if any otherwise <code>null</code>
     */
    public abstract Map<String, Object> getOutputValues();

    /**
     * Adds to the existing filter a key=value info.
     */
    private static String createFunctionalItemFilter(String filter, String additionalKey, String additionalValue) {
        if (null != additionalValue) {
            if (null == additionalKey) {
                // If an attribute has more than one unescaped "=", or has no text after the "=",
                // the split does not give exactly two parts and the attribute is rejected.
                String[] arr = additionalValue.split(ATTRIBUTES_PATTERN);
                if (arr.length != 2) {
                    throw new HandlerInitializationException("The attribute does not match the 'key=value' pattern: " + additionalValue);
                }
                additionalKey = ldapEscape(arr[0], false);
                additionalValue = ldapEscape(arr[1], false);
            } else {
                additionalValue = ldapEscape(additionalValue, true);
            }
            // A value that is empty after escaping adds no term, so an empty configured value does
            // not narrow the filter.
            if (!additionalValue.isEmpty()){
                return String.format("%s(%s=%s)", filter, additionalKey, additionalValue);
            }
        }
        return filter;
    }

    /**
     * Adds to the existing filter a list of key=value info. If no additionalKey is specified, each additionalValue in
     * the list will be expected to have following pattern: "key=value". If additionalKey is specified, each value in
     * additionalValue will be treated as value only.
     */
    private static String createFunctionalItemFilter(String filter, String additionalKey, List<String> additionalValue) {
        String res = filter;
        if (null != additionalValue) {
            for (String value : additionalValue) {
                res = createFunctionalItemFilter(res, additionalKey, value);
            }
        }
        return res;
    }

    /**
     * A null input gives "", and the caller then skips the term.
     */
    private static String ldapEscape(String ldap, boolean escapeBackslash) {
        if (ldap == null){
            return "";
        }
        if (escapeBackslash){
            // Backslashes are doubled first so the backslashes added by the later steps are not
            // doubled as well.
            ldap = ldap.replaceAll(ESCAPE_BACK_SLASH_PATTERN, BACK_SLASH_REPLACEMENT);
        }
        ldap = ldap.replaceAll(ESCAPE_OPENING_PARENTHESIS_PATTERN, OPENING_PARENTHESIS_REPLACEMENT);
        ldap = ldap.replaceAll(ESCAPE_CLOSING_PARENTHESIS_PATTERN, CLOSING_PARENTHESIS_REPLACEMENT);
        ldap = ldap.replaceAll(ESCAPE_ASTERISK_PATTERN, ASTERISK_REPLACEMENT);
        return ldap;
    }

    /**
     * Updates the handler since the module it handles has been modified. The current implementation will close, set the
     * new module and re-init the handler.
     *
     * @param module the new module configuration
     */
    protected void update(T module) {
        // update() calls init(), which builds a new filter and a new tracker from the new module.
        // The configuration check in the constructor is not repeated.
        this.close();
        this.matchingFunctionalItems.clear();
        this.module = module;
        this.init();
    }
}
