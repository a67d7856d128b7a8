package com.zalnoren.mbs.impl.services.peripheral.commands;

import com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.DriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DriverError;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

/**
 * This class implements PeripheralDescriptor management commands.
 */
public class PeripheralDescriptorCommands {
	
	/** User friendly column width constants */
	private static final int COLUMN_VENDOR_WIDTH = "Vendor".length() + 7;
	/**
	 * These widths are the header label length plus a gap, so each column is at least as wide as
	 * its heading.
	 */
	private static final int COLUMN_UID_WIDTH = 36;
	private static final int COLUMN_TYPE_WIDTH = "RequiredVersion".length() + 1;	
	private static final int COLUMN_RUNTIME_VERSION_WIDTH = "RuntimeVersion".length() + 1;
	private static final int COLUMN_REQ_VERSON_WIDTH = "RequiredVersion".length() + 2;
	
	/** The length of Desciptor UID Name */
    private static final int UID_LENGTH = "UID".length();
    
    /** The length of Desciptor Vendor Name */
    private static final int VENDOR_LENGTH = "Vendor".length();
    
    /** The length of Desciptor Type Name */
    private static final int TYPE_LENGTH = "Type".length();

    /** The length of Desciptor RequiredVersion Name */ 
    private static final int REQ_VERSION_LENGTH = "RequiredVersion".length();
    
    /** The length of Desciptor RuntimeVersion */
    private static final int RUNTIME_VERSION_LENGTH = "RuntimeVersion".length();

    /** The length of Desciptor MatchProperties Name */
    private static final int MATCH_PROPS_LENGTH = "MatchProperties".length();
    
    /** The length of Desciptor GenericProperties Name */
    private static final int GENERIC_PROPS_LENGTH = "GenericProperties".length();
    
    /** The length of Desciptor ConfigurationProperties Name */
    private static final int CONFIG_PROPS_LENGTH = "ConfigurationProperties".length();
    
    /** The length of Desciptor SpecificPropertyNames */
    private static final int SPEC_PROP_NAMES_LENGH = "SpecificPropertyNames".length();
    
    /** The length of Desciptor DriverInfo Name */
    private static final int DRIVER_LENGTH = "DriverInfo".length();
    
    /** The length of Desciptor DriverElementsInfo */
    private static final int DRIVER_ELEMENTS_LENGTH = "DriverElementsInfo".length();
    
	/** Peripheral Admin Service */
	private final PeripheralAdmin perAdmin;
	
	public PeripheralDescriptorCommands(final PeripheralAdmin perAdmin) {
		this.perAdmin = perAdmin;
	}
	
	/**
	 * Lists the UID and driver status of every peripheral descriptor whose
	 * UID contains the specified string. Disabled descriptors are marked
	 * with "(D)".
	 * 
	 * @param filterString - substring of peripheral
	 *        descriptor UID
	 * @param systemOut - stream
	 */
	void listDescrCommand(String filterString, PrintStream systemOut) {
		PeripheralDescriptor[] descriptors = this.perAdmin.getDescriptors();
		if ((null == descriptors) || (0 == descriptors.length)) {
			systemOut.println("No peripheral descriptors");
			return;
		}

		// Each matching row is rendered into this buffer, which is reset before each row and then
		// copied to systemOut.
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4 * 1024);
		PrintStream out = new PrintStream(byteArray, false);
		
		/* Print columns for the items that will be listed*/						
		printPeripheralDescritorShortInfo("Descriptor UID", "Status   " , systemOut);

