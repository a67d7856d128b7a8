/*
 * Turns text commands into calls on a camera manager and prints the results to a PrintStream.
 * executeCommand picks a handler by command name. Each handler checks its parameter array and
 * parses a camera or driver identifier from the first element. It then reads or changes cameras
 * through the manager or the driver cache and reports outcomes as printed text. The detail view of
 * information builds a bit mask from its option strings, and print walks that mask to decide which
 * camera controls to look up and print; the static helpers share one indented layout for maps,
 * arrays, records, storages and resolutions.
 */
package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CamerasDriversCache;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.Camera;
import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.CameraInfo;
import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.cameras.control.FirmwareUpdateControl;
import com.zalnoren.mbs.services.cameras.control.MotionControl;
import com.zalnoren.mbs.services.cameras.control.MoveControl;
import com.zalnoren.mbs.services.cameras.control.PresetControl;
import com.zalnoren.mbs.services.cameras.control.Record;
import com.zalnoren.mbs.services.cameras.control.RecordControl;
import com.zalnoren.mbs.services.cameras.control.RecordStorageInfo;
import com.zalnoren.mbs.services.cameras.control.StillImageControl;
import com.zalnoren.mbs.services.cameras.control.VideoControl;
import com.zalnoren.mbs.services.cameras.control.ZoomControl;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The camera management command set implements all the commands related to a
 * camera, e.g. add, update, remove, list.
 */
public class CamerasManagementCommandSet implements CommandSet {
	
	/**
	 * Source of DriverInfo objects, looked up by the integer driver identifier given to the add
	 * command.
	 */
	private CamerasDriversCache driverCache;
	
	/**
	 * Manager through which the handlers read, add, update and remove cameras; printCamera also
	 * uses it to fetch the live camera for the status column.
	 */
	private CamerasManager cameraMan;
	
	/**
	 * Help metadata returned by getCommandsInfo. Each entry gives the accepted names, a
	 * description, and a flat array of alternating parameter name and parameter description, or
	 * null for no parameters. The names here must match the strings compared in executeCommand.
	 */
	private final CommandInfo[] infos = new CommandInfo[] {
			new CommandInfo(new String[]{"list", "ls"}, "Lists the available cameras.", null),
			new CommandInfo(new String[]{"information", "info", "i"}, "Prints information about a camera.",
					new String[]{
					"<id>", "Identifier of the camera to print information about.",
					PARAM_ALL, "Optional parameter, which can list all details about the camera.",
					PARAM_VIDEO, "Optional parameter, which can list only video info.",
					PARAM_IMAGE, "Optional parameter, which can list only image info.",
					PARAM_ZOOM, "Optional parameter, which can list only zoom info.",
					PARAM_MOVE, "Optional parameter, which can list only move info.",
					PARAM_RECORD, "Optional parameter, which can list only record info."
					}),
			new CommandInfo(new String[]{"add"}, "Adds a new camera with the specified properties.",
					new String[]{
					"<id>", "Mandatory parameter which specifies the driver identifier. " +
							"You can use the 'drivers' command to obtain currently available drivers and their identifiers.",
					"<key=value>", "A space separated list of key=value. Example: 'address=172.22.240.250 user=camera password=camera'."
					}),
			new CommandInfo(new String[]{"update", "up"}, "Updates a camera's properties.",
					new String[]{
					"<id>", "Mandatory parameter which specifies the identifier of the camera to update.",
					"<key=value>", "A space separated list of key=value. Example: 'address=172.22.240.250 user=camera password=camera'."
					}),
			new CommandInfo(new String[]{"remove", "rm"}, "Removes the camera specified with the given identifier.",
					new String[]{
					"<id>", "Mandatory parameter which specifies the camera identifier."
					}),
	};
	
	/**
	 * Bit flags combined into the mask that getCameraPrintDetails builds and printCameraControls
	 * tests; FLAG_UNKNOWN is the empty mask, so a bit counts as set when ANDing with it gives
	 * anything other than zero.
	 */
	private static final int FLAG_UNKNOWN = 0;
	private static final int FLAG_VIDEO = 0x02;
    private static final int FLAG_IMAGE = 0x04;
    private static final int FLAG_ZOOM = 0x08;
    private static final int FLAG_MOVE = 0x10;
    private static final int FLAG_RECORD = 0x20;
    /**
     * 0x30 is the union of FLAG_MOVE (0x10) and FLAG_RECORD (0x20), so the motion test in
     * printCameraControls passes whenever either of those bits is set, for example for the option
     * -m alone.
     */
    private static final int FLAG_MOTION = 0x30;
    private static final int FLAG_FW_UPDATE = 0x40;
    /**
     * Evaluates to 0x7E. print compares the mask against this exact value to decide whether
     * driver, properties, raw meta info and control page are shown, so only a mask holding every
     * listed bit, as produced by -a, turns on those extra details.
     */
    private static final int FLAG_ALL_CONTROLS = FLAG_VIDEO | FLAG_IMAGE | FLAG_ZOOM | FLAG_MOVE | FLAG_RECORD | FLAG_FW_UPDATE;
	
