/*
 * Bridges one configured KNX group address and a set of functional items in both directions. Item
 * property changes go through processFunctionalItemChange and setDptValue, which store the value
 * in the shared KNXDatapoint and send a group write frame through the DataLink. Bus frames go
 * through processDatapointChange, which decodes the frame into the same datapoint and pushes its
 * value to each item through setFiPropertyValue. Both paths lock on the datapoint, so neither path
 * reads its DPT buffer while the other writes it. Unless an event is the first, a value equal to
 * the current one is only logged and not forwarded.
 */
package com.welvera.knxbridge.processor;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericProcessor implements Processor {

  /**
   * The logger is bound to GenericProcessor even in subclasses; processorName carries the runtime
   * class name into every message instead.
   */
  protected final Logger logger = LoggerFactory.getLogger(GenericProcessor.class);

  protected final KNXBridgeConfiguration configuration;

  protected final DataLink knxDriver;

  /**
   * Taken from the configuration at construction. It holds the last value seen in either direction
   * and is the lock for both paths.
   */
  protected final KNXDatapoint datapoint;

  protected final FunctionalItemAdminSpi functionalItemAdminSpi;

  private final String processorName;

  public GenericProcessor(KNXBridgeConfiguration configuration, DataLink knxDriver,
      FunctionalItemAdminSpi functionalItemAdminSpi) {
    super();
    this.configuration = configuration;
    this.datapoint = configuration.getKnxDatapoint();
    this.knxDriver = knxDriver;
    this.functionalItemAdminSpi = functionalItemAdminSpi;
    this.processorName = getClass().getName();
  }

  @Override
  public boolean skipNewEventsInShortPeriod() {
    // Returns true by default; a subclass overrides this to opt out of skipping events that follow
    // closely on the first.
    return Boolean.TRUE;
  }

  @Override
  public void processFunctionalItemChange(FunctionalItem functionalItem,
      Object functionalItemPropertyValue, boolean firstEvent) {
    logDetectedFiPropertyChange(functionalItem, functionalItemPropertyValue);
    // Do not allow concurrent execution for the same KNXDatapoint
    synchronized (datapoint) {
      Object dptNewValue = functionalItemPropertyValue;
      try {
        setDptValue(dptNewValue, firstEvent);
      } catch (Throwable e) {
        logDptValueException(configuration.getKnxGroupAddressString(), datapoint.getType(), e);
      }
    }
  }

  protected void setDptValue(Object fiPropertyValue, boolean firstEvent) {
    L_Data_cEMI writeFrame;
    try {
      // Compares the datapoint's display value, not its raw value, with the item's value. On the
      // first event the check is bypassed, so the bus receives the initial state even when it
      // matches.
      if ((!firstEvent) && areEqual(datapoint.getValue(), fiPropertyValue)) {
        // Value unchanged: nothing is sent to the KNX bus
        logKNXNothingToChange(configuration.getKnxGroupAddressString(), datapoint.getType(),
            fiPropertyValue);
      } else {
        // setValue scales numbers into the raw range before storing them in the DPT, so the PDU
        // read below reflects the converted value.
        datapoint.setValue(fiPropertyValue);
        logChangingDptValue(configuration.getKnxGroupAddressString(), datapoint.getType(),
            fiPropertyValue, datapoint.getValue());
        // Values of at most 6 bits fit in the first PDU byte and go out in the short form; longer
        // types send the whole PDU array.
        if (datapoint.getDpt().getPDUBitsLength() > 6) {
          writeFrame = MulticastService.A_GroupValue_Write(configuration.getKnxGroupAddress(), 1,
              datapoint.getDpt().getPDU(), false);
        } else {
          writeFrame = MulticastService.A_GroupValue_Write(configuration.getKnxGroupAddress(), 1,
              datapoint.getDpt().getPDU()[0], false);
        }
        // Sending may block. If it is interrupted or fails with an I/O error, the datapoint keeps
        // the new value even though no frame went out.
        knxDriver.dataRequest(writeFrame);
      }
    } catch (DPTException e) {
      // Conversion errors from setValue or getPDU are logged as value errors, apart from send
      // errors.
      logDptValueException(configuration.getKnxGroupAddressString(), datapoint.getType(), e);
    } catch (InterruptedException e) {
      logDptChangeException(configuration.getKnxGroupAddressString(), datapoint.getType(), e);
    } catch (IOException e) {
      logDptChangeException(configuration.getKnxGroupAddressString(), datapoint.getType(), e);
    }
  }


  @Override
  public void processDatapointChange(L_Data_cEMI cemiFrame,
      Collection<FunctionalItem> functionalItemCollection, boolean firstEvent) {
    logDetectedKNXDatapointChange(configuration.getKnxGroupAddressString(), cemiFrame);
    String functionalItemProperty = configuration.getFunctionalItemProperty();
    // Do not allow concurrent execution for the same KNXDatapoint
    synchronized (datapoint) {
      Object datapointValue;
      try {
        // Frames longer than one byte carry the value in the long data field. A one-byte frame
        // carries it in the short data, which is masked to its low 8 bits and wrapped in a
        // one-byte PDU.
        if (cemiFrame.getFrameLength() > 1) {
          datapoint.getDpt().setPDU(cemiFrame.getDataLong());
        } else {
          datapoint.getDpt().setPDU(new byte[] {(byte) (cemiFrame.getDataShort() & 0xFF)});

        }
        datapointValue = datapoint.getValue();
      } catch (DPTException dpte) {
        // A frame that cannot be decoded ends processing before any item is touched.
        logDptChangeException(configuration.getKnxGroupAddressString(), datapoint.getType(), dpte);
        return;
      }
      // Each item is updated in its own try block, so one failing item does not stop the rest.
      for (FunctionalItem functionalItem : functionalItemCollection) {
        try {
          setFiPropertyValue(datapointValue, functionalItem, functionalItemProperty, firstEvent);
        } catch (Throwable exception) {
          logFiPropertyChangeException(functionalItem, functionalItemProperty, datapointValue,
              exception);
        }
      }
    }
  }

  protected void setFiPropertyValue(Object dptValue, FunctionalItem functionalItem,
      String functionalItemProperty, boolean firstEvent) throws IOException {
    // processDatapointChange passes the configured property name, which is also the name used for
    // the write below.
    String propertyName = configuration.getFunctionalItemProperty();
    // May be null when neither the item nor its class provides metadata; it is passed to the
    // converter as is.
    PropertyMetadata metadata = getPropertyMetadata(functionalItem, functionalItemProperty);
    try {
      Object currentPropertyValue =
          functionalItemAdminSpi.getInvoker().getProperty(functionalItem, functionalItemProperty);
      // Compares the current property with the unconverted datapoint value; on the first event the
      // write happens regardless.
      if ((!firstEvent) && areEqual(currentPropertyValue, dptValue)) {
        logFiNothingToChange(functionalItem, functionalItemProperty, dptValue);
      } else {
        // The converter uses the property metadata to turn the datapoint value into the property's
        // declared type.
        Object newPropertyValueConverted =
            functionalItemAdminSpi.getConverter().convertToPropertyType(metadata, dptValue);
        logChangingFiPropertyValue(functionalItem, functionalItemProperty, dptValue,
            newPropertyValueConverted);
        functionalItemAdminSpi.getInvoker().setProperty(functionalItem, propertyName,
            newPropertyValueConverted);
      }
    } catch (Throwable exception) {
      logFiPropertyChangeException(functionalItem, functionalItemProperty, dptValue, exception);
    }
  }

  /**
   * Gets the PropertyMetadata with the provided property name of the provided FunctionalItem.
   *
   * @param fi The FunctionalItem for which the PropertyMetadata is looked.
   * @param propertyName The name of the property.
   * @return PropertyMetadata complex object or null in case the different part's of the object
   *         branch does not contain such.
   */
  private PropertyMetadata getPropertyMetadata(FunctionalItem fi, String propertyName) {
    PropertyMetadata propertyMetadata = null;
    // Metadata on the item instance wins; otherwise the admin SPI is asked for the metadata
    // registered for the item's class.
    ItemMetadata itemMetadata = fi.getItemMetadata() != null ? fi.getItemMetadata()
        : functionalItemAdminSpi.getItemMetadata(fi.getClass());
    if (itemMetadata != null) {
      Map<String, PropertyMetadata> properties = itemMetadata.getProperties();
      if (properties != null) {
        propertyMetadata = properties.get(propertyName);
      }
    }
    return propertyMetadata;
  }

  protected boolean areEqual(Object currentValue, Object newValue) {
    // Null-safe: two nulls are equal, a null and a non-null value are not, and otherwise equals on
    // the current value decides.
    return (currentValue == null ? newValue == null : currentValue.equals(newValue));
  }

  /**
   * The log helpers are final, so every subclass logs in the same format, prefixed with its
   * runtime class name.
   */
  protected final void logDetectedKNXDatapointChange(String knxGroupAddressString,
      L_Data_cEMI cemiFrame) {
    logger.debug("[" + processorName + "]  Detected KNX Frame: [GroupAddress= "
        + knxGroupAddressString + ", frame= " + cemiFrame);
  }

  protected final void logChangingFiPropertyValue(FunctionalItem fi, String propertyName,
      Object dptValue, Object propertyValue) {
    logger.debug("[" + processorName
        + "]  Changing FunctionalItem propertyValue from received dptValue= " + dptValue
        + " => [FunctionalItem= " + fi.getUID() + " ,propertyName= " + propertyName
        + " ,propertyValue= " + propertyValue);
  }

  protected final void logFiNothingToChange(FunctionalItem fi, String propertyName,
      Object propertyValue) {
    logger.debug("[" + processorName
        + "]  Nothing to change as current FunctionalItem propertyValue is equal to target value: [FunctionalItem= "
        + fi.getUID() + " ,propertyName= " + propertyName + " ,propertyValue= " + propertyValue);
  }

  protected final void logFiPropertyChangeException(FunctionalItem fi, String propertyName,
      Object propertyValue, Throwable ex) {
    logger.error("[" + processorName
        + "]  Exception occurred while changing FunctionalItem's propertyValue: [FunctionalItem= "
        + fi.getUID() + " ,propertyName= " + propertyName + " ,propertyValue= " + propertyValue
        + " ,exception= " + ex);
  }

  protected final void logDetectedFiPropertyChange(FunctionalItem functionalItem,
      Object fiPropertyValue) {
    logger.debug("[" + processorName
        + "]  Detected FunctionalItem's propertyValue change: [FunctionalItem= "
        + functionalItem.getUID() + ", propertyValue= " + fiPropertyValue);
  }

  protected final void logChangingDptValue(String knxGroupAddress, DatapointType datapointType,
      Object fiValue, Object dptValue) {
    logger.debug("[" + processorName + "]  Changing KNX value from received fiValue= " + fiValue
        + " => [GroupAddress= " + knxGroupAddress + " , datapointType= " + datapointType
        + " , dptValue= " + dptValue);
  }

  protected final void logKNXNothingToChange(String knxGroupAddress, DatapointType datapointType,
      Object dptValue) {
    logger.debug("[" + processorName
        + "] Nothing to change as current GroupAddress's datapointValue is equal to target value: [GroupAddress= "
        + knxGroupAddress + " , datapointType= " + datapointType + " ,propertyValue= " + dptValue);
  }

  /**
   * Used for value conversion failures and for any Throwable caught in
   * processFunctionalItemChange.
   */
  protected final void logDptValueException(String knxGroupAddress, DatapointType datapointType,
      Throwable ex) {
    logger.error("[" + processorName
        + "]  Could not modify KNXDatapoint: [GroupAddress= " + knxGroupAddress
        + " ,datapointType= " + datapointType + " ,ex= " + ex + "]");
  }

  /**
   * Used for send failures and also for frame decoding failures in processDatapointChange.
   */
  protected final void logDptChangeException(String knxGroupAddress, DatapointType datapointType,
      Throwable ex) {
    logger.error("[" + processorName
        + "]  Exception occurred while KNX Driver sending frame: [GroupAddress= " + knxGroupAddress
        + " ,datapointType= " + datapointType + " ,ex= " + ex + "]");
  }

}