		try {
			/* Print separation line */
			PCommandsUtils.printChars(systemOut, '-', PeripheralCommandsUtils.LINE_WIDTH, true);

			for (int i = 0; i < descriptors.length; i++) {
				// A null filter lists every descriptor; otherwise the UID must contain the filter
				// as a case-sensitive substring.
				if ((null == filterString) || (descriptors[i].getUID().indexOf(filterString) >= 0)) {
					byteArray.reset();
					// Three spaces in place of "(D)" keep the status column the same width for
					// enabled and disabled descriptors.
					final String enabled = perAdmin.isDescriptorEnabled(descriptors[i].getUID()) ? 
							"   " : "(D)"; 
					printPeripheralDescritorShortInfo(descriptors[i].getUID(), 
							getDriverInfoStatus(descriptors[i].getDriverInfo()) + enabled, out);
					// ByteArrayOutputStream.writeTo declares IOException, which is the only reason
					// for the try block around the loop.
					byteArray.writeTo(systemOut);
				}
			}

			/* Print separation line */
			PCommandsUtils.printChars(systemOut, '-', PeripheralCommandsUtils.LINE_WIDTH, true);
		} catch (IOException e) {
		}
	}

	/**
	 * Prints DriverElementInfo[] formating to the supplied <code>out</code>
	 * stream output
	 * 
	 * @param driverInfoElements DriverElementInfo[] that will be printed out
	 *        in the supplied <code>out</code> stream
	 * @param offset indicates left offset of driver information in list
	 */
	private static void printDriverElementsInfo(DriverElementInfo[] driverInfoElements,
			int offset, PrintStream out) {
	
		if (offset > 0) {
			PCommandsUtils.printSpaces(out, offset, 0);
		}
	    out.print("DriverElementsInfo"); 
	    if (driverInfoElements != null && driverInfoElements.length != 0) {
	    	out.println();
	    	int newOffset = offset + 2;
	    	PCommandsUtils.printSpaces(out, newOffset, 0);
	    	out.print("UID");
	    	// Header and row cells must use the same column width constants, or the columns will
	    	// not line up with their headings.
	    	PCommandsUtils.printSpaces(out, COLUMN_UID_WIDTH , UID_LENGTH);
	    	out.print("Vendor");
	    	PCommandsUtils.printSpaces(out, COLUMN_VENDOR_WIDTH, VENDOR_LENGTH);
	    	out.print("Type");
	    	PCommandsUtils.printSpaces(out, COLUMN_TYPE_WIDTH, TYPE_LENGTH);
	    	out.print("RequiredVersion");
	    	PCommandsUtils.printSpaces(out, COLUMN_REQ_VERSON_WIDTH, REQ_VERSION_LENGTH);
	    	out.print("RuntimeVersion");
	    	PCommandsUtils.printSpaces(out, COLUMN_RUNTIME_VERSION_WIDTH, RUNTIME_VERSION_LENGTH);
	    	out.println();
	    	PCommandsUtils.printSpaces(out, newOffset, 0);
	    	// The separator is shortened by the indentation so the line still ends at LINE_WIDTH.
	    	PCommandsUtils.printChars(out, '-', PeripheralCommandsUtils.LINE_WIDTH - newOffset, true);
	    	for (int i = 0; i < driverInfoElements.length; i++) {
	    		PCommandsUtils.printSpaces(out, newOffset, 0);
	    		String uid = driverInfoElements[i].getUID();
	    		// A null property prints only the value padded to the cell width, which makes each
	    		// call one table cell; only the last cell ends the line.
	    		PeripheralCommandsUtils.printPropertyInfo(null, uid, false, out, COLUMN_UID_WIDTH, 0);
	    		String vendor = driverInfoElements[i].getVendor();
	    		PeripheralCommandsUtils.printPropertyInfo(null, vendor, false, out, COLUMN_VENDOR_WIDTH, 0);
	    		String type = PeripheralCommandsUtils.getDriverElementType(driverInfoElements[i].getType());
	    		PeripheralCommandsUtils.printPropertyInfo(null, type, false, out, COLUMN_TYPE_WIDTH, 0);
	    		String reqVersion = driverInfoElements[i].getRequiredVersion();
	    		PeripheralCommandsUtils.printPropertyInfo(null, reqVersion, false, out, COLUMN_REQ_VERSON_WIDTH, 0);
	    		String runtimeVersion = driverInfoElements[i].getRuntimeVersion();
	    		PeripheralCommandsUtils.printPropertyInfo(null, runtimeVersion, true, out, COLUMN_RUNTIME_VERSION_WIDTH, 0);
	    	}
	    } else {
	    	// The "N/A" padding subtracts offset so that the value lands at the same column as
	    	// other top-level values.
	    	PCommandsUtils.printSpaces(out, PeripheralCommandsUtils.COLUMN_WIDTH - offset, DRIVER_ELEMENTS_LENGTH);
	    	out.println(PeripheralCommandsUtils.NA);
	    }
	}
	
	/**
	 * Prints out peripheral descriptor formating system output stream
	 * 
	 * @param descriptor PeripheralDescriptor which will be printed out
	 * @param out output stream where formating data is printed
	 */
	void printPeripheralDescritorInfo(PeripheralDescriptor descriptor, PrintStream out) {
		int offset = 0;		
		String uid = descriptor.getUID();
		// Fields print in a fixed order: UID, basic attributes, specific names, match properties,
		// generic properties and then driver information.
		PeripheralCommandsUtils.printPropertyInfo("UID", uid, true, out, PeripheralCommandsUtils.COLUMN_WIDTH, offset);

		printNameTypeEtc(descriptor, out);
		
		printSpecificPropertyNames(descriptor, out);
		
		Map matchProps = descriptor.getMatchProperties();		
		PeripheralCommandsUtils.printProperties("MatchProperties", matchProps, offset, 
				out, MATCH_PROPS_LENGTH);
		
		Map genProps = descriptor.getProperties();
		PeripheralCommandsUtils.printProperties("GenericProperties", genProps, offset, 
				out, GENERIC_PROPS_LENGTH);

		DriverInfo osgiDriver = descriptor.getDriverInfo();
		printDriverInfo(osgiDriver, out);
	}

	/**
	 * Prints short info about a peripheral descriptor to an output stream
	 * 
	 * @param uid peripheral descriptors UID
	 * @param status the status of the descriptor
	 * @param out output stream where formating data is printed
	 */
	private static void printPeripheralDescritorShortInfo(String uid, String status,
			PrintStream out) {		
		int offset = 0;
		PeripheralCommandsUtils.printPropertyInfo(uid, status, true, out, 
				PeripheralCommandsUtils.LINE_WIDTH - status.length(), 0);
	}
	
	/**
	 * Prints out DriverInfo formating to the supplied <code>out</code> stream output
	 * 
	 * @param driver driver that will be printed out in the supplied <code>out</code>
	 *        stream
	 * @param out output stream where formating data is printed
	 */
	private static void printDriverInfo(DriverInfo driver, PrintStream out) {			
		out.print("DriverInfo"); 
		if (driver == null) {
			// The heading is printed at column 0 here, so the "N/A" padding uses the full
			// COLUMN_WIDTH.
			PCommandsUtils.printSpaces(out, PeripheralCommandsUtils.COLUMN_WIDTH, DRIVER_LENGTH);
			out.println(PeripheralCommandsUtils.NA);
			return;
		}
		out.println();
		// Fields under DriverInfo are indented by 2.
		int offset = 2; 
		String status = getDriverInfoStatus(driver);
		
  		PeripheralCommandsUtils.printPropertyInfo("Status", status, true, out, PeripheralCommandsUtils.COLUMN_WIDTH, offset);
		DriverError driverExc = driver.getError();
		if (driverExc != null) {
			String errorCode = PeripheralCommandsUtils.getDriverError(
					driverExc.getCode());
			PeripheralCommandsUtils.printErrorInfo(driverExc, out, PeripheralCommandsUtils.DRIVER_ERROR, errorCode, offset);
		} else {
			// With no error, a "DriverError" line with "N/A" is still printed so the layout stays
			// the same.
			PeripheralCommandsUtils.printPropertyInfo("DriverError", null, true, out, PeripheralCommandsUtils.COLUMN_WIDTH, offset);
		}
		String fpid = driver.getFPID();
		PeripheralCommandsUtils.printPropertyInfo("FPID", fpid, true, out, PeripheralCommandsUtils.COLUMN_WIDTH, offset);
		String pid = driver.getPID();
		PeripheralCommandsUtils.printPropertyInfo("PID", pid, true, out, PeripheralCommandsUtils.COLUMN_WIDTH, offset);
  		Map configProps = driver.getConfigurationProperties();
  		PeripheralCommandsUtils.printProperties("ConfigurationProperties", configProps, offset, 
  				out, CONFIG_PROPS_LENGTH);
  		
  		DriverElementInfo[] driverInfoElements = driver.getDriverElementsInfo();
  		printDriverElementsInfo(driverInfoElements, offset, out);		
	}
	
	/**
	 * Prints out specific property names of peripheral descriptor formating to 
	 * the supplied <code>out</code> stream output
	 * 
	 * @param descriptor peripheral descriptor that will be printed out in the supplied
	 *        <code>out</code> stream
	 * @param out output stream where formating data is printed
	 */
	private static void printSpecificPropertyNames(PeripheralDescriptor descriptor, PrintStream out) {		
		out.print("SpecificPropertyNames");
		PCommandsUtils.printSpaces(out, PeripheralCommandsUtils.COLUMN_WIDTH , SPEC_PROP_NAMES_LENGH);
	  	String[] specPropNames = descriptor.getSpecificPropertyNames();
	  	if (specPropNames != null && specPropNames.length != 0) {
	  		for (int i = 0; i < specPropNames.length; i++) {
	  			out.print(specPropNames[i]);
		  		if (i != specPropNames.length - 1) {
		  			out.print(", ");
		  		}
	  		}
	      	out.println();
	  	} else {
	  		out.println(PeripheralCommandsUtils.NA);
	  	}
	}
	
	/**
	 * Prints name, type, vendor, version, model and status 
	 * 
	 * @param descriptor - peripheral descriptor from which information is printing
	 * @param out output stream where formating data is printed
	 */
	private void printNameTypeEtc(PeripheralDescriptor descriptor, PrintStream out) {
		// The descriptor must be a DefaultPeripheralDescriptor; any other implementation throws
		// ClassCastException here.
		DefaultPeripheralDescriptor dpd = (DefaultPeripheralDescriptor)descriptor;
		String[] key = new String[] {"Name", "Type", "Vendor", "Version", "Model", "Status"};
		String[] val = new String[] {dpd.getName(), dpd.getType(), dpd.getVendor(), 
				dpd.getVersion(), dpd.getModel(), 
				perAdmin.isDescriptorEnabled(descriptor.getUID()) ? "Enabled" : "Disabled"};
		
		for (int i = 0; i < key.length; i++) {
			out.print(key[i]);
			PCommandsUtils.printSpaces(out, PeripheralCommandsUtils.COLUMN_WIDTH, key[i].length());
			// Null attributes print as "N/A".
			out.print(val[i] != null ? val[i] : PeripheralCommandsUtils.NA);
			out.println();
		}
	}
	
	/**
	 * Return peripheral descriptor's driver status
	 * 
	 * @param driver peripheral descriptor's driver 
	 * @return String peripheral descriptor's driver status
	 */
	private static String getDriverInfoStatus(DriverInfo driver) {
		// A descriptor without a driver shows "N/A" instead of a status name.
		if (driver == null) {
			return PeripheralCommandsUtils.NA;
		}
		return PeripheralCommandsUtils.getDriverStatus(driver.getStatus());
	}
}
