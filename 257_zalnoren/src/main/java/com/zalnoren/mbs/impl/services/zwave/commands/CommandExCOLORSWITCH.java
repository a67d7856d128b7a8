/*
 * Implements a text console command, registered as "colorswitch" or "cs", that reads, sets and
 * ramps the color components of a Z-Wave device through its Color Switch command class. execute
 * checks the node id, resolves the device and its CCColorSwitch instance, and dispatches on the
 * first argument to one exec method per operation. Each exec method maps one-letter color codes to
 * numeric color ids through ALL_COLORS_STRING_MASK, validates the input, calls CCColorSwitch and
 * prints results or errors to the given stream instead of throwing. Start level change alone runs
 * on a background thread. The class keeps no mutable state and is shared through a single static
 * instance.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.Activator;
import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCColorSwitch;
import com.zalnoren.mbs.services.zwave.commandclasses.Color;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Provides all operations related to color 
 * control. There are differences in the versions of this command class.
 * 
 * In CC Color Switch Version 1
 * (previously named the Color Control Command Class) usage of durations is not supported. Even if they 
 * are set by an input option - they will be ignored.
 * 
 * In CC Color Switch Version 2 usage of durations applies only to the 'set' operation. 
 * This version is backward compatible with Version 1,
 * where the factory default duration is used.
 * 
 * In CC Color Switch Version 3 usage of durations applies to the 'set', 'up' and 'down' operations.
 * Also the report returned by the 'get' operation is enriched - 'target value' and 'estimated duration' 
 * data is added, backward compatibility is kept.
 * 
 */
@LogSource
public class CommandExCOLORSWITCH implements CommandEx  {
	
    /**
     * Used only to trace IOExceptions raised inside the background start level change task, where
     * no console stream is available to report them.
     */
    private static final ManagedLoggerV2 logger = 
        new ManagedLoggerV2(CommandExCOLORSWITCH.class);
	/**
	 * The position of each character is its color id, so indexOf turns a code into an id and
	 * charAt turns an id back into a code, e.g. 'r' is 2 and id 8 is 'i'. Its length of 9 is also
	 * the longest mask that get and set accept.
	 */
	private static final String ALL_COLORS_STRING_MASK = "wWrgbacpi";
	
	/**
	 * Source of padding blanks for exceedToLength; a column is padded only as far as this string
	 * reaches, since substring throws if asked for more characters than it holds.
	 */
	private static final String SUFFIX = "                                      ";
	/**
	 * Created eagerly, and returned by getInstance for every call; sharing it is possible because
	 * the command holds no per-call state.
	 */
	private static CommandEx instance = new CommandExCOLORSWITCH();
	
	public static CommandEx getInstance() {
		return instance;
	}

