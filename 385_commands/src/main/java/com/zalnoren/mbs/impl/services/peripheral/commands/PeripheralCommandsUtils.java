package com.zalnoren.mbs.impl.services.peripheral.commands;

import com.zalnoren.mbs.services.peripheral.DriverError;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralError;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Contains various helper methods used by the peripheral console commands.
 */
public final class PeripheralCommandsUtils {
	
	/** Not available string */
	public static final String NA = "N/A";
	
	/** Default column width of presented peripheral information */
	public static final int COLUMN_WIDTH = 30;

	/** Default line width */
	public static final int LINE_WIDTH = 100;
	
	public static final int COMMUNICATION_ERROR = -1;
	public static final int WRONG_CREDENTIALS = -2;
	
	public static final String PERIPHERAL_ERROR = "PeripheralError";
	public static final String DRIVER_ERROR = "DriverError";
	
	/**
	 * Prevent creation instance of this class
	 */
	private PeripheralCommandsUtils() {}
	
	/**
	 * Prints out formated peripheral and peripheral descirptor information.
	 * 
	 * @param property which is printed on left side of the line. 
	 * Value of the property is printed on right side of the line.	
	 * @param value of the property. If <code>value</code> is null "N/A" values will be printed.
	 * @param newLine indicates the end of a line
	 * @param out output stream where formating data is printed
	 * @param columnWidth specifies width of the list
	 * @param offset specifies the added indentation, before printing <code>property</code> string
	 */
	public static void printPropertyInfo(String property, String value, boolean newLine, 
			PrintStream out, int columnWidth, int offset) {
		int valueLength = 0; 

		if (property != null) {
			if (offset > 0) {
				PCommandsUtils.printSpaces(out, offset, 0); 
			}   
			out.print(property); 
			valueLength = property.length();
			// Pads the property name out to the value column, which starts columnWidth - offset
			// characters after the indentation, so values line up whatever the offset.
			PCommandsUtils.printSpaces(out, columnWidth - offset , valueLength);  
		}
		if (value != null) {
			valueLength = value.length();
		} else {
			// A null value prints as "N/A", and its length is used so that trailing padding still
			// fills the column.
			value = NA;
			valueLength = NA.length(); 
		}
		if (newLine) {
			out.println(value);
		} else {
			out.print(value);
			// Trailing padding is only needed when the line goes on; a value that ends the line
			// gets none.
			PCommandsUtils.printSpaces(out, columnWidth - offset , valueLength); 
		}	
	}
	
	/**
	 * Prints out <code>props</code> into the supplied <code>out</code> with separated <code>CoulmnLength</code> for Key and Value
	 *  
	 * @param props list of properties
	 * @param out output stream where formating data is printed
	 * @param offset indicates left offset of properties in list
	 * @param propertyLength specifies lenght of property name, which is printed on left side of 
	 * the line
	 */
	public static void printProperties(String propertyName, Map props, int offset, 
			PrintStream out, int propertyLength) {
		if (offset > 0) {
			PCommandsUtils.printSpaces(out, offset, 0); 
		}   
		out.print(propertyName);
		if (props != null && !props.isEmpty()) {
			out.println();
			// Nested entries are indented two spaces further than the heading, and the key column
			// narrows by the same amount so values stay at COLUMN_WIDTH.
			offset +=2;
			int propsCount = props.size();
			Set propertySet = props.keySet();
			// Keys are copied into a String array, so every key must be a String or toArray throws
			// ArrayStoreException.
			String[] propsArray = new String[propsCount];
			propertySet.toArray(propsArray);
			// Keys are sorted so the listing order does not depend on the map's iteration order.
			PCommandsUtils.sort(propsArray, true, false);
			for (int i=0; i<propsCount; i++) { 
				PCommandsUtils.printSpaces(out, offset, 0);	      
				out.print(propsArray[i]);
				PCommandsUtils.printSpaces(out, COLUMN_WIDTH - offset , propsArray[i].length());
				out.print(props.get(propsArray[i]));
				out.println();
			}
		} else {
			// This pads after the heading name for the "N/A" case, using the hardcoded 30 instead
			// of COLUMN_WIDTH; the two must stay equal for the columns to line up.
			PCommandsUtils.printSpaces(out, 30 - offset, propertyLength);
			out.println(NA);
		}
	}

