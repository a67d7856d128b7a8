/*
 * Provider-side entry point: reports the tenant and gateway ids, lists thing ids and fetches one
 * Thing, sends exec requests, and adds or removes EventListener and ExecListener callbacks.
 */
package com.zalnoren.mbs.services.things.agent;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Entry point / administration interface for the MBS Things service.
 *
 */
@ProviderType
public interface ThingAdmin {
  
  String tenantId();
  
  String gatewayId();
  
  List<String> things();
  Thing thing(String thingId);
  
  void exec(String thingId, String featureId, String action, String subject, String recipient, Object[] value);
  
  void addEventListener(EventListener listener);
  void removeEventListener(EventListener listener);
  
  void addExecListener(ExecListener listener);
  void removeExecListener(ExecListener listener);
  
}
