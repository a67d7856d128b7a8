package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Rule as seen by API users; the ProviderType annotation marks it as implemented by the provider,
 * not by clients.
 */
@ProviderType
@Version( "1.0.0" )
public interface Rule {
  
  /**
   * Returns the unique identifier of the rule.
   * 
   * @return the uid of the rule.
   */
  @Getter( "uid" )
  @Regex( "[a-zA-Z0-9._-]+" )
  @Description( "The rule unique identifier." )
  String getUID();
  
  /**
   * Returns the rule name.
   * 
   * @return the rule name or {@code null}.
   */
  @Description( "Rule short human-readable name." )
  String getName();
  
  /**
   * Returns the rule description.
   * 
   * @return the rule description or {@code null}.
   */
  @Description( "The detailed human-readable description of the rule." )
  String getDescription();
  
  /**
   * Returns the tags set by the rule.
   * 
   * @return the set of tags set by the rule.
   */
  @Description( "The rule tags." )
  Set<String> getTags();
  
  /**
   * Returns the rule triggers.
   * 
   * @return the set of triggers that will activate the rule.
   */
  @Description( "The rule triggers." )
  Set<Instruction> getTriggers();
  
  /**
   * Returns the condition and action instructions that the rule would execute.
   * 
   * @return the rule flow.
   */
  @Description( "The rule conditions and actions flow." )
  List<Instruction> getFlow();

  /**
   * Returns the indication if the rule can be updated or removed.
   * 
   * @return the rule modifiable state.
   */
  @Getter( "modifiable" )
  @Description( "Defines if the rule can be updated or removed." )
  boolean isModifiable();
  
  /**
   * Returns the current rule status.
   * 
   * @return the current rule status.
   */
  @Description( "The current status of the rule." )
  RuleStatus getStatus();
  
}
