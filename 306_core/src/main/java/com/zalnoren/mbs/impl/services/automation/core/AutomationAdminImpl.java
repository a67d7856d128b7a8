/*
 * Keeps automation rules, templates and handlers in memory and exposes them as a functional item
 * with permission checks and change events. Templates and user rules are loaded from a custom
 * database when the DBManager is bound, and rules and templates supplied by resource trackers come
 * in through the provider* methods, which skip permission checks and persistence. A rule becomes
 * live only while a PlatformState service is bound: its triggers and flow are validated against
 * the registered handlers, and then trigger handlers are created or the rule is marked UNRESOLVED
 * with the joined failure messages. Binding or unbinding a handler revalidates the rules that use
 * it. Mutations run under the write lock and queries under the read lock, and every entry point
 * rejects calls once isDisposed is set.
 */
package com.zalnoren.mbs.impl.services.automation.core;

import com.zalnoren.mbs.impl.services.automation.core.provider.BundleResourceTracker;
import com.zalnoren.mbs.impl.services.automation.core.provider.BundleResourceTrackerESH;
import com.zalnoren.mbs.impl.services.automation.core.provider.FileResourceTracker;
import com.zalnoren.mbs.impl.services.automation.core.storage.DisabledRulesStorage;
import com.zalnoren.mbs.impl.services.automation.core.storage.RuleStorage;
import com.zalnoren.mbs.impl.services.automation.core.storage.TemplateStorage;
import com.zalnoren.mbs.impl.services.automation.core.util.BindingUtil;
import com.zalnoren.mbs.impl.services.automation.core.util.CommonUtil;
import com.zalnoren.mbs.impl.services.automation.core.util.ConstantBindingUtil;
import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.services.automation.AutomationAdmin;
import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.RuleInfo;
import com.zalnoren.mbs.services.automation.RuleStatus;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.automation.TemplateInfo;
import com.zalnoren.mbs.services.automation.handler.ActionHandler;
import com.zalnoren.mbs.services.automation.handler.ConditionHandler;
import com.zalnoren.mbs.services.automation.handler.TriggerHandlerFactory;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemEvents;
import com.zalnoren.mbs.services.platform.PlatformState;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declarative Services component that is activated immediately and publishes no service interface
 * itself (service is empty); its configuration under the given PID is passed only to the file
 * resource tracker.
 */
@SuppressWarnings("deprecation")
@Component(immediate = true, service = {}, name = "AutomationAdmin", configurationPid = "AutomationFileResources")
public class AutomationAdminImpl extends AbstractFunctionalItem implements AutomationAdmin {
  private static final Logger LOGGER = LoggerFactory.getLogger(AutomationAdminImpl.class);

  private static final String AUTOMATION_ADMIN = "Automation Admin";
  // Message of the IllegalStateException that every public operation throws after deactivate has
  // set isDisposed.
  private static final String UNAVAILABLE = AUTOMATION_ADMIN + " is not available";
  private static final String NOT_NULL_UID = "The UID must not be null";

  // Action names used both for checkFIPermission and for the permissions attached to posted
  // events, so listeners need the matching read permission to receive an event.
  private static final String GET_RULES = "getRules";
  private static final String RUN_RULE = "runRule";
  private static final String ENABLE_RULE = "enableRule";
  private static final String DISABLE_RULE = "disableRule";
  private static final String GET_TEMPLATES = "getTemplates";
  private static final String GET_HANDLERS = "getHandlers";

  // Entity words substituted into entityDoesNotExistMessage.
  private static final String RULE = "rule";
  private static final String TEMPLATE = "template";

  // Registered handlers keyed by handler UID, filled by the dynamic reference callbacks and read
  // by validation through getHandlerInternal; a later handler with the same UID replaces the
  // earlier one.
  private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
  // Templates keyed by UID, holding both stored (modifiable) and provider-supplied
  // (non-modifiable) templates.
  private final Map<String, Template> templates = new ConcurrentHashMap<String, Template>();
  // Rules keyed by UID; the concurrent map lets activation loops iterate while handler or status
  // callbacks run.
  private final Map<String, RuleImpl> rules = new ConcurrentHashMap<String, RuleImpl>();

  // Resource trackers each receive this admin in the constructor but start working only in
  // activate and stop in deactivate.
  private final BundleResourceTracker provider;
  private final BundleResourceTrackerESH providerESH;
  private final FileResourceTracker providerFile;

  // Database and storages are created together in setDBManager over the same "automation.engine"
  // DB.
  private DB db;
  private RuleStorage ruleStorage;
  private DisabledRulesStorage disabledRulesStorage;
  private TemplateStorage templateStorage;

  volatile DBManager dbManager;
  volatile FunctionalItemAdminSpi functionalItemAdminSpi;

  // Non-null only while a platform state service matching the reference target is bound;
  // activateRule and enableRule do nothing beyond bookkeeping without it.
  private PlatformState platformState;

  // Set once in deactivate under the write lock; after that every operation either throws
  // UNAVAILABLE or returns without effect.
  private volatile boolean isDisposed = false;
  // Set at the end of activate; handler events are posted and setPlatformState activates rules
  // only after this is true.
  private volatile boolean activated = false;

  // Writers (add, update, remove, handler changes, activation) take wLock; queries, enable,
  // disable and platform-state callbacks take rLock.
  private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
  final Lock rLock = this.rwLock.readLock();
  final Lock wLock = this.rwLock.writeLock();

