package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.impl.services.automation.util.InputBindingUtil;
import com.zalnoren.mbs.impl.services.automation.util.ReferenceUtil;
import com.zalnoren.mbs.impl.services.automation.util.TypeUtil;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Regex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * JSON API bean for <i>Automation Engine</i> templates.
 * <p>Use proper methods to modify the object to produce valid template.</p>
 * 
 */
public final class TemplateInfo {
  
  /**
   * Creates new template info with random UID and empty values for all other fields.
   */
  public TemplateInfo() {
    // A random UUID gives each new template a distinct uid; mutable empty collections let the
    // builder methods fill them later.
    init(UUID.randomUUID().toString(), null, null, new HashSet<String>(), new ArrayList<ParameterMetadata>(),
         new HashSet<Instruction>(), new ArrayList<Instruction>());
  }
  
  /**
   * Constructs this object with random UID from the triggers and flow of an existing rule.
   * 
   * @param rule
   *        the rule that is pattern for the generation.
   */
  public TemplateInfo(final Rule rule) {
    if (rule == null) {
      throw new IllegalArgumentException( "Rule not provided" );
    }
    // Only the triggers and flow are taken from the rule; the uid is new, and tags and variables
    // start empty.
    init(UUID.randomUUID().toString(), null, null, new HashSet<String>(), new ArrayList<ParameterMetadata>(),
         TypeUtil.copy(rule.getTriggers()), TypeUtil.copy(rule.getFlow()));
  }

  /**
   * Constructs this object as a copy of an existing template.
   * 
   * @param template
   *        the template that is pattern for the generation.
   */
  public TemplateInfo(final Template template) {
    if (template == null) {
      throw new IllegalArgumentException("Template not provided");
    }
    // A full copy keeps the uid, so the result equals the source template under equals.
    init(template.getUID(), template.getName(), template.getDescription(), TypeUtil.copy(template.getTags()),
         TypeUtil.copy(template.getVariables()), TypeUtil.copy(template.getTriggers()),
         TypeUtil.copy(template.getFlow()));
  }

  /**
   * Constructs this object from the fields below.
   * 
   * @param uid
   *        the uid of the template.
   * @param name
   *        the template name.
   * @param description
   *        the template desctription.
   * @param tags
   *        the tags of the template.
   * @param variables
   *        the list of template variables defined by the template.
   * @param triggers
   *        the triggers that will activate the rules generated from the template.
   * @param flow
   *        the instructions in the rule generated from the template.
   */
  @Constructor( { "uid", "name", "description", "tags", "variables", "triggers", "flow" } )
  public TemplateInfo(final String uid, final String name, final String description, final Set<String> tags,
                  final List<ParameterMetadata> variables, final Set<Instruction> triggers,
                  final List<Instruction> flow) {
    // The true flag selects template trigger validation, which differs from the rule case used in
    // RuleInfo.
    final Set<Instruction> triggersNonNullElements = TypeUtil.validateTriggers(triggers, true);
    // Variables are only checked for null elements; they are not checked against the bindings in
    // the flow.
    init(ReferenceUtil.validateUID(uid), name, description, TypeUtil.nonNullElements(tags, "tags"),
         TypeUtil.nonNullElements(variables, "variables"), triggersNonNullElements,
         InputBindingUtil.validateBindings(triggersNonNullElements, flow));
  }
  
  private void init(final String uid, final String name, final String description, final Set<String> tags,
                    final List<ParameterMetadata> variables, final Set<Instruction> triggers,
                    final List<Instruction> flow) {
    this.uid = uid;
    this.name = name;
    this.description = description;
    this.tags = tags;
    this.variables = variables;
    this.triggers = triggers;
    this.flow = flow;
  }
  
  /**
   * Returns the template uid.
   *
   * @return the template uid.
   */
  @Getter( "uid" )
  @Regex( "[a-zA-Z0-9._-]+" )
  @Description( "Template unique identifier." )
  public String getUID() {
    return uid;
  }
  