	/**
	 * Option strings accepted after the camera identifier by the information command; as
	 * compile-time constants they can be used by the infos initializer above.
	 */
	private static final String PARAM_ALL = "-a";
	private static final String PARAM_VIDEO = "-v";
	private static final String PARAM_IMAGE = "-i";
	private static final String PARAM_ZOOM = "-z";
	private static final String PARAM_MOVE = "-m";
	private static final String PARAM_RECORD = "-r";
	
	public CamerasManagementCommandSet(CamerasManager camerasManager, CamerasDriversCache driverCache) {
		this.cameraMan = camerasManager;
		this.driverCache = driverCache;
	}

	/**
	 * Returns the internal array itself, so a caller that changes its elements changes the help of
	 * this set.
	 */
	public CommandInfo[] getCommandsInfo() {
		return infos;
	}

	/**
	 * Dispatches on the first character, then compares the whole name so that aliases like "ls"
	 * and "list" reach the same handler. Cases after 'l' have no break, so a failed name test
	 * falls through into the later cases, whose name tests also fail for that string; a name
	 * matching nothing prints nothing.
	 */
	public void executeCommand(String command, String[] params, PrintStream writer) {
		
		switch (command.charAt(0)) {
		case 'l':
			if("list".equals(command) || "ls".equals(command)) {
				list(params, writer);
				return;
			} break;
			//end of case 'l'
		case 'i':
			if("information".equals(command) || "info".equals(command) || "i".equals(command)) {
				information(params, writer);
				return;
			}
		case 'a':
			if("add".equals(command)) {
				add(params, writer);
				return;
			}
		case 'u':
			if("update".equals(command) || "up".equals(command)) {
				update(params, writer);
				return;
			}
		case 'r':
			if("remove".equals(command) || "rm".equals(command)) {
				remove(params, writer);
				return;
			}
		}
	}
	
	private void information(String[] params, PrintStream writer) {
		
		// The camera identifier in params[0] is required; any further elements are detail options.
		if (params == null || params.length < 1) {
			writer.println("Not enough parameters passed to execute the command.");
			return;
		}
		
		long cid = -1;
		CameraInfo info;
		try {
			// On a NumberFormatException the method ends without printing anything itself; the
			// writer is handed to the parse helper instead.
			cid = CamerasCommandsUtil.parseCameraId(params[0], writer);
			info = null;
		} catch (NumberFormatException nfe) {
			return;
		}
		
		try {
			// Any exception from the lookup is printed with its stack trace and ends the command.
			info = cameraMan.getCameraInfo(cid);
		} catch (Exception e) {
			e.printStackTrace();
			writer.println("Exception occured: " + e.getMessage());
			return;
		}
		
		if (info == null) {
			writer.println("The camera cannot be found.");
			return;
		}
		
		printCameraInfo(info, writer);
		
		// Without options only the stored camera information is printed; with options the live
		// camera is fetched and its controls are shown as selected by the mask.
		if (params.length == 1) {
			return;
		}
		
		// info <id> followed by detail options
		writer.println();
		writer.print("Camera ");
		
		Camera camera = null;
		try {
			camera = cameraMan.getCamera(cid);
		} catch (Exception e) {
			writer.println("Exception occured: " + e.getMessage());
			return;
		}

		if(camera == null) {
			writer.println("The camera cannot be found.");
			return;
		}

		try {
			// getCameraPrintDetails runs before print, so notices about ignored options appear
			// before the separator line. Exceptions raised while reading the camera or its
			// controls are caught and printed here.
			print(camera, getCameraPrintDetails(params, writer), writer);
		} catch (Exception e) {
			writer.print("Exception occured: ");
			writer.println(e);
		}
	}