  // Passes the functional item id "automation:admin", a null name (filled in by loadData) and the
  // caller's access control context to the base class.
  public AutomationAdminImpl() {
    super("automation:admin", null, getAcc());
    this.provider = new BundleResourceTracker(this);
    this.providerESH = new BundleResourceTrackerESH(this);
    this.providerFile = new FileResourceTracker(this);
  }

  // Static because it is evaluated inside the super(...) call, before the instance exists.
  private static AccessControlContext getAcc() {
    return AccessController.getContext();
  }

  // Falls back to the fixed display name when the base class loaded none.
  @Override
  protected void loadData() {
    super.loadData();
    if (this.name == null) {
      this.name = AutomationAdminImpl.AUTOMATION_ADMIN;
    }
  }

  // Under the write lock, registers the functional item, starts the three trackers, then activates
  // the rules loaded earlier by setDBManager; each activateRule call is a no-op unless the
  // platform state is already bound, in which case setPlatformState does the work later.
  @Activate
  protected void activate(final BundleContext bc, final Map<String, Object> config) {
    this.wLock.lock();
    try {
      this.register(bc, this.functionalItemAdminSpi);
      this.provider.activate(bc);
      this.providerESH.activate(bc);
      this.providerFile.activate(config);
      this.activated = true;
      for (RuleImpl rule : this.rules.values()) {
        activateRule(rule);
      }
    } finally {
      this.wLock.unlock();
    }
  }

