package com.zalnoren.mbs.services.things.agent;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A feature action execution listener.
 *
 */
@ConsumerType
public interface ExecListener {

  /**
   * Message execution has been successfully processed.
   * 
   * @param thingId
   * @param featureId
   * @param action
   * @param subject
   * @param result
   * @param timestamp
   */
  void execResult(String thingId, String featureId, String action, String subject, Object result, long timestamp);
  
  /**
   * Message execution has failed.
   *
   * @param thingId
   * @param featureId
   * @param action
   * @param subject
   * @param error
   * @param timestamp
   */
  void execFailed(String thingId, String featureId, String action, String subject, Throwable error, long timestamp);
  
}
