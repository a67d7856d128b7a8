package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.impl.services.automation.util.InputBindingUtil;
import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * JSON API bean for <i>Automation Engine</i> rules.
 * <p>Use proper methods to modify the rule info to produce valid rule that is used by the engine.</p>
 * 
 */
@Version( "1.0.0" )
public final class RuleInfo {
  
  /**
   * Creates new rule info with random UID. The name and description are {@code null} and the tags, triggers and
   * flow are empty until they are set by the user.
   */
  public RuleInfo() {
    // A random UUID gives each new rule a distinct uid without any coordination; mutable empty
    // collections let the builder methods fill them later.
    init(UUID.randomUUID().toString(), null, null, new HashSet<String>(), new HashSet<Instruction>(),
         new ArrayList<Instruction>());
}
  
  /**
   * Constructs this object from the metadata of an existing rule.
   * 
   * @param rule
   *        The information used to set the rule info fields.
   */
  public RuleInfo(final Rule rule) {
    // Fails fast so that a null rule is not reported later as a NullPointerException from one of
    // the getters.
    if (rule == null) {
      throw new IllegalArgumentException("Rule not provided");
    }
    // Tags, triggers and flow are copied so that edits to this info do not reach the source rule.
    init(rule.getUID(), rule.getName(), rule.getDescription(), TypeUtil.copy(rule.getTags()),
         TypeUtil.copy(rule.getTriggers()), TypeUtil.copy(rule.getFlow()));
  }
  
  /**
   * Constructs a new rule with random UID from a template, propagating the resolved variables to the triggers and
   * flow.
   * 
   * @param template
   *        The template from that the rule to be instantiated.
   * @param variables
   *        The values of the template variables.
   */
  public RuleInfo(final Template template, final Map<String, ?> variables) {
    if (template == null) {
      throw new IllegalArgumentException("Template not provided");
    }
    
    // Variables are resolved against the template metadata before propagation, so the triggers and
    // flow receive resolved string values.
    final Map<String, String> resolvedVariables = ReferenceUtil.getResolvedVariables(variables, template.getVariables());
    // The new rule gets a fresh UUID and empty tags; it does not inherit the template uid, name or
    // description.
    init(UUID.randomUUID().toString(), null, null, new HashSet<String>(),
         new HashSet<Instruction>(ReferenceUtil.propagateVariablesToBindings(template.getTriggers(), resolvedVariables)),
         new ArrayList<Instruction>(ReferenceUtil.propagateVariablesToBindings(template.getFlow(), resolvedVariables)));
  }

  /**
   * Constructs this object from the fields below.
   * 
   * @param uid
   *        The rule unique identifier.
   * @param name
   *        Rule name in human readable form.
   * @param description
   *        Description of the rule in human readable form.
   * @param tags
   *        Array of tags associated with this rule.
   * @param triggers
   *        The instruction triggers that define the scene in which the rule would execute.
   * @param flow
   *        The instruction blocks that are descriptor of the actions the rule would execute.
   */
  @Constructor( { "uid", "name", "description", "tags", "triggers", "flow" } )
  public RuleInfo(final String uid, final String name, final String description, final Set<String> tags,
                  final Set<Instruction> triggers, final List<Instruction> flow) {
    // Triggers are validated first because the flow bindings are checked against these same
    // triggers; the false flag distinguishes rules from templates.
    final Set<Instruction> triggersNonNullElements = TypeUtil.validateTriggers(triggers, false);
    init(ReferenceUtil.validateUID(uid), name, description, TypeUtil.nonNullElements(tags, "tags"),
         triggersNonNullElements, InputBindingUtil.validateBindings(triggersNonNullElements, flow));
  }
  
  private void init(final String uid, final String name, final String description, final Set<String> tags,
                    final Set<Instruction> triggers, final List<Instruction> flow) {
    this.uid = uid;
    this.name = name;
    this.description = description;
    this.tags = tags;
    this.triggers = triggers;
    this.flow = flow;
  }
  
  /**
   * Returns the rule uid.
   * 
   * @return the rule uid.
   */
  @Getter( "uid" )
  @Regex( "[a-zA-Z0-9._-]+" )
  @Description( "The rule unique identifier." )
  public String getUID() {
    return uid;
  }
  