	/**
	 * Prints the stored camera record, its driver vendor and version, and its properties with the
	 * password masked, without contacting the camera itself.
	 */
	private void printCameraInfo(CameraInfo info, PrintStream writer) {
		writer.print("Info: ");
		writer.print(info.getCameraID());
		writer.println();
		
		DriverInfo driverInfo = info.getDriverInfo();
		writer.print("Info driver: ");
		writer.print(driverInfo.getVendor());
		writer.print(", ");
		writer.println(driverInfo.getVersion());
		
		Map props = info.getProperties();
		writer.print("Info properties: ");
		println(props, writer);
	}

	private void list(String[] params, PrintStream writer) {
		
		// A null and an empty parameter array both count as no parameters.
		if(params != null && params.length != 0) {
            writer.println("This command does not take parameters.");
            return;
        }
		
		try {
			// A null result, which listCameras returns when no identifier array could be obtained,
			// and an empty one both lead to the "no added cameras" message.
			CameraInfo[] cameras = listCameras();
			if (cameras == null || cameras.length == 0) {
				writer.println("There are no added cameras.");
				return;
			}
			printCameraTable(cameras, writer);
		} catch (CameraException ce) {
			writer.println("An error in the list operation.");
			ce.printStackTrace(writer);
		}
	}
	
	/**
	 * Expects the driver identifier first and key=value pairs after it. The driver is resolved
	 * before the pairs are parsed, so an invalid driver identifier stops the command before any
	 * pair is read.
	 */
	private void add(String[] params, PrintStream writer) {
		
		if (params == null || params.length == 0) {
			writer.println("Not enough parameters passed to execute the command.");
			return;
		}
		
		// getting the driver info from cache
		DriverInfo driverInfo = getDriverInfo(params, writer);

		if (null == driverInfo) {
			return;
		}
		
		// Parsing starts at index 1 to skip the driver identifier; a null result adds no camera
		// and prints no identifier.
		Map cameraParams = CamerasCommandsUtil.getCommandParameters(params, 1, writer);
		if (cameraParams != null) {
			// The identifier returned by the manager is printed so it can be used with info,
			// update and remove.
			long newCameraId = cameraMan.addCamera(cameraParams, driverInfo);
			
			writer.print("New camera identifier: ");
			writer.println(newCameraId);
		}
	}

	/**
	 * Same layout as add but with a camera identifier first. An IllegalArgumentException from the
	 * manager prints only its message, while a CameraException prints the exception itself.
	 */
	private void update(String[] params, PrintStream writer) {
		
		if (params == null || params.length == 0) {
			writer.println("Camera identifier is not specified");
			return;
		}
		long cid = -1;
		try {
			cid = CamerasCommandsUtil.parseCameraId(params[0], writer);
		} catch (NumberFormatException nfe) {
			return;
		}
		Map props = CamerasCommandsUtil.getCommandParameters(params, 1, writer);
		if(props != null) {
			try {
				// The confirmation prints the property map as given, not the camera's resulting
				// properties.
				cameraMan.updateCamera(cid, props);
				writer.print("Camera updated with properties: ");
				writer.println(props);
			} catch (IllegalArgumentException e) {
				writer.print("Failed to update properties: ");
				writer.println(e.getMessage());
			} catch (CameraException e) {
				writer.print("Failed to update properties: ");
				writer.println(e);
			}
		}
	}

	/**
	 * Takes exactly one parameter, the camera identifier; anything more is refused before parsing.
	 */
	private void remove(String[] params, PrintStream writer) {
		if (params == null || params.length == 0) {
			writer.println("Camera identifier is not specified");
			return;
		}
		
		if (params.length > 1) {
			writer.println("Too many parameters passed.");
			return;
		}
		
		long cameraId;
		try {
			cameraId = CamerasCommandsUtil.parseCameraId(params[0], writer);
		} catch (NumberFormatException nfe) {
			return;
		}
		
		try {
			// Existence is checked first so that an unknown camera and a false result from
			// removeCamera give different messages.
			Camera cam = cameraMan.getCamera(cameraId);
			if(cam == null) {
				writer.println("The camera cannot be found.");
			} else if(cameraMan.removeCamera(cameraId)) {
				writer.println("The camera was removed.");
			} else {
				writer.println("The camera could not be removed.");
			}
		} catch (Exception ce) {
			writer.print("Exception occured: ");
			writer.println(ce);
		}
	}
	
