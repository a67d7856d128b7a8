package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This interface defines configuration for a configurable device class.
 * </p>
 * <p>
 * The {@link #UNSUPPORTED_ATTRIBUTE UNSUPPORTED_ATTRIBUTE} and {@link
 * #DISABLE_REPORTING DISABLE_REPORTING} constants are necessary because it is
 * not possible to specify in the ConfigureReportingRecord in the device class
 * XML metadata that the record should be marked for disabling of attribute
 * reporting or the record should be ignored for certain attribute.
 * </p>
 * <p>
 * Configuration example:
 * </p>
 * 
 * <pre>
 * &lt;ConfigureReportingRecords DeviceClassOrder=Disable|1,2&gt;
 *  &lt;ConfigureReportingRecord order=1 endpoint=10 clusterId=1 attributeId=*?(UnsupportedAttribute|disableReporting|ignoreReporting)
 *       isManufacturerSpecific=true minReportingInterval=1 maxReportingInterval=5 reportableChange=5? priority=1?&gt;
 *  &lt;/ConfigureReportingRecord&gt;
 *  &lt;!-- ConfigureReportingRecord entries go here --&gt;
 * &lt;/ConfigureReportingRecords&gt;
 * </pre>
 * <p>
 * The values marked with *? are optional. If not set the default ones from the
 * ReportingConfiguration will be used.
 * If the set is marked as "Disable" then the other attributes should be set as in example.
 * Whenever a new record is configured, the device class that has the biggest priority value
 * is configured. If the next record configures reporting for the same
 * attribute, then the record is ignored for this attribute. If there are two
 * records with same priorities for the same attribute, but different reporting
 * parameters, there is no guarantee which configuration will win.
 * </p>
 * 
 */
@ProviderType
public interface DeviceClassConfiguration {

  /**
   * Constant describing the order of set of ConfigureReportingRecords that need to be configured.
   * This constant should be set to a set that disables the reports.
   */
  public static final String DEVICE_CLASS_DISABLED            = "Disable";

  /**
   * This is the property name for order of the configuration record set within the configuration.
   */
  public static final String DEVICE_CLASS_ORDER               = "DeviceClassOrder";

  /**
   * Constant defining that configuration should be ignored for this attribute.
   */
  public static final String UNSUPPORTED_ATTRIBUTE            = "UnsupportedAttribute";

  /**
   * Constant naming the configure reporting configuration.
   */
  public static final String CONFIGURE_REPORTING              = "ConfigureReporting";

  /**
   * Constant defining that reporting should be disabled for this attribute.
   */
  public static final String DISABLE_REPORTING                = "disableReporting";

  /**
   * Constant defining that this attribute should not be used in filtering, using the attribute reporting configuration.
   */
  public static final String IGNORE_REPORTING                 = "ignoreReporting";

  /**
   * The name of the property which defines the order of a record within the configuration.
   */
  public static final String ORDER                            = "order";
  
  /**
   * Constant defining that the configuration is for a specific endpoint.
   */
  public static final String ENDPOINT                         = "endpoint";

  /**
   * Constant defining that the configuration is for a specific server cluster.
   */
  public static final String CLUSTER_ID                       = "clusterId";

  /**
   * Constant defines the attribute id.
   */
  public static final String ATTRIBUTE_ID                     = "attributeId";

  /**
   * Constant defines that this attribute is manufacturer specific.
   */
  public static final String IS_MANUFACTURER_SPECIFIC         = "isManufacturerSpecific";

  /**
   * Constant defines the minimum reporting interval of the attribute.
   */
  public static final String MIN_REPORTING_INTERVAL           = "minReportingInterval";

  /**
   * Constant defines the maximum reporting interval for this attribute reporting.
   * If no change in the attribute is detected within this time, a report will be sent up to controller.
   */
  public static final String MAX_REPORTING_INTERVAL           = "maxReportingInterval";

  /**
   * This value defines what change will lead to controller notification.  
   */
  public static final String REPORTABLE_CHANGE                = "reportableChange";

  /**
   * Constant defines the priority of this device class, compared to other device classes that have reporting commands
   * for this commands.
   */
  public static final String PRIORITY                         = "priority";

  /**
   * The name of the configuration.
   * 
   * @return The name.
   */
  public String getName();

  /**
   * The properties defining this configuration.
   * 
   * @return A Map containing the properties.
   */
  public Map getProperties();
}