  /**
   * Sets the unique identifier of the template.
   * 
   * @param uid
   *        the template uid.
   * @return the modified template info.
   */
  public TemplateInfo uid(final String uid) {
    this.uid = ReferenceUtil.validateUID(uid);
    return this;
  }
  
  /**
   * Returns the template name.
   * 
   * @return the template name or {@code null}.
   */
  @Description( "Template short human-readable name." )
  public String getName() {
    return name;
  }
  
  /**
   * Sets the short human-readable name of the template.
   * 
   * @param name
   *        the new template name.
   * @return the modified template info.
   */
  public TemplateInfo name(final String name) {
    this.name = name;
    return this;
  }
  
  /**
   * Returns the template description.
   * 
   * @return the template description or {@code null}.
   */
  @Description( "Template detailed human-readable description" )
  public String getDescription() {
    return description;
  }

  /**
   * Sets the detailed human-readable description for template.
   * 
   * @param description
   *        the new description.
   * @return the modified template info.
   */
  public TemplateInfo description(final String description) {
    this.description = description;
    return this;
  }
  
  /**
   * Returns the tags set by the template.
   * 
   * @return the set of tags set by the template. Can be empty.
   */
  @Description( "Template tags." )
  public Set<String> getTags() {
    return tags;
  }
  
  /**
   * Sets the tags related to the template.
   * 
   * @param tags
   *        the tags related to the template.
   * @return the modified template info.
   */
  public TemplateInfo tags(final String... tags) {
    this.tags = TypeUtil.toSet(tags, "tags");
    return this;
  }

  /**
   * Returns the metadata of input parameters (variables) used in the template.
   *
   * @return the list of the parameters metadata.
   */
  @Description( "Template variables." )
  public List<ParameterMetadata> getVariables() {
    return this.variables;
  }

  /**
   * Sets metadata of variables used in the template.
   *
   * @param variables
   *        the metadata of the template variables.
   * @return the modified template info.
   */
  public TemplateInfo variables(final ParameterMetadata... variables) {
    // Replacing variables does not re-validate triggers or flow.
    this.variables = TypeUtil.toList(variables, "variables");
    return this;
  }
  
  /**
   * Returns the template triggers.
   * 
   * @return the set of triggers that will activate a rule generated from the template.
   */
  @Description( "Template triggers." )
  public Set<Instruction> getTriggers() {
    return triggers;
  }
  
  /**
   * Sets triggers of the template.
   * The method would throw exception if at least one of the provided instructions is not valid trigger.
   * 
   * @param triggers
   *        the new triggers.
   * @return the modified template info.
   */
  public TemplateInfo triggers(final Instruction... triggers) {
    // Every trigger is validated before any state changes, so an invalid trigger leaves the
    // template unchanged.
    if (triggers != null) {
      for (int i = 0; i < triggers.length; i++) {
        TypeUtil.validateTrigger( triggers[i], true );
      }
    }
    this.triggers = TypeUtil.toSet(triggers, "triggers");
    // The existing flow is re-validated because its bindings may refer to triggers that were just
    // replaced.
    this.flow = InputBindingUtil.validateBindings(this.triggers, this.flow);
    return this;
  }

  /**
   * Returns the condition and action instructions that the rule generated from the template would execute.
   * 
   * @return the rule flow.
   */
  @Description( "Template conditions and actions flow." )
  public List<Instruction> getFlow() {
    return flow;
  }
  
  /**
   * Sets the flow of instructions is the template.
   * The method validates the flow bindings against the current triggers.
   * 
   * @param flow
   *        the instructions defining the logic of the rule.
   * @return the modified template object.
   */
  public TemplateInfo flow(final Instruction... flow) {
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
    if (obj instanceof TemplateInfo) {
      return this.uid.equals(((TemplateInfo)obj).uid);
    } else {
      return false;
    }
  }
  
  private String uid;
  private String name;
  private String description;
  private Set<String> tags;
  private List<ParameterMetadata> variables;
  private Set<Instruction> triggers;
  private List<Instruction> flow;
}