	/**
	 * Reads params[0] as a decimal int. A non-number and a number with no cached driver print the
	 * same message and return null, which add treats as the signal to stop.
	 */
	private DriverInfo getDriverInfo(String[] params, PrintStream writer) {
		if (null == params || 0 == params.length) {
			writer.println("Driver identifier is not specified");
			return null;
		}
		DriverInfo driverInfo = null;
		try {
			driverInfo = driverCache.getDriver(Integer.parseInt(params[0]));
			if (null == driverInfo) {
				writer.println("Driver identifier must be valid integer and point to an available driver");
				return null;
			}
		} catch (NumberFormatException nfe) {
			writer.println("Driver identifier must be valid integer and point to an available driver");
			return null;
		}
		return driverInfo;
	}

	/**
	 * A null camera prints a message and nothing else; controls are printed only when
	 * printlnCamera returns true.
	 */
	private static void print(Camera camera, int printDetails, PrintStream writer) throws CameraException {
		if(null == camera) {
			writer.println("There is no camera with this id.");
			return;
		}

		// True only for the exact mask 0x7E, e.g. from "-a" or "-v -a"; with "-v" alone (0x02) it
		// is false and printlnCamera prints only the status line.
		boolean printDetailsFlag = FLAG_ALL_CONTROLS == printDetails;
		writer.println("-------------------------------");
		// printlnCamera returns the connection state in both of its branches, so controls are
		// listed only for a connected camera; an offline camera gets just its header between the
		// separators.
		if (printlnCamera(camera, printDetailsFlag, writer)) {
			printCameraControls(camera.getControls(), printDetails, writer);
		}
		writer.println("-------------------------------");
	}
	
	/**
	 * Each selected control type is looked up by class in the array, and its printer is called
	 * even when the lookup yields null, which prints "not supported". The output order is fixed by
	 * these tests, not by the order of the array.
	 */
	private static void printCameraControls(CameraControl[] cameraControls, int printDetails, PrintStream writer) throws CameraException {
		if (null == cameraControls || 0 == cameraControls.length) {
			writer.println("No camera controls.");
			return;
		}
		
		if (FLAG_UNKNOWN != (printDetails & FLAG_VIDEO)) {
			printlnVideoControl((VideoControl) CamerasCommandsUtil.getCameraControl(cameraControls, VideoControl.class), writer);	
		}
		if (FLAG_UNKNOWN != (printDetails & FLAG_IMAGE)) {
			printStillImageControl((StillImageControl) CamerasCommandsUtil.getCameraControl(cameraControls, StillImageControl.class), writer);
		}
		if (FLAG_UNKNOWN != (printDetails & FLAG_MOVE)) {
			printMoveControl((MoveControl) CamerasCommandsUtil.getCameraControl(cameraControls, MoveControl.class), writer);
		}
		if (FLAG_UNKNOWN != (printDetails & FLAG_ZOOM)) {
			printZoomControl((ZoomControl) CamerasCommandsUtil.getCameraControl(cameraControls, ZoomControl.class), writer);
		}
		if (FLAG_UNKNOWN != (printDetails & FLAG_RECORD)) {
			printRecordControl((RecordControl) CamerasCommandsUtil.getCameraControl(cameraControls, RecordControl.class), writer);
		}
        // Presets share the move bit, so -m prints both the move and the preset control.
        if (FLAG_UNKNOWN != (printDetails & FLAG_MOVE)) {
            printPresetControl((PresetControl) CamerasCommandsUtil.getCameraControl(cameraControls, PresetControl.class), writer);
        }
	    if (FLAG_UNKNOWN != (printDetails & FLAG_MOTION)) {
	        printMotionControl((MotionControl) CamerasCommandsUtil.getCameraControl(cameraControls, MotionControl.class), writer);
	    }
        if (FLAG_UNKNOWN != (printDetails & FLAG_FW_UPDATE)) {
            printFWUpdateControl((FirmwareUpdateControl) CamerasCommandsUtil.getCameraControl(cameraControls, FirmwareUpdateControl.class), writer);
        }
	}

