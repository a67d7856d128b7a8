package com.zalnoren.mbs.impl.services.util.systemtime;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

/**
 * Configuration for the system time service operations.
 * This configuration is used by the commands executing such as {@code date},
 * {@code hwclock} are used to implement the
 * {@link com.zalnoren.mbs.services.systemtime.SystemTimeAdmin service}.
 * The command locations and switches can be configured here, although
 * the Windows implementation ignores them.
 * Notice however that we have dedicated implementation for Windows where it doesn't make
 * sense to talk about HW clock.
 *
 */
@Meta.OCD(name = "Configuration for the System Time Admin service and the time change detector.")
public interface TimeConfiguration extends ManagedService {

	/**
	 * A period of 0 makes the detector loop without sleeping.
	 */
	@Meta.AD(deflt = "1000", min = "0", required = false, description = "This property specifies the period in milliseconds, to poll for time changes.")
	public int timeChangeCheckPeriod();
	
    /**
     * The DST check adds the poll period to this tolerance before comparing.
     */
    @Meta.AD(deflt = "5000", min = "0", required = false, description = "This property identifies the time tolerance (in milliseconds). Here is the used formula to better understand the tolerance: Change Detected = ABS(newTime - (oldTime + sleep)) > tolerance")
    public int timeChangeTolerance();
   
    // Only a single set of parameters; the Windows implementation ignores it.
    @Meta.AD(deflt = "/bin/date\\|-s\\|%yyyy-MM-dd HH:mm:ss", required = false, description = "This property specifies the location and parameters of the linux 'date' command. If any element of the command-line starts with the '%' symbol, it will be removed and the content will be interpreted as SimpleDateFormat syntax.")
    public String[] linuxDateSyntax();
    
    /**
     * Elements are separated by '|' in the default; the backslash escapes it in the annotation
     * string.
     */
    @Meta.AD(deflt = "/sbin/hwclock\\|--hctosys", required = false, description = "This property specifies the location and parameters of the linux 'hwclock' command. If any element of the command-line starts with the '%' symbol, it will be removed and the content will be interpreted as SimpleDateFormat syntax.")
    public String[] linuxHwclockSyntax();
}