	/**
	 * Prints out PeripheralError or DriverError information
	 * 
	 * @param exc Peripheral or Driver error that will be printed
	 * @param out output stream where formating data is printed
	 * @param errorType error type - PeripheralError or DriverError
	 * @param errorCode error code
	 * @param offset indicates left offset of error information in printed list
	 */
	public static void printErrorInfo(Object exc, PrintStream out,
			String errorType, String errorCode, int offset) {
		String errorMessage; 
		// The Code and Message lines are indented two spaces deeper than the error heading; the
		// heading itself is printed at the original offset.
		offset += 2;
	  	if (errorType.equals(PERIPHERAL_ERROR)) {
	  		PeripheralCommandsUtils.printPropertyInfo(errorType, "", true, out, COLUMN_WIDTH, offset - 2);
	  		// exc must be a PeripheralError whenever errorType is PERIPHERAL_ERROR; any other
	  		// errorType is treated as a DriverError, and a mismatch throws ClassCastException.
	  		PeripheralError peripheralExc = (PeripheralError)exc;
	  		errorMessage = peripheralExc.getMessage();
	  	} else {
	  		PeripheralCommandsUtils.printPropertyInfo(errorType, "", true, out, COLUMN_WIDTH, offset - 2);
	  		DriverError driverExc = (DriverError)exc;
	  		errorMessage = driverExc.getMessage();
	  	}
	  	PeripheralCommandsUtils.printPropertyInfo("Code", errorCode, true, out, COLUMN_WIDTH, offset);
	  	PeripheralCommandsUtils.printPropertyInfo("Message", errorMessage, true, out, COLUMN_WIDTH, offset);  	
	}
	