	/**
	 * Options after index 0 are ORed together, so repeated or combined options just add bits, e.g.
	 * "-v -z" gives 0x02 | 0x08 = 0x0A. Null elements are skipped silently and any other unknown
	 * string is reported and ignored. With only unknown options the mask stays 0, so no control is
	 * tested.
	 */
	private static int getCameraPrintDetails(String[] params, PrintStream writer) {
		int cameraPrintDetails = FLAG_UNKNOWN;
		//Start from 1, because only the first param is mandatory. All the others are additional.
		for (int i = 1; i < params.length; i++) {
			String currentParam = params[i];
			if (null != currentParam) {
				if (PARAM_VIDEO.equals(currentParam)) {
					cameraPrintDetails |= FLAG_VIDEO;
				} else if (PARAM_IMAGE.equals(currentParam)) {
					cameraPrintDetails |= FLAG_IMAGE;
				} else if (PARAM_ZOOM.equals(currentParam)) {
					cameraPrintDetails |= FLAG_ZOOM;
				} else if (PARAM_MOVE.equals(currentParam)) {
					cameraPrintDetails |= FLAG_MOVE;
				} else if (PARAM_RECORD.equals(currentParam)) {
					cameraPrintDetails |= FLAG_RECORD;
				} else if (PARAM_ALL.equals(currentParam)) {
					cameraPrintDetails |= FLAG_ALL_CONTROLS;
				} else {
					writer.print("Ignored an unsupported parameter: ");
					writer.println(currentParam);
				}
			}
		}
		return cameraPrintDetails;
	}
	
	/**
	 * Asks the manager for all identifiers with a null filter and fetches each camera's info;
	 * identifiers whose info is null are dropped, so the result can be shorter than the identifier
	 * list.
	 */
	private CameraInfo[] listCameras() throws CameraException {
		long[] cameraIDs = null;
		try {
			// An InvalidSyntaxException leaves cameraIDs null, which makes this method return
			// null.
			cameraIDs = cameraMan.getCameraIDs(null);
		} catch (InvalidSyntaxException e) {
			//should never happen
		}
		if (null == cameraIDs) {
			return null;
		}
		List camerasList = new ArrayList(cameraIDs.length);
		for (int i = 0; i < cameraIDs.length; i++) {
			CameraInfo info = cameraMan.getCameraInfo(cameraIDs[i]);
			if (null != info) {
				camerasList.add(info);
			}
		}
		// Passing a presized CameraInfo array makes toArray return an array of that component
		// type, which the cast requires.
		return (CameraInfo[]) camerasList.toArray(new CameraInfo[camerasList.size()]);
	}
	
	/**
	 * Prints "Camera <id> is online" or "is offline" and returns the connection state. Only when
	 * details are on and the camera is connected does it go on to print driver, properties, raw
	 * meta info and control page, and then it returns true.
	 */
	public static boolean printlnCamera(Camera camera, boolean printDetails, PrintStream writer) throws CameraException {
		writer.print("Camera ");
		writer.print(camera.getCameraID());
		boolean isConnected = false;
		try {
			// A failing connection check counts as offline instead of ending the output.
			isConnected = camera.isConnected();
		} catch (Exception e) {
			//TO consider print the information.
		}
		writer.println(isConnected ? " is online" : " is offline");
		
		if (!printDetails) {
			return isConnected;
		}
		
		DriverInfo driverInfo = camera.getDriverInfo();
		writer.print("Camera driver: ");
		writer.print(driverInfo.getVendor());
		writer.print(", ");
		writer.println(driverInfo.getVersion());
		
		Map props = camera.getProperties();
		writer.print("Camera properties: ");
		println(props, writer);

		// For an offline camera the live queries below are skipped; the driver and properties
		// above still print.
		if (!isConnected) {
			return false;
		}
		
		Map rawMetaInfo = camera.getCameraRawMetaInfo(null);
		writer.print("Camera raw meta info: ");
		writer.print(rawMetaInfo);
		writer.println();

                URL controlPageUrl = camera.getControlPageURL(null);
		writer.print("Camera control page: ");
		writer.print(controlPageUrl);
		writer.println();
		
		
		return true;
	}
	
	/**
	 * Prints the map as "key=value" pairs separated by commas, the password as "***". A null map
	 * prints "not available" and an empty map prints "empty".
	 */
	public static void println(Map map, PrintStream writer) {
		String[] strArr = null;
		if(null == map) {
			strArr = null;
		} else {			
			// The array is sized to the map and filled in key-set iteration order, so the printed
			// order follows the map's own ordering.
			strArr = new String[map.size()];
			Iterator keysIter = map.keySet().iterator();
			for (int i = 0; i < strArr.length; i++) {
				Object currentKey = keysIter.next();
				// The empty-string prefix forces string concatenation, so a null key or value
				// prints as "null"; only the key "password" has its value replaced.
				strArr[i] = "" + currentKey + '=' + ("password".equals(currentKey) ? "***" : map.get(currentKey));
			}
		}
		println(strArr, writer);
	}
	
