/*
 * Tracker customizer that hands each obtained MetaTypeService to the file appender factory and
 * releases the service when the tracker drops it.
 */
package com.zalnoren.mbs.impl.services.log;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class MTSCustomizer implements ServiceTrackerCustomizer<MetaTypeService, MetaTypeService> {

  private BundleContext context;
  private FileLogAppenderFactory factory;

  MTSCustomizer(BundleContext context, FileLogAppenderFactory factory) {
    this.context = context;
    this.factory = factory;
  }

  /**
   * Returning null when getService fails tells the ServiceTracker not to track that reference.
   */
  public MetaTypeService addingService(ServiceReference<MetaTypeService> reference) {
    MetaTypeService mts = context.getService(reference);
    if (mts != null) {
      factory.setMTS(mts);
    }
    return mts;
  }

  public void modifiedService(ServiceReference<MetaTypeService> reference, MetaTypeService service) { /* NOP */ }

  public void removedService(ServiceReference<MetaTypeService> reference, MetaTypeService service) {
    context.ungetService(reference);
  }
}
