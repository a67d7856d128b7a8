/*
 * Declares the four settings used by the time change detector and the admin service, with metatype
 * defaults and limits. It extends ManagedService, so one object both receives configuration
 * updates and acts as the typed accessor.
 */
package com.zalnoren.mbs.impl.services.systemtime;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

/**
 * Meta-data of the System Time Admin configuration.
 */
@Meta.OCD(name="Configuration for the System Time Admin service and the time change detector.")
public interface TimeConfiguration extends ManagedService {
  
  @Meta.AD(min= "0", deflt = "1000", required = false, description = "This property specifies "
      + "the period in milliseconds, to poll for time changes.")
  int timeChangeCheckPeriod();

  /**
   * Example: with a sleep of 1000, a clock 300 ms late is ignored, but a jump of 6000 is reported.
   */
  @Meta.AD(min= "0", deflt = "5000", required = false, description = "This property identifies the "
      + "time tolerance (in milliseconds). Here is the used formula to better understand the "
      + "tolerance: Change Detected = ABS(newTime - (oldTime + sleep)) > tolerance")
  int timeChangeTolerance();

  /**
   * Only elements starting with '%' are rewritten, into the target time formatted with the rest of
   * the element.
   */
  @Meta.AD(deflt = "/bin/date\\|-s\\|%yyyy-MM-dd HH:mm:ss", required = false, description = "This "
      + "property specifies the location and parameters of the linux 'date' command. If any "
      + "element of the command-line starts with the '%' symbol, it will be removed and the "
      + "content will be interpreted as SimpleDateFormat syntax.")
  String[] linuxDateSyntax();

  /**
   * This default has no '%' element, so the time passed to exec leaves it unchanged.
   */
  @Meta.AD(deflt = "/sbin/hwclock\\|--hctosys", required = false, description = "This property "
      + "specifies the location and parameters of the linux 'hwclock' command. If any element "
      + "of the command-line starts with the '%' symbol, it will be removed and the content "
      + "will be interpreted as SimpleDateFormat syntax.")
  String[] linuxHwclockSyntax();
}