  // Only the file tracker reacts to configuration changes; it runs inside doPrivileged so it uses
  // this component's permissions rather than the caller's.
  @Modified
  protected void modified(final Map<String, Object> config) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        AutomationAdminImpl.this.providerFile.modified(config);
        return null;
      }
    });
  }

  // The isDisposed check under the write lock makes a second deactivate a no-op; unregistering and
  // setting the flag happen before the trackers stop, so tracker callbacks arriving during
  // shutdown hit the disposed checks.
  @Deactivate
  protected void deactivate() {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        AutomationAdminImpl.this.wLock.lock();
        try {
          if (AutomationAdminImpl.this.isDisposed)
            return null;
          AutomationAdminImpl.this.unregister();
          AutomationAdminImpl.this.isDisposed = true;
        } finally {
          AutomationAdminImpl.this.wLock.unlock();
        }
        AutomationAdminImpl.this.provider.deactivate();
        AutomationAdminImpl.this.providerESH.deactivate();
        AutomationAdminImpl.this.providerFile.deactivate();
        // Snapshot into an array and clear the map first, so disposal works on a fixed list while
        // the map is already empty for any concurrent reader.
        RuleImpl[] rules = AutomationAdminImpl.this.rules.values().toArray(new RuleImpl[0]);
        AutomationAdminImpl.this.rules.clear();
        for (RuleImpl rule : rules) {
          if (rule != null) {
            try {
              // The admin link is dropped before disposal, and each rule's failure is logged at
              // debug level so one failing rule does not stop the rest from being disposed.
              rule.setAdmin(null);
              rule.dispose(RuleStatus.State.REMOVED, null);
            } catch (Exception e) {
              AutomationAdminImpl.LOGGER.debug("[Rule {}] Error disposing.", rule.getUID(), e);
            }
          }
        }
        AutomationAdminImpl.this.templates.clear();
        AutomationAdminImpl.this.handlers.clear();

        return null;
      }
    });
  }

  // Opens the "automation.engine" DB and fills the templates map and then the rules map from
  // storage, skipping UIDs whose stored entry reads back as null; on IOException the error is
  // logged and the maps keep whatever was loaded before the failure.
  @Reference
  protected void setDBManager(final DBManager dbManager) {
    try {
      this.dbManager = dbManager;
      this.db = dbManager.getCustomDB("automation.engine");

      this.templateStorage = new TemplateStorage(this.db);
      for (String uid : this.templateStorage.getTemplateUIDs()) {
        Template t = this.templateStorage.get(uid);
        if (t != null) {
          this.templates.put(uid, t);
        }
      }

      this.ruleStorage = new RuleStorage(this.db);
      this.disabledRulesStorage = new DisabledRulesStorage(this.db);
      for (String uid : this.ruleStorage.getRuleUIDs()) {
        RuleImpl rule = this.ruleStorage.get(uid);
        if (rule != null) {
          this.rules.put(uid, rule);
          // Rules recorded in the disabled storage start as DISABLED, so the activateRule calls
          // made later skip trigger creation for them.
          if (isStorageDisabledRule(uid))
            rule.setStatus(new RuleStatusImpl(RuleStatus.State.DISABLED));
        }
      }
    } catch (IOException e) {
      LOGGER.error("Can't get db {}.", "automation.engine", e);
    }
  }

  // A rule counts as disabled whenever the disabled storage holds any entry for its UID;
  // enableRule and removeRule delete that entry.
  boolean isStorageDisabledRule(String uid) {
    return this.disabledRulesStorage.get(uid) != null;
  }

  // Returns the DB to the given manager and drops the storage references; the finally block clears
  // db even when ungetCustomDB throws.
  protected void unsetDBManager(final DBManager dbManager) {
    try {
      if (this.db != null) {
        dbManager.ungetCustomDB(this.db);
        this.ruleStorage = null;
        this.templateStorage = null;
        this.db = null;
        this.dbManager = null;
      }
    } catch (IOException e) {
      LOGGER.error("Can't get db {}.", "automation.engine", e);
    } finally {
      this.db = null;
    }
  }

  @Reference
  protected void setFunctionalItemAdminSpi(final FunctionalItemAdminSpi functionalItemAdminSpi) {
    this.functionalItemAdminSpi = functionalItemAdminSpi;
  }

  // Clears the field only when the departing service is the one currently held, so an unbind for a
  // different instance leaves the current one in place.
  protected void unsetFunctionalItemAdminSpi(final FunctionalItemAdminSpi functionalItemAdminSpi) {
    if (this.functionalItemAdminSpi == functionalItemAdminSpi)
      this.functionalItemAdminSpi = null;
  }

  // Optional dynamic reference limited to a platform state whose mbs.platform.state property is
  // 100; once the component is activated, binding it activates every rule, while before activation
  // activate() takes care of that.
  @Reference(target = "(mbs.platform.state=100)", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL)
  protected void setPlatformState(PlatformState platformState) {
    rLock.lock();
    try {
      this.platformState = platformState;
      if (this.activated) {
        for (RuleImpl rule : this.rules.values()) {
          activateRule(rule);
        }
      }
    } finally {
      rLock.unlock();
    }
  }

  // Takes every rule that is not marked in the disabled storage to UNRESOLVED; disabled rules are
  // left alone so they keep the DISABLED state.
  protected void unsetPlatformState(PlatformState platformState) {
    rLock.lock();
    try {
      this.platformState = null;
      for (RuleImpl rule : this.rules.values()) {
        if (!isStorageDisabledRule(rule.getUID())) {
          rule.dispose(RuleStatus.State.UNRESOLVED, null);
        }
      }
    } finally {
      rLock.unlock();
    }
  }

  // A null UID is rejected before the lock is taken; an unknown UID gives IllegalArgumentException
  // rather than null.
  @Override
  public Rule getRule(String uid) {
    if (uid == null)
      throw new IllegalArgumentException(NOT_NULL_UID);
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(GET_RULES, "EXEC");
      Rule res = this.rules.get(uid);
      if (res == null)
        throw new IllegalArgumentException(entityDoesNotExistMessage(RULE, uid));
      return res;
    } finally {
      this.rLock.unlock();
    }
  }

  // The filter is an OSGi LDAP filter string matched against each rule's common properties; null
  // returns every rule, and a syntax error is rethrown as IllegalArgumentException. The returned
  // set is an unmodifiable copy.
  @Override
  public Set<Rule> getRules(String filter) {
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(GET_RULES, "EXEC");
      if (filter == null)
        return Collections.unmodifiableSet(new HashSet<Rule>(this.rules.values()));
      Collection<Rule> filtered = new ArrayList<Rule>();
      Filter f = FrameworkUtil.createFilter(filter);
      for (RuleImpl rule : this.rules.values()) {
        if (f.matches(CommonUtil.getCommonRuleProperties(rule)))
          filtered.add(rule);
      }
      return Collections.unmodifiableSet(new HashSet<Rule>(filtered));
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException(e);
    } finally {
      this.rLock.unlock();
    }
  }

  // Rules added through the public API are modifiable, persisted in rule storage and require the
  // addRule permission.
  @Override
  public void addRule(final RuleInfo rule) {
    addRule(rule, false /* resourceProvided */, true /* checkPermission */);
  }

  // Holds the read lock only for the disposed check, the permission check and the template lookup;
  // variable resolution and binding rewrite run unlocked, and the final addRule takes the write
  // lock itself with checkPermission false because permission was already checked here.
  @Override
  public void addRuleFromTemplate(final String uid, final String templateUID,
      final Map<String, String> variables) {
    if (null == templateUID) {
      throw new IllegalArgumentException("The template UID must not be null");
    }
    Template template;
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission("addRule", "EXEC");

      template = this.templates.get(templateUID);
    } finally {
      this.rLock.unlock();
    }
    if (template == null)
      throw new IllegalArgumentException(entityDoesNotExistMessage(TEMPLATE, templateUID));

    // The rule UID comes from ReferenceUtil.validateUID, which receives the uid argument as given,
    // null included.
    String ruleUID = ReferenceUtil.validateUID(uid);
    final Map<String, String> resolvedVariables = new HashMap<String, String>();
    // Every variable declared by the template gets an entry, with null for a missing optional
    // variable; a missing required one aborts the whole call with IllegalArgumentException.
    template.getVariables().forEach((metadata) -> {
      String s = resolvedVariables.put(metadata.getId(),
            getResolvedVariableValue(variables, ruleUID, templateUID, metadata));
    });

    // Triggers go into a set while the flow goes into a list, so flow order is kept for
    // validateFlow, where each instruction can bind only to instructions before it.
    Set<Instruction> ruleTriggers = new HashSet<Instruction>();
    buildRuleInstructions(template.getTriggers(), ruleTriggers, resolvedVariables);
    List<Instruction> ruleFlow = new ArrayList<Instruction>();
    buildRuleInstructions(template.getFlow(), ruleFlow, resolvedVariables);

    addRule(new RuleInfo(ruleUID, null, null, null, ruleTriggers, ruleFlow),
        false /* resourceProvided */, false /* checkPermission */);
  }

  // Copies each instruction, replacing every VARIABLE binding by a constant binding with the same
  // id and the resolved value of its source variable; other binding types are kept as they are.
  // Example: binding "level" of type VARIABLE with source "v1" and resolvedVariables {v1="5"}
  // becomes constant "level"="5", and a source not in the map gives a constant of null.
  private static void buildRuleInstructions(Collection<Instruction> templateInstructions,
      Collection<Instruction> ruleInstructions, Map<String, String> resolvedVariables) {
    for (Instruction instruction : templateInstructions) {
      Set<InputBinding> inputBindings = instruction.getBindings();
      InputBinding[] ruleBindings = new InputBinding[inputBindings.size()];
      int i = 0;
      for (InputBinding inputBinding : inputBindings) {
        InputBinding ruleBinding = inputBinding;
        if (inputBinding.getType() == InputBinding.Type.VARIABLE) {
          String variableId = inputBinding.getSource();
          ruleBinding = InputBinding.constant(inputBinding.getId(),
              resolvedVariables.get(variableId));
        }
        ruleBindings[i] = ruleBinding;
        i++;
      }
      ruleInstructions.add(instruction.bindings(ruleBindings));
    }
  }

  // Returns null for an absent or null optional variable and throws for a required one. Otherwise
  // the JSON value is passed through ConstantBindingUtil with the variable metadata; if that
  // fails, BEAN and ANY variables keep the raw string with a debug log, while other types throw
  // IllegalArgumentException, with a separate message when no suitable type class was found.
  private String getResolvedVariableValue(Map<String, String> variables, String ruleUid,
      String templateUid, ParameterMetadata variableMetadata) {
    String variableId = variableMetadata.getId();
    if (null == variables || null == variables.get(variableId)) {
      if (variableMetadata.isRequired()) {
        throw new IllegalArgumentException("Required variable '" + variableId + "' is missing");
      }
      return null;
    }
    String variableJsonValue = variables.get(variableId);
    boolean isBeanOrAnyType = variableMetadata.getType() == ParameterMetadata.Type.BEAN
        || variableMetadata.getType() == ParameterMetadata.Type.ANY;
    try {
      variableJsonValue = ConstantBindingUtil.getResolvedVariableJsonValue(functionalItemAdminSpi,
          variableJsonValue, variableMetadata);
    } catch (Exception e) {
      if (!isBeanOrAnyType) {
        if (e instanceof ClassNotFoundException) {
          throw new IllegalArgumentException(
              "Could not find a suitable type for variable '" + variableId + '\'', e);
        }
        throw new IllegalArgumentException(
            "Variable '" + variableId + "' has an invalid value '" + variableJsonValue + '\'', e);
      }
      LOGGER.debug("[Template {}] [Rule {}] Variable '{}' could not be validated.", templateUid,
          ruleUid, variableId, e);
    }
    return variableJsonValue;
  }

  // Entry point for resource trackers: the rule is not modifiable, is not persisted and needs no
  // permission.
  void providerAddRule(final RuleInfo rule) {
    addRule(rule, true /* resourceProvided */, false /* checkPermission */);
  }

  // Under the write lock, rejects duplicate UIDs, converts the info with modifiable set to
  // !resourceProvided and registers and activates the rule; only user rules are written to rule
  // storage, after activation.
  private void addRule(final RuleInfo rule, boolean resourceProvided, boolean checkPermission) {
    if (rule == null)
      throw new IllegalArgumentException("The added rule must not be null");
    this.wLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      if (checkPermission)
        checkFIPermission("addRule", "EXEC");

      String uid = rule.getUID();
      if (this.rules.get(uid) != null)
        throw new IllegalArgumentException(
            "Cannot add the rule because a rule with UID '" + uid + "' already exists");

      RuleImpl converted = CommonUtil.convertRuleInfoToRule(rule, !resourceProvided);

      // Provider rules are reloaded from resources rather than storage, so the disabled storage is
      // consulted here to keep a rule that was disabled before disabled; user rules are not
      // checked here.
      if (resourceProvided && isStorageDisabledRule(uid)) {
        converted.setStatus(new RuleStatusImpl(RuleStatus.State.DISABLED));
      }

      addRule(converted);

      if (!resourceProvided) {
        this.ruleStorage.put(uid, converted);
      }
    } finally {
      this.wLock.unlock();
    }
  }

  // Puts the rule in the map, posts the added event and activates it, in that order; the callers
  // shown here hold the write lock.
  void addRule(final RuleImpl rule) {
    this.rules.put(rule.getUID(), rule);
    this.postRuleAddedEvent(rule);
    this.activateRule(rule);
  }

  // Only existing modifiable rules can be updated. The existing RuleImpl is updated in place, so
  // the same object stays in the map; unless it is DISABLED it is first disposed to UNRESOLVED,
  // then reactivated and re-stored before the updated event is posted.
  @Override
  public void updateRule(final RuleInfo rule) {
    if (rule == null)
      throw new IllegalArgumentException("The updated rule must not be null");
    this.wLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission("updateRule", "EXEC");

      String uid = rule.getUID();
      RuleImpl old = this.rules.get(uid);
      if (old == null)
        throw new IllegalArgumentException(
            "Cannot update the rule because a rule with UID '" + uid + "' doesn't exist");
      if (!old.isModifiable())
        throw new IllegalArgumentException(
            "Cannot update the rule '" + uid + "' because it is not modifiable");

      RuleImpl updated = CommonUtil.convertRuleInfoToRule(rule, true /* modifiable */);

      if (old.getStatus().getState() != RuleStatus.State.DISABLED) {
        old.dispose(RuleStatus.State.UNRESOLVED, "Updating the rule");
      }
      old.update(updated.getName(), updated.getDescription(), updated.getTags(),
          updated.getTriggers(), updated.getFlow());
      // activateRule skips trigger creation for a DISABLED rule, so a disabled rule stays disabled
      // after an update.
      this.activateRule(old);

      this.ruleStorage.put(uid, old);

      this.postRuleUpdatedEvent(old);
    } finally {
      this.wLock.unlock();
    }
  }

  @Override
  public void removeRule(String uid) {
    this.removeRule(uid, false /* resourceProvided */);
  }

  void providerRemoveRule(String uid) {
    this.removeRule(uid, true /* resourceProvided */);
  }

  // User removals need the removeRule permission, reject non-modifiable rules and delete the
  // stored copy; provider removals skip all three. In both cases the disabled mark is cleared, and
  // the rule is disposed as REMOVED after it has left the map.
  public void removeRule(String uid, boolean resourceProvided) {
    if (uid == null)
      throw new IllegalArgumentException(NOT_NULL_UID);
    this.wLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      if (!resourceProvided) {
        checkFIPermission("removeRule", "EXEC");
      }
      RuleImpl rule = this.rules.get(uid);
      if (rule == null)
        throw new IllegalArgumentException(entityDoesNotExistMessage(RULE, uid));

      if (!resourceProvided) {
        if (!rule.isModifiable())
          throw new IllegalArgumentException(
              "Cannot remove the rule '" + uid + "' because it is not modifiable");
        this.ruleStorage.remove(uid);
      }

      this.rules.remove(uid);
      this.disabledRulesStorage.remove(uid);
      rule.dispose(RuleStatus.State.REMOVED, null);

      this.postRuleRemovedEvent(rule);
    } finally {
      this.wLock.unlock();
    }
  }

  // Does nothing unless the rule is DISABLED. The disabled mark is removed first; with a platform
  // state the rule is validated and its triggers created, and without one it becomes UNRESOLVED
  // until setPlatformState activates it.
  @Override
  public void enableRule(String uid) {
    if (uid == null)
      throw new IllegalArgumentException(NOT_NULL_UID);
    RuleImpl rule = null;
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(ENABLE_RULE, "EXEC");
      rule = this.rules.get(uid);
      if (rule == null)
        throw new IllegalArgumentException(entityDoesNotExistMessage(RULE, uid));
      if (rule.getStatus().getState() != RuleStatus.State.DISABLED)
        return;
      this.disabledRulesStorage.remove(uid);
      if (this.platformState != null) {
        this.updateStatusAddCreateTriggers(rule);
      } else {
        rule.setStatus(new RuleStatusImpl(RuleStatus.State.UNRESOLVED));
      }
    } finally {
      this.rLock.unlock();
    }
  }

  // Persists the disabled mark before disposing the rule to DISABLED, so a later reload
  // (setDBManager or provider re-add) restores it as disabled; calling it on an already disabled
  // rule has no effect.
  @Override
  public void disableRule(String uid) {
    if (uid == null)
      throw new IllegalArgumentException(NOT_NULL_UID);
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(DISABLE_RULE, "EXEC");
      RuleImpl rule = this.rules.get(uid);
      if (rule == null)
        throw new IllegalArgumentException(entityDoesNotExistMessage(RULE, uid));
      if (rule.getStatus().getState() == RuleStatus.State.DISABLED)
        return;
      this.disabledRulesStorage.put(uid);
      rule.dispose(RuleStatus.State.DISABLED, null);
    } finally {
      this.rLock.unlock();
    }
  }

  // Permission is checked before locking, and rule.run is called after the read lock is released,
  // so a long run does not block writers. The run receives a single input, "timestamp", holding
  // the current time in milliseconds.
  @Override
  public void runRule(String uid) {
    if (uid == null)
      throw new IllegalArgumentException(NOT_NULL_UID);
    checkFIPermission(RUN_RULE, "EXEC");
    RuleImpl rule = null;
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      rule = this.rules.get(uid);
      if (rule == null)
        throw new IllegalArgumentException(entityDoesNotExistMessage(RULE, uid));
    } finally {
      this.rLock.unlock();
    }
    rule.run(Collections.<String, Object>singletonMap("timestamp", System.currentTimeMillis()));
  }

  // Added and updated events carry the full rule properties, while the removed event carries only
  // the common properties; all three require getRules permission to be received.
  private void postRuleAddedEvent(RuleImpl rule) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "addRule",
        CommonUtil.getRuleProperties(rule), new Permission[] {
            new FunctionalItemPermission(this, GET_RULES, "EXEC") }));
  }

  private void postRuleRemovedEvent(RuleImpl rule) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "removeRule",
        CommonUtil.getCommonRuleProperties(rule), new Permission[] {
            new FunctionalItemPermission(this, GET_RULES, "EXEC") }));
  }

  private void postRuleUpdatedEvent(RuleImpl rule) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "updateRule",
        CommonUtil.getRuleProperties(rule), new Permission[] {
            new FunctionalItemPermission(this, GET_RULES, "EXEC") }));
  }

  // Returns silently while the base class holds no bundle context; only that check is done under
  // the lock, and the event is posted outside it.
  void postRuleStatusEvent(String ruleUID, RuleStatus status) {
    synchronized (this.lock) {
      if (this.bundleContext == null)
        return;
    }
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "changeRuleStatus",
        CommonUtil.getRuleStatusProperties(ruleUID, status), new Permission[] {
            new FunctionalItemPermission(this, GET_RULES, "EXEC") }));
  }

  // Without a platform state nothing happens. Otherwise the rule gets this admin even when
  // DISABLED, and only non-disabled rules are validated and given trigger handlers.
  private void activateRule(RuleImpl rule) {
    if (this.platformState != null) {
      rule.setAdmin(this);
      if (rule.getStatus().getState() == RuleStatus.State.DISABLED)
        return;
      updateStatusAddCreateTriggers(rule);
    }
  }

  // Validates each trigger instruction and stores its configuration under the instruction id only
  // while failList is still empty, so after the first failure later configurations are dropped but
  // their errors are still collected. A missing handler throws in getHandlerInternal and becomes a
  // message such as "Instruction 't1' error: ..." instead of stopping the loop.
  Map<String, Map<String, Object>> validateTriggers(RuleImpl rule, List<String> failList) {
    Map<String, Map<String, Object>> triggerConfigurations = new HashMap<String, Map<String, Object>>();
    for (Instruction instruction : rule.getTriggers()) {
      try {
        Map<String, Object> triggerConfig = validateTriggerInstruction(rule,
            getHandlerInternal(instruction.getHandlerUID()), instruction, failList);
        if (failList.isEmpty())
          triggerConfigurations.put(instruction.getId(), triggerConfig);
      } catch (Throwable t) {
        failList.add("Instruction '" + instruction.getId() + "' error: " + CommonUtil.getErrorMessage(t));
      }
    }
    return triggerConfigurations;
  }

  // Returns null after recording a failure when the handler is not a TRIGGER; otherwise it
  // deserializes the instruction's constant bindings against the handler inputs and checks that
  // the required inputs are present.
  Map<String, Object> validateTriggerInstruction(RuleImpl rule, Handler handler,
      Instruction instruction, List<String> failList) throws ClassNotFoundException {
    String instructionId = instruction.getId();
    if (!isValidHandlerType(instructionId, handler, true /* isTriggerExpected */, failList))
      return null;

    Map<String, Object> configuration = getInstructionConstantBindings(rule, handler.getInputs(),
        instruction);

    BindingUtil.validateRequiredInputs(handler, configuration);
    return configuration;
  }

  // Starts the provider list with all triggers and appends each flow instruction only after it
  // validates, so an instruction can bind only to triggers and earlier valid flow instructions. An
  // instruction that failed is not offered as a provider to later ones.
  void validateFlow(RuleImpl rule, List<String> failList) {
    List<Instruction> inputProviders = new ArrayList<Instruction>(rule.getTriggers());
    for (Instruction instruction : rule.getFlow()) {
      try {
        validateFlowInstruction(getHandlerInternal(instruction.getHandlerUID()), inputProviders,
            instruction, failList);
        inputProviders.add(instruction);
      } catch (Throwable t) {
        failList.add("Instruction '" + instruction.getId() + "' error: " + CommonUtil.getErrorMessage(t));
      }
    }
  }

  void validateFlowInstruction(Handler handler, List<Instruction> providers, Instruction instruction,
      List<String> failList) {
    String instructionId = instruction.getId();
    if (!isValidHandlerType(instructionId, handler, false /* isTriggerExpected */, failList))
      return;
    BindingUtil.validateBindings(this, providers, instruction, handler);
  }

  // Triggers need a TRIGGER handler and flow instructions need any other type; on a mismatch a
  // message is added to failList and false is returned.
  static boolean isValidHandlerType(String instructionId, Handler handler,
      boolean isTriggerExpected, List<String> failList) {
    if (isTriggerExpected) {
      if (handler.getType() == Handler.Type.TRIGGER) {
        return true;
      } else {
        failList.add("Handler '" + handler.getUID() + "' for instruction '" + instructionId
            + "' is incompatible. It should be from type TRIGGER");
        return false;
      }
    } else {
      if (handler.getType() != Handler.Type.TRIGGER) {
        return true;
      } else {
        failList
            .add("Handler '" + handler.getUID() + "' for instruction '" + instructionId + "' is "
                + "incompatible. It should be from type ACTION  or CONDITION");
        return false;
      }
    }
  }

  // Runs while holding the rule's monitor; a handler without inputs yields an empty map without
  // reading the bindings.
  private Map<String, Object> getInstructionConstantBindings(RuleImpl rule,
      List<ParameterMetadata> inputs, Instruction instruction) throws ClassNotFoundException {
    synchronized (rule) {
      if (inputs == null || inputs.isEmpty() == true)
        return Collections.<String, Object>emptyMap();
      return ConstantBindingUtil.deserializeConstantBindings(this.functionalItemAdminSpi,
          instruction.getBindings(), inputs);
    }
  }

  // All three dynamic multiple references are routed into addHandler, so the handlers map mixes
  // trigger factories, conditions and actions keyed by UID.
  @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
  protected void addTriggerHandlerFactory(TriggerHandlerFactory handler) {
    addHandler(handler);
  }

  @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
  protected void addConditionHandler(ConditionHandler handler) {
    addHandler(handler);
  }

  @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
  protected void addActionHandler(ActionHandler handler) {
    addHandler(handler);
  }

  // Ignored after disposal. The handler is stored, an event is posted once the component is
  // activated, and with a platform state bound every non-disabled rule that uses this UID is
  // revalidated; for example, a rule left UNRESOLVED because its action handler was missing gets
  // its triggers created when that handler arrives.
  protected void addHandler(Handler handler) {
    String handlerUID = handler.getUID();
    this.wLock.lock();
    try {
      if (this.isDisposed)
        return;
      this.handlers.put(handlerUID, handler);
      if (this.activated)
        this.postAddHandlerEvent(handler);

      if (this.platformState == null)
        return;

      for (RuleImpl rule : this.rules.values()) {
        if (rule.getStatus().getState() == RuleStatus.State.DISABLED
            || !rule.containsHandler(handlerUID))
          continue;
        this.updateStatusAddCreateTriggers(rule);
      }
    } finally {
      this.wLock.unlock();
    }
    LOGGER.debug("Handler '{}' added.", handlerUID);
  }

  // Collects trigger and flow failures in one list; with none, trigger handlers are created from
  // the trigger configurations, otherwise the rule becomes UNRESOLVED with the failures joined by
  // "; ", e.g. "A" and "B" give "A; B".
  private void updateStatusAddCreateTriggers(RuleImpl rule) {
    List<String> failList = new ArrayList<String>(); // Validate instructions
    Map<String, Map<String, Object>> triggerConfigs = this.validateTriggers(rule, failList);
    this.validateFlow(rule, failList);
    if (failList.isEmpty()) {
      rule.createTriggerHandlers(triggerConfigs);
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(failList.stream().collect(Collectors.joining("; ")));
      rule.setStatus(new RuleStatusImpl(RuleStatus.State.UNRESOLVED, sb.toString()));
    }
  }

  protected void removeTriggerHandlerFactory(TriggerHandlerFactory handler) {
    removeHandler(handler);
  }

  protected void removeConditionHandler(ConditionHandler handler) {
    removeHandler(handler);
  }

  protected void removeActionHandler(ActionHandler handler) {
    removeHandler(handler);
  }

  // Removes the handler by UID, posts an event once the component is activated and revalidates
  // every non-disabled rule that uses it; because the handler is no longer in the map,
  // getHandlerInternal fails for those instructions and the rule is disposed to UNRESOLVED with
  // the joined messages. The debug log is written only if an entry was actually removed.
  protected void removeHandler(Handler handler) {
    Handler service = null;
    String handlerUID = handler.getUID();
    this.wLock.lock();
    try {
      if (this.isDisposed)
        return;
      service = this.handlers.remove(handlerUID);
      if (this.activated)
        this.postRemoveHandlerEvent(handler);

      for (RuleImpl rule : this.rules.values()) {
        if (rule.getStatus().getState() != RuleStatus.State.DISABLED
            && rule.containsHandler(handlerUID)) {
          List<String> failList = new ArrayList<String>();
          validateTriggers(rule, failList);
          validateFlow(rule, failList);
          if (!failList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(failList.stream().collect(Collectors.joining("; ")));
            rule.dispose(RuleStatus.State.UNRESOLVED, sb.toString());
          }
        }
      }
    } finally {
      this.wLock.unlock();
    }
    if (service != null)
      LOGGER.debug("Handler '{}' removed.", handlerUID);
  }

  // Used only during validation: no lock, no permission check, and an unknown UID throws
  // IllegalArgumentException, which the validation loops turn into a failure message.
  public Handler getHandlerInternal(String handlerUID) {
    Handler handler = this.handlers.get(handlerUID);
    if (handler == null)
      throw new IllegalArgumentException("Handler '" + handlerUID + "' doesn't exist.");
    return handler;
  }

  // An unknown UID gives IllegalArgumentException; a null UID reaches ConcurrentHashMap.get, which
  // throws NullPointerException.
  @Override
  public Handler getHandler(String typeUID) {
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(GET_HANDLERS, "EXEC");
      Handler res = this.handlers.get(typeUID);
      if (res == null)
        throw new IllegalArgumentException(
            "A handler with UID '" + typeUID + "' doesn't exist");
      return res;
    } finally {
      this.rLock.unlock();
    }
  }

  // Same filtering contract as getRules, matched against each handler's common properties.
  @Override
  public Set<Handler> getHandlers(String filter) {
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(GET_HANDLERS, "EXEC");
      if (filter == null)
        return Collections.unmodifiableSet(new HashSet<Handler>(this.handlers.values()));
      Set<Handler> filtered = new HashSet<Handler>();
      Filter f = FrameworkUtil.createFilter(filter);
      for (Handler handler : this.handlers.values()) {
        if (f.matches(CommonUtil.getCommonHandlerProperties(handler)))
          filtered.add(handler);
      }
      return Collections.unmodifiableSet(filtered);
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException(e);
    } finally {
      this.rLock.unlock();
    }
  }

  // Same lookup contract as getRule, for templates.
  @Override
  public Template getTemplate(String uid) {
    if (uid == null)
      throw new IllegalArgumentException(NOT_NULL_UID);
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(GET_TEMPLATES, "EXEC");
      Template res = this.templates.get(uid);
      if (res == null)
        throw new IllegalArgumentException(entityDoesNotExistMessage(TEMPLATE, uid));
      return res;
    } finally {
      this.rLock.unlock();
    }
  }

  // Same filtering contract as getRules, matched against each template's common properties.
  @Override
  public Set<Template> getTemplates(String filter) {
    this.rLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission(GET_TEMPLATES, "EXEC");
      if (filter == null)
        return Collections.unmodifiableSet(new HashSet<Template>(this.templates.values()));
      Set<Template> filtered = new HashSet<Template>();
      Filter f = FrameworkUtil.createFilter(filter);
      for (Template template : this.templates.values()) {
        if (f.matches(CommonUtil.getCommonTemplateProperties(template)))
          filtered.add(template);
      }

      return Collections.unmodifiableSet(filtered);
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException(e);
    } finally {
      this.rLock.unlock();
    }
  }

  // Templates added through the public API are modifiable, persisted and require the addTemplate
  // permission; provider templates are none of these.
  @Override
  public void addTemplate(TemplateInfo template) {
    this.addTemplate(template, true /* modifiable */);
  }

  void providerAddTemplate(TemplateInfo template) {
    this.addTemplate(template, false /* modifiable */);
  }

  // Under the write lock, rejects duplicate UIDs, stores the converted template in the map and,
  // when modifiable, in template storage, then posts the added event.
  private void addTemplate(TemplateInfo template, boolean modifiable) {
    if (template == null)
      throw new IllegalArgumentException("The added template must not be null");
    this.wLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      if (modifiable)
        checkFIPermission("addTemplate", "EXEC");

      String uid = template.getUID();
      if (this.templates.get(uid) != null)
        throw new IllegalArgumentException(
            "Cannot add the template because a template with UID '" + uid + "' already exists");

      TemplateImpl templateImpl = CommonUtil.convertTemplateInfoToTemplate(template, modifiable);

      this.templates.put(uid, templateImpl);

      if (modifiable)
        this.templateStorage.put(uid, templateImpl);

      this.postTemplateAddedEvent(templateImpl);
    } finally {
      this.wLock.unlock();
    }
  }

  // Replaces the map entry with a newly converted instance rather than updating the old one; rules
  // already created from the template are not touched by this method.
  @Override
  public void updateTemplate(TemplateInfo template) {
    if (template == null)
      throw new IllegalArgumentException("The updated template must not be null");
    this.wLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);
      checkFIPermission("updateTemplate", "EXEC");

      String uid = template.getUID();

      Template old = this.templates.get(uid);
      if (old == null)
        throw new IllegalArgumentException(
            "Cannot update the template because a template with UID '" + uid + "' doesn't exist");
      if (!old.isModifiable())
        throw new IllegalArgumentException(
            "Cannot update the template '" + uid + "' because it is not modifiable");

      TemplateImpl templateImpl = CommonUtil.convertTemplateInfoToTemplate(template,
          true /* modifiable */);

      this.templates.put(uid, templateImpl);
      this.templateStorage.put(uid, templateImpl);

      this.postTemplateUpdatedEvent(templateImpl);
    } finally {
      this.wLock.unlock();
    }
  }

  @Override
  public void removeTemplate(String uid) {
    this.removeTemplate(uid, false /* resourceProvided */);
  }

  void providerRemoveTemplate(String uid) {
    this.removeTemplate(uid, true /* resourceProvided */);
  }

  // Same split as removeRule: provider removals skip the permission check, the modifiable check
  // and the storage removal.
  public void removeTemplate(String uid, boolean resourceProvided) {
    if (uid == null)
      throw new IllegalArgumentException(NOT_NULL_UID);

    this.wLock.lock();
    try {
      if (this.isDisposed)
        throw new IllegalStateException(UNAVAILABLE);

      if (!resourceProvided)
        checkFIPermission("removeTemplate", "EXEC");

      Template template = this.templates.get(uid);
      if (template == null)
        throw new IllegalArgumentException(entityDoesNotExistMessage(TEMPLATE, uid));

      if (!resourceProvided) {
        if (!template.isModifiable())
          throw new IllegalArgumentException(
              "Cannot remove the template '" + uid + "' because it is not modifiable");
        this.templateStorage.remove(uid);
      }

      this.templates.remove(uid);

      this.postTemplateRemovedEvent(template);
    } finally {
      this.wLock.unlock();
    }
  }

  // For example ("rule", "r1") gives "A rule with UID 'r1' doesn't exist".
  private static String entityDoesNotExistMessage(String entity, String uid) {
    return "A " + entity + " with UID '" + uid + "' doesn't exist";
  }

  // Template events require getTemplates permission; the removed event carries only the common
  // template properties.
  private void postTemplateAddedEvent(Template template) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "addTemplate",
        CommonUtil.getTemplateProperties(template), new Permission[] {
            new FunctionalItemPermission(this, GET_TEMPLATES, "EXEC") }));
  }

  private void postTemplateRemovedEvent(Template template) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "removeTemplate",
        CommonUtil.getCommonTemplateProperties(template), new Permission[] {
            new FunctionalItemPermission(this, GET_TEMPLATES, "EXEC") }));
  }

  private void postTemplateUpdatedEvent(Template template) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "updateTemplate",
        CommonUtil.getTemplateProperties(template), new Permission[] {
            new FunctionalItemPermission(this, GET_TEMPLATES, "EXEC") }));
  }

  // Handler events require getHandlers permission; the removed event carries only the common
  // handler properties.
  private void postAddHandlerEvent(Handler handler) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "addHandler",
        CommonUtil.getHandlerProperties(handler), new Permission[] {
            new FunctionalItemPermission(this, GET_HANDLERS, "EXEC") }));
  }

  private void postRemoveHandlerEvent(Handler handler) {
    super.postEvent(FunctionalItemEvents.operationExecutedEvent(this, "removeHandler",
        CommonUtil.getCommonHandlerProperties(handler), new Permission[] {
            new FunctionalItemPermission(this, GET_HANDLERS, "EXEC") }));
  }
}
