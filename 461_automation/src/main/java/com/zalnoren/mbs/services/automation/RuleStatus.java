package com.zalnoren.mbs.services.automation;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Status reported by the engine; implemented by the provider, not by clients.
 */
@ProviderType
@Version( "1.0.0" )
public interface RuleStatus {
  
  /**
   * The list of rule status states.
   */
  enum State {
    /**
     * The order of the constants matters to anything using ordinal() or compareTo().
     */
    UNRESOLVED, RESOLVED, ACTIVE, DISABLED, REMOVED
  }
  
  /**
   * Returns the current status state.
   * 
   * @return the current status state.
   */
  @Description( "The status state." )
  State getState();
  
  /**
   * Returns a human-readable description of the current status.
   * 
   * @return the current status description.
   */
  @Description( "The reason for the status." )
  String getDescription();
  
}
