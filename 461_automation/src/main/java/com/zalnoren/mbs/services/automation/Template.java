package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Template as seen by API users; implemented by the provider, not by clients.
 */
@ProviderType
@Version( "1.0.0" )
public interface Template {

  /**
   * Returns the unique identifier of the template.
   * 
   * @return the uid of the template.
   */
  @Getter( "uid" )
  @Regex( "[a-zA-Z0-9._-]+" )
  @Description( "The template unique identifier." )
  String getUID();
  
  /**
   * Returns the template name.
   * 
   * @return the template name or {@code null} if not set.
   */
  @Description( "The template short human-readable name." )
  String getName();
  
  /**
   * Returns the template description.
   * 
   * @return the template description or {@code null} if not set.
   */
  @Description( "The detailed human-readable description of the template." )
  String getDescription();
  
  /**
   * Returns the tags set by the template.
   * 
   * @return the set of tags set by the template.
   */
  @Description( "The template tags." )
  Set<String> getTags();
  
  /**
   * Returns the metadata of the template variables.
   * 
   * @return the template variables.
   */
  @Description( "The template variables metadata." )
  List<ParameterMetadata> getVariables();
  
  /**
   * Returns the template triggers.
   * 
   * @return the set of triggers that will activate a rule based on the template.
   */
  @Description( "The template triggers." )
  Set<Instruction> getTriggers();
  
  /**
   * Returns the condition and action instructions that a rule based on the template would execute.
   * 
   * @return the template flow.
   */
  @Description( "The template conditions and actions flow." )
  List<Instruction> getFlow();
  
  /**
   * Defines if the template can be updated or removed.
   * 
   * @return {@code true} if the template is modifiable.
   */
  @Description( "Defines if the template can be updated or removed." )
  @Getter( "modifiable" )
  boolean isModifiable();
  
}