	/**
	 * Expects params[0] to be the operation and params[1] the node id, with operation arguments
	 * from params[2] on. Every failure path prints a message and returns, and the final catch
	 * turns anything else into a printed stack trace, so no exception reaches the caller.
	 */
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
	    try{
	        if(params.length < 2) {
	            printUsage(pStream);
	            return;
	        }
	        // get node id
	        int nodeid = 0;
	        try{
	            // A non-numeric id such as "abc" stops here with a message and the usage text,
	            // before any device lookup.
	            nodeid = Integer.parseInt(params[1]);
	        } catch (NumberFormatException e){
	            pStream.println("Node id is not a number.");
	            printUsage(pStream);
	            return;
	        }

	        // A null result means the controller knows no node with this id.
	        ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
	        if(dev == null) {
	            pStream.println("No device with id: " + nodeid);
	            printUsage(pStream);
	            return;
	        }

	        // 51 is the Color Switch command class id
	        final CCColorSwitch ccColorSwitch = 
	            (CCColorSwitch) self.getZWaveCommandClass(
	                dev, 51, 0);

	        // A null command class means the device does not report Color Switch support, so no
	        // operation can proceed.
	        if(ccColorSwitch == null) {
	            pStream.println("Device with id: " + nodeid
	                + " does not support Color Switch command class.");
	            return;
	        }
	        if(params[0].equals("get")){
	            execGet(ccColorSwitch, nodeid, params, pStream);
	        } else if(params[0].equals("set")){
	            execSet(ccColorSwitch, nodeid, params, pStream);
	        } else if(params[0].equals("up")){
	            execStartLevelChange(ccColorSwitch, nodeid, params, pStream, 0);
	        } else if(params[0].equals("down")){
	            execStartLevelChange(ccColorSwitch, nodeid, params, pStream, 1);
	        } else if(params[0].equals("stop")){
	            execStopLevelChange(ccColorSwitch, nodeid, params, pStream);
	        } else if(params[0].equals("suppclrs") && params.length == 2){
	            execGetSupportedColors(ccColorSwitch, nodeid, params, pStream);
	        } else{
	            printUsage(pStream);
	        }
	    } catch(Throwable t){
	        // Catching Throwable also covers runtime errors such as an index past the end of
	        // params, printing them to the console instead of letting them escape.
	        t.printStackTrace(pStream);
	    }
	}
 
	/**
	 * Returns the aliases "colorswitch" and "cs", a long description and a flat array that
	 * alternates a parameter or operation name with its help text. The description embeds the full
	 * color table built by getColorsInfo from every code.
	 */
	public CommandInfo getCommandInfo() {
		return new CommandInfo(new String[] { "colorswitch", "cs" }, 
		    "Provides all operations related to color control."
		    + " There are differences in the versions of this command class.\r\n"
		    + "In CCColorSwitch, Version 1 (previously named the Color Control Command Class) "
		    + "usage of durations is not supported. Even if they are set by an input option - they will be ignored.\r\n"
		    + "In CCColorSwitch, Version 2 usage of durations applies only to the 'set' operation. "
		    + "This version is backward compatible with Version 1 "
		    + "where the factory default duration is used.\r\n"
		    + "In CCColorSwitch, Version 3 usage of durations applies to the 'set', 'up' and 'down' operations. "
		    + "Also the report returned by the 'get' operation "
		    + "is enriched - 'target value' and 'estimated duration' data is added, backward compatiblity is kept.\r\n"
		    + "For each color there is a color 'code' and a value of a certain range that can be used to manipulate it.\r\n"
		    + "The supported color codes and "
		    + "the corresponding permitted ranges for their values are listed below."
		    + getColorsInfo(ALL_COLORS_STRING_MASK) 
		    + "\r\nDesired colors for manipulation are passed to the commands "
		    + "(where needed) as a single string ('codesMask') generated by concatenation "
		    + "of the desired color codes from the table above (e.g.: 'rgb'"
		    + " means Red, Green and Blue). The values passed for manipulating the color components "
		    + "must be in the same order as the one that the codes appear in the created mask string "
		    + "(e.g.: colorswitch set nodeId rgb 10 50 90 - 10 refers to Red, 50 refers to Green and 90 refers to Blue).\r\n"
		    + "The duration (where supported) must be entered in seconds and its value "
		    + "must be in the range of 0 to 127*60 (up to 127 minutes in seconds)."
			, new String[] { 
			"nodeId", "ZWave node to send the command to.",
			"[codesMask]", "A single string representing a concatenation "
		    + "of all the color codes of the desired colors to manipulate.",
		    "value", "Represents the color level. The range is from 0x00 to 0xFF (0 to 255). "
		    + "For an 'Indexed Color' the value specifies the "
		    + "color index while for all others the value defines the "
		    + "level of the color.",
		    "startLevelValue", "A value in the range of 0 to 255 "
		    + "specifying the starting level of an icreasing or a decreasing color level transition.",
		    "[-t duration]", "When used in a 'set' operation it specifies the time that the transition "
		    + "should take from the current value to the new target value. When used in an 'up' or 'down' "
		    + "operation it specifies the time needed for the maximal value of the color to be reached tsrating from "
		    + "the 'startLevelValue'. If it is Not supported by the Color Switch command class - it is ignored "
		    + "else if it is not provided as an input - the factory default value is used.",
		    "[-i]", "Identifies if the start levev value provided should be ignored or not.",
			"get", "Requests the current values of specific or all colors supported by the device. "
		      + "This command can be called without any arguments and returns the current values "
		      + "of all supported by the device colors. A subset of specific colors can be requested by "
		      + "passing a single string generated by concatenating their codes"
		      + "(a [codesMask]). The 'target value' and 'estimated duration' are reported for CCColorSwitch Version 3.",
			"set", "Changes the current value of a color. The command takes a color codes string "
		      + "mask to identify which colors will be manipulated. After the mask "
		      + "the new desired values for each color from the mask must be provided"
		      + " in the same order as the one they appear in the string mask"
		      + "(e.g.: colorswitch set [nodeId] rgb 10 50 90). An additional duration option (-t) "
		      + "may be passed but it applies only for CCColorSwitch Version 1 or higher. If a duration options is used "
		      + "the period must be added in seconds and its value must "
		      + "be in the range of 0 to 127*60 (up to 127 minutes in seconds)(e.g.: colorswitch set [nodeId] r 10 -t 150).",
			"up", "Starts increasing the current value of a color util the passed new target value is reached. "
		      + "The command takes a color code argument to identify the color which the change will be applied to"
		      + " and an optional transition duration (a time limit for the execution of the transition) in seconds. "
		      + "The duration value must be in the range of 0 to 127*60 (up to 127 minutes in seconds). "
		      + "The duration option is supported for CCColorSwitch Version 2 or higher.",
		    "down", "Starts decreasing the current value of a color util the passed new target value is reached. "
		      + "The command takes a color code argument to identify the color which the change will be applied to"
		      + " and an optional transition duration (a time limit for the execution of the transition) in seconds. "
		      + "The duration value must be in the range of 0 to 127*60 (up to 127 minutes in seconds). "
		      + "The duration option is supported for CCColorSwitch Version 2 or higher.",
			"stop", "Stops a currently ongoing color value transition. "
		      +"The command takes a color code argument to identify which color value change is to be cancelled.",
			"suppclrs", "Requests the report of supported colors by the device."
			});
	}

	/**
	 * Print the usage of the command.
	 * @param ps
	 */
	private void printUsage(PrintStream ps){
		// Builds the fixed usage summary and prints it in one println; it is the common fallback
		// on malformed input.
		StringBuffer sb = new StringBuffer();
		sb.append("USAGE:");
	    sb.append("\r\n\tcolorswitch get     nodeId [codesMask]");
	    sb.append("\r\n\tcolorswitch set     nodeId codesMask value [value] [-t duration]");
	    sb.append("\r\n\tcolorswitch up      nodeId code startLevelValue [-t duration] [-i]");
	    sb.append("\r\n\tcolorswitch down    nodeId code startLevelValue [-t duration] [-i]");
	    sb.append("\r\n\tcolorswitch stop    nodeId code");
	    sb.append("\r\n\tcolorswitch suppclrs  nodeId ");
	    ps.println(sb.toString());
	}

	/**
	 * Get message with the available color codes and corresponding value range.
	 * @param codesMask
	 * @return
	 */
    private String getColorsInfo(final String codesMask) {
        // Produces one table row per code in the order given, so the table lists exactly the
        // colors in the mask. Each code must occur in ALL_COLORS_STRING_MASK, since its index is
        // used straight away to read Color.colorNames.
        StringBuffer sb = new StringBuffer();
        synchronized (sb) {
            sb.append("\n\r\tID   Label          Code      Value Range");
            sb
                .append("\r\t-------------------------------------------------------------\n");
            char[] colorCodes = codesMask.toCharArray();
            for (int i = 0; i < colorCodes.length; i++) {
                sb.append("\r\t");
                // The index of the code doubles as the color id, e.g. 'g' yields 3.
                int colorId = ALL_COLORS_STRING_MASK.indexOf(colorCodes[i]);
                // Columns are 5, 15 and 10 characters wide, matching the spacing of the header row
                // above.
                exceedToLength(sb, String.valueOf(colorId), 5);
                exceedToLength(sb, Color.colorNames[colorId], 15);
                exceedToLength(sb, String.valueOf(ALL_COLORS_STRING_MASK
                        .charAt(colorId)), 10);
                // Id 8 is the only row labelled as a color index; every other row is shown as a
                // level.
                sb.append(colorId == 8 ? "0 - 255 : Color Index 0 - 255"
                        : "0 - 255 : 0 - 100%");
                sb.append("\n");
            }
            sb.append("\r\t--------------------------------------------------------------"
                    + "\n\n");
        }
        return sb.toString();
    }
    
    /**
     * Prints a formatted report with all returned colors and their values.
     * @param pStream
     */
    private void printColorsReport(PrintStream pStream, Color[] colors) {
        // Prints one row per Color in array order, after the same id, label and code columns as
        // getColorsInfo, with wider columns for the values. Rows come straight from the Color
        // fields, so the array may hold any valid ids, including repeats.
        StringBuffer sb = new StringBuffer();

        synchronized (sb) {
            sb.append("\n\r\tID   Label          Code      Current Value       Target Value        Estimated Duration\n");
            sb
                .append("\r\t------------------------------------------------------------------------------------------\n");
            for (int i = 0; i < colors.length; i++) {
                sb.append("\r\t");
                exceedToLength(sb, String.valueOf(colors[i].colorId), 5);
                exceedToLength(sb, Color.colorNames[colors[i].colorId], 15);
                exceedToLength(sb, String.valueOf(ALL_COLORS_STRING_MASK
                        .charAt(colors[i].colorId)), 10);
                exceedToLength(sb, String.valueOf(colors[i].currentValue), 20);
                // A value of -1 is printed as "[not supported]", for reports that carry no target
                // value.
                exceedToLength(sb, colors[i].targetValue == -1 
                    ? "[not supported]" : String.valueOf(colors[i].targetValue), 20);
                // The last column is not padded since nothing follows it on the row; -1 again
                // means the report has no estimated duration.
                sb.append(colors[i].estimatedTransitionDurationLeft == -1 
                    ? "[not supported]" : String.valueOf(colors[i].estimatedTransitionDurationLeft));
                sb.append("\n");
            }
            sb
                .append("\r\t------------------------------------------------------------------------------------------\n");

            // The whole table is printed in one call once every row is built.
            pStream.println(sb.toString());
        }
    }
	
	/**
	 * Append the value and pad it with blank chars up to the length defined.
	 * @param sb
	 * @param value
	 * @param length
	 */
	private static final void exceedToLength(StringBuffer sb, String value, int length) {
		// The value is appended whole even when longer than the column, in which case no blanks
		// follow and later columns shift right. Example: value "2" with length 5 appends "2" and 4
		// blanks.
		sb.append(value);
		// append blank chars
		int suffixSize = length - value.length();
		if(suffixSize > 0)
			sb.append(SUFFIX.substring(0, suffixSize));
	}

	/**
	 * Execute Get Supported Colors method of the Color Switch command class.
	 * @param ccColorSwitch
	 * @param nodeid
	 * @param params
	 * @param pStream
	 */
	private void execGetSupportedColors(CCColorSwitch ccColorSwitch,
        int nodeid, String[] params, PrintStream pStream) {
        
        // execute already routes suppclrs here only when params has exactly two entries.
        if(params.length > 2){
            printUsage(pStream);
            return;
        }
        // A cached report avoids a round trip to the device; only when the cache returns null is
        // the device queried.
        try {
            // first search for cached supported colors
            CCColorSwitch.SupportedColorsReport suppClsReport 
                = ccColorSwitch.getCachedSupportedColors();
            if(suppClsReport == null)
                suppClsReport = ccColorSwitch.getSupportedColors();
            pStream.println("Supported Colors Report : " + suppClsReport);
			// The bitmask from the report is turned into an array of color ids, which generateMask
			// then turns into codes, e.g. ids {2, 3, 4} become "rgb".
			int[] colorIds = CCColorSwitch.SupportedColorsReport
            	.parseBitmask(suppClsReport.supportedColorsBitmask);

            String codesMask = (generateMask(colorIds));
            // Prints the color table restricted to the colors the device reported.
            pStream.println(getColorsInfo(codesMask));
            
        } catch (IOException ioe) {
            pStream.println("IOException while getting supported colors report of node: "
                + nodeid + ". Error: " + ioe.getMessage());
        }
	}

	/**
	 * Execute Get method of the Color Switch command class.
	 * @param ccColorSwitch
	 * @param nodeid
	 * @param params
	 * @param pStream
	 */
	private void execGet(CCColorSwitch ccColorSwitch, int nodeid,
        String[] params, PrintStream pStream) {

	    // not supported option
        if(params.length > 3){
            // Accepts only "get nodeId" or "get nodeId codesMask".
            printUsage(pStream);
            return;
        }
        
		try {
			// With no mask every color is fetched with one getAllColors call.
			if(params.length == 2) {
				pStream.println("All Colors Current Values:");
				
				Color[] colors = ccColorSwitch.getAllColors();
				
				// print the report
				printColorsReport(pStream, colors);
			}else if(params.length == 3) {
				// validate the input string
				if(params[2].length() > 9){
					pStream.println("You have entered an incorrect color codes mask."
						+" The maximum mask length is the number of supported color codes. Please refer to the table below for the supported color codes.");

					pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
					printUsage(pStream);
					return;
				}
				char[] colorCodes = params[2].toCharArray();
				int[] colorIds = new int[colorCodes.length];
				for(int i = 0; i < colorCodes.length; i++){
					// Each code is checked in order and the first unknown one ends the operation
					// with the color table and usage.
					colorIds[i] = ALL_COLORS_STRING_MASK.indexOf(colorCodes[i]);
					if(colorIds[i] == -1){
						pStream.println("You have entered an invalid color code '"
							+ colorCodes[i] + "'. Please refer to the table below for supported color codes.");

						pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
						printUsage(pStream);
						return;
					}

					// validateColorId may throw IllegalArgumentException, which the catch below
					// reports, before any color is requested.
					ccColorSwitch.validateColorId(colorIds[i]);
				}

				pStream.println("Getting selected colors values...\n");
				// get the reports
				Color[] colors = new Color[colorIds.length];
				for (int i = 0; i < colors.length; i++) {
					// Colors are requested one by one, so a mask of n codes sends n requests and
					// the report rows follow the mask order.
					colors[i] = ccColorSwitch.getColor(colorIds[i]);
				}

				pStream.println("Selected Colors Current Values:");
				// print the report
				printColorsReport(pStream, colors);
			}			
        } catch (IllegalArgumentException iae) {
        	// Covers both rejected color ids and other invalid arguments raised by the command
        	// class.
        	pStream.println("You have entered some invalid GET operation input. Error: " + iae.getMessage());
			printUsage(pStream);
        } catch (IOException ioe) {
            pStream.println("IOException while getting color report of node: "
                + nodeid + ". Error: " + ioe.getMessage());
	    }
	}
	
	/**
	 * Execute Set method of the Color Switch command class.
	 * @param ccColorSwitch
	 * @param nodeid
	 * @param params
	 * @param pStream
	 */
	private void execSet(CCColorSwitch ccColorSwitch, int nodeid,
        String[] params, PrintStream pStream) {

		// At least one code and one value are required: "set nodeId codesMask value".
		if(params.length < 4){
			printUsage(pStream);
			return;
		}

		try {			
			// validate the input string
			if(params[2].length() > 9){
				pStream.println("You have entered an incorrect color codes mask."
					+" The maximum mask length is the number of supported color codes. Please refer to the table below for the supported color codes.");

				pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
				printUsage(pStream);
				return;
			}
			char[] colorCodes = params[2].toCharArray();
			int[] colorIds = new int[colorCodes.length];
			for(int i = 0; i < colorCodes.length; i++){
				colorIds[i] = ALL_COLORS_STRING_MASK.indexOf(colorCodes[i]);
				if(colorIds[i] == -1){
					pStream.println("You have entered an invalid color code '"
						+ colorCodes[i] + "'. Please refer to the table below for supported color codes.");

					pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
					printUsage(pStream);
					return;
				}
			}

			Color[] colors = new Color[colorIds.length];
			int colorValue = 0;
			// Values are read positionally from params[3] on, the i-th value pairing with the i-th
			// code. Example: "set 5 rgb 10 50 90" pairs red with 10, green with 50 and blue with
			// 90.
			for(int i = 0; i < colors.length; i++) {
				colorValue = Integer.parseInt(params[i + 3]);
				colors[i] = new Color(colorIds[i], colorValue);
					
				ccColorSwitch.validateColor(colors[i]);
			}

			// -1 means no duration, which setColors receives when none is given or the version
			// does not support durations.
			long duration = -1;
			// 5 identifies the Set operation
			if(ccColorSwitch.isDurationSupported(5)){			
				// get the transition duration to be used by the device (if such is specified)
				if(params.length > 3 + colors.length) {
					if(params[3 + colors.length].equals("-t")){
						// validate the transistion duration
						duration = Long.parseLong(params[4 + colors.length]) * 1000;
						ccColorSwitch.validateTransitionDuration(duration);
						pStream.println("Duration for execution set to "
							+ (duration / 1000) + " seconds.");
					}
				} else {
					// This message appears only when nothing follows the values.
					pStream.println("Duration option is not specified"
						    + " - it will be set to factory default.");
				}
			} else {
				// When the version does not support durations, a supplied -t option is ignored and
				// the factory default applies.
				pStream.println("Duration for the Set operation "
					+ " is not supported by the current version of the "
					 + "ColorSwitch Command Class.");
			}

			// Colors are printed before sending, so the line appears even if setColors then fails
			// with an IOException.
			pStream.println("Setting colors :["+ colorsToString(colors) +"]");
			ccColorSwitch.setColors(colors, duration);
        } catch (NumberFormatException nfe) {
        	pStream.println("You have entered some incorrect input argument that must be a number.");
			printUsage(pStream);
        } catch (IllegalArgumentException iae) {
        	pStream.println("You have entered some invalid operation input. Error: " + iae.getMessage());
			printUsage(pStream);
        } catch (IOException ioe) {
            pStream.println("IOException while setting colors to node: "
                + nodeid + ". Error: " + ioe.getMessage());
	    }
	}

	/**
	 * Execute Start Level Change method of the Color Switch command class.
	 * @param ccColorSwitch
	 * @param nodeid
	 * @param params
	 * @param pStream
	 * @param upDownMask 0 for up, 1 for down
	 */
	private void execStartLevelChange(
        final CCColorSwitch ccColorSwitch, int nodeid,
        String[] params, PrintStream pStream, final int upDownMask) {

		// Allowed forms are "nodeId code start", then optionally "-i", "-t duration", or "-t
		// duration -i", giving 4, 5, 6 or 7 arguments.
		if((params.length < 4) || (params.length > 7)){
			printUsage(pStream);
			return;
		}

		try {			
			// validate the input string
			if(params[2].length() != 1){
				pStream.println("You have entered "
					+ "an incorrect color code mask."
					+ " Only a single color code " + "is permitted.");

				pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
				printUsage(pStream);
				return;
			}
			
			// indexOf with a one-character string gives the same id as the char lookup used
			// elsewhere.
			int colorId = ALL_COLORS_STRING_MASK.indexOf(params[2]);
			if(colorId == -1){
				pStream.println("You have entered an invalid color code '"
					+ params[2] + "'."
					+ " Please refer to the table below for supported color codes.");

				pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
				printUsage(pStream);
				return;
			}
			
			// get the start level and ignore switch value			
			int colorValue = Integer.parseInt(params[3]);
			final Color color = new Color(colorId, colorValue);

			// "-i" is honoured only as the last argument and only at lengths 5 or 7. Example: "up
			// 5 r 100 -t 30 -i" has length 7, so ignoreStartLevel is true.
			final boolean ignoreStartLevel = (params.length == 5 || params.length == 7)
				&& params[params.length - 1].equals("-i");

			// 6 identifies the Start Level Change operation
			final boolean isDurationSupported = ccColorSwitch.isDurationSupported(6);			
			// get the transition duration to be used by the device (if such is specified)
			final long duration = isDurationSupported
				? (params.length >= 6 && params[4].equals("-t"))
					? (Long.parseLong(params[5]) * 1000) : -1L
				: -1L;

			// Validation runs on the calling thread so that a bad duration is reported on the
			// console before any task is queued.
			if(duration != -1L)
				ccColorSwitch.validateTransitionDuration(duration);

			// The variables captured here are final because the task runs later on another thread.
			Runnable run = new Runnable(){

                public void run() {
                    try {
                        // upDownMask is 0 for up and 1 for down, as chosen in execute.
                        ccColorSwitch.startLevelChange(upDownMask,
                            ignoreStartLevel, color, duration);
                    } catch (IOException e) {
                        // The console stream is not used here since execStartLevelChange may have
                        // returned already; the failure is only logged, and only when logging is
                        // enabled.
                        if(logger.enabled)
                            logger.trace_debug_new("CommandExCOLORSWITCH.java", 468, 6, e,
                                "Exception while trying to start level change of color: %s ",
                                new Object[] {color});
                    }
                }
			};

			// These messages are printed before the task is queued, so they do not confirm that
			// the device accepted the change.
			pStream.println("Starting Level Change "
				+ (upDownMask == 0 ? "Up" : "Down")
				+ " : " + color);
			
			if(!isDurationSupported){
				pStream.println("Duration for the Start Level Change command is not supported by the current version of "
					+ "the ColorSwitch Command Class.");
			} else {
				if (duration == -1L) {
					pStream.println("Duration option is not specified - it will be set to factory default.");
				} else {
					pStream.println("Duration for execution set to "
						+ (duration / 1000) + " seconds.");
				}
			}
			// The task runs on the shared pool in Activator.threads under a descriptive thread
			// name. No IOException catch is needed in this method, because the only device call
			// happens inside the task.
			Activator.threads.execute(run, "Start Level Change "
			    + (upDownMask == 0 ? "Up" : "Down")
				+ " Thread");
        } catch (NumberFormatException nfe) {
        	pStream.println("You have entered some incorrect input argument that must be a number.");
			printUsage(pStream);
        } catch (IllegalArgumentException iae) {
        	pStream.println("You have entered some invalid operation input. Error: " + iae.getMessage());
			printUsage(pStream);
        }
	}

	/**
	 * Execute Stop  Level Change method of the Color Switch command class.
	 * @param ccColorSwitch
	 * @param nodeid
	 * @param params
	 * @param pStream
	 */
	private void execStopLevelChange(CCColorSwitch ccColorSwitch, int nodeid,
        String[] params, PrintStream pStream) {

		// Only "stop nodeId code" is meant to be accepted; longer argument lists print the usage
		// text.
		if(params.length > 3){
			printUsage(pStream);
			return;
		}

		try {			
			// validate the input string
			if(params[2].length() != 1){
				pStream.println("You have entered "
					+ "an incorrect color code mask."
					+ " Only a single color code " + "is permitted.");

				pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
				printUsage(pStream);
				return;
			}
			
			int colorId = ALL_COLORS_STRING_MASK.indexOf(params[2]);
			if(colorId == -1){
				pStream.println("You have entered an invalid color code '"
					+ params[2] + "'."
					+ " Please refer to the table below for supported color codes.");

				pStream.println(getColorsInfo(ALL_COLORS_STRING_MASK));
				printUsage(pStream);
				return;
			}

			// The confirmation is printed only after stopLevelChange returns, so an IOException
			// skips it and goes to the catch below.
			ccColorSwitch.stopLevelChange(colorId);
			pStream.println("Stopping Level Change for : "
				+ Color.colorNames[colorId] + " ID = "
				+ Util.toHexString(colorId));
        } catch (IllegalArgumentException iae) {
        	pStream.println("You have entered some invalid operation input. Error: " + iae.getMessage());
			printUsage(pStream);
        } catch (IOException ioe) {
            pStream.println("IOException while stopping color level change of node: "
                + nodeid + ". Error: " + ioe.getMessage());
	    }
	}

	/**
	 * Generates a codes mask from array of color ids
	 * @param colorIds
	 * @return
	 */
	private String generateMask(int[] colorIds){
		// Expects every id to lie between 0 and 8, the positions of ALL_COLORS_STRING_MASK; the
		// codes keep the order of the ids.
		String mask = "";
		for(int i = 0; i < colorIds.length; i++){
			mask += ALL_COLORS_STRING_MASK.charAt(colorIds[i]);
		}

		return mask;
	}
	
	/**
	 * Get string representation for a specific Color's array.
	 * @param colors
	 * @return
	 */
	private String colorsToString(Color[] colors){
        // Joins the colors' toString values with ", ", adding one after every element.
        StringBuffer sb = new StringBuffer();
        synchronized (sb) {
            for (int i = 0; i < colors.length; i++) {
                sb.append(colors[i]);
                sb.append(", ");
            }
            // Strips the final two-character separator, so two colors A and B give "A, B".
            sb.replace(sb.length() - 2, sb.length(), "");
        }
        return sb.toString();
	}
}
