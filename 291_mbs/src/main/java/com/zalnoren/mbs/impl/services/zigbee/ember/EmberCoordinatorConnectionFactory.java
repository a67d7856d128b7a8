package com.zalnoren.mbs.impl.services.zigbee.ember;

import com.zalnoren.mbs.impl.services.zigbee.ember.spi.EmberCoordinatorConnectionSPI;
import com.zalnoren.mbs.impl.services.zigbee.ember.uart.EmberCoordinatorConnectionUART;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionAccess;
import com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory;
import com.zalnoren.mbs.services.zigbee.driver.ZigBeeEventsDispatcher;
import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;

/**
 * Implementation of the {@link com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory}
 * interface used to create communication instances for communicating with ZigBee coordinators.
 * This implementation creates communication instances with the Ember protocol.
 *
 */
public class EmberCoordinatorConnectionFactory implements CoordinatorConnectionFactory {

  /**
   * The <code>BundleContext</code> where the connection factory is running.
   */
  private final BundleContext bc;

  /**
   * The logging service that helps log messages of the communication of the ZigBee coordinator.
   */
  private final Log log;

  /**
   * The special dispatcher which is used for sending events from the ZigBee driver.
   */
  private final ZigBeeEventsDispatcher driverEventsDispatcher;

  /**
   * The specialized tracker that helps to track available services
   * of the platform.
   */
  private final BasicTracker sTracker;
  
  /**
   * The manager that is used for management of the different coordinators 
   * connections.
   */
  private EmberCoordinatorConnectionManager ccMan;
  
  /**
   * Creates a new instance of this class.
   * 
   * @param bc the <code>BundleContext</code> where the factory is running.
   * @param log the logging service that helps log messages of the new communication
   *            instance.
   * @param driverEventsDispatcher the special dispatcher which is used for sending
   *                               events from the ZigBee driver.
   * @param sTracker the specialized tracker that helps to track available services
   *                 of the platform.
   */
  public EmberCoordinatorConnectionFactory(final BundleContext bc, final Log log,
      final ZigBeeEventsDispatcher driverEventsDispatcher,
      final BasicTracker sTracker) {

    // The factory only stores these references; they are handed unchanged to every connection it
    // creates, so one factory serves all coordinators of the bundle.
    this.bc = bc;
    this.log = log;
    this.driverEventsDispatcher = driverEventsDispatcher;
    this.sTracker = sTracker;
  }

  /**
   * Set the {@link EmberCoordinatorConnectionManager} object that is used as a manager
   * for the communication instances that are created from this object.
   * 
   * @param ccMan the {@link EmberCoordinatorConnectionManager} object that is used as a manager
   *              for the communication instances that are created from this object.
   */
  public void setManager(final EmberCoordinatorConnectionManager ccMan) {
    // The manager is set after construction because the manager itself takes this factory in its
    // constructor; until this is called, connections are created with a null manager.
    this.ccMan = ccMan;
  }

  /**
   * Creates an coordinator communication instance using the Ember protocol, over SPI if the
   * "useSPI" property is set to true and over UART otherwise.
   *
   * @param properties the properties of the connection. They are used for configuring the underlaying
   *                   connection and for passing extra informations to the coordinator communication
   *                   instance.
   *
   * @return the created ZigBee coordinator connection instance.
   *
   * @throws ZigBeeException when can't create an communication instance with the coordinator.
   *
   * @see com.zalnoren.mbs.services.zigbee.driver.CoordinatorConnectionFactory#createCoordinatorConnection(java.util.Dictionary)
   *
   */
  public CoordinatorConnectionAccess createCoordinatorConnection(final Dictionary properties)
                                                                          throws ZigBeeException {

    // checking if the connection with the coordinator will be by using the SPI interface
    Boolean useSPI = (Boolean) properties.get("useSPI");          
    // A missing "useSPI" entry or any value other than Boolean.TRUE selects UART, so UART is the
    // default transport; a non-Boolean value fails with ClassCastException on the cast above.
    if (useSPI != null && useSPI.booleanValue()) {
      
      // Both transports receive the same arguments and the same name, so the only difference
      // between them is the physical link.
      return new EmberCoordinatorConnectionSPI(properties, bc, log, sTracker, ccMan,
                                               driverEventsDispatcher, "ZigBee Ember");

    } else {

      return new EmberCoordinatorConnectionUART(properties, bc, log, sTracker, ccMan,
                                                driverEventsDispatcher, "ZigBee Ember");
    }
  }
}
