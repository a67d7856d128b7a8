/*
 * Gives each of 33 names a distinct int, 0 through 32. The top level holds 0 to 12, and five inner
 * classes then take four consecutive values each. Every inner class repeats the same member set (a
 * constant named after itself, execute, getCommandInfo, getInstance), so the class name is what
 * tells, for example, execute 14 apart from execute 30. There is no state or logic.
 */
package com.zalnoren.generated.com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;

public class L {
	public static final int ZWavePluggableCommands = 0;
	public static final int createAssociation = 1;
	public static final int dump = 2;
	public static final int executeCommand = 3;
	public static final int getCommandsInfo = 4;
	public static final int getGroupHelpMessage = 5;
	public static final int getGroupName = 6;
	/**
	 * send and setCtrls appear before getSecureCommandClassIfAvailable in the listing but carry 10
	 * and 11. The values follow name order, not line order, so reordering lines changes nothing.
	 */
	public static final int send = 10;
	public static final int setCtrls = 11;
	public static final int getSecureCommandClassIfAvailable = 7;
	public static final int getZWaveCommandClass = 8;
	public static final int removeAssociation = 9;
	public static final int wrappedExecuteCommand = 12;

	/**
	 * Each inner class starts where the previous one ended: 13, 17, 21, 25, then 29. A new command
	 * class would begin at 33.
	 */
	public class CommandExINFO {
		public static final int CommandExINFO = 13;
		public static final int execute = 14;
		public static final int getCommandInfo = 15;
		public static final int getInstance = 16;
	}

	public class CommandExRESET {
		public static final int CommandExRESET = 17;
		public static final int execute = 18;
		public static final int getCommandInfo = 19;
		public static final int getInstance = 20;
	}

	public class CommandExENABLEUNSAFE {
		public static final int CommandExENABLEUNSAFE = 21;
		public static final int execute = 22;
		public static final int getCommandInfo = 23;
		public static final int getInstance = 24;
	}

	public class CommandExEXECUTELOWLEVEL {
		public static final int CommandExEXECUTELOWLEVEL = 25;
		public static final int execute = 26;
		public static final int getCommandInfo = 27;
		public static final int getInstance = 28;
	}

	/**
	 * Its getInstance at 32 is the highest value in the file.
	 */
	public class CommandExCONTROLLER {
		public static final int CommandExCONTROLLER = 29;
		public static final int execute = 30;
		public static final int getCommandInfo = 31;
		public static final int getInstance = 32;
	}
}