	/**
	 * Prints the elements on one line separated by ", "; null prints "not available" and an empty
	 * array prints "empty", the same markers the map overload ends up with.
	 */
	public static void println(String[] strArr, PrintStream writer) {
		if (null == strArr) {
			writer.println("not available");
			return;
		}
		
		if (0 == strArr.length) {
			writer.println("empty");
		} else {
			int lastIndex = strArr.length - 1;
			for (int i = 0; i <= lastIndex; i++) {
				writer.print(strArr[i]);
				if (i != lastIndex) {
					//The comma is used as a delimiter so it should be changed
					// if it is expected to print values which may include comma.
					writer.print(", ");
				}
			}
			writer.println();
		}
	}
	
	/**
	 * Prints each record as a block numbered from 1, with each field on its own indented line. A
	 * null array prints "not available" on the header line and an empty one prints "empty" on the
	 * next line.
	 */
	public static void println(Record[] records, PrintStream writer) throws CameraException {
		writer.print("Records: ");
		if (null == records) {
			writer.println("not available");
			return;
		}
		// Print records - each of them on separate line.
		writer.println();
		if (0 == records.length) {
			writer.println("empty");
		} else {
			int lastIndex = records.length - 1;
			for (int i = 0; i <= lastIndex; i++) {
				Record currentRecord = records[i];
				writer.print("  ");
				writer.print("Record ");
				writer.print(i + 1);
				writer.println(": ");
				
				writer.print("    ");
				writer.print("ID");
				writer.print(": ");
				writer.println(currentRecord.getId());

				writer.print("    ");
				writer.print("Name");
				writer.print(": ");
				writer.println(currentRecord.getName());
				
				writer.print("    ");
				writer.print("Type");
				writer.print(": ");
				// Type code 1 prints as video and any other value as image.
				writer.println(currentRecord.getType() == 1 ? "video" : "image");
				
				writer.print("    ");
				writer.print("Start time");
				writer.print(": ");
				// The start time is read as milliseconds since the epoch and printed through
				// Date.toString in the default time zone.
				writer.println(new Date(currentRecord.getStartTime()));
				
				writer.print("    ");
				writer.print("Duration");
				writer.print(": ");
				writer.println(currentRecord.getDuration());
				
				writer.print("    ");
				writer.print("Location");
				writer.print(": ");
				writer.println(currentRecord.getLocation());
				
				writer.print("    ");
				writer.print("Container");
				writer.print(": ");
				writer.println(currentRecord.getContainer());
				
				writer.print("    ");
				writer.print("Storage PID");
				writer.print(": ");
				writer.println(currentRecord.getStorage().getPID());
				
				writer.print("    ");
				writer.print("State");
				writer.print(": ");
				// Known state codes map to labels and others print "UNKNOWN"; the error state also
				// prints the record's error stack trace after an indented "Error: " label.
				switch (currentRecord.getState()) {
				case 2:
					writer.println("IN PROGRESS");
					break;
				case 3:
					writer.println("DELETED");
					break;
				case 4:
					writer.println("ERROR");
					writer.print("    ");
					writer.print("Error");
					writer.print(": ");
			    	currentRecord.getError().printStackTrace(writer);
					break;
				case 1:
					writer.println("RECORDED");
					break;
				default:
					writer.println("UNKNOWN");
				}
				
				writer.print("    ");
				writer.print("Properties");
				writer.print(": ");
				writer.println(currentRecord.getProperties());
			}
		}
		writer.println();
	}
	
	/**
	 * After the support line, resolutions are gathered per format so that videoResolutions[i]
	 * belongs to videoFormats[i] when printlnImageControlDetails pairs them by index.
	 */
	public static void printlnVideoControl(VideoControl  videoControl, PrintStream writer) throws CameraException {
		printlnControlSupport("Video control", videoControl, writer);
		
		//Video streaming information.
		if (null == videoControl) {
			return;
		}
		String[] videoFormats = videoControl.getSupportedFormats();
		int[][] videoResolutions = null;
		if (null != videoFormats) {
			// Built only when formats exist; with null formats it stays null, and the detail
			// printer then never reads it.
			videoResolutions = new int[videoFormats.length][];
			for (int i = 0; i < videoFormats.length; i++) {
				videoResolutions[i] = videoControl.getSupportedResolutions(videoFormats[i]);
			}
		}
		printlnImageControlDetails(videoControl.getSupportedProtocols(), videoFormats, videoResolutions, writer);
	}
	
