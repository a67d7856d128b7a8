/*
 * An OSGi declarative-services component that gathers three injected services through its
 * reference setters and, on activation, builds a HistoryCommands from them plus the bundle context
 * and registers it. On deactivation it closes that same instance.
 */
package com.zalnoren.mbs.impl.services.history.commands;

import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationAdmin;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * Component, registering the history admin commands.
 *
 */

@Component
public final class HistoryCommandsComponent
{
  private HistoryAdmin historyAdmin;
  private HistoryCommands historyCommands;
  private HistoryConfigurationAdmin historyConfigurationAdmin;
  private FunctionalItemHelper fiHelper;

  @Reference
  public void setHistoryAdmin(HistoryAdmin historyAdmin)
  {
    this.historyAdmin = historyAdmin;
  }
  @Reference
  public void setHistoryConfigurationAdmin(HistoryConfigurationAdmin historyConfigurationAdmin)
  {
    this.historyConfigurationAdmin = historyConfigurationAdmin;
  }
  
  @Reference
  public void setFunctionalItemHelper(FunctionalItemHelper fiHelper)
  {
    this.fiHelper = fiHelper;
  }

  @Activate
  public void activate(final BundleContext bc)
  {
    // Declarative services binds the references before it calls activate, so all three fields are
    // set here.
    historyCommands = new HistoryCommands(bc, historyAdmin, historyConfigurationAdmin, fiHelper);
    historyCommands.register();
  }

  @Deactivate
  public void deactivate()
  {
    // Uses the instance stored by activate; deactivate follows only a completed activation.
    historyCommands.close();
  }
}