  /**
   * Sets the unique identifier of the rule.
   * 
   * @param uid
   *        the rule uid.
   * @return the modified rule info.
   */
  public RuleInfo uid(final String uid) {
    // Unlike ParameterMetadata, RuleInfo mutates itself and returns this for chaining.
    this.uid = ReferenceUtil.validateUID(uid);
    return this;
  }
  
  /**
   * Returns the rule name.
   * 
   * @return the rule name or {@code null}.
   */
  @Description( "Rule short human-readable name." )
  public String getName() {
    return name;
  }
  
  /**
   * Sets the short human-readable name of the rule.
   * 
   * @param name
   *        the rule name or {@code null}.
   * @return the modified rule info.
   */
  public RuleInfo name(final String name) {
    this.name = name;
    return this;
  }
  
  /**
   * Returns the rule description.
   * 
   * @return the rule description or {@code null}.
   */
  @Description( "Rule detailed human-readable description." )
  public String getDescription() {
    return description;
  }

  /**
   * Sets the detailed human-readable description for rule.
   * 
   * @param description
   *        the detailed human-readable description for rule.
   * @return the modified rule info.
   */
  public RuleInfo description(final String description) {
    this.description = description;
    return this;
  }
  
  /**
   * Returns the tags set by the rule.
   * 
   * @return the set of tags set by the rule. Can be empty.
   */
  @Description( "Rule tags." )
  public Set<String> getTags() {
    return tags;
  }
  
  /**
   * Sets the tags related to the rule.
   * 
   * @param tags
   *        the tags related to the rule.
   * @return the modified rule info.
   */
  public RuleInfo tags(final String... tags) {
    this.tags = TypeUtil.toSet(tags, "tags");
    return this;
  }

  /**
   * Returns the rule triggers.
   * 
   * @return the set of triggers that will activate the rule.
   */
  @Description( "The rule triggers." )
  public Set<Instruction> getTriggers() {
    return triggers;
  }
  
  /**
   * Sets triggers of the rule.
   * The method would throw exception if at least one of the provided instructions is not valid trigger.
   * 
   * @param triggers
   *        the new triggers.
   * @return the modified rule info.
   */
  public RuleInfo triggers(final Instruction... triggers) {
    // Every trigger is validated before any state changes, so an invalid trigger leaves the rule
    // unchanged.
    if (triggers != null) {
      for (int i = 0; i < triggers.length; i++) {
        TypeUtil.validateTrigger(triggers[i], false);
      }
    }
    this.triggers = TypeUtil.toSet(triggers, "triggers");
    // The existing flow is re-validated because its bindings may refer to triggers that were just
    // replaced.
    this.flow = InputBindingUtil.validateBindings(this.triggers, this.flow);
    return this;
  }

  /**
   * Returns the condition and action instructions that the rule would execute.
   * 
   * @return the rule flow.
   */
  @Description( "The rule conditions and actions flow." )
  public List<Instruction> getFlow() {
    return flow;
  }
  
  /**
   * Sets the flow of instructions is the rule.
   * The method validates the flow bindings against the current triggers.
   * 
   * @param flow
   *        the instructions defining the logic of the rule.
   * @return the modified rule object.
   */
  public RuleInfo flow(final Instruction... flow) {
    // The flow is validated against the current triggers, so set triggers before a flow that binds
    // to them.
    this.flow = InputBindingUtil.validateBindings( this.triggers, TypeUtil.toList(flow, "flow") );
    return this;
  }
  
  @Override
  public int hashCode() {
    // Hashing uses the mutable uid; calling uid() while the object is in a hash set or map breaks
    // lookups.
    return this.uid.hashCode();
  }

  @Override
  public boolean equals( final Object obj ) {
    if (this == obj) {
      return true;
    } else
    if (obj == null) {
      return false;
    } else
    if (obj instanceof RuleInfo) {
      // Equality depends only on the uid, so rule infos with different content but the same uid
      // are equal.
      return this.uid.equals(((RuleInfo)obj).uid);
    } else {
      return false;
    }
  }
  
  private String uid;
  private String name;
  private String description;
  private Set<String> tags;
  private Set<Instruction> triggers;
  private List<Instruction> flow;
}