	/**
	 * Check whether the <code>array</code> contains <code>what</code>
	 * or not
	 * 
	 * @param array - array
	 * @param what - string
	 * @return true if <code>what</code> is equal to one of the members of
	 * <code>array</code>, false - otherwise
	 */
	public static boolean containsString(String[] array, String what) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				// The match ignores case, and what must not be null; null elements in the array
				// only compare as unequal.
				if (what.equalsIgnoreCase(array[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns array with  unique elements
	 * @param arr array with possibly non-unique elements.
	 * @return array where all elements are unique. If <code>arr</code> is empty
	 * or null, then will be returned <code>arr</code>. If <code>arr</code>
	 * contain equeal elements, then new array will be created and the position
	 * of element will be changed.
	 */
	public static String[] getUniqueStringArr(String[] arr){
		if (arr == null) {
			return null;
		}
		if (arr.length == 0) {
			return arr;
		}
		// This keeps the first occurrence of each string in input order and uses equals, so the
		// comparison is case sensitive. The cost is quadratic in the array length.
		ArrayList uniqueStrings = new ArrayList();
		for (int i=0; i<arr.length; i++){
			if (!uniqueStrings.contains(arr[i])){
				uniqueStrings.add(arr[i]);
			}
		}
		String[] uniqueStringsArr = new String[uniqueStrings.size()];
		return (String[])uniqueStrings.toArray(uniqueStringsArr);
	}
	
	/** Return string array
	 * 
	 * @param list - elements separated by comma and space
	 * @return String array, or if <code>list</code> contain "*" returns empty
	 *         String array.
	 */
	public static String[] getStringArray(String list){
	  	// Both comma and space act as separators, and runs of them count as one, so "a, b,,c"
	  	// gives a, b and c.
	  	StringTokenizer st = new StringTokenizer(list, ", ", false);
	  	String[] result = new String[st.countTokens()];  	
	  	int index = 0;
	  	while (st.hasMoreTokens()){
	  		result[index++] = st.nextToken();
	  		// A "*" token anywhere in the list makes the whole result an empty array, which stands
	  		// for everything.
	  		if(result[index-1].equals("*")) {
	  			return new String[0];
	  		}
	  	}	  	
	  	return result;
	}
	
	/** Return string containing all elements of <code>arr</code> */
	public static String arrayToString(Object arr){
	  	StringBuffer  buffer = new StringBuffer(50);
	  	buffer.append('[');
	  	// arr must be an array (primitive or object) with no null elements; otherwise
	  	// Array.getLength or toString throws. An empty array gives "[]".
	  	int arrLength = Array.getLength(arr);
	  	for(int i = 0; i < arrLength; i++) {
	  		buffer.append((Array.get(arr, i)).toString());
	  		if (i != arrLength - 1) {
	  			buffer.append(" ,");
	  		}
	  	}
	  	buffer.append(']');
	  	return buffer.toString();
	}
	
	/**
	 * Return peripheral interface type name
	 * 
	 * @param interfaceType - peripheral interface type
	 * @return String - peripheral interface type name
	 */
	public static String getInterfaceTypeName(int interfaceType) {
		String retVal;
		switch (interfaceType) {
			case Peripheral.INTERFACE_USB :
				retVal = "USB";
				break;
			case Peripheral.INTERFACE_ESATA :
				retVal = "ESATA";
				break;
			case Peripheral.INTERFACE_IEEE1394 :
				retVal = "FIREWIRE";
				break;
			case Peripheral.INTERFACE_ETHERNET :
				retVal = "ETHERNET";
				break;
			case Peripheral.INTERFACE_COM :
				retVal = "COM";
				break;
			case Peripheral.INTERFACE_LPT :
				retVal = "LPT";
				break;
			case Peripheral.INTERFACE_PCMCIA :
				retVal = "PCMCIA";
				break;
			case Peripheral.INTERFACE_EXPRESSCARD :
				retVal = "EXPRESSCARD";
				break;
			// The case values below are the names of the interface types. Unknown values still
			// print their number with an empty name, for example " (3)".
			case Peripheral.INTERFACE_UPNP :
				retVal = "UPnP";
				break;
			case Peripheral.INTERFACE_SIMULATION :
				retVal = "Simulation";
				break;
			case Peripheral.INTERFACE_OTHER :
				retVal = "Other";
				break;
			case Peripheral.INTERFACE_ONVIF :
				retVal = "ONVIF";
				break;
			default:
				retVal = "";
		}
		return retVal  + " (" + interfaceType +")";	
	}
	
	/**
	 * Return driver type name
	 * 
	 * @param type - driver element type
	 * @return String - driver element type name
	 */
	public static String getDriverElementType(int type){
		String retVal;
		switch (type) {
			case 0:
				retVal = "OSGi Bundle";
				break;
			case 1:
				retVal = "OS Bundle";
				break;
			case 2:
				retVal = "Remote Manager App";
				break;
			default:
				retVal = "";
		}
		return retVal  + " (" + type +")"; 
	}
	
	/**
	 * Return peripheral status
	 * 
	 * @param status - peripheral status
	 * @return String - peripheral status
	 */
	public static String getPeripheralStatus(int status) {
		String retVal;
		switch (status) {
			case Peripheral.STATUS_ONLINE:
				retVal = "Online";
				break;
			case Peripheral.STATUS_OFFLINE:
				retVal = "Offline";
				break;
			case Peripheral.STATUS_NOT_ASSOCIATED:
				retVal = "Not Associated";
				break;
			case Peripheral.STATUS_REMOVED:
				retVal = "Removed";
				break;
			case Peripheral.STATUS_PENDING:
				retVal = "Pending";
				break;
			case Peripheral.STATUS_CONNECTING:
				retVal = "Connecting";
				break;
			case Peripheral.STATUS_DISABLED:
				retVal = "Disabled";
				break;
			case Peripheral.STATUS_FMW_UPDATING:
				retVal = "Firmware Updating";
				break;
			default:
				retVal = "";
		}
		return retVal + " (" + status +")";
	}
	
	/**
	 * Return driver status
	 * 
	 * @param status - driver status
	 * @return String - driver status
	 */	
	public static String getDriverStatus(int status) {		
		String retValue = null;
		switch (status) {
			case DriverInfo.STATUS_NOT_INITIALIZED :
				retValue = "Not Initialized";
				break;
			case DriverInfo.STATUS_INSTALLED :
				retValue = "Installed";
				break;
			case DriverInfo.STATUS_NOT_INSTALLED :
				retValue = "Not Installed";
				break;
			case DriverInfo.STATUS_STARTED :
				retValue = "Started";
				break;
			case DriverInfo.STATUS_INSTALLING :
				retValue = "Installing";
				break;
			case DriverInfo.STATUS_UPDATING :
				retValue = "Updating";
				break;
			case DriverInfo.STATUS_UNINSTALLING :
				retValue = "Uninstalling";
				break;
			case DriverInfo.STATUS_STARTING :
				retValue = "Starting";
				break;
			case DriverInfo.STATUS_STOPPING :
				retValue = "Stopping";
				break;
			default:
				retValue = "";
				break;
		}
		return retValue + " (" + status + ")";
	}
	
	/**
	 * Return driver error message
	 * 
	 * @param errorCode - driver error code
	 * @return String - driver error message
	 */
	public static String getDriverError(int errorCode) {
		String retVal = null;
		switch (errorCode) {
			case 1001:
				retVal = "Repository Connection Error";
				break;
			case 1002:
				retVal = "Repository Bad Response Error";
				break;
			case 1003:
				retVal = "Repository No Response Error";
				break;
			case 1004:
				retVal = "Repository Agent Missing Error";
				break;
			case 1005:
				retVal = "Repository Unrecognized Request Error";
				break;
			case 1006:
				retVal = "Driver Not Available Error";
				break;
			case 1007:
				retVal = "Driver In Use Error";
				break;	
			case 1008:
				retVal = "Driver Start Error";
				break;
			case 1009:
				retVal = "Driver Stop Error";
				break;
			case 1010:
				retVal = "Driver Install Error";
				break;
			case 1011:
				retVal = "Driver Uninstall Error";
				break;
			case 1012:
				retVal = "Driver Update Error";
				break;
			case 1013:
				retVal = "Driver Uninstalled Error";
				break;
			case 1020:
				retVal = "Driver Element Missing Error";
				break;
			case 1021:
				retVal = "Driver Element Lower Version Error";
				break;
			case 1022:
				retVal = "Driver Stopped Error";
				break;
			default:
				retVal = "";
		}
		// Unknown codes give an empty name with the number, for example " (999)".
		retVal += " (" + errorCode + ")";
		return retVal;		
	}
	
	/**
	 * Return peripheral error message
	 * 
	 * @param errorCode - peripheral error code
	 * @return String - peripheral error message
	 */
	public static String getPeripheralError(int errorCode) {
		String retVal = "";
		switch (errorCode) {
			case 1104 :
				retVal = "Communication Error";
				break;
			case 1105 :
				retVal = "Wrong Credential Error";
				break;
			case 1106 :
				retVal = "Session Expired Error";
				break;
			case 1107 :
				retVal = "Configuration Deleted Error";
				break;
			case 1108 :
				retVal = "Events Misssing Error";
				break;
			case 1109 :
				retVal = "Driver Dependency Missing Error";
				break;
			case 1110 :
				retVal = "Not Configured Error";
				break;
			case 1111 :
				retVal = "Missing Security Keys Error";
				break;
			case 1112 :
				retVal = "Firmware Update Error";
				break;
			case 1113 :
				retVal = "Missing Metatype Error";
				break;
			default:
				// Codes outside the peripheral range are passed on to the driver error table,
				// which already appends the code in parentheses, so this returns early instead of
				// appending it again.
				retVal = getDriverError(errorCode);
				return retVal;
		}
		retVal += " (" + errorCode + ")";
		return retVal;
	}
	
	/**
	 * Return driver operation description
	 * 
	 * @param driverOperation - driver operation code
	 * @return String - driver operation description
	 */
	public static String getDriverOperation(int driverOperation) {
		String retVal;
		switch (driverOperation) {			
			case DriverInfo.OPERATION_INSTALL :
				retVal = "Install";
				break;
			case DriverInfo.OPERATION_UNINSTALL :
				retVal = "Uninstall";
				break;
			case DriverInfo.OPERATION_UPDATE :
				retVal = "Update";
				break;
			default:
				retVal = "";
		}
		retVal += " (" + driverOperation + ")";
		return retVal;
	}
	
}