	/**
	 * Same steps as the video printer, applied to the still image control.
	 */
	public static void printStillImageControl(StillImageControl stillImageControl, PrintStream writer) throws CameraException {
		printlnControlSupport("Still image control", stillImageControl, writer);
		
		if (null == stillImageControl) {
			return;
		}
		//Still image information.
		String[] imageFormats = stillImageControl.getSupportedFormats();
		int[][] videoResolutions = null;
		if (null != imageFormats) {
			videoResolutions = new int[imageFormats.length][];
			for (int i = 0; i < imageFormats.length; i++) {
				videoResolutions[i] = stillImageControl.getSupportedResolutions(imageFormats[i]);
			}
		}
		printlnImageControlDetails(stillImageControl.getSupportedProtocols(), imageFormats, videoResolutions, writer);
	}
	
	/**
	 * Move, zoom, motion and firmware update controls print only whether they are supported.
	 */
	public static void printMoveControl(MoveControl moveControl, PrintStream writer) {
		printlnControlSupport("Move control", moveControl, writer);
	}
	
	public static void printZoomControl(ZoomControl zoomControl, PrintStream writer) {
		printlnControlSupport("Zoom control", zoomControl, writer);
	}

	public static void printMotionControl(MotionControl motionControl, PrintStream writer) {
	    printlnControlSupport("Motion control", motionControl, writer);
	}
	
	public static void printFWUpdateControl(FirmwareUpdateControl fwUpdateControl, PrintStream writer) {
        printlnControlSupport("FirmwareUpdate control", fwUpdateControl, writer);
    }
	
	/**
	 * Prints the records, the supported video containers and the storages, each list queried with
	 * a null filter.
	 */
	public static void printRecordControl(RecordControl recordControl, PrintStream writer) throws CameraException {
        printlnControlSupport("Record control", recordControl, writer);

        if (null == recordControl) {
            return;
        }

        try {
            writer.print("  ");
            // A Record[] argument selects the record overload of println here.
            println(recordControl.getRecords(null), writer);
            writer.print("Supported video containers: ");
            String[] containers = recordControl.getSupportedVideoContainers();
            println(containers, writer);
            writer.println("Storages: ");
            // An InvalidSyntaxException from any of these queries is swallowed, so output stops at
            // the step that threw.
            println(recordControl.getStorages(null), writer);
        } catch (InvalidSyntaxException e) {
            //Should never happen
        }
    }
    
    public static void printPresetControl(PresetControl presetControl, PrintStream writer) throws CameraException {
        printlnControlSupport("Preset control", presetControl, writer);
        if(null == presetControl) {
            return;
        }
        writer.print("  ");
        writer.println("" + "Max presets count: " + presetControl.getMax());
        writer.print("  ");
        writer.println("" + "Indexes: " + intArrayToString(presetControl.list()));
        writer.print("  ");
        writer.println("" + "Names: " + stringArrayToString(presetControl.listNames()));
    }

