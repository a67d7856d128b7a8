/*
 * Bundle lifecycle entry point that sets up logging, then waits for a functional item admin SPI
 * service. When one appears, addingService starts tracking systems of units with a
 * SystemOfUnitsTracker, registers a whiteboard servlet that serves the bundle's web resources, and
 * registers UI editor modules for units and quantities. removedService tears these down in the
 * reverse order. The static error method lets other classes in this package log through the
 * bundle's Log, or to System.err when no Log exists yet.
 */
package com.zalnoren.mbs.impl.services.units.web.items;

import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.web.items.BaseUIEditorComponent;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.Servlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * {@link BundleActivator} implementation.
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer<FunctionalItemAdminSpi, FunctionalItemAdminSpi> {
    
    private static final String ALIAS = "/units/web";
    private static final String RESOURCES_NAME = "/res";

    private static final String PROP_DEBUG_ON = "mbs.units.fim.web.log.debug";
    private static final String PROP_CONSOLE_ON = "mbs.units.fim.web.log.console";
    
    /**
     * Static so that error can be called without an Activator instance; it is null until start
     * runs.
     */
    private static Log log;
    private static boolean isLogConsoleOn;

    private BundleContext bc;
    private ServiceTracker<FunctionalItemAdminSpi, FunctionalItemAdminSpi> adminSpiTracker;

    private SystemOfUnitsTracker systemOfUnitsTracker;
    private ServiceRegistration<Servlet> resourceReg;

    private BaseUIEditorComponent unitTypeEditorModule;
    private BaseUIEditorComponent quantityTypeEditorModule;
    
    public void start(BundleContext bc) {
        this.bc = bc;
        // setup logging support
        log = new Log(bc, false);
        final boolean isDebugOn = PropertyUtils.getBoolean(bc, PROP_DEBUG_ON);
        final String isLogConsoleOnProp = PropertyUtils.getProperty(bc, PROP_CONSOLE_ON);
        // Console output is on when the property is absent or reads true in any letter case, and
        // off for any other value.
        isLogConsoleOn = (null == isLogConsoleOnProp || Boolean.valueOf(isLogConsoleOnProp).booleanValue());
        // 4 is the debug log level
        log.setLogLevel(isDebugOn ? 4 : Log.DEFAULT_LOG_LEVEL);
        
        // start tracking for registered functional item admin SPI 
        adminSpiTracker = new ServiceTracker<>(bc, FunctionalItemAdminSpi.class, this);
        // From here on addingService may run for each admin SPI already registered or registered
        // later, so bc must already be set above.
        adminSpiTracker.open();
    }

    public void stop(BundleContext bc) {
        // stop tracking for registered functional item admin SPI
        adminSpiTracker.close();
        
        // cleanup
        log.close();
    }

    // --------------------- ServiceTrackerCustomizer implementation --------------------------
    
    @Override
    public FunctionalItemAdminSpi addingService(ServiceReference<FunctionalItemAdminSpi> reference) {
        final FunctionalItemAdminSpi adminSpi = bc.getService(reference);
        if (null != adminSpi) {
            // track the systems of units and register the info provider functional item
            systemOfUnitsTracker = new SystemOfUnitsTracker();
            systemOfUnitsTracker.register(bc, adminSpi);
            
            // register the resource service
            Dictionary<String, String> resourceProps = new Hashtable<>(4, 1.0f);
            resourceProps.put("resources.alias", ALIAS);
            resourceProps.put("resources.name", RESOURCES_NAME);
            resourceProps.put("osgi.http.whiteboard.resource.pattern", ALIAS + "/*");
            resourceProps.put("osgi.http.whiteboard.resource.prefix", RESOURCES_NAME);
            resourceReg = bc.registerService(Servlet.class, new ResourceService(), resourceProps);
            
            // register the edition module for UI editor unit functional item type
            unitTypeEditorModule = new BaseUIEditorComponent("units:web:editor:unit", Collections.singleton(Unit.class.getName()), "/units/web/ui-unit/ui-extension.js", 0);
            unitTypeEditorModule.register(bc, adminSpi);
            
            // register the edition module for UI editor quantity functional item type
            quantityTypeEditorModule = new BaseUIEditorComponent("units:web:editor:quantity", Collections.singleton('+' + Quantity.class.getName()), 
                                                                 "/units/web/ui-quantity/ui-extension.js", 0);
            quantityTypeEditorModule.register(bc, adminSpi);
        }
        
        // Returning null for a missing service tells the tracker not to track this reference, so
        // removedService never runs for it.
        return adminSpi;
    }
    
    @Override
    public void modifiedService(ServiceReference<FunctionalItemAdminSpi> reference, FunctionalItemAdminSpi service) {
        // this is not expected
    }

    @Override
    public void removedService(ServiceReference<FunctionalItemAdminSpi> reference, FunctionalItemAdminSpi service) {
        // Unregistration runs in the reverse order of registration in addingService, ending with
        // the units tracker and then releasing the admin SPI obtained with getService.
        quantityTypeEditorModule.unregister();
        unitTypeEditorModule.unregister();
       
        if (resourceReg != null) {
            resourceReg.unregister();
        }
        systemOfUnitsTracker.unregister();
        
        bc.ungetService(reference);
    }
    
    // ----------------------------------------------------------------------------------------

    
    // --------------------------------- Log util methods ------------------------------------

    public static void error(final String message, final Throwable cause) {
        // Reading the static field once keeps the null check and the call on the same instance.
        final Log logLocal = log;
        if (null != logLocal) {
            logLocal.error(message, cause);
        } else if (isLogConsoleOn) {
            printMessage(" [ERROR] " + message, cause, System.err);
        }
    }

    /**
     * Prints the message and the optional cause to the given stream.
     *
     * @param message
     * @param cause
     * @param out
     */
    private static void printMessage(final String message, final Throwable cause, final PrintStream out) {
        // When there is no cause the message is printed without a line break; with a cause, the
        // stack trace follows on a new line.
        out.print(message);
        if (null != cause) {
            out.println();
            cause.printStackTrace(out);
        }
        out.flush();
    }
    // ---------------------------------------------------------------------------------------
    
}
