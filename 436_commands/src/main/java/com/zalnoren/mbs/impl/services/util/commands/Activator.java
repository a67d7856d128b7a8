package com.zalnoren.mbs.impl.services.util.commands;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the Resource Provider Service commands ("rp") at the console while the bundle runs.
 */
public class Activator implements BundleActivator {

  private ResourceProviderCommands commands;

  public void start(BundleContext context) throws Exception {
    commands = new ResourceProviderCommands(context);
    commands.register();
  }

  public void stop(BundleContext context) throws Exception {
    commands.close();
  }
}
