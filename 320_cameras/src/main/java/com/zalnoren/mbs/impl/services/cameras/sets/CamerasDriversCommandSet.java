package com.zalnoren.mbs.impl.services.cameras.sets;

import com.zalnoren.mbs.impl.services.cameras.commands.CamerasCommandsUtil;
import com.zalnoren.mbs.impl.services.cameras.commands.CamerasDriversCache;
import com.zalnoren.mbs.impl.services.cameras.commands.CommandSet;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

/**
 * The class <code>CamerasDriversCommandSet</code> is responsible for executing
 * commands that work with drivers. This includes the "drivers" command for
 * revieving information about available drivers.
 */
public final class CamerasDriversCommandSet implements CommandSet {

	/**
	 * Information about the current commands.
	 */
	private final CommandInfo[] infos = new CommandInfo[] {new CommandInfo(
			new String[] {"drivers", "dr"}, "Lists the available camera " +
					"drivers.", null) {}};

	/**
	 * The number of spaces between the ID column and the driver details
	 * column.
	 */
	private static final int SPACE = 3;

	/**
	 * The title of the table which contains information about the drivers.
	 */
	private static final String TITLE;

	/**
	 * The title separator of the table which contains information about the
	 * drivers.
	 */
	private static final String TITLE_SEPARATOR;

	/**
	 * Static initialization of common things used by all instances of this
	 * class.
	 */
	static {
		// The capacity matches the final title length exactly, 2 + 14 + 3 = 19 characters, so the
		// buffer never grows.
		StringBuffer tmpBuffer = new StringBuffer(
			"ID".length() + "Driver details".length() + SPACE);
		tmpBuffer.append("ID");
		for (int i = 0; i < SPACE; i++) {
			tmpBuffer.append(' ');
		}
		tmpBuffer.append("Driver details");
		TITLE = tmpBuffer.toString();

		// The separator is built from the finished title so that its dashes always match the title
		// width, 19 in the current layout.
		int titleLength = TITLE.length();
		tmpBuffer = new StringBuffer(titleLength);
		for (int i = 0; i < titleLength; i++) {
			tmpBuffer.append('-');
		}
		TITLE_SEPARATOR = tmpBuffer.toString();
	}

	/**
	 * The current drivers cache.
	 */
	private CamerasDriversCache driversCache;

	/**
	 * Creates new instance of this class.
	 */
	public CamerasDriversCommandSet(CamerasDriversCache driversCache) {
		this.driversCache = driversCache;
	}

	/**
	 * Returns the information about the commands.
	 * 
	 * @return the information about the commands
	 * @see com.zalnoren.mbs.impl.services.cameras.commands.CommandSet#getCommandsInfo()
	 */
	public CommandInfo[] getCommandsInfo() {
		return infos;
	}

	/**
	 * Executes the given command with the given parameters and printing the
	 * result to the given <code>PrintStream</code>.
	 * 
	 * @param command the command to execute
	 * @param params the command parameters
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	public void executeCommand(String command, String[] params,
			PrintStream writer) {
		// The long name and the short alias run the same handler; any other command name is
		// ignored without output.
		if ("drivers".equals(command) || "dr".equals(command)) {
			drivers(params, writer);
		}
	}

	/**
	 * Executes the "drivers" command.
	 * 
	 * @param params the command parameters
	 * @param writer the <code>PrintStream</code> to which print the command
	 *        results
	 */
	private void drivers(String[] params, PrintStream writer) {
		// Any extra argument rejects the command outright instead of being ignored.
		if (params != null && params.length > 0) {
			writer.println("This command does not take parameters.");
			return;
		}
		int[] driverIndices = driversCache.getDriverIndices();
		if (null != driverIndices && 0 != driverIndices.length) {
			// The details column starts at this offset, 2 + 3 = 5, so an ID of "7" is followed by
			// four spaces and an ID of "12" by three.
			int indent = "ID".length() + SPACE;

			writer.println(TITLE);
			writer.println(TITLE_SEPARATOR);

			DriverInfo currentDriverInfo = null;
			for (int i = 0; i < driverIndices.length; i++) {
				currentDriverInfo = driversCache.getDriver(driverIndices[i]);
				if (null != currentDriverInfo) {
					String currentStrIndex = String.valueOf(driverIndices[i]);
					writer.print(currentStrIndex);
					// An ID as long as the indent or longer gives a zero or negative count here,
					// and the details then follow with no gap.
					CamerasCommandsUtil.printSpaces(indent
							- currentStrIndex.length(), writer);
					writer.print(currentDriverInfo.getVendor());
					writer.print("(");
					writer.print(currentDriverInfo.getVersion());
					writer.println(")");
				}
			}
			// Only the last looked-up driver is tested, so the "not available" line appears when
			// the final index has no driver, even if earlier rows were printed.
			if (null == currentDriverInfo) {
				writer.print("Drivers are ");
				writer.println("not available");
			} else {
				writer.println();
			}
		} else {
			writer.print("Drivers are ");
			writer.println("not available");
		}
	}

}
