package com.zalnoren.mbs.impl.services.units.fim;

import com.zalnoren.mbs.services.fim.TypeFactory;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Provides the implementation of the FIM related services -
 * unit and quantity factories. The quantity factory registration depends
 * on the {@link TypeFactory number factory} availability.
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer<TypeFactory<Number>, ServiceReference<TypeFactory<Number>>> {
  /** Property controlling the debug level of the logging. Bundle property. */
  private static final String PROP_DEBUG_ON = "mbs.units.fim.log.debug";

  /** Property controlling if to print the logs into the framework console. */
  private static final String PROP_CONSOLE_ON = "mbs.units.fim.log.console";

  /** Handle to framework internal Log class. */
  private static Log log;

  /**
   * Controls if to print the log messages in the framework console when no log service is accessible.
   * No synchronization is needed as the same value should be written at all threads.
   */
  private static boolean isLogConsoleOn;

  /** Lock for synchronized blocks. */
  private final Object lock = new Object();

  /** Bundle context. */
  private BundleContext bc;

  /** Registration of the factory for units. */
  private ServiceRegistration<TypeFactory<Unit<?>>> unitFactoryReg;

  /** Registration of the factory for quantities. */
  private ServiceRegistration<TypeFactory<Quantity<?>>> quantityFactoryReg;

  /** Tracker used for tracking Number factory. */
  private ServiceTracker<TypeFactory<Number>, ServiceReference<TypeFactory<Number>>> numberFactoryTracker;

  /** Cached number of the number factories. Used for checking the need of quantity factory registration. */
  private int trackedNumberFactories;

  public void start(BundleContext bc) throws InvalidSyntaxException {
    this.bc = bc;
    log = new Log(bc, false);
    boolean isDebugOn = PropertyUtils.getBoolean(bc, PROP_DEBUG_ON);
    String isLogConsoleOnProp = PropertyUtils.getProperty(bc, PROP_CONSOLE_ON);
    // A missing console property counts as true, so console output is on by default; only an
    // explicit non-"true" value turns it off.
    isLogConsoleOn = isLogConsoleOnProp == null || Boolean.valueOf(isLogConsoleOnProp);
    log.setLogLevel(isDebugOn ? 4 // debug level
        : Log.DEFAULT_LOG_LEVEL);

    // Register the unit factory.
    TypeFactory<Unit<?>> factory = new UnitTypeFactory();
    @SuppressWarnings("rawtypes")
    Dictionary<String, Object> props = new Hashtable<>(2, 1f);
    props.put("uid", UnitTypeFactory.FACTORY_UID);
    props.put("supportedClasses", factory.getSupportedClasses());
    @SuppressWarnings("unchecked")
    Class<TypeFactory<Unit<?>>> unitFactoryRegClass = // NOSONAR
        (Class<TypeFactory<Unit<?>>>) (Class<?>) TypeFactory.class;
    unitFactoryReg = bc.registerService(unitFactoryRegClass, factory, props);

    // Start tracking Number factories.
    this.numberFactoryTracker = new ServiceTracker<>(bc, getNumberFactoryFilter(bc), this);
    // Opening the tracker may call addingService at once for factories already registered, so the
    // unit factory and the fields used there must be set up before this line.
    this.numberFactoryTracker.open();
  }

  /**
   * Closing the tracker first calls removedService for every tracked factory, which drops the
   * count to 0 and unregisters the quantity factory; the unit factory is unregistered explicitly
   * afterwards.
   */
  public void stop(BundleContext bc) {
    // Stop tracking Number factories.
    this.numberFactoryTracker.close();
    this.numberFactoryTracker = null;

    // Unregister the unit factory.
    unitFactoryReg.unregister();
    unitFactoryReg = null;

    // Clear resources.
    log.close();
    // Clearing the static log makes error() fall back to the console for messages reported after
    // the bundle stops.
    log = null;
  }

  @Override
  public ServiceReference<TypeFactory<Number>> addingService(ServiceReference<TypeFactory<Number>> reference) {
    // A Number factory was found registered. Register quantity factory if absent.
    synchronized (lock) {
      // The quantity factory is registered only on the first tracked Number factory; later ones
      // just raise the count, so at most one registration exists while any Number factory is
      // present.
      if (++trackedNumberFactories == 1) {
        TypeFactory<Quantity<?>> factory = new QuantityTypeFactory();
        @SuppressWarnings("rawtypes")
        Dictionary<String, Object> props = new Hashtable<>(2, 1f);
        props.put("uid", QuantityTypeFactory.FACTORY_UID);
        props.put("supportedClasses", factory.getSupportedClasses());
        @SuppressWarnings("unchecked")
        Class<TypeFactory<Quantity<?>>> quantityFactoryRegClass = // NOSONAR
            (Class<TypeFactory<Quantity<?>>>) (Class<?>) TypeFactory.class;
        quantityFactoryReg = bc.registerService(quantityFactoryRegClass, factory, props);
      }
    }
    // Returning the reference itself, never null, makes the tracker keep the service, so
    // removedService is called once for each added one.
    return reference;
  }

  @Override
  public void removedService(ServiceReference<TypeFactory<Number>> reference, ServiceReference<TypeFactory<Number>> trackedReference) {
    // A Number factory removed. Unregister the quantity factory if
    // no more Number factories are present.
    synchronized (lock) {
        // Unregisters only when the last tracked Number factory goes away, pairing with the single
        // registration made when the count reached 1.
        if (--trackedNumberFactories == 0) {
          quantityFactoryReg.unregister();
          quantityFactoryReg = null;
        }
    }
  }

  @Override
  public void modifiedService(ServiceReference<TypeFactory<Number>> reference, ServiceReference<TypeFactory<Number>> trackedReference) {
    // Nothing to do on property changes.
  }

  /**
   * Returns a filter for TypeFactory services with the supportedClasses property set to
   * the name of {@link Number}.
   */
  private static Filter getNumberFactoryFilter(BundleContext bc) throws InvalidSyntaxException {
    // Matches TypeFactory services whose supportedClasses equals the Number class name, for
    // example "(&(objectClass=<TypeFactory name>)(supportedClasses=java.lang.Number))".
    return bc.createFilter(new StringBuilder()
        .append("(&(objectClass=").append(TypeFactory.class.getName()).append(")(")
            .append("supportedClasses").append('=').append(Number.class.getName()).append("))")
        .toString());
  }

  /**
   * Helper method for logging error messages to Log or the framework console.
   *
   * @param message describes the error.
   * @param cause is the exception causing error or {@code null} if there is no exception.
   */
  public static void error(String message, Throwable cause) {
    // Reads the static field once, so a concurrent stop that nulls it cannot cause a null
    // dereference between the check and the call.
    Log logLocal = log; // check the log estate only once
    if (null != logLocal) {
      logLocal.error(message, cause);
    } else if (isLogConsoleOn) {
      printMessage(" [ERROR] " + message, cause, System.err);
    }
  }

  /**
   * Helper method for printing a message in the framework console.
   *
   * @param message is the message.
   * @param cause is the exception causing error or {@code null} if there is no exception.
   * @param out is the target stream for printing - e.g. {@link System#out} for standard output.
   */
  private static void printMessage(String message, Throwable cause, PrintStream out) {
    // With no cause the message is printed without a line terminator; a line break comes only
    // before a stack trace.
    out.print(message);
    out.flush();
    if (null == cause) {
      return;
    }
    out.println();
    cause.printStackTrace(out);
    out.flush();
  }
}