    private static String intArrayToString(int[] array) {
        if(array == null || array.length == 0) {
            return "<none>";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if(i < array.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }
    
    private static String stringArrayToString(String[] array) {
        if(array == null || array.length == 0) {
            return "<none>";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if(i < array.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

	/**
	 * Numbered from 1 like records; each storage prints type, PID and description on indented
	 * lines.
	 */
	private static void println(RecordStorageInfo[] storages, PrintStream writer) {
		for (int i = 0; i < storages.length; i++) {
			writer.print("  ");
			writer.print("Storage ");
			writer.print(i + 1);
			writer.println(": ");
			
			writer.print("    ");
			writer.print("Type");
			writer.print(": ");
			writer.println(storages[i].getType());

			writer.print("    ");
			writer.print("PID");
			writer.print(": ");
			writer.println(storages[i].getPID());
			
			writer.print("    ");
			writer.print("Description");
			writer.print(": ");
			writer.println(storages[i].getDescription());
		}
	}

	/**
	 * Protocols go on one line; each format then gets its own line with the resolutions taken from
	 * the same index of the resolutions array.
	 */
	private static void printlnImageControlDetails(String[] protocols, String[] formats, int[][] resolutions, PrintStream writer) {
		writer.print("  ");
		writer.print("Protocols: ");
		println(protocols, writer);

		// Format information.
		// Formats and resolutions for each camera are printed on separate line.
		writer.print("  ");
		if (null == formats) {
			writer.println(" does not contain formats");
		} else {
			writer.println("Formats: ");
			for (int i = 0; i < formats.length; i++) {
				writer.print("    ");
				writer.print(formats[i]);
				writer.print(": ");
				printlnResolutions(resolutions[i], writer);
			}
		}
	}

	/**
	 * The array is read as flat width and height pairs: an even index is followed by 'x', an odd
	 * one by ", ", the last by nothing. So {640, 480, 320, 240} prints "640x480, 320x240" and an
	 * odd-length {640, 480, 320} prints "640x480, 320".
	 */
	private static void printlnResolutions(int[] resolutions, PrintStream writer) {
		if (null == resolutions || 0 == resolutions.length) {
			writer.println("no resolutions");
		} else {
			int lastIndex = resolutions.length - 1;
			for (int i = 0; i <= lastIndex; i++) {
				// Resolutions are printed in pairs of width and height.
				// The width and the height are separated by 'x'. Pairs are separated by comma.
				writer.print(resolutions[i]);
				if (i != lastIndex) {
					if (0 == i % 2) {
						writer.print('x');
					} else {
						writer.print(", ");
					}
				}
			}
			writer.println();
		}
	}

	/**
	 * Every control printer starts with this line, so a null control still produces one line of
	 * output.
	 */
	private static void printlnControlSupport(String prefix, CameraControl control, PrintStream writer) {
		if (null == control) {
			writer.println(prefix + " is not supported.");
		} else {
			writer.println(prefix + " is supported.");
		}
	}
	
	/**
	 * Prints a header and one row per camera; a CameraException in one row is printed and the loop
	 * goes on with the next camera.
	 */
	private void printCameraTable(CameraInfo[] cameras, PrintStream writer) {
		//TODO add two columns - controller-id, controller name
		
		writer.println("  ID   Status   Driver                                 ");
		writer.println("----------------------------------------------------------");
		
		for (int i = 0; i < cameras.length; i++) {
			try {
				printCamera(cameras[i], writer);
			} catch (CameraException e) {
				writer.println("Exception occured: " + e);
			}
		}
		writer.println();
	}
	
	/**
	 * Writes one table row: padded identifier, status, driver, then address with optional user,
	 * controller identifier and an error message when the status lookup failed.
	 */
	public void printCamera(CameraInfo cameraInfo, PrintStream writer) throws CameraException {
		
		writer.print("  "); // just a pretty padding
		
		String id = Long.toString(cameraInfo.getCameraID());
		writer.print(id); // camera ID
		
		// Pads the identifier to a 5-character column, e.g. "12" gets 3 spaces; status uses a
		// 9-character column and the driver text 30.
		CamerasCommandsUtil.printSpaces(5 - id.length(), writer);
		
		String status = "";
		String error = null;
		try {
			// Status comes from the live camera while the rest of the row comes from the stored
			// info. Any exception here, including the NullPointerException from a null camera,
			// gives status "Error" and appends its message at the end of the row.
			Camera camera = cameraMan.getCamera(cameraInfo.getCameraID());
			boolean isConnected = camera.isConnected();
			status = isConnected ? "online" : "offline";
		} catch (Exception e) {
		    status = "Error";
		    error = e.getMessage();
		}
		writer.print(status); // status
		
		CamerasCommandsUtil.printSpaces(9 - status.length(), writer);
		
		String driverInfoStr = "";
		DriverInfo driverInfo = cameraInfo.getDriverInfo();
		if (driverInfo != null) { 
			// Shown as vendor(version); missing driver info leaves the column empty.
			driverInfoStr = driverInfo.getVendor() + '(' + driverInfo.getVersion() + ')';
		}
		writer.print(driverInfoStr); // driver information
		
		CamerasCommandsUtil.printSpaces(30 - driverInfoStr.length(), writer);
		
		String address = null;
		String user = null;
		String pass = null;
		String controllerId = null;
		Map camProperties = cameraInfo.getProperties();
		// Each value is cast to String, so a property stored under one of these keys with another
		// type throws ClassCastException.
		if (camProperties != null) {
			address = (String) camProperties.get("address");
			user = (String) camProperties.get("user");
			pass = (String) camProperties.get("password");
			controllerId = (String) camProperties.get("controller.id");
		}
		if (address == null) {
			address = "n/a";
		}
		writer.print(address); // address:port (if available)
		// The user is shown as "@user" only when a password is also set; the password itself is
		// not printed in this row.
		if (user != null && pass != null) {
			writer.print("@" + user); // user (if available)
		}
		if (controllerId != null) {
		    writer.print(" " + controllerId); // controller ID (if available)
		}
		
		if (error != null) {
		    writer.print(" Error:" + error);
		}
		
		writer.println("");
	}
}
